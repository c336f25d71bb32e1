/*
 * Drives the edit page of a bill that moves a reserve talent out of a talent pool. On new bills,
 * afterCreateNewData reads the opening parameters (org, reserve talent, talent pool,
 * recommendation ids) into the model. afterBindData then calls showPanel, which also runs whenever
 * org or reservetalent changes. showPanel decides which panels are visible, copies the talent's
 * data into the bill and embeds child forms for pool, person, into-pool, out-of-pool and
 * recommendation info. Operation hooks hand the terminate flow to TerminationBillService and
 * refresh the title and view after a successful save or submit.
 */
package kd.tdc.talp.formplugin.web.entryexitpool;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.talp.business.application.service.FormBasicService;
import kd.tdc.talp.business.domain.pool.EntryExitPoolQueryHelper;
import kd.tdc.talp.business.domain.recommend.RecommendQueryHelper;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.formplugin.formservice.TerminationBillService;
import kd.tdc.tdcs.bussiness.application.service.TalentPoolApplicationService;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.StatusStyleEnum;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * @Description <p>出池申请单编辑页</p>
 **/
public final class ExitPoolBillEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryExitPoolConstant {

    /**
     * Registers this plugin as the F7 listener of the reservetalent field, so beforeF7Select can
     * narrow the talent selection list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit reserveTalent = this.getControl("reservetalent");
        reserveTalent.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eve) {
        super.afterCreateNewData(eve);

        // The custom params live on the show parameter, so the isreload flag written below is
        // still there when the page creates its data again. That later pass then returns early
        // instead of refilling fields and adding a second set of recommendation rows.
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        String refresh = (String) bsp.getCustomParam("isreload");
        if (!Objects.isNull(refresh) && "true".equals(refresh)) {
            return;
        }
        bsp.setCustomParam("isreload", "true");

        IDataModel model = this.getModel();
        Object org = bsp.getCustomParam("org");
        // The org is only written to the model when the caller passed one; otherwise the field
        // keeps whatever the base class set.
        Long orgId = Objects.isNull(org) ? RequestContext.get().getOrgId() : Long.parseLong(String.valueOf(org));
        if (!Objects.isNull(org)) {
            model.setValue("org", orgId);
        }
        // 设置人才池和储备人才
        Object reserveTalent = bsp.getCustomParam("reservetalent");
        // The talent pool is only taken from the parameters together with a reserve talent. A lone
        // talentpool parameter is ignored, and showPanel later overwrites the pool with the
        // talent's own group anyway.
        if (!Objects.isNull(reserveTalent)) {
            this.getModel().setValue("reservetalent", Long.parseLong(String.valueOf(reserveTalent)));
            Object talentPool = bsp.getCustomParam("talentpool");
            if (!Objects.isNull(talentPool)) {
                model.setValue("talentpool", Long.parseLong(String.valueOf(talentPool)));
            }
        }

        // 是否来自推荐
        @SuppressWarnings("unchecked") List<Long> recommendIds = (List<Long>) bsp.getCustomParam("talentrecommend");
        // When the page is opened from recommendations, one entry row is created per
        // recommendation record returned by the query. For example, three ids that all resolve
        // give three rows, each with its id, source, intopool flag, recommender, date and reason.
        if (!CollectionUtils.isEmpty(recommendIds)) {
            DynamicObject[] recommendBills = RecommendQueryHelper.queryOriginalBeRecommendedByIds(
                    "id,recommendsource,recommendintopool,recommendemp,recommenddate,recommendreason", recommendIds);
            // batchCreateNewEntryRow returns one index per new row. The loop walks that array and
            // writes the i-th query result into row i.
            int[] rowIndexes = model.batchCreateNewEntryRow("entryentity", recommendBills.length);
            for (int i = 0; i < rowIndexes.length; i++) {
                model.setValue("recommendid", recommendBills[i].get("id"), i);
                model.setValue("recommendsource", recommendBills[i].get("recommendsource"), i);
                model.setValue("recommendintopool", recommendBills[i].get("recommendintopool"), i);
                model.setValue("recommendemp", recommendBills[i].get("recommendemp"), i);
                model.setValue("recommenddate", recommendBills[i].get("recommenddate"), i);
                model.setValue("recommendreason", recommendBills[i].get("recommendreason"), i);
            }
            // 如果来自推荐就默认把进池字段带出来
            if (recommendBills.length == 1) {
                // Only an unambiguous single recommendation pre-fills the bill's into-pool reason
                // and type. With two or more, these header fields stay empty.
                model.setValue("intopoolreason", recommendBills[0].get("recommendreason"));
                model.setValue("intopooltype", recommendBills[0].get("recommendsource"));
            }
        }

        // Flags every entry row as dirty and changed, so rows filled by code here count as new
        // data of the bill and not as untouched defaults.
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entryRow : entryRows) {
            // 将分录行标记为已变更
            entryRow.getDataEntityState().setBizChanged(true);
            entryRow.getDataEntityState().setDirty(true);
            entryRow.getDataEntityState().setPushChanged(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Passing null refreshes the panels without clearing the out-of-pool fields. Clearing is
        // only done for a real org or reservetalent change.
        this.showPanel(null);

        // 设置出池状态
        Label statusLabel = this.getControl("status_label");
        // If businessstatus maps to no known status, the label keeps its designed text and style.
        EntryExitPoolStatusEnum statusEnum = EntryExitPoolStatusEnum.getEnumByStatus(
                (String) this.getModel().getValue("businessstatus"));
        if (!Objects.isNull(statusEnum)) {
            statusLabel.setText(statusEnum.getDesc());
            Map<String, Object> customStyles = StatusStyleEnum.buildStyleMap(statusEnum.getStyleEnum(), 1, null);
            this.getView().updateControlMetadata("status_label", customStyles);
        }
    }

    /**
     * Central refresh of the page, called with null on bind and with the field name on an org or
     * reservetalent change. Without both org and reserve talent, the content panel is hidden, the
     * empty panel is shown and talentpool is cleared. With both, it fills the talent-derived
     * fields, limits the out-of-pool date and embeds the child forms.
     */
    public void showPanel(String changeFieldName) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // Example: org set but no reserve talent gives hiddenContentPanel true. The empty panel
        // shows, reservetalent stays editable, and the method ends after clearing talentpool. With
        // no org, reservetalent is also disabled.
        boolean orgIsNull = Objects.isNull(model.getValue("org"));
        DynamicObject reserveTalent = (DynamicObject) model.getValue("reservetalent");
        boolean reserveTalentIsNull = Objects.isNull(reserveTalent);

        boolean hiddenContentPanel = orgIsNull || reserveTalentIsNull;
        IFormView view = this.getView();
        view.setVisible(!hiddenContentPanel, "contentpanel");
        view.setVisible(hiddenContentPanel, "empty_panel");
        view.setEnable(!orgIsNull, "reservetalent");
        // 如果有字段改变(组织或者储备人才)就要把 出池时间、出池类型、出池原因 ,附件给清空
        if (HRStringUtils.isNotEmpty(changeFieldName)) {
            // Runs before the early return, so switching to an empty talent also wipes the
            // out-of-pool date, type, reason and attachments.
            this.clearFieldValue();
        }
        if (hiddenContentPanel) {
            // 清空人才所属人才池数据
            this.getModel().setValue("talentpool", null);
            return;
        }

        // 进池、出池各个面板
        this.showIntoPoolPanel();
        this.showOutOfPoolPanel();

        // 人才档案
        model.setValue("talentfile", dataEntity.getLong("reservetalent.talentfile_id"));
        // 员工信息
        model.setValue("employee", dataEntity.getLong("reservetalent.employee_id"));
        // 任职经历
        model.setValue("empposrel", dataEntity.getLong("reservetalent.empposrel_id"));
        // 当前人才池
        model.setValue("talentpool", dataEntity.getLong("reservetalent.group_id"));

        DateEdit outOfPoolDateEdit = this.getControl("outofpooldate");
        // Reads intopooldate from the talent object itself, which the check above guarantees is
        // non-null here.
        Date createPoolDate = this.getModel().getDataEntity()
                .getDynamicObject("reservetalent")
                .getDate("intopooldate");
        if (!Objects.isNull(createPoolDate)) {
            // 出池日期不可早于进池日期
            outOfPoolDateEdit.setMinDate(createPoolDate);
        }

        // 显示人才池和人员信息面板
        this.showInfoPanel(reserveTalent.getLong("employee_id"));
        // 推荐信息
        this.rebuildRecommendInfo(reserveTalent.getDynamicObjectCollection("entryentity"));
        // When the page was opened with both a talent pool and a reserve talent, those fields and
        // org are locked, so the bill stays tied to the talent it was launched for.
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> params = bsp.getCustomParams();
        if (!Objects.isNull(params.get("talentpool")) && !Objects.isNull(params.get("reservetalent"))) {
            this.getView().setEnable(Boolean.FALSE, "org", "talentpool", "reservetalent");
        }
    }

    /**
     * Hides the recommendation container when the bill has no entry rows. It then embeds the pool
     * info form, keyed by the bill's current talentpool, and the person info form, keyed by the
     * given employee id and this page's id.
     */
    public void showInfoPanel(long employeeId) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        if (HRCollUtil.isEmpty(collection)) {
            view.setVisible(Boolean.FALSE, "recommend_show_flex");
        }

        FormShowParameter poolFsp = TalentPoolApplicationService.buildTalentPoolInfoFSP(
                "pool_info_flex", model.getValue("talentpool_id"));
        view.showForm(poolFsp);
        FormShowParameter perInfoFsp = TalentPoolApplicationService.buildPersonInfoFSP(
                "person_info_flex", employeeId, this.getView().getPageId());
        view.showForm(perInfoFsp);
    }

    /**
     * Takes the reserve talent's own entryentity and not the bill's. A non-empty collection yields
     * the list of recommendid values for the recommendation panel; an empty one hides that panel.
     */
    private void rebuildRecommendInfo(DynamicObjectCollection recommendInfoEntity) {
        boolean isEmpty = CollectionUtils.isEmpty(recommendInfoEntity);
        if (!isEmpty) {
            List<Long> ids = recommendInfoEntity.stream().map(item -> item.getLong("recommendid")).collect(Collectors.toList());
            this.showRecommendPanel(ids);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"recommend_show_flex"});
        }
    }

    /**
     * An empty list falls back to the recommendid values of the bill's own entry rows. If the bill
     * has none either, the panel is hidden and nothing is embedded. The ids go to the child form
     * under the key id, and the container is then made visible.
     */
    private void showRecommendPanel(List<Long> recommendIds) {
        if (CollectionUtils.isEmpty(recommendIds)) {
            DynamicObjectCollection collection = this.getModel().getDataEntity().
                    getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(collection)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"recommend_show_flex"});
                return;
            } else {
                List<Long> ids = collection.stream().map(item -> item.getLong("recommendid")).
                        collect(Collectors.toList());
                recommendIds.addAll(ids);
            }
        }
        Map<String, Object> customParams = Maps.newHashMap();
        customParams.put("id", recommendIds);
        // 构建推荐信息列表FSP
        FormShowParameter fsp = TalentPoolApplicationService.buildRecommendInfoFSP("recommend_show_flex", customParams);
        this.getView().showForm(fsp);
        this.getView().setVisible(Boolean.TRUE, "recommend_show_flex");
    }

    private void clearFieldValue() {
        // 清空出池时间、出池类型、出池原因 ,附件
        FormBasicService formBasicService = new FormBasicService();
        formBasicService.clearFieldValue(this.getModel(),
                new String[]{"outofpooldate", "outofpooltype", "outofpoolreason",});
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().
                getControl("outpoolattachmentpanel");
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        for (Map<String, Object> attachment : attachments) {
            attachmentPanel.remove(attachment);
        }
    }

    // 进池信息
    private void showIntoPoolPanel() {
        // Looks up the selected reserve talent's into-pool record. The same values go to the
        // embedded into-pool form and into the bill's own into-pool fields. If no record is found,
        // the child form is still shown but with empty parameters, and the model fields keep their
        // values.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();

        // 显示进池信息面板
        Map<String, Object> customParams = Maps.newHashMap();
        Long reserveTalentId = dataEntity.getLong("reservetalent_id");
        DynamicObject bill = TalentPoolQueryHelper.queryOneReserveTalentById(
                "id,inpooltime,intopooltype,intobillno,group,talentpool,intopooldate,intopoolreason,targetcompetency,currmatchdegree,supervisor",
                reserveTalentId);
        if (!Objects.isNull(bill)) {
            customParams.put("billno", bill.getString("intobillno"));
            customParams.put("inpooltime", bill.get("inpooltime"));
            customParams.put("talentpool", bill.get("talentpool"));
            customParams.put("intopooltype", bill.get("intopooltype"));
            customParams.put("intopooldate", bill.getDate("intopooldate"));
            customParams.put("intopoolreason", bill.getString("intopoolreason"));
            customParams.put("targetcompetency", bill.get("targetcompetency"));
            customParams.put("currmatchdegree", bill.get("currmatchdegree"));
            customParams.put("supervisor", bill.get("supervisor"));

            // 进池信息
            model.setValue("intopooltype", bill.get("intopooltype"));
            model.setValue("intopooldate", bill.get("intopooldate"));
            model.setValue("intopoolreason", bill.get("intopoolreason"));
            model.setValue("targetcompetency", bill.get("targetcompetency"));
            model.setValue("currmatchdegree", bill.get("currmatchdegree"));
            model.setValue("supervisor", bill.get("supervisor"));
        }
        FormShowParameter fsp = TalentPoolApplicationService.buildInPoolInfoFSP("in_pool_info_show", customParams);
        this.getView().showForm(fsp);
    }

    // 出池信息
    private void showOutOfPoolPanel() {
        // 根据出池提交的状态显示不同的出池面板
        IDataModel model = this.getModel();
        // In a status where the bill can still be submitted, the editable outpoolinfoflex is
        // shown. In any other status, a read-only child form in out_pool_info_show shows the saved
        // values instead.
        String businessStatus = (String) model.getValue("businessstatus");
        boolean beSubmitStatus = EntryExitPoolStatusEnum.isBeSubmitStatus(businessStatus);
        this.getView().setVisible(!beSubmitStatus, "out_pool_info_show");
        this.getView().setVisible(beSubmitStatus, "outpoolinfoflex");
        if (!beSubmitStatus) {
            Map<String, Object> customParams = Maps.newHashMap();
            DynamicObject dataEntity = model.getDataEntity();
            customParams.put("billno", dataEntity.getString("billno"));
            customParams.put("outofpooltype", dataEntity.get("outofpooltype_id"));
            customParams.put("outofpoolreason", dataEntity.getString("outofpoolreason"));
            customParams.put("outofpooldate", dataEntity.getDate("outofpooldate"));
            // This marker tells the shared out-pool form that it is shown from this bill.
            customParams.put("talp_exitpoolbill", "true");
            FormShowParameter fsp = TalentPoolApplicationService.buildOutPoolInfoFSP("out_pool_info_show", customParams);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        // 设置储备人才基础资料过滤
        if (HRStringUtils.equals(fieldName, "reservetalent")) {
            // Only the reservetalent lookup is filtered. Other F7 fields on the page open
            // unfiltered.
            TalentPoolQueryHelper.setReserveTalentF7Filter(event);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        switch (name) {
            // An org or reservetalent change passes the field name, so showPanel clears the
            // out-of-pool inputs and rebuilds every panel.
            case "reservetalent":
            case "org":
                this.showPanel(name);
                break;
        }
        if ("outofpooldate".equals(name)) {
            // Takes the first change set entry, a single-row header change. Clearing the date to
            // null is skipped, which also stops the reset below from validating again.
            Date outOfPoolDate = (Date) args.getChangeSet()[0].getNewValue();
            if (!Objects.isNull(outOfPoolDate)) {
                // Checks the chosen out-of-pool date against the employee's entry date. For
                // example, a date one day before the entry date gives compareTo < 0: an error is
                // shown and the date is cleared. A date equal to the entry date is accepted.
                long empId = this.getModel().getDataEntity().getLong("employee_id");
                Map<Long, DynamicObject> empInfo = IEmployeeService.getInstance()
                        .queryEmpEntRelMap(Lists.newArrayList(empId), "entrydate");
                DynamicObject dy = empInfo.get(empId);
                if (Objects.nonNull(dy)) {
                    Date startDate = dy.getDate("entrydate");
                    if (!Objects.isNull(startDate) && outOfPoolDate.compareTo(startDate) < 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "人员出池日期不可早于其入职日期 “{0}”",
                                "ExitPoolBillEdit_0", "tdc-talp-formplugin",
                                HRDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                        this.getModel().setValue("outofpooldate", null);
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 终止操作前校验
        super.beforeDoOperation(args);
        // Only the terminate operation is validated here. Other operations go only through the
        // base class check.
        TerminationBillService terminationBillService = new TerminationBillService();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("terminate".equals(operateKey)) {
            terminationBillService.callValidatorBeforeDoOperation(args, this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A successful terminate reloads the bill, so the changed status and data show on the
        // page.
        if ("terminate".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        } else if (("save".equals(operateKey) || "submit".equals(operateKey) || "submiteffect".equals(operateKey)) &&
                operationResult.isSuccess()) {
            // 改变标题文本与显示内容一致
            this.updateFormTitle();
            this.getView().updateView();
        }
    }

    private void updateFormTitle() {
        // The title format is "<apply type description>-<employee name>", the same pattern
        // preOpenForm uses. Without a linked employee the title is left unchanged.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 标题
        DynamicObject dy = dataEntity.getDynamicObject("employee");
        if (!Objects.isNull(dy)) {
            String applyTypeDesc = ApplyTypeEnum.getDescByStatus(dataEntity.getString("applytype"));
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-{1}",
                    "ExitPoolBillEdit_1", "tdc-talp-formplugin",
                    applyTypeDesc, dy.getString("name"))));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Returns with no data, such as a cancelled dialog, are ignored. Only callbacks under the
        // terminate action id are passed to TerminationBillService.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        TerminationBillService terminationBillService = new TerminationBillService();
        if ("terminate".equals(actionId)) {
            terminationBillService.doOperationClosedCallBack(returnData, actionId, this);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Passes the fields that showPanel and showIntoPoolPanel fill by code to
        // setPropertyNotDataChanged before the page closes.
        FormBasicService formBasicService = new FormBasicService();
        formBasicService.setPropertyNotDataChanged(this.getModel(), new String[]{"talentfile", "intopooldate",
                "intopooltype", "intopoolreason", "targetcompetency", "currmatchdegree",
                "supervisor", "applytype", "empposrel", "employee"});
    }


    /**
     * Sets the caption before an existing bill opens, using the same "{0}-{1}" pattern as
     * updateFormTitle. A new bill has no pkId, and a missing bill also leaves the default caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter fsp = (BillShowParameter) args.getFormShowParameter();
        Object pkId = fsp.getPkId();
        if (Objects.isNull(pkId)) {
            // 新建
            return;
        }
        DynamicObject bill = EntryExitPoolQueryHelper.queryOriginalOneByIds("applytype,employee.name", pkId);
        if (Objects.isNull(bill)) {
            return;
        }
        String applyTypeDesc = ApplyTypeEnum.getDescByStatus(bill.getString("applytype"));
        fsp.setCaption(ResManager.loadKDString("{0}-{1}", "ExitPoolBillEdit_1", "tdc-talp-formplugin",
                applyTypeDesc, bill.getString("employee.name")));
    }

}
