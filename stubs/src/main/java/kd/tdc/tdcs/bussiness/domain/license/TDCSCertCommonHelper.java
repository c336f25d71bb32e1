/*
 * Stand-in for the talent module's licence check. No licence can be had here, so it always refuses:
 * STATE "FAIL", a FAIL_HTML_MESSAGE and NEXISTID listing every employee id asked.
 */
package kd.tdc.tdcs.bussiness.domain.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TDCSCertCommonHelper {

    public static Map<String, Object> verifyCertByEmployeeIds(String appId, String formId, List<Long> empIds) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("STATE", "FAIL");
        result.put("FAIL_HTML_MESSAGE", ResManager.loadKDString("没有许可覆盖这些人员。",
                "TDCSCertCommonHelper_0", "tdc-talp-formplugin"));
        result.put("NEXISTID", new ArrayList<>(empIds));
        return result;
    }
}
