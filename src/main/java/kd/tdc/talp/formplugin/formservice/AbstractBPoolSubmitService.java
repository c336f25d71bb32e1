/*
 * Checks a batch entry or exit pool bill before an operation runs. Subclasses name the field that
 * marks a row as filled, and the required fields with their display names. Each filled row is
 * checked for missing required values and for an employee already used on an earlier row. All the
 * messages are joined into one error notification, and that cancels the operation.
 */
package kd.tdc.talp.formplugin.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量出入池单提交校验：已填写的分录行必填项齐全，且同一人员不重复
 */
public abstract class AbstractBPoolSubmitService {

    /** 判断分录行已填写的字段 */
    protected abstract String filledField();

    /** 必填字段与名称 */
    protected abstract LinkedHashMap<String, String> requiredFields();

    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, AbstractFormPlugin plugin) {
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity("entryentity");
        Map<String, String> required = requiredFields();
        Map<Long, Integer> empRows = new HashMap<>();
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Blank rows are skipped entirely, so a missing value or a repeated employee on them
            // never blocks the operation.
            if (row.get(filledField()) == null) {
                continue;
            }
            // Missing names are joined with "、" in the order the subclass declared them, so one
            // message lists every gap in the row.
            String missing = required.entrySet().stream().filter(entry -> row.get(entry.getKey()) == null)
                    .map(Map.Entry::getValue).collect(Collectors.joining("、"));
            if (!missing.isEmpty()) {
                errors.add(ResManager.loadKDString("第{0}行：请填写{1}。", "AbstractBPoolSubmitService_0",
                        "tdc-talp-formplugin", i + 1, missing));
            }
            long empId = row.getLong("employee");
            // An employee id of 0 is never recorded. Otherwise putIfAbsent keeps the first 1-based
            // row: employee 5 on rows 2 and 4 reports row 4 as repeating row 2.
            Integer firstRow = empId == 0 ? null : empRows.putIfAbsent(empId, i + 1);
            if (firstRow != null) {
                errors.add(ResManager.loadKDString("第{0}行：人员与第{1}行重复。", "AbstractBPoolSubmitService_1",
                        "tdc-talp-formplugin", i + 1, firstRow));
            }
        }
        if (!errors.isEmpty()) {
            args.setCancel(true);
            plugin.getView().showErrorNotification(String.join("\n", errors));
        }
    }
}
