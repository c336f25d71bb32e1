/*
 * Stand-in for the talent module's apply type enum: 1 entry bill, 2 exit bill, 3 batch entry,
 * 4 batch exit, each with its text.
 */
package kd.tdc.tdcs.enums.talentpool;

import kd.bos.dataentity.resource.ResManager;

public enum ApplyTypeEnum {
    IN_POOL("1", "入池申请", "ApplyTypeEnum_0"),
    OUT_POOL("2", "出池申请", "ApplyTypeEnum_1"),
    BATCH_IN_POOL_PAGE("3", "批量入池申请", "ApplyTypeEnum_2"),
    BATCH_OUT_POOL_PAGE("4", "批量出池申请", "ApplyTypeEnum_3");

    private final String applyType;

    private final String desc;

    private final String resKey;

    ApplyTypeEnum(String applyType, String desc, String resKey) {
        this.applyType = applyType;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getApplyType() {
        return applyType;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "tdc-talp-formplugin");
    }

    public static String getDescByStatus(String applyType) {
        for (ApplyTypeEnum value : values()) {
            if (value.applyType.equals(applyType)) {
                return value.getDesc();
            }
        }
        return "";
    }
}
