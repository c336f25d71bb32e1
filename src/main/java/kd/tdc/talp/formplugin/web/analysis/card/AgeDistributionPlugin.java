/*
 * Draws a pie chart of how many employees fall into each age band, for the employee ids that the
 * parent view keeps in its page cache. initData checks the card view permission, reads and
 * Base64-deserializes the id list, and hands it to buildData. buildData queries each employee's
 * age and counts ids per AgeTypeEnum description. The resulting description-to-count map is used
 * for the legend and the series before the chart is pushed to the client. If there is no
 * permission, no ids or no counts, the chart is cleared and nothing is plotted.
 */
package kd.tdc.talp.formplugin.web.analysis.card;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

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
import kd.tdc.talp.common.enums.workbench.AgeTypeEnum;
import kd.tdc.talp.formplugin.formservice.AppWorkbenchService;
import kd.tdc.talp.formplugin.web.workbench.CardCommonPlugin;

/**
 * 年龄分布卡片
 */
public final class AgeDistributionPlugin extends CardCommonPlugin {

    /**
     * Runs the card's fixed sequence: permission gate, load ids from the parent cache, count, then
     * style and fill the chart. Each early exit calls clearData followed by updateView, so the
     * client never keeps a stale chart.
     */
    @Override
    protected void initData() {
        // 看板图
        final PieChart pieChartAp = this.getControl("piechartap");
        // 有无查看权限
        boolean hasViewCardPerm = this.hasViewCardPerm();
        // Without permission the data area is hidden and the no-permission area stays visible;
        // with permission the opposite panel is hidden.
        if(!hasViewCardPerm){
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            this.getView().setVisible(Boolean.FALSE, "data_flex");
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "no_view_flex");
        // 获取父界面的人才ids
        IFormView parentView = this.getView().getParentView();
        IPageCache parentPageCache = parentView.getPageCache();
        String empIdStr = parentPageCache.get("empIds");
        // An empty cache entry yields an empty list instead of being deserialized. A present entry
        // is assumed to be a Base64-serialized List of Long.
        List<Long> empIdList = HRStringUtils.isEmpty(empIdStr) ? Lists.newArrayList() : (List<Long>) SerializationUtils.deSerializeFromBase64(empIdStr);
        if(CollectionUtils.isEmpty(empIdList)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        // 构建响应图表数据
        Map<String, Integer> dataMap = this.buildData(empIdList);
        // The map is empty when the employee query finds no rows.
        if(CollectionUtils.isEmpty(dataMap)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        // 图例
        AppWorkbenchService.customLegendStyle(pieChartAp, dataMap);
        // 气泡
        AppWorkbenchService.customTooltip(pieChartAp);
        // 饼图类型、名称
        String seriesName = ResManager.loadKDString("年龄结构", "AgeDistributionPlugin_0", "tdc-talp-formplugin");
        // The series is built last, after legend and tooltip, and before the single updateView
        // that pushes everything.
        AppWorkbenchService.buildPieChartSeries(pieChartAp, dataMap, seriesName);
        // 刷新界面
        this.getView().updateView("piechartap");
    }

    /**
     * 年龄分布统计
     */
    private Map<String, Integer> buildData(List<Long> empIds){
        // The id list is turned into a set so duplicates do not repeat in the IN clause, and rows
        // flagged as deleted are excluded.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", Sets.newHashSet(empIds)), new QFilter("isdeleted", "=", "0")};
        DynamicObject[] empDys = (new HRBaseServiceHelper("hrpi_employee")).queryOriginalArray(String.join(",", "id", "age"), qFilters);
        if(HRArrayUtils.isEmpty(empDys)) {
            return Maps.newHashMap();
        }
        // Maps id to age. If the same id appears twice, the later row wins.
        Map<Long, Integer> idAgeMapping = Arrays.stream(empDys).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getInt("age"), (v1, v2) -> v2));
        // Each counter holds one band's running total. Every put overwrites the band's entry with
        // the latest total, so the final value is the band's count. For ages 24, 28, 28 and 0 the
        // result is under-25 → 1, YEARS_OLD_26_35 → 2, OTHER → 1.
        AtomicInteger under25Count = new AtomicInteger(0);
        AtomicInteger age26To30Count = new AtomicInteger(0);
        AtomicInteger age31To35Count = new AtomicInteger(0);
        AtomicInteger age36To40Count = new AtomicInteger(0);
        AtomicInteger age41To45Count = new AtomicInteger(0);
        AtomicInteger age46To50Count = new AtomicInteger(0);
        AtomicInteger age51To55Count = new AtomicInteger(0);
        AtomicInteger over55Count = new AtomicInteger(0);
        AtomicInteger otherCount = new AtomicInteger(0);
        Map<String, Integer> dataMap = Maps.newHashMap();
        empIds.forEach(empId -> {
            // Iteration runs over the requested ids, not the query rows. Ids that were not found,
            // or that are deleted, get age 0 and are counted as OTHER. A duplicate id is counted
            // once for each time it appears.
            int age = idAgeMapping.getOrDefault(empId, 0);
            if(age == 0){
                dataMap.put(AgeTypeEnum.OTHER.getDesc(), otherCount.addAndGet(1));
            } else if (age <= 25) {
                dataMap.put(AgeTypeEnum.UNDER_25_YEARS_OLD.getDesc(), under25Count.addAndGet(1));
            } else if (age <= 30){
                // Ages 26 to 30 fall into this branch.
                dataMap.put(AgeTypeEnum.YEARS_OLD_26_35.getDesc(), age26To30Count.addAndGet(1));
            } else if(age <= 35){
                dataMap.put(AgeTypeEnum.YEARS_OLD_31_35.getDesc(), age31To35Count.addAndGet(1));
            } else if(age <= 40){
                dataMap.put(AgeTypeEnum.YEARS_OLD_36_40.getDesc(), age36To40Count.addAndGet(1));
            } else if(age <= 45){
                dataMap.put(AgeTypeEnum.YEARS_OLD_41_45.getDesc(), age41To45Count.addAndGet(1));
            } else if(age <= 50){
                dataMap.put(AgeTypeEnum.YEARS_OLD_46_50.getDesc(), age46To50Count.addAndGet(1));
            } else if(age <= 55){
                dataMap.put(AgeTypeEnum.YEARS_OLD_51_55.getDesc(), age51To55Count.addAndGet(1));
            } else {
                dataMap.put(AgeTypeEnum.OVER_55_YEARS_OLD.getDesc(), over55Count.addAndGet(1));
            }
        });
        return dataMap;
    }

}
