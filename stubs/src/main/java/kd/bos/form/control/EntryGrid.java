/* Stand-in for the host's entry grid: selected rows and hyperlink listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** What the host does when a user ticks rows. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** What the host does on a hyperlink click in a cell. */
    public void fireHyperLinkClick(String fieldName, int row) {
        hyperListeners.forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row)));
    }
}
