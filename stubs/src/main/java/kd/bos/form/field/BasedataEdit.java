/* Stand-in for the host's reference field control: its F7 listeners; click() opens its F7 on the current row. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private Runnable opener;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** Set by the host: how this control opens its F7. */
    public void setOpener(Runnable opener) {
        this.opener = opener;
    }

    public void click() {
        opener.run();
    }
}
