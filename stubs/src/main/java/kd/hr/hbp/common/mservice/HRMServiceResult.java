/*
 * Stand-in for the HR base layer's result of a call to another cloud's service: success flag,
 * returned data and message.
 */
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {

    private final boolean success;

    private final Object returnData;

    private final String message;

    public HRMServiceResult(boolean success, Object returnData, String message) {
        this.success = success;
        this.returnData = returnData;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getMessage() {
        return message;
    }
}
