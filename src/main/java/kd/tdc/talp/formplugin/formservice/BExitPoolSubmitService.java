/*
 * Rules for the batch exit pool bill: a row counts once its reserve talent is set. A counted row
 * then needs an exit date and an exit type, reported in that order.
 */
package kd.tdc.talp.formplugin.formservice;

import java.util.LinkedHashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量出池单提交校验
 */
public class BExitPoolSubmitService extends AbstractBPoolSubmitService {

    @Override
    protected String filledField() {
        return "reservetalent";
    }

    @Override
    protected LinkedHashMap<String, String> requiredFields() {
        // Unlike the entry bill, no pool is required here.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("outofpooldate", ResManager.loadKDString("出池日期", "BExitPoolSubmitService_0", "tdc-talp-formplugin"));
        fields.put("outofpooltype", ResManager.loadKDString("出池类型", "BExitPoolSubmitService_1", "tdc-talp-formplugin"));
        return fields;
    }
}
