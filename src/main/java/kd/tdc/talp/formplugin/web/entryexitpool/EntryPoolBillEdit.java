/*
 * Runs the entry-into-pool bill form. When a new bill opens, it fills the organization, talent
 * file, employee, talent pool and recommendation rows from the caller's custom parameters.
 * showPanel is the hub: afterBindData calls it with no field name, while propertyChanged passes
 * the changed field, which also wipes the dependent inputs and entry rows before panels are
 * rebuilt. Choosing a talent file and saving, submitting or submit-effecting all run the same
 * permission check on the file's employee, clearing the file fields when refused. Page-cache keys
 * keep field-lock decisions stable across repeated showPanel calls, and the title is set to apply
 * type and employee name on reopen and after a successful save.
 */
package kd.tdc.talp.formplugin.web.entryexitpool;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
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
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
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
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.application.service.TalentPoolApplicationService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.bussiness.domain.talentfile.TalentFileQueryHelper;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.StatusStyleEnum;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * Implements BeforeF7SelectListener so it can narrow the supervisor lookup list; the constants
 * interface is mixed in for its shared names.
 */
public final class EntryPoolBillEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryExitPoolConstant{
    /**
     * Used only to log the employee id once the content panels are built.
     */
    private static final Log LOG = LogFactory.getLog(EntryPoolBillEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册“上级负责人”的F7列表框
        BasedataEdit supervisor = this.getControl("supervisor");
        // This is the only control this class subscribes to, so beforeF7Select here is driven by
        // the supervisor field.
        supervisor.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eve) {
        super.afterCreateNewData(eve);
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        // The isreload flag is stored on the same show parameter, so any later run of this event
        // for that parameter returns at once instead of prefilling again and appending a second
        // set of recommendation rows.
        String refresh = (String) bsp.getCustomParam("isreload");
        if (!Objects.isNull(refresh) && "true".equals(refresh)) {
            return;
        }
        bsp.setCustomParam("isreload", "true");
        IDataModel model = this.getModel();
        // 传入组织id为空，则获取当前组织
        Object org = bsp.getCustomParam("org");
        // The current request organization is only a fallback for the employee-based file lookup
        // below; the org field is written only when the caller passed one.
        Long orgId = Objects.isNull(org) ? RequestContext.get().getOrgId() : Long.parseLong(String.valueOf(org));
        if (!Objects.isNull(org)) {
            model.setValue("org", orgId);
        }
        Object talentFile = bsp.getCustomParam("talentfile");
        // 若档案id为空，则走人员id
        if (!Objects.isNull(talentFile)) {
            DynamicObject fileInfo = TalentFileQueryHelper.getFileInfo(Long.parseLong(String.valueOf(talentFile)));
            model.setValue("talentfile", fileInfo);
            // When the lookup finds no file, employee and position relation are set to null rather
            // than left stale.
            model.setValue("employee", Objects.isNull(fileInfo) ? null : fileInfo.get("employee"));
            model.setValue("empposrel", Objects.isNull(fileInfo) ? null : fileInfo.get("empposrel"));
        } else {
            Object employeeId = bsp.getCustomParam("employee");
            if (!Objects.isNull(employeeId)) {
                // The file is looked up by employee within the chosen organization, so the same
                // employee can resolve to different files per organization.
                DynamicObject fileInfo = TalentFileQueryHelper.getFileInfoByEmpId(Long.parseLong(String.valueOf(employeeId)), orgId);
                model.setValue("talentfile", fileInfo);
                model.setValue("employee", Objects.isNull(fileInfo) ? null : fileInfo.get("employee"));
                model.setValue("empposrel", Objects.isNull(fileInfo) ? null : fileInfo.get("empposrel"));
            }
        }
        Object talentPool = bsp.getCustomParam("talentpool");
        if (!Objects.isNull(talentPool)) {
            model.setValue("talentpool", Long.parseLong(String.valueOf(talentPool)));
        }
        // Expects a List of Long recommendation ids; one entry row is created per returned bill,
        // and row i is filled from bill i, so row order follows the query result.
        List<Long> recommendIds = (List<Long>) bsp.getCustomParam("talentrecommend");
        if (!CollectionUtils.isEmpty(recommendIds)) {
            DynamicObject[] recommendBills = RecommendQueryHelper.queryOriginalBeRecommendedByIds("id,recommendsource,recommendintopool,recommendemp,recommenddate,recommendreason", recommendIds);
            int[] rowIndexes = model.batchCreateNewEntryRow("entryentity", recommendBills.length);
            for (int i = 0; i < rowIndexes.length; i++) {
                model.setValue("recommendid", recommendBills[i].get("id"), i);
                model.setValue("recommendsource", recommendBills[i].get("recommendsource"), i);
                model.setValue("recommendintopool", recommendBills[i].get("recommendintopool"), i);
                model.setValue("recommendemp", recommendBills[i].get("recommendemp"), i);
                model.setValue("recommenddate", recommendBills[i].get("recommenddate"), i);
                model.setValue("recommendreason", recommendBills[i].get("recommendreason"), i);
            }
            // 设置默认数据
            if (recommendBills.length==1) {
                model.setValue("intopoolreason", recommendBills[0].get("recommendreason"));
                model.setValue("intopooltype", recommendBills[0].get("recommendsource"));
            }
        }
        // 设置状态改变
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        // Prefilled rows are flagged as business-changed, dirty and push-changed so the framework
        // treats them as real edits when the bill is saved; with no rows the loop does nothing.
        for (DynamicObject entryRow : entryRows) {
            entryRow.getDataEntityState().setBizChanged(true);
            entryRow.getDataEntityState().setDirty(true);
            entryRow.getDataEntityState().setPushChanged(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据传入值显示面板
        showPanel(null);
        // 设置状态名称
        Label statusLabel = this.getControl("status_label");
        EntryExitPoolStatusEnum statusEnum = EntryExitPoolStatusEnum.getEnumByStatus((String) this.getModel().getValue("businessstatus"));
        // An unknown or empty status leaves the label text and style untouched.
        if (!Objects.isNull(statusEnum)) {
            statusLabel.setText(statusEnum.getDesc());
            Map<String, Object> customStyles = StatusStyleEnum.buildStyleMap(statusEnum.getStyleEnum(), 1, null);
            this.getView().updateControlMetadata("status_label", customStyles);
        }
    }

    /**
     * Shared by binding and by field changes; a non-empty changeFieldName means org, talent pool
     * or talent file was just changed by the user.
     */
    public void showPanel(String changeFieldName) {
        IDataModel model = this.getModel();
        // 判断单据组织，若没有组织则，页面显示为空值
        boolean orgIsNull = Objects.isNull(model.getValue("org"));
        DynamicObject talentFile = (DynamicObject) model.getValue("talentfile");
        // 获取人才池值
        boolean talentPoolIsNull = Objects.isNull(model.getValue("talentpool"));
        boolean talentFileIsNull = Objects.isNull(talentFile);
        // 是否显示空值 根据组织，人才档案，人才池进行判断 任一为空，则为true
        boolean hiddenContentPanel = orgIsNull || talentFileIsNull || talentPoolIsNull;
        IFormView view = this.getView();
        view.setVisible(!hiddenContentPanel, "contentpanel");
        view.setVisible(hiddenContentPanel, "empty_panel");
        // Without an organization neither pool nor file can be picked, because the file lookup is
        // scoped by organization.
        view.setEnable(!orgIsNull, "talentpool", "talentfile");
        // Recommendation rows and entered pool details belong to the previous person or pool, so a
        // change to any of the three inputs discards them and hides the recommendation area.
        if (HRStringUtils.isNotEmpty(changeFieldName)) {
            clearFieldValue();
            this.getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            view.setVisible(Boolean.FALSE, "recommend_show_flex");
        }
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        // 若不是从talp_entryexitpoolbase打开，将已有值的人才档案,人才池加锁
        if (!orgIsNull && !"talp_entryexitpoolbase".equals(bsp.getCustomParam("formId"))) {
            String checkEnable = getPageCache().get("checkEnable");
            if (!"false".equals(checkEnable)) {
                String checkFileEnable = getPageCache().get("checkFileEnable");
                // 只在首次时存入缓存
                if (!"false".equals(checkFileEnable)) {
                    if (!talentFileIsNull) {
                        getView().setEnable(Boolean.FALSE, new String[]{"org", "talentfile"});
                    }
                    if (HRStringUtils.isEmpty(checkFileEnable)) {
                        getPageCache().put("checkFileEnable", String.valueOf(!talentFileIsNull));
                    }
                }
                String checkPoolEnable = getPageCache().get("checkPoolEnable");
                // Same first-pass rule as the file lock, applied to the talent pool: only a pool
                // present on the first evaluation locks org and pool.
                if (!"false".equals(checkPoolEnable)) {
                    if (!talentPoolIsNull) {
                        getView().setEnable(Boolean.FALSE, new String[]{"org", "talentpool"});
                    }
                    if (HRStringUtils.isEmpty(checkPoolEnable)) {
                        getPageCache().put("checkPoolEnable", String.valueOf(!talentPoolIsNull));
                    }
                }
            }
        } else {
            getPageCache().put("checkEnable", "false");
        }
        if (hiddenContentPanel) {
            // The child forms below need a file and a pool, so past this point talentFile is known
            // to be non-null.
            return;
        }
        // 设置入池信息面板
        showIntoPoolPanel();
        // 设置人员信息页签
        showInfoPanel(talentFile.getLong("employee_id"));
        LOG.info("employee_id:{}",talentFile.getLong("employee_id"));
        // 设置推荐信息页签
        rebuildRecommendInfo(getModel().getEntryEntity("entryentity"));
    }

    /**
     * 显示人员信息页签
     *
     * @param employeeId 人员id
     */
    private void showInfoPanel(long employeeId) {
        // Hides the recommendation container when there are no entry rows, then embeds the pool
        // summary and person details as child forms in their named containers.
        IFormView view = getView();
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        if (HRCollUtil.isEmpty(collection)) {
            view.setVisible(Boolean.FALSE, "recommend_show_flex");
        }

        // 展示人才池信息
        FormShowParameter poolFsp = TalentPoolApplicationService.buildTalentPoolInfoFSP("pool_info_flex", model.getValue("talentpool_id"));
        view.showForm(poolFsp);

        // 展示人员信息
        FormShowParameter perInfoFsp = TalentPoolApplicationService.buildPersonInfoFSP("person_info_flex", employeeId, getView().getPageId());
        // The current page id is passed so the person child form is attached to this bill's page.
        view.showForm(perInfoFsp);
    }

    /**
     * 设置推荐信息页面
     *
     * @param recommendInfoEntity 推荐信息分录
     */
    private void rebuildRecommendInfo(DynamicObjectCollection recommendInfoEntity) {
        // 判断原分录是否为空，如果为空则隐藏推荐信息
        boolean isEmpty = CollectionUtils.isEmpty(recommendInfoEntity);
        // 如果不为空
        if (!isEmpty) {
            // Passes one id per entry row, so the list handed on is never empty from here and the
            // fallback branch in showRecommendPanel is not used on this path.
            List<Long> ids = recommendInfoEntity.stream().map(item -> item.getLong("recommendid")).collect(Collectors.toList());
            showRecommendPanel(ids);
        } else {
            getView().setVisible(Boolean.FALSE, "recommend_show_flex");
        }
    }

    /**
     * 展示推荐信息
     *
     * @param recommendIds 推荐信息ids
     */
    private void showRecommendPanel(List<Long> recommendIds) {
        // 如果为空, 从分录中获取
        if (CollectionUtils.isEmpty(recommendIds)) {
            // With no ids given, the ids are read from the entry rows and appended to the given
            // list; with no rows the container is hidden and nothing is shown.
            DynamicObjectCollection collection = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(collection)) {
                getView().setVisible(Boolean.FALSE, "recommend_show_flex");
                return;
            }
            List<Long> ids = collection.stream().map(item -> item.getLong("recommendid")).collect(Collectors.toList());
            recommendIds.addAll(ids);
        }
        Map<String, Object> customParams = Maps.newHashMap();
        // The child recommendation form receives all ids under the single key id and is made
        // visible afterwards.
        customParams.put("id", recommendIds);
        FormShowParameter fsp = TalentPoolApplicationService.buildRecommendInfoFSP("recommend_show_flex", customParams);
        getView().showForm(fsp);
        getView().setVisible(Boolean.TRUE, "recommend_show_flex");
    }

    /**
     * Resets the six user-entered pool fields and removes every attachment from the attachment
     * panel, so nothing entered for a previous person or pool carries over.
     */
    private void clearFieldValue() {
        FormBasicService formBasicService = new FormBasicService();
        formBasicService.clearFieldValue(this.getModel(),"intopooldate","intopoolreason","intopooltype","currmatchdegree","targetcompetency","supervisor");
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        for (Map<String, Object> attachment : attachments) {
            attachmentPanel.remove(attachment);
        }
    }

    /**
     * 非待提交状态时展示入池信息，否则显示入池信息编辑面板
     */
    private void showIntoPoolPanel() {
        IDataModel model = this.getModel();
        String businessStatus = (String) model.getValue("businessstatus");
        // In the to-be-submitted status the editable inpoolinfoflex is shown; in any other status
        // the stored values are passed to a read-only child form instead.
        boolean beSubmitStatus = EntryExitPoolStatusEnum.isBeSubmitStatus(businessStatus);
        if (!beSubmitStatus) {
            DynamicObject dataEntity = model.getDataEntity();
            Map<String, Object> customParams = Maps.newHashMap();
            String billNo = dataEntity.getString("billno");
            customParams.put("billno", billNo);
            customParams.put("talentpool", dataEntity.get("talentpool_id"));
            customParams.put("intopooldate", dataEntity.getDate("intopooldate"));
            customParams.put("targetcompetency", dataEntity.get("targetcompetency_id"));
            customParams.put("currmatchdegree", dataEntity.get("currmatchdegree_id"));
            customParams.put("intopooltype", dataEntity.get("intopooltype_id"));
            customParams.put("intopoolreason", dataEntity.getString("intopoolreason"));
            // The talp_entrypoolbill flag is set to true in the parameters sent to the child form.
            customParams.put("talp_entrypoolbill", "true");
            DynamicObject supervisor = dataEntity.getDynamicObject("supervisor");
            // Supervisor is passed by primary key only when one is set, so the child form gets no
            // supervisor key otherwise.
            if (!Objects.isNull(supervisor)) {
                customParams.put("supervisor", supervisor.getPkValue());
            }
            // The in-pool time comes from the reserve-talent record linked to this bill number;
            // when none exists the key is simply left out.
            DynamicObject reserveTalent = TalentPoolQueryHelper.queryReserveTalentByIntoBillNo(billNo);
            if (!Objects.isNull(reserveTalent)) {
                customParams.put("inpooltime", reserveTalent.get("inpooltime"));
            }
            FormShowParameter fsp = TalentPoolApplicationService.buildInPoolInfoFSP("in_pool_info_show", customParams);
            this.getView().showForm(fsp);
        }
        this.getView().setVisible(!beSubmitStatus, "in_pool_info_show");
        this.getView().setVisible(beSubmitStatus, "inpoolinfoflex");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        switch (name) {
            case "talentfile":
                // 通过识别码校验事权
                DynamicObject talentFile = (DynamicObject) this.getModel().getValue("talentfile");
                if (talentFile != null) {
                    long empId = talentFile.getLong("employee.id");

                    // Checks whether the current user may act on this employee for this form,
                    // using the fixed identifier string and form id; the same call is repeated
                    // before save-type operations.
                    Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("3=0WAUGB+EOW", "talp_entrypoolbill", Lists.newArrayList(empId));
                    String state = (String) certRstMap.get("STATE");
                    FormBasicService formBasicService = new FormBasicService();
                    // 禁止
                    if ("FORBID".equals(state)) {
                        Map<String, Object> data = (Map<String, Object>) certRstMap.get("DATA");
                        String message = (String) data.get("FD_HTML_MESSAGE");
                        this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(),
                                null, message));
                        formBasicService.clearFieldValue(this.getModel(),"talentfile","employee","empposrel");
                        return;
                    }
                    // 失败
                    if ("FAIL".equals(state)) {
                        String message = (String) certRstMap.get("FAIL_HTML_MESSAGE");
                        this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(),
                                null, message));
                        formBasicService.clearFieldValue(this.getModel(),"talentfile","employee","empposrel");
                        return;
                    }
                    // 正常 设置任职经历和人员
                    this.getModel().setValue("employee", talentFile.get("employee"));
                    this.getModel().setValue("empposrel", talentFile.get("empposrel"));
                }
            case "talentpool":
            case "org":
                showPanel(name);
                break;
            default:
                break;
        }
        // Only the first change in the change set is checked; a null new value skips every check,
        // so resetting the field below does not validate again.
        if ("intopooldate".equals(name)) {
            Date intoPoolDate = (Date) args.getChangeSet()[0].getNewValue();
            if (!Objects.isNull(intoPoolDate)) {
                long talentPoolId = this.getModel().getDataEntity().getLong("talentpool_id");
                long empId = this.getModel().getDataEntity().getLong("employee_id");
                DynamicObject talentPool = TalentPoolQueryHelper.queryTalentPoolById("createpooldate", talentPoolId);
                Date createPoolDate = talentPool.getDate("createpooldate");
                // The pool's creation date is truncated to the start of its day, so picking the
                // same day as a pool created in the afternoon passes, while any earlier day is
                // rejected and cleared.
                if (!Objects.isNull(createPoolDate) && (intoPoolDate.compareTo(HRDateTimeUtils.truncateDate(createPoolDate)) < 0)) {
                    getView().showErrorNotification(ResManager.loadKDString("人员入池日期不可早于所选储备池的建池日期 “{0}”", "EntryPoolBillEdit_0", "tdc-talp-formplugin",
                            HRDateTimeUtils.format(createPoolDate, "yyyy-MM-dd")));
                    getModel().setValue("intopooldate", null);
                    return;
                }

                // The entry date is compared without truncation; with no employment record, or no
                // entry date, this check is skipped.
                Map<Long, DynamicObject> empInfo = IEmployeeService.getInstance().queryEmpEntRelMap(Lists.newArrayList(empId), "entrydate");
                DynamicObject dy = empInfo.get(empId);
                if (dy != null) {
                    Date startDate = dy.getDate("entrydate");
                    if (!Objects.isNull(startDate) && intoPoolDate.compareTo(startDate) < 0) {
                        getView().showErrorNotification(ResManager.loadKDString("人员入池日期不可早于其入职日期 “{0}”", "EntryPoolBillEdit_1", "tdc-talp-formplugin",
                                HRDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                        getModel().setValue("intopooldate", null);
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        if (HRStringUtils.equals(fieldName, "supervisor")) {
            DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
            // With no employee chosen yet, the supervisor list stays unfiltered.
            if (employee == null) {
                return;
            }
            long empId = employee.getLong("id");
            ExternalService service = new ExternalService();
            Map<Long, Long> userIdByEmpIdList = service.getUserIdByEmpIdList(Lists.newArrayList(empId));
            // 上级负责人 不能为当前人
            if (userIdByEmpIdList.get(empId) != null) {
                // Excludes the user account linked to the bill's employee, so a person cannot be
                // picked as their own supervisor; employees with no linked user get no filter.
                QFilter qFilter = new QFilter("id", "!=", userIdByEmpIdList.get(empId));
                event.getCustomQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A successful termination changes the bill on the server, so the page is reloaded to show
        // the new status.
        if ("terminate".equals(operateKey)) {
            if (operationResult.isSuccess()) {
                // 刷新当前页面
                this.getView().invokeOperation("refresh");
            }
        } else if ("save".equals(operateKey) || "submit".equals(operateKey) || "submiteffect".equals(operateKey)) {
            // 更新title
            if (operationResult.isSuccess()) {
                // After a successful save, submit or submit-effect, the title is rebuilt because
                // employee and apply type may now be set.
                this.updateFormTitle();
                this.getView().updateView();
            }
        }
    }

    /**
     * Uses the same format key as preOpenForm, giving apply type description, a dash, then
     * employee name; with no employee the title is left as is.
     */
    private void updateFormTitle() {
        // 重新更新下表单的Caption
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject dy = dataEntity.getDynamicObject("employee");
        if (!Objects.isNull(dy)) {
            String descByStatus = ApplyTypeEnum.getDescByStatus(dataEntity.getString("applytype"));
            getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-{1}", "EntryPoolBillEdit_2"
                    , "tdc-talp-formplugin", descByStatus, dy.getString("name"))));
        }
    }

    /**
     * 关闭后回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //子页面窗口标识
        String actionId = closedCallBackEvent.getActionId();
        //子页面窗口返回的数据
        Object returnData = closedCallBackEvent.getReturnData();
        //处理回调的数据
        if (!Objects.isNull(returnData)) {
            // Only non-null data returned from the child window with action id terminate is passed
            // on to the termination service; other callbacks are ignored here.
            TerminationBillService terminationBillService = new TerminationBillService();
            if ("terminate".equals(actionId)) {
                terminationBillService.doOperationClosedCallBack(returnData, actionId, this);
            }
        }
    }

    /**
     * 丢弃并关闭校验事件
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //将这些字段标记为未变更，关闭时不提示数据修改
        FormBasicService formBasicService = new FormBasicService();
        // These fields are set by code rather than typed by the user, so they are marked unchanged
        // to stop the close prompt from reporting them as edits.
        formBasicService.setPropertyNotDataChanged(this.getModel(),"reservetalent","applytype","empposrel","employee");
    }

    /**
     * 操作前置（保存、提交、提交生效 操作获取栏位值） 人员联动人员信息校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 需校验事权的操作的识别码
        Set<String> validatingPermOpKeys = Sets.newHashSet("save", "submit", "submiteffect");
        // Repeats the talent-file permission check at save time, so a file chosen before the
        // check, or loaded with the bill, cannot be saved without passing it.
        if (validatingPermOpKeys.contains(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject talentFile = dataEntity.getDynamicObject("talentfile");
            Long empId = Optional.ofNullable(talentFile).map(dyn -> dyn.getLong("employee.id")).orElse(0L);
            // No talent file, or one without an employee, maps to zero and skips the check.
            if (empId == 0) {
                return;
            }
            Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("3=0WAUGB+EOW", "talp_entrypoolbill", Lists.newArrayList(empId));
            String state = (String) certRstMap.get("STATE");
            FormBasicService formBasicService = new FormBasicService();
            // 禁止
            if ("FORBID".equals(state)) {
                Map<String, Object> data = (Map<String, Object>) certRstMap.get("DATA");
                String message = (String) data.get("FD_HTML_MESSAGE");
                this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(),
                        null, message));
                // Cancelling with the returned message stops the operation; the file fields are
                // then cleared just as in propertyChanged.
                args.setCancelMessage(message);
                args.setCancel(true);
                formBasicService.clearFieldValue(this.getModel(),"talentfile","employee","empposrel");
            }
            // 失败
            if ("FAIL".equals(state)) {
                String message = (String) certRstMap.get("FAIL_HTML_MESSAGE");
                this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(),
                        null, message));
                args.setCancelMessage(message);
                args.setCancel(true);
                formBasicService.clearFieldValue(this.getModel(),"talentfile","employee","empposrel");
            }
        }
        // 触发终止流程处理
        if ("terminate".equals(operateKey)) {
            TerminationBillService terminationBillService = new TerminationBillService();
            terminationBillService.callValidatorBeforeDoOperation(args, this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // 再次打开时标题显示申请类型-人员姓名
        super.preOpenForm(args);
        BillShowParameter fsp =
                (BillShowParameter) args.getFormShowParameter();
        Object pkId = fsp.getPkId();
        // Only an existing bill has a primary key, so new bills keep the default caption; the
        // caption is set before the form opens so the reopened tab shows apply type and employee
        // name.
        if (!Objects.isNull(pkId)) {
            DynamicObject bill = EntryExitPoolQueryHelper.queryOriginalOneByIds("applytype,employee.name", pkId);
            if (!Objects.isNull(bill)) {
                String descByStatus = ApplyTypeEnum.getDescByStatus(bill.getString("applytype"));
                fsp.setCaption(ResManager.loadKDString("{0}-{1}", "EntryPoolBillEdit_2"
                        , "tdc-talp-formplugin", descByStatus, bill.getString("employee.name")));
            }
        }
    }
}
