/*
 * Small helpers for form plugins. One sets the search field of list columns that share a field's
 * first path segment. The others go key by key to clear header values, clear entry-row values or
 * mark fields as not changed.
 */
package kd.tdc.talp.business.application.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeCreateListColumnsArgs;

/**
 * 表单通用服务
 */
public class FormBasicService {

    /**
     * 设置列表人员列的检索字段，如 employee.empnumber 用于 employee.name 列
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String field) {
        // Example: "employee.empnumber" gives the prefix "employee.", so every column whose key
        // starts with it, such as employee.name, searches by employee.empnumber; a field without a
        // dot uses its whole key plus a dot.
        String prefix = field.split("\\.")[0] + ".";
        args.getListColumns().stream().filter(column -> column.getKey().startsWith(prefix))
                .forEach(column -> column.setSearchField(field));
    }

    /**
     * 清空字段值
     */
    public void clearFieldValue(IDataModel model, String... keys) {
        for (String key : keys) {
            model.setValue(key, null);
        }
    }

    /**
     * 清空分录行字段值
     */
    public void clearEntryFieldValue(IDataModel model, int row, String... keys) {
        for (String key : keys) {
            model.setValue(key, null, row);
        }
    }

    /**
     * 标记字段为非用户修改，关闭时不提示保存
     */
    public void setPropertyNotDataChanged(IDataModel model, String... keys) {
        for (String key : keys) {
            model.setDataChanged(key, false);
        }
    }
}
