/*
 * Stand-in for the HR base layer's licence notice types: forbidden and encode (licence missing).
 */
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {
    FORBIDDEN("forbidden"),
    ENCODE("encode");

    private final String name;

    HRCertNoticeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
