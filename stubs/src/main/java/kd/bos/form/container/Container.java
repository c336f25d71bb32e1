/* Stand-in for the host's container control: a panel that can be clicked. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class Container extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** What the host does on a click: each listener's click with this control as source. */
    public void fireClick() {
        new ArrayList<>(clickListeners).forEach(listener -> listener.click(new EventObject(this)));
    }
}
