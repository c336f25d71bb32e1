/* Stand-in for the host's form operation: key, option and the list's focus row. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;

public final class FormOperate {
    private final String operateKey;
    private final OperateOption option;
    private final ListSelectedRow listFocusRow;

    public FormOperate(String operateKey, OperateOption option, ListSelectedRow listFocusRow) {
        this.operateKey = operateKey;
        this.option = option;
        this.listFocusRow = listFocusRow;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
