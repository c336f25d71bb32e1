/* Stand-in for the host's control: a keyed element of a view. */
package kd.bos.form.control;

public class Control {
    private String key;

    /** Called by the host when it makes the control. */
    public void bind(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
