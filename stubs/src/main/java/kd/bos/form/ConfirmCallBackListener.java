/* Stand-in for the host's confirm callback: the id under which the answer returns. */
package kd.bos.form;

public final class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this(callBackId);
    }

    public String getCallBackId() {
        return callBackId;
    }
}
