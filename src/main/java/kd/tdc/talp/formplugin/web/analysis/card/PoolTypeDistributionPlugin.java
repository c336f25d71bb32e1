/*
 * Draws a pie chart of reserved talents grouped by into-pool or out-of-pool type, for the
 * talent-pool ids cached by the parent view. The form id talp_intopoolanalysis selects the
 * into-pool query, type entity and title. Every other form uses the out-of-pool ones. buildData
 * groups the returned rows by type id, looks up each type's name, and maps name to row count.
 * initData draws that map, or clears the chart on no permission or empty results.
 */
package kd.tdc.talp.formplugin.web.analysis.card;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.tdc.talp.formplugin.formservice.AppWorkbenchService;
import kd.tdc.talp.formplugin.web.workbench.CardCommonPlugin;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;

/**
 * 人才库入池/出池类型分布卡片
 */
public final class PoolTypeDistributionPlugin extends CardCommonPlugin {

    /**
     * Follows the shared card sequence: the permission gate toggles panels, ids come from the
     * parent cache, counts are built, then legend, tooltip and series are set before one
     * updateView.
     */
    @Override
    protected void initData() {
        // 看板图
        final PieChart pieChartAp = this.getControl("piechartap");
        // 有无查看权限
        boolean hasViewCardPerm = this.hasViewCardPerm();
        if(!hasViewCardPerm){
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            this.getView().setVisible(Boolean.FALSE, "data_flex");
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "no_view_flex");
        // 获取父界面的人才库ids
        IFormView parentView = this.getView().getParentView();
        IPageCache parentPageCache = parentView.getPageCache();
        String poolIds = parentPageCache.get("poolIds");
        // The poolIds cache value is expected to be a Base64-serialized List of Long; an empty
        // string becomes an empty list.
        List<Long> poolListIds = HRStringUtils.isEmpty(poolIds) ? Lists.newArrayList() : (List<Long>) SerializationUtils.deSerializeFromBase64(poolIds);
        if(CollectionUtils.isEmpty(poolListIds)) {
            pieChartAp.clearData();
            this.getView().updateView("piechartap");
            return;
        }
        // 构建响应图表数据
        Map<String, Integer> dataMap = this.buildData(poolListIds);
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
        // This uses the same form id test as buildData, so the title matches the type that was
        // counted.
        if("talp_intopoolanalysis".equals(formId)){
            seriesName = ResManager.loadKDString("入池类型分布", "PoolTypeDistributionPlugin_0",
                    "tdc-talp-formplugin");
        } else {
            seriesName = ResManager.loadKDString("出池类型分布", "PoolTypeDistributionPlugin_1",
                    "tdc-talp-formplugin");
        }
        AppWorkbenchService.buildPieChartSeries(pieChartAp, dataMap, seriesName);
        // 刷新界面
        this.getView().updateView("piechartap");
    }

    /**
     * 人才池类型分布统计
     */
    private Map<String, Integer> buildData(List<Long> poolListIds){
        String formId = this.getView().getFormShowParameter().getFormId();
        String fieldName;
        String helperFormId;
        DynamicObject[] reserveTalents;
        // The field name, type entity and query must all come from the same branch. The field read
        // in groupingBy has to be one that the query selected.
        if ("talp_intopoolanalysis".equals(formId)){
            fieldName = "intopooltype";
            helperFormId = "tdcs_intopooltype";
            reserveTalents = TalentPoolQueryHelper.queryInPoolReserveTalentByPoolIds("id,intopooltype", poolListIds);
        } else {
            fieldName = "outofpooltype";
            helperFormId = "tdcs_outofpooltype";
            reserveTalents = TalentPoolQueryHelper.queryOutPoolReserveTalentByPoolIds("id,outofpooltype", poolListIds);
        }

        if(HRArrayUtils.isEmpty(reserveTalents)) {
            return Maps.newHashMap();
        }
        // Counts here are per returned row, not per requested pool id. For example, three rows of
        // type A and one of type B give groups of size 3 and 1.
        Map<Long, List<DynamicObject>> groupByType =  Arrays.stream(reserveTalents).collect(Collectors.groupingBy(item -> item.getLong(fieldName)));
        Set<Long> typeIds = groupByType.keySet();
        // Names are fetched in one query for all distinct type ids. If no names come back, the
        // result is empty and the chart is cleared.
        DynamicObject[] typeNames = TalentPoolQueryHelper.queryNameByTypeAndIds(helperFormId, typeIds);
        if(HRArrayUtils.isEmpty(typeNames)) {
            return Maps.newHashMap();
        }
        // Maps type id to its display name. A duplicate id keeps the later row's name.
        Map<Long, String> idNameMapping = Arrays.stream(typeNames).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("name"), (v1, v2) -> v2));
        Map<String, Integer> dataMap = Maps.newHashMap();
        // Each group size becomes the slice value under the type's name, which the chart uses as
        // the legend label. A type whose name is not read is left out, as when no names come back.
        groupByType.forEach((typeId, reserveTalent) -> {
            if (idNameMapping.containsKey(typeId)) {
                dataMap.put(idNameMapping.get(typeId), reserveTalent.size());
            }
        });
        return dataMap;
    }

}
