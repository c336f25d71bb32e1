/*
 * Renders a pie chart of how many employees fall into each company service-length band. initData
 * checks card view permission and reads a Base64-serialized employee id list from the parent
 * view's page cache under "empIds". It passes the list to buildData, which loads current
 * primary-assignment service-length rows and counts every id into one of five bands. The resulting
 * label-to-count map drives legend, tooltip and series setup through AppWorkbenchService, and
 * every exit path ends with updateView so the client sees the current chart.
 */
package kd.tdc.talp.formplugin.web.analysis.card;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.PieChart;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.talp.common.enums.workbench.ServingAgeTypeEnum;
import kd.tdc.talp.formplugin.formservice.AppWorkbenchService;
import kd.tdc.talp.formplugin.web.workbench.CardCommonPlugin;

/**
 *
 * 司龄分布卡片
 *
 */
public final class ServingAgeDistributionPlugin extends CardCommonPlugin {

    @Override
    protected void initData() {
        // 获取饼图控件
        PieChart pieChartAp = this.getControl("piechartap");
        // 先查看权限
        boolean hasViewCardPerm = this.hasViewCardPerm();
        // 无查看权限
        if (!hasViewCardPerm) {
            // Without permission the chart is emptied and the data container hidden, leaving only
            // the no-permission container visible.
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            this.getView().setVisible(Boolean.FALSE, "data_flex");
            return;
        }
        // With permission, hide the no-permission container so only the data area shows.
        this.getView().setVisible(Boolean.FALSE, "no_view_flex");
        IFormView parentView = this.getView().getParentView();
        IPageCache parentPageCache = parentView.getPageCache();
        String empIdsStr = parentPageCache.get("empIds");
        // A missing or empty cache entry gives an empty list and skips deserialization; a present
        // entry is cast unchecked to a list of Long ids.
        List<Long> empIdList = HRStringUtils.isEmpty(empIdsStr) ? Lists.newArrayList()
                : (List<Long>)SerializationUtils.deSerializeFromBase64(empIdsStr);
        // 无数据
        if (CollectionUtils.isEmpty(empIdList)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        // The map is empty only when no service-length rows match; otherwise every id lands in
        // some band, so at least one entry exists.
        Map<String, Integer> dataMap = buildData(empIdList);
        // 无数据
        if (CollectionUtils.isEmpty(dataMap)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        // Legend, tooltip and series are all built from the same dataMap, and updateView must
        // follow so the client receives them.
        AppWorkbenchService.customLegendStyle(pieChartAp, dataMap);
        AppWorkbenchService.customTooltip(pieChartAp);
        String seriesName =
            ResManager.loadKDString("司龄分布", "ServingAgeDistributionPlugin_0", "tdc-talp-formplugin");
        AppWorkbenchService.buildPieChartSeries(pieChartAp, dataMap, seriesName);
        this.getView().updateView("piechartap");
    }

    // 构建数据
    private Map<String, Integer> buildData(List<Long> empIds) {
        // Only rows flagged as current data and tied to the primary assignment are loaded, with
        // just the employee id and service years selected.
        DynamicObject[] perSerLensInfo =
            new HRBaseServiceHelper("hrpi_perserlen").queryOriginalArray(String.join(",", "employee", "comserviceyear"),
                new QFilter[] {new QFilter("employee", "in", empIds), new QFilter("assignment.isprimary", "=", "1"),
                    new QFilter("iscurrentdata", "=", "1")});
        if (HRArrayUtils.isEmpty(perSerLensInfo)) {
            return Maps.newHashMap();
        }
        // 人员与司龄的映射
        Map<Long, Double> idEntServiceLenMapping = Arrays.stream(perSerLensInfo).collect(
            Collectors.toMap(item -> item.getLong("employee"), item -> item.getBigDecimal("comserviceyear").doubleValue(),
                (v1, v2) -> v2));
        // One counter per band; each put stores the counter's new value, so the map always holds
        // that band's running total. For 0.5, 2 and 2.0 years the result is under-1 → 1 and 1–3 →
        // 2.
        AtomicInteger under1YearCount = new AtomicInteger(0);
        AtomicInteger year1To3Count = new AtomicInteger(0);
        AtomicInteger year3To5Count = new AtomicInteger(0);
        AtomicInteger year5To10Count = new AtomicInteger(0);
        AtomicInteger over10YearCount = new AtomicInteger(0);
        Map<String, Integer> dataMap = Maps.newHashMap();
        empIds.forEach(empId -> {
            // Ids with no service-length row default to 0 years and fall into the under-1-year
            // band, so the band totals add up to empIds.size(), with repeated ids counted each
            // time; if one employee has several rows, the merge keeps the last.
            double servingAge = idEntServiceLenMapping.getOrDefault(empId, 0D);
            // Each band excludes its lower bound and includes its upper: 3.0 counts as 1–3, 3.5 as
            // 3–5, 10.0 as 5–10 and 10.01 as over 10.
            if (servingAge < 1) {
                dataMap.put(ServingAgeTypeEnum.UNDER_1_YEAR.getDesc(), under1YearCount.addAndGet(1));
            } else if (servingAge <= 3) {
                dataMap.put(ServingAgeTypeEnum.YEAR_1_3.getDesc(), year1To3Count.addAndGet(1));
            } else if (servingAge <= 5) {
                dataMap.put(ServingAgeTypeEnum.YEAR_3_5.getDesc(), year3To5Count.addAndGet(1));
            } else if (servingAge <= 10) {
                dataMap.put(ServingAgeTypeEnum.YEAR_5_10.getDesc(), year5To10Count.addAndGet(1));
            } else {
                dataMap.put(ServingAgeTypeEnum.OVER_10_YEAR.getDesc(), over10YearCount.addAndGet(1));
            }
        });
        // Bands with no employees are absent from the map rather than present with zero.
        return dataMap;
    }

}
