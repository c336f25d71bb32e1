/* Stand-in for the host's pie chart series: a name and its items. */
package kd.bos.form.chart;

import java.util.LinkedHashMap;

public final class PieSeries {
    private final String name;
    private final LinkedHashMap<String, Number> items = new LinkedHashMap<>();

    PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addItem(String itemName, Number value) {
        items.put(itemName, value);
    }

    public LinkedHashMap<String, Number> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return name + " " + items;
    }
}
