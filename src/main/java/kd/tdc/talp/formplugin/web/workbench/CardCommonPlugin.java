/*
 * Base card plugin that runs an overridable initData hook after the parent's beforeBindData, and
 * checks whether the current user holds a fixed permission item on the form being shown.
 */
package kd.tdc.talp.formplugin.web.workbench;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class CardCommonPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs after the parent's setup, so subclasses load their data before binding.
        initData();
    }

    protected void initData() {

    }

    /**
     * 是否有查看权限
     */
    public boolean hasViewCardPerm() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        String appNumber = formShowParameter.getAppId();
        String appIdByAppNumber = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        // If the show parameter has no app number, a fixed app id is used instead of the lookup
        // result.
        String appId = HRStringUtils.isEmpty(appNumber) ? "3=0WAUGB+EOW" : appIdByAppNumber;
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, formId, "3NFN+34N3ZCT");
    }


}
