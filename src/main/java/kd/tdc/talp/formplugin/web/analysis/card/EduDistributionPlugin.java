/*
 * Draws a pie chart of employees by highest education level, for the employee ids cached by the
 * parent view. initData applies the permission check, loads the ids, and either clears the chart
 * or passes the counts to the shared legend, tooltip and series builders. buildData gets each
 * employee's highest-degree record from the employee service. It then sorts every id into one
 * EducationEnum description by comparing the education id.
 */
package kd.tdc.talp.formplugin.web.analysis.card;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.PieChart;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.talp.common.enums.workbench.EducationEnum;
import kd.tdc.talp.formplugin.formservice.AppWorkbenchService;
import kd.tdc.talp.formplugin.web.workbench.CardCommonPlugin;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * 学历分布卡片
 */
public final class EduDistributionPlugin extends CardCommonPlugin {

    private static final Log LOG = LogFactory.getLog(EduDistributionPlugin.class);

    /**
     * Shared card flow. Every path that shows no data calls clearData and then updateView so the
     * client view is refreshed.
     */
    @Override
    protected void initData() {
        // 看板图
        final PieChart pieChartAp = this.getControl("piechartap");
        // 有无查看权限
        boolean hasViewCardPerm = this.hasViewCardPerm();
        // Without permission only the no-permission panel is left. With permission that panel is
        // hidden instead.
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
        String empIdsStr = parentPageCache.get("empIds");
        // The empIds entry is expected to hold a Base64-serialized List of Long; an empty entry
        // becomes an empty list.
        List<Long> empIdList = HRStringUtils.isEmpty(empIdsStr) ? Lists.newArrayList() : (List<Long>) SerializationUtils.deSerializeFromBase64(empIdsStr);
        if(CollectionUtils.isEmpty(empIdList)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        // 构建响应图表数据
        Map<String, Integer> dataMap = this.buildData(empIdList);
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
        String seriesName = ResManager.loadKDString("学历分布", "EduDistributionPlugin_0", "tdc-talp-formplugin");
        AppWorkbenchService.buildPieChartSeries(pieChartAp, dataMap, seriesName);
        // 刷新界面
        this.getView().updateView("piechartap");
    }

    /**
     * 学历分布统计
     */
    private Map<String, Integer> buildData(List<Long> empIds){
        // The result is keyed by employee id. Employees that have no highest-degree record are
        // absent from the map.
        Map<Long, DynamicObject> empInfo = IEmployeeService.getInstance().queryHighestDegree(empIds, null);
        AtomicInteger diplomaCount = new AtomicInteger(0);
        AtomicInteger bachelorCount = new AtomicInteger(0);
        AtomicInteger masterCount = new AtomicInteger(0);
        AtomicInteger doctorCount = new AtomicInteger(0);
        AtomicInteger diplomaBelowCount = new AtomicInteger(0);
        AtomicInteger otherCount = new AtomicInteger(0);
        Map<String, Integer> dataMap = Maps.newHashMap();
        empIds.forEach(empId -> {
            DynamicObject dy = empInfo.get(empId);
            // Employees missing from the result are skipped entirely and do not fall into OTHER.
            if(dy == null){
                return;
            }
            // A record whose education is not set gives 0 here, which the last branch counts as
            // OTHER.
            long educationId = dy.getLong("education.id");
            if(educationId == EducationEnum.DIPLOMA.getId()){
                dataMap.put(EducationEnum.DIPLOMA.getDesc(), diplomaCount.addAndGet(1));
            } else if(educationId == EducationEnum.BACHELOR.getId()){
                dataMap.put(EducationEnum.BACHELOR.getDesc(), bachelorCount.addAndGet(1));
            } else if(educationId == EducationEnum.MASTER.getId()){
                dataMap.put(EducationEnum.MASTER.getDesc(), masterCount.addAndGet(1));
            } else if(educationId == EducationEnum.DOCTOR.getId()){
                dataMap.put(EducationEnum.DOCTOR.getDesc(), doctorCount.addAndGet(1));
            } else if(EducationEnum.equalsDiplomaBelow(educationId)){
                dataMap.put(EducationEnum.DIPLOMA_BELOW.getDesc(), diplomaBelowCount.addAndGet(1));
            } else if(educationId == EducationEnum.OTHER.getId() || educationId == 0){
                dataMap.put(EducationEnum.OTHER.getDesc(), otherCount.addAndGet(1));
            }
        });
        return dataMap;
    }

}
