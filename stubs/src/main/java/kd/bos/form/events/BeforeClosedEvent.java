/* Stand-in for the host's before-closed event of a page. */
package kd.bos.form.events;

import java.util.EventObject;

public final class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
