/* Stand-in for the host's show parameter of a list (also used by the F7 picker). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    public String getBillFormId() {
        return getFormId();
    }

    public void setBillFormId(String billFormId) {
        setFormId(billFormId);
    }
}
