/*
 * Stand-in for the HR base layer's call into another cloud's service. The other clouds can't be had
 * here: hrti/IHRTIService/showTalentPortrait answers with the talent portrait form (modal, carrying
 * the map it was given); any other call fails with a message.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public class HRMServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String cloudId, String serviceName, String methodName, Object[] args) {
        if ("hrti".equals(cloudId) && "IHRTIService".equals(serviceName) && "showTalentPortrait".equals(methodName)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("hrti_talentportrait");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParams((Map<String, Object>) args[0]);
            return new HRMServiceResult(true, fsp, null);
        }
        return new HRMServiceResult(false, null, ResManager.loadKDString("服务“{0}.{1}.{2}”在此无法访问。",
                "HRMServiceHelper_0", "tdc-talp-formplugin", cloudId, serviceName, methodName));
    }
}
