/* Stand-in for the host's attachment panel: a list of attachment maps. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }

    /** What the host does when a user uploads a file. */
    public void add(Map<String, Object> attachment) {
        attachments.add(attachment);
    }
}
