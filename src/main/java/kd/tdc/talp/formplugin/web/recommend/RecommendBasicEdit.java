/*
 * Fills a new talent recommendation from the custom parameters of its show parameter: org, talent
 * file or employee, target pool and recommendation source. It then defaults the referrer to the
 * current user. The filling runs once per show parameter, guarded by the isreload flag. Choosing
 * or clearing a talent file copies or clears employee and empposrel, and before closing those two
 * fields are passed to setPropertyNotDataChanged.
 */
package kd.tdc.talp.formplugin.web.recommend;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.talp.business.application.service.FormBasicService;
import kd.tdc.talp.common.constants.recommend.RecommendConstants;
import kd.tdc.tdcs.bussiness.domain.talentfile.TalentFileQueryHelper;

/**
 * 转入人才池 - 人才推荐 - 编辑界面插件
 */


public final class RecommendBasicEdit extends HRDataBaseEdit implements RecommendConstants {
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();

        // 已加载过则不重复赋值
        String refresh = (String) bsp.getCustomParam("isreload");
        // The flag is stored on the show parameter itself, so a later afterCreateNewData for the
        // same form skips the filling and keeps the values already in the model.
        if (!Objects.isNull(refresh) && "true".equals(refresh)) {
            return;
        }
        bsp.setCustomParam("isreload", "true");

        IDataModel model = this.getModel();

        Object org = bsp.getCustomParam("org");

        // Without an org parameter the current org is used, but only for the employee lookup
        // below. The org field is written only when a value was passed.
        Long orgId = Objects.isNull(org) ? RequestContext.get().getOrgId() : Long.parseLong(String.valueOf(org));

        if (!Objects.isNull(org)) {
            // 管理组织
            model.setValue("org", orgId);
        }
        // A talent file parameter takes precedence, and employee is read only when none is given.
        // Values are parsed through String, so a Long or a numeric string both work.
        Object talentFile = bsp.getCustomParam("talentfile");
        if (!Objects.isNull(talentFile)) {
            DynamicObject fileInfo = TalentFileQueryHelper.getFileInfo(Long.parseLong(String.valueOf(talentFile)));
            model.setValue("talentfile", fileInfo);
            // When no file is found, employee and empposrel are set to null rather than left
            // unchanged.
            model.setValue("employee", fileInfo == null ? null : fileInfo.get("employee"));
            model.setValue("empposrel", fileInfo == null ? null : fileInfo.get("empposrel"));
        } else {
            Object employeeId = bsp.getCustomParam("employee");
            if (!Objects.isNull(employeeId)) {
                // The file is looked up by employee within orgId. For example, employee 5001 with
                // no org parameter is searched for in the current org.
                DynamicObject fileInfo = TalentFileQueryHelper.getFileInfoByEmpId(Long.parseLong(String.valueOf(employeeId)), orgId);
                model.setValue("talentfile", fileInfo);
                model.setValue("employee", fileInfo == null ? null : fileInfo.get("employee"));
                model.setValue("empposrel", fileInfo == null ? null : fileInfo.get("empposrel"));

            }
        }
        Object talentPool = bsp.getCustomParam("talentpool");
        if (!Objects.isNull(talentPool)) {
            // 转入人才池
            model.setValue("recommendintopool", Long.parseLong(String.valueOf(talentPool)));
        }
        Object recommendSource = bsp.getCustomParam("recommendsource");
        if (!Objects.isNull(recommendSource)) {
            // 推荐来源
            model.setValue("recommendsource", Long.parseLong(String.valueOf(recommendSource)));
        }

        // This runs after all parameters are applied and sets recommendemp only if it is still
        // empty.
        setDefaultReferrer();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        FormBasicService formBasicService = new FormBasicService();
        String fieldKey = args.getProperty().getName();

        /*选择人才档案后，带出员工和任职信息；清空档案时一并清空*/
        if (HRStringUtils.equals(fieldKey, "talentfile")) {
            // Only the first change in the change set is read.
            DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
            IDataModel model = this.getModel();
            if (!Objects.isNull(newValue)) {
                model.setValue("employee", newValue.get("employee"));
                model.setValue("empposrel", newValue.get("empposrel"));
            } else {
                formBasicService.clearFieldValue(model, new String[]{"employee", "empposrel"});
            }
        }
    }

    /**
     * 推荐人为空时，默认为当前操作人
     */
    private void setDefaultReferrer(){

        Object value = this.getModel().getValue("recommendemp");

        if (Objects.isNull(value)){
            // The current user id is written directly as the value of recommendemp.
            this.getModel().setValue("recommendemp",RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

        FormBasicService formBasicService = new FormBasicService();

        // The fields covered are the two this plugin fills from the talent file rather than from
        // user input.
        formBasicService.setPropertyNotDataChanged(this.getModel(), new String[]{"empposrel", "employee"});
    }
}
