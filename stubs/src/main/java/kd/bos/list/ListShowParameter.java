/* Stand-in for the host's show parameter of a list (also used by the F7 picker). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private boolean lookUp;
    private boolean multiSelect = true;

    public String getBillFormId() {
        return getFormId();
    }

    public void setBillFormId(String billFormId) {
        setFormId(billFormId);
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
