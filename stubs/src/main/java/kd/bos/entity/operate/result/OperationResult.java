/* Stand-in for the host's operation result: success and the pks it ran on. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public final class OperationResult {
    private final boolean success;
    private final List<Object> successPkIds;

    public OperationResult(boolean success, List<Object> successPkIds) {
        this.success = success;
        this.successPkIds = new ArrayList<>(successPkIds);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
