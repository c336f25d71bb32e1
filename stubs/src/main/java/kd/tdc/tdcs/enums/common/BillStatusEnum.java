/*
 * Stand-in for the talent module's bill status enum: A saved, B submitted, C effective,
 * D terminated, each with its text and label colour.
 */
package kd.tdc.tdcs.enums.common;

import kd.bos.dataentity.resource.ResManager;

public enum BillStatusEnum {
    TEMPSAVE("A", "暂存", "BillStatusEnum_0", StatusStyleEnum.BLUE),
    SUBMIT("B", "已提交", "BillStatusEnum_1", StatusStyleEnum.ORANGE),
    AUDIT("C", "已生效", "BillStatusEnum_2", StatusStyleEnum.GREEN),
    TERMINATED("D", "已终止", "BillStatusEnum_3", StatusStyleEnum.GREY);

    private final String status;

    private final String desc;

    private final String resKey;

    private final StatusStyleEnum styleEnum;

    BillStatusEnum(String status, String desc, String resKey, StatusStyleEnum styleEnum) {
        this.status = status;
        this.desc = desc;
        this.resKey = resKey;
        this.styleEnum = styleEnum;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "tdc-talp-formplugin");
    }

    public StatusStyleEnum getStyleEnum() {
        return styleEnum;
    }

    public static BillStatusEnum getEnumByStatus(String status) {
        for (BillStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
