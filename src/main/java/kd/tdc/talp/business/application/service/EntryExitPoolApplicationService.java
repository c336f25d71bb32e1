/*
 * Maps an operation key to an add-new show parameter for the single or the batch entry pool bill,
 * opened as a modal dialog. Any other key gets null, so callers must check the result before
 * showing it.
 */
package kd.tdc.talp.business.application.service;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 出入池单应用服务
 */
public class EntryExitPoolApplicationService {

    /**
     * 按操作构建新增入池单的弹窗参数：new_entry 单人入池，batch_entry 批量入池，其他为null
     */
    public BillShowParameter buildFormShowParameter(String operateKey) {
        String formId;
        if ("new_entry".equals(operateKey)) {
            formId = "talp_entrypoolbill";
        } else if ("batch_entry".equals(operateKey)) {
            formId = "talp_bentrypoolbill";
        } else {
            // Unknown keys, null included, return here before any parameter is built.
            return null;
        }
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(formId);
        bsp.setStatus(OperationStatus.ADDNEW);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        return bsp;
    }
}
