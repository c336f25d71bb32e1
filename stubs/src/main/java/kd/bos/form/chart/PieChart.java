/* Stand-in for the host's pie chart control: legend, tooltip and series kept for reading back. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class PieChart extends Control {
    private List<String> legend = new ArrayList<>();
    private String tooltip;
    private final List<PieSeries> series = new ArrayList<>();

    public void clearData() {
        legend = new ArrayList<>();
        tooltip = null;
        series.clear();
    }

    public List<String> getLegend() {
        return legend;
    }

    public void setLegend(List<String> names) {
        this.legend = new ArrayList<>(names);
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public PieSeries createSeries(String name) {
        PieSeries pieSeries = new PieSeries(name);
        series.add(pieSeries);
        return pieSeries;
    }

    public List<PieSeries> getSeries() {
        return series;
    }
}
