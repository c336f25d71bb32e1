/*
 * Business statuses of entry/exit pool bills. Each status pairs a stored code with a display style
 * and gets its localized description from a switch. Lookups go by code: getEnumByStatus returns
 * null for an unknown code, and isBeSubmitStatus tells whether a code is one of the two
 * awaiting-submit states.
 */
package kd.tdc.talp.common.enums.entryexitpool;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tdc.tdcs.enums.common.StatusStyleEnum;

/**
 * 出入池单业务状态
 */
public enum EntryExitPoolStatusEnum {
    // 待提交入池
    BE_SUBMIT_INTO_POOL("1", StatusStyleEnum.BLUE),
    // 待提交出池
    BE_SUBMIT_OUT_TO_POOL("2", StatusStyleEnum.BLUE),
    // 已终止
    TERMINATED("9", StatusStyleEnum.GREY);

    private final String status;

    private final StatusStyleEnum styleEnum;

    EntryExitPoolStatusEnum(String status, StatusStyleEnum styleEnum) {
        this.status = status;
        this.styleEnum = styleEnum;
    }

    public String getStatus() {
        return status;
    }

    public StatusStyleEnum getStyleEnum() {
        return styleEnum;
    }

    public String getDesc() {
        switch (this) {
            case BE_SUBMIT_INTO_POOL:
                return ResManager.loadKDString("待提交入池", "EntryExitPoolStatusEnum_0", "tdc-talp-formplugin");
            case BE_SUBMIT_OUT_TO_POOL:
                return ResManager.loadKDString("待提交出池", "EntryExitPoolStatusEnum_1", "tdc-talp-formplugin");
            default:
                // Any constant not matched above, which among the three is TERMINATED, takes the
                // terminated text.
                return ResManager.loadKDString("已终止", "EntryExitPoolStatusEnum_2", "tdc-talp-formplugin");
        }
    }

    public static EntryExitPoolStatusEnum getEnumByStatus(String status) {
        // An unknown or null code gives null rather than throwing, because equals is called on the
        // constant's code and not on the argument.
        return Arrays.stream(values()).filter(item -> item.status.equals(status)).findFirst().orElse(null);
    }

    /**
     * 是否待提交状态
     */
    public static boolean isBeSubmitStatus(String status) {
        // A null code is false here for the same reason, so callers need no null check.
        return BE_SUBMIT_INTO_POOL.status.equals(status) || BE_SUBMIT_OUT_TO_POOL.status.equals(status);
    }
}
