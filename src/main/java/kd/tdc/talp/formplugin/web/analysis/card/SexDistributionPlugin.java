/*
 * Renders a pie chart of employees grouped by gender. initData checks view permission,
 * deserializes the "empIds" list from the parent view's page cache and calls buildData, then lets
 * AppWorkbenchService configure legend, tooltip and series before updateView. buildData loads the
 * enabled genders and each employee's gender id, counts employees per enabled gender under the
 * gender's name, and folds employees without a gender into a localized "other" slice.
 */
package kd.tdc.talp.formplugin.web.analysis.card;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.PieChart;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.talp.business.application.external.ExternalService;
import kd.tdc.talp.formplugin.formservice.AppWorkbenchService;
import kd.tdc.talp.formplugin.web.workbench.CardCommonPlugin;

/**
 *
 * 性别结构分布
 *
 */
public final class SexDistributionPlugin extends CardCommonPlugin {

    private static final Log LOG = LogFactory.getLog(SexDistributionPlugin.class);

    @Override
    protected void initData() {
        PieChart pieChartAp = this.getControl("piechartap");
        // 先查看权限
        boolean hasViewCardPerm = this.hasViewCardPerm();
        // 无查看权限
        if (!hasViewCardPerm) {
            // Without permission the chart is cleared and the data container hidden.
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            this.getView().setVisible(Boolean.FALSE, "data_flex");
            return;
        }
        // With permission, hide the no-permission container.
        this.getView().setVisible(Boolean.FALSE, "no_view_flex");
        IFormView parentView = this.getView().getParentView();
        IPageCache parentPageCache = parentView.getPageCache();
        String empIdsStr = parentPageCache.get("empIds");
        // An empty cache entry gives an empty list; otherwise the Base64 value is cast unchecked
        // to a list of Long ids.
        List<Long> empListIds = HRStringUtils.isEmpty(empIdsStr) ? Lists.newArrayList()
            : (List<Long>)SerializationUtils.deSerializeFromBase64(empIdsStr);
        if (CollectionUtils.isEmpty(empListIds)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        // An empty map here means no non-deleted employee row matched the ids.
        Map<String, Integer> dataMap = buildData(empListIds);
        if (CollectionUtils.isEmpty(dataMap)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        AppWorkbenchService.customLegendStyle(pieChartAp, dataMap);
        // 自定义提示语
        AppWorkbenchService.customTooltip(pieChartAp);
        String seriesName =
            ResManager.loadKDString("性别结构分布", "SexDistributionPlugin_0", "tdc-talp-formplugin");
        AppWorkbenchService.buildPieChartSeries(pieChartAp, dataMap, seriesName);
        this.getView().updateView("piechartap");

    }

    private Map<String, Integer> buildData(List<Long> empIds) {
        ExternalService externalService = new ExternalService();
        // 启用的性别
        DynamicObject[] dys = externalService.queryEnableSex("id,name");
        // 查询员工数据
        DynamicObject[] empDys = new HRBaseServiceHelper("hrpi_employee").queryOriginalArray(
            String.join(",", "id", "gender"),
            new QFilter[] {new QFilter("id", "in", Sets.newHashSet(empIds)), new QFilter("isdeleted", "=", "0")});
        // No matching non-deleted employees gives an empty map, so the chart is cleared even
        // though the gender query has already run.
        if (HRArrayUtils.isEmpty(empDys)) {
            return Maps.newHashMap();
        }
        // If an id appears in several rows, the first gender wins; ids absent from the result are
        // later read as gender 0 through getOrDefault.
        Map<Long, Long> empGenderIdMapping = Arrays.stream(empDys).collect(
            Collectors.toMap(val -> val.getLong("id"), val -> val.getLong("gender"), (existing, replacement) -> existing));
        Map<String, Integer> dataMap = Maps.newHashMap();
        // Every enabled gender scans the whole id list, so the cost is genders × employees.
        // Genders with no employees get no slice. Employees whose nonzero gender id is not among
        // the enabled genders are counted in no slice at all.
        Arrays.stream(dys).forEach(dy -> {
            long genderId = dy.getLong("id");
            String genderName = dy.getString("name");
            long empIdNum = empIds.stream()
                .filter(empId -> empGenderIdMapping.getOrDefault(empId, 0L) == genderId)
                .count();
            if (empIdNum > 0) {
                dataMap.put(genderName, Math.toIntExact(empIdNum));
            }
        });
        // 性别为null的转为其它选项
        long isNullCount = empIds.stream()
            .filter(empId -> empGenderIdMapping.getOrDefault(empId, 0L) == 0L)
            .count();
        // Employees with gender id 0, or with no non-deleted employee row, go to this localized
        // "other" label.
        String other = ResManager.loadKDString("其他", "SexDistributionPlugin_1", "tdc-talp-formplugin");
        // If an enabled gender carries the same name as "other", its count is added to rather than
        // replaced. For example, 2 such employees plus 3 without a gender give 5.
        int otherGenderCount = dataMap.getOrDefault(other, 0);
        int value = Math.toIntExact(isNullCount + otherGenderCount);
        // The "other" slice is added only when positive, so the chart never shows an empty slice.
        if (value > 0) {
            dataMap.put(other, value);
        }
        return dataMap;
    }

}
