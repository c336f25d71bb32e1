/*
 * Rules for the batch entry pool bill: a row counts as filled once its talent file is set. A
 * filled row then needs a pool, an entry date and an entry type, named in that order in the
 * messages.
 */
package kd.tdc.talp.formplugin.formservice;

import java.util.LinkedHashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量入池单提交校验
 */
public class BEntryPoolSubmitService extends AbstractBPoolSubmitService {

    @Override
    protected String filledField() {
        // Rows with no talent file are skipped by the base check.
        return "talentfile";
    }

    @Override
    protected LinkedHashMap<String, String> requiredFields() {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("talentpool", ResManager.loadKDString("储备池", "BEntryPoolSubmitService_0", "tdc-talp-formplugin"));
        fields.put("intopooldate", ResManager.loadKDString("入池日期", "BEntryPoolSubmitService_1", "tdc-talp-formplugin"));
        fields.put("intopooltype", ResManager.loadKDString("入池类型", "BEntryPoolSubmitService_2", "tdc-talp-formplugin"));
        return fields;
    }
}
