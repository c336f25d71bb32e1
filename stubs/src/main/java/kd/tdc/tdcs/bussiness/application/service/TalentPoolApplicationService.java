/*
 * Stand-in for the talent module's application service that builds the show parameters of its info
 * forms (pool, person, in-pool, out-pool, recommendation). Here each is shown in the given container
 * and carries the ids and params given as custom params.
 */
package kd.tdc.tdcs.bussiness.application.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class TalentPoolApplicationService {

    public static FormShowParameter buildTalentPoolInfoFSP(String container, Object poolId) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("id", poolId);
        return buildFSP("tdcs_talentpoolinfo", container, params);
    }

    public static FormShowParameter buildPersonInfoFSP(String container, long employeeId, String pageId) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("employee", employeeId);
        params.put("pageid", pageId);
        return buildFSP("tdcs_personinfo", container, params);
    }

    public static FormShowParameter buildInPoolInfoFSP(String container, Map<String, Object> params) {
        return buildFSP("tdcs_inpoolinfo", container, params);
    }

    public static FormShowParameter buildOutPoolInfoFSP(String container, Map<String, Object> params) {
        return buildFSP("tdcs_outpoolinfo", container, params);
    }

    public static FormShowParameter buildRecommendInfoFSP(String container, Map<String, Object> params) {
        return buildFSP("tdcs_recommendinfo", container, params);
    }

    private static FormShowParameter buildFSP(String formId, String container, Map<String, Object> params) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(container);
        fsp.setCustomParams(params);
        return fsp;
    }
}
