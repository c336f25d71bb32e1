/*
 * Draws a pie chart of reserved talents grouped by competency level, for the reserve-talent ids
 * the parent view caches. The form id decides two things: which competency field is read
 * (current-post match or target competency) and which series title is shown. initData handles the
 * permission check, loads the ids, and clears the chart when there is nothing to show. buildData
 * queries the chosen field and counts ids per CompetencyEnum description. Only the four known
 * levels are counted.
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
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.talp.common.enums.workbench.CompetencyEnum;
import kd.tdc.talp.formplugin.formservice.AppWorkbenchService;
import kd.tdc.talp.formplugin.web.workbench.CardCommonPlugin;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;

/**
 * 胜任力分布卡片
 */
public final class CompetencyDistributionPlugin extends CardCommonPlugin {

    /**
     * Same flow as the other cards: the permission gate hides one of two panels, ids come from the
     * parent page cache, and counts are converted into legend, tooltip and series before one
     * updateView.
     */
    @Override
    protected void initData() {
        // 看板图
        final PieChart pieChartAp = this.getControl("piechartap");
        // 有无查看权限
        boolean hasViewCardPerm = this.hasViewCardPerm();
        // With no permission the chart is emptied and the data panel is hidden. Otherwise the
        // no-permission panel is hidden.
        if(!hasViewCardPerm){
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            this.getView().setVisible(Boolean.FALSE, "data_flex");
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "no_view_flex");
        // 获取父界面的储备对象ids
        IFormView parentView = this.getView().getParentView();
        IPageCache parentPageCache = parentView.getPageCache();
        String reserveTalentIds = parentPageCache.get("reserveTalentIds");
        // An empty cache string gives an empty list, which skips deserialization and leads to the
        // clear-chart exit.
        List<Long> reserveTalentListIds = HRStringUtils.isEmpty(reserveTalentIds) ? Lists.newArrayList() : (List<Long>) SerializationUtils.deSerializeFromBase64(reserveTalentIds);
        if(CollectionUtils.isEmpty(reserveTalentListIds)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        // 构建响应图表数据
        Map<String, Integer> dataMap = this.buildData(reserveTalentListIds);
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
        String formId = this.getView().getFormShowParameter().getFormId();
        String seriesName;
        // The form id check matches the one in buildData, so the title always describes the field
        // that was counted.
        if("talp_currpostcompetency".equals(formId)){
            seriesName = ResManager.loadKDString("当前岗位胜任力分布", "CompetencyDistributionPlugin_0", "tdc-talp-formplugin");
        } else {
            seriesName = ResManager.loadKDString("储备目标胜任力分布", "CompetencyDistributionPlugin_1", "tdc-talp-formplugin");
        }

        AppWorkbenchService.buildPieChartSeries(pieChartAp, dataMap, seriesName);
        // 刷新界面
        this.getView().updateView("piechartap");
    }

    /**
     * 胜任力统计
     */
    private Map<String, Integer> buildData(List<Long> reserveTalentListIds){
        // The same form id switch selects currmatchdegree for talp_currpostcompetency and
        // targetcompetency for every other form.
        String formId = this.getView().getFormShowParameter().getFormId();
        String postCompetency;
        if("talp_currpostcompetency".equals(formId)){
            postCompetency = "currmatchdegree";
        } else{
            postCompetency = "targetcompetency";
        }
        String selectField = String.join(",","id", postCompetency);
        DynamicObject[] reserveTalent = TalentPoolQueryHelper.queryReserveTalentByIds(selectField, reserveTalentListIds);
        if(HRArrayUtils.isEmpty(reserveTalent)) {
            return Maps.newHashMap();
        }
        // Maps each reserve-talent id to the competency preset-data id held in the chosen field. A
        // duplicate id keeps the later row.
        Map<Long, Long> reserveTalentInfo = Arrays.stream(reserveTalent).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong(postCompetency), (v1, v2) -> v2));
        AtomicInteger fullyCompetencyCount = new AtomicInteger(0);
        AtomicInteger competencyCount = new AtomicInteger(0);
        AtomicInteger basicCompetencyCount = new AtomicInteger(0);
        AtomicInteger notCompetencyCount = new AtomicInteger(0);
        Map<String, Integer> dataMap = Maps.newHashMap();
        // Loops over the requested ids, so an id listed twice is counted twice, and an id the
        // query no longer returns reads as 0. Each put stores the running counter value, which
        // leaves the final count for each level in the map.
        reserveTalentListIds.forEach(reserveTalentId -> {
            long competencyId = reserveTalentInfo.getOrDefault(reserveTalentId, 0L);
            // Levels are matched by preset-data id. A value that matches none of the four,
            // including 0 for an empty field, is not counted at all. For example, ids pointing to
            // COMPETENCY, COMPETENCY and NOT_COMPETENCY give COMPETENCY → 2 and NOT_COMPETENCY →
            // 1.
            if(competencyId == CompetencyEnum.FULLY_COMPETENCY.getPreDataId()){
                dataMap.put(CompetencyEnum.FULLY_COMPETENCY.getDesc(), fullyCompetencyCount.addAndGet(1));
            } else if(competencyId == CompetencyEnum.COMPETENCY.getPreDataId()){
                dataMap.put(CompetencyEnum.COMPETENCY.getDesc(), competencyCount.addAndGet(1));
            } else if(competencyId == CompetencyEnum.BASIC_COMPETENCY.getPreDataId()){
                dataMap.put(CompetencyEnum.BASIC_COMPETENCY.getDesc(), basicCompetencyCount.addAndGet(1));
            } else if(competencyId == CompetencyEnum.NOT_COMPETENCY.getPreDataId()){
                dataMap.put(CompetencyEnum.NOT_COMPETENCY.getDesc(), notCompetencyCount.addAndGet(1));
            }
        });
        // An empty map here makes initData clear the chart.
        return dataMap;
    }

}
