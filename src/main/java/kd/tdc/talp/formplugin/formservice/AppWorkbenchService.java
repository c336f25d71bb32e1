/*
 * Fills a card's pie chart from a name-to-count map. The legend takes the map's keys, one named
 * series gets an item per entry, and the tooltip shows name, value and percentage.
 */
package kd.tdc.talp.formplugin.formservice;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;

/**
 * 工作台卡片饼图服务
 */
public class AppWorkbenchService {

    /**
     * 图例：各分类名称
     */
    public static void customLegendStyle(PieChart pieChart, Map<String, Integer> dataMap) {
        pieChart.setLegend(new ArrayList<>(dataMap.keySet()));
    }

    /**
     * 气泡：名称、人数、占比
     */
    public static void customTooltip(PieChart pieChart) {
        pieChart.setTooltip("{b}: {c} ({d}%)");
    }

    /**
     * 饼图数据：一个系列，每个分类一项
     */
    public static void buildPieChartSeries(PieChart pieChart, Map<String, Integer> dataMap, String name) {
        PieSeries series = pieChart.createSeries(name);
        // Items are added in the map's iteration order, the same order the legend uses, so an
        // ordered map keeps the slices and legend names aligned.
        dataMap.forEach(series::addItem);
    }
}
