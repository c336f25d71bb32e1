/*
 * Serving-age bands with localized descriptions. The card puts 1 and 3 years in the 1-3 band, 5 in
 * 3-5 and 10 in 5-10, while 0.99 is under 1 year and 10.01 is above 10.
 */
package kd.tdc.talp.common.enums.workbench;

import kd.bos.dataentity.resource.ResManager;

/**
 * 司龄分布区间
 */
public enum ServingAgeTypeEnum {
    UNDER_1_YEAR("1年以下", "ServingAgeTypeEnum_0"),
    YEAR_1_3("1-3年", "ServingAgeTypeEnum_1"),
    YEAR_3_5("3-5年", "ServingAgeTypeEnum_2"),
    YEAR_5_10("5-10年", "ServingAgeTypeEnum_3"),
    OVER_10_YEAR("10年以上", "ServingAgeTypeEnum_4");

    private final String desc;

    private final String resKey;

    ServingAgeTypeEnum(String desc, String resKey) {
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "tdc-talp-formplugin");
    }
}
