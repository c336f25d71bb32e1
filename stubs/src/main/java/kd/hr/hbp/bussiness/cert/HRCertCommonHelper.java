/*
 * Stand-in for the HR base layer's licence notice helper. Here it builds the modal notice form
 * hbp_certnotice carrying the notice type and message.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class HRCertCommonHelper {

    public static FormShowParameter getFormShowParameter(String type, Object ignored, String message) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("hbp_certnotice");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("message", message);
        return fsp;
    }
}
