/*
 * Edit-page logic for a bill that moves talent files into a reserve pool, one row of "entryentity"
 * per person. Picking talent files opens a multi-select F7; closedCallBack checks each employee's
 * licence, fills the current row and adds one row per further file, then drops blank rows and
 * rebuilds the btalentfile list. propertyChanged checks each row's pool date against the pool's
 * creation date and the employee's entry date, and stops a row's supervisor from being the
 * employee's own user. Two page-cache flags, "isTalentF7Close" and BATCH_MODIFY, turn those checks
 * off while the plugin writes to the model itself. Save and submit run the same licence check and
 * are cancelled when it fails; the batch-modify dialog and the batch agree and disagree buttons
 * write to the selected rows.
 */
package kd.tdc.talp.formplugin.web.bentryexitpool;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.talp.business.application.service.FormBasicService;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.AgreeStatusEnum;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.formplugin.formservice.BEntryPoolSubmitService;
import kd.tdc.talp.formplugin.formservice.BTerminationBillService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.bussiness.domain.talentfile.TalentFileQueryHelper;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.BillStatusEnum;
import kd.tdc.tdcs.enums.common.StatusStyleEnum;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * 转入人才池申请单 表-单据编辑页面插件
 */
public final class BEntryPoolBillEdit extends HRDataBaseEdit implements BeforeF7SelectListener, BEntryExitPoolConstant, HyperLinkClickListener, EntryExitPoolConstant {

    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(BEntryPoolBillEdit.class);

    /**
     * 人才画像场景
     */
    private static final String SCENE_NUMBER = "sceneNumber";

    /**
     * Serves as three things: the operation key that opens the batch dialog, the close-callback
     * action id that brings its result back, and the page-cache key. While that cache entry is
     * "true", propertyChanged returns at once, so the values the batch loop writes skip the checks
     * there.
     */
    private static final String BATCH_MODIFY = "batch_modify";

    /**
     * Row fields that hang on the chosen talent file. They are cleared when a row's file changes
     * in propertyChanged, and nulled by hand in closedCallBack before a current row is reused for
     * another file.
     */
    private static final String[] BATCH_MODIFY_FIELDS = {"currmatchdegree", "targetcompetency", "supervisor",
            "talentpool", "intopooldate", "intopooltype", "intopoolreason", "employee", "empposrel"};


    @Override
    public void registerListener(EventObject e) {
        // The super call runs first, then this plugin's own listeners are added on top of the base
        // edit page's.
        super.registerListener(e);

        BasedataEdit talentFile = this.getControl("talentfile");
        // The talentfile F7 gets a close callback in beforeF7Select, so a multi-row pick lands in
        // closedCallBack.
        talentFile.addBeforeF7SelectListener(this);

        BasedataEdit supervisor = this.getControl("supervisor");
        // The supervisor F7 is filtered in beforeF7Select so that it leaves out the row employee's
        // own user.
        supervisor.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = this.getControl("entryentity");
        // A hyperlink click on a grid cell reaches hyperLinkClick, which opens the talent portrait
        // for talentfile cells.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eve) {
        super.afterCreateNewData(eve);

        // The cast holds because this plugin runs on a bill page.
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        String refresh = (String) bsp.getCustomParam("isreload");
        // On first creation "isreload" is absent and is set to "true". Later creations that
        // already carry "true" return early and leave the parameter as it is.
        if (Objects.nonNull(refresh) && Boolean.TRUE.toString().equals(refresh)) {
            return;
        }
        bsp.setCustomParam("isreload", Boolean.TRUE.toString());

        // 批量带入待转入人员：每个推荐一行，由人才档案构建，并带入推荐的储备池
        List<Map<String, Object>> talentList = (List<Map<String, Object>>) bsp.getCustomParam("employee");
        if (!CollectionUtils.isEmpty(talentList)) {
            IDataModel model = this.getModel();
            List<Long> fileIds = talentList.stream().map(map -> Long.parseLong(String.valueOf(map.get("talentfile")))).collect(Collectors.toList());
            Map<Long, DynamicObject> fileInfo = TalentFileQueryHelper.batchLoadFileDys(fileIds);
            int[] rows = model.batchCreateNewEntryRow("entryentity", talentList.size());
            for (int i = 0; i < rows.length; i++) {
                buildEntryData(model.getEntryRowEntity("entryentity", rows[i]), fileInfo.get(fileIds.get(i)));
                model.setValue("talentpool", talentList.get(i).get("talentpool"), rows[i]);
            }
            this.updateBTalentFileValue();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Label statusLabel = this.getControl("status_label");
        // A status value that BillStatusEnum does not know yields null, and then the label keeps
        // its design-time text and style.
        final BillStatusEnum billStatusEnum = BillStatusEnum.getEnumByStatus((String) this.getModel().getValue("billstatus"));
        if (Objects.nonNull(billStatusEnum)) {
            statusLabel.setText(billStatusEnum.getDesc());
            // 根据枚举值设置样式
            Map<String, Object> customStyles = StatusStyleEnum.buildStyleMap(billStatusEnum.getStyleEnum(), 1, null);
            // buildStyleMap turns the status's style enum into control metadata, so each status
            // gets its own look without changes to the form design.
            this.getView().updateControlMetadata("status_label", customStyles);
        }

        final String appId = this.getView().getFormShowParameter().getAppId();
        // The batch agree and disagree buttons show only when the page is opened under the
        // "wftask" app id. Opened from anywhere else, they are hidden.
        boolean appIdIsWfTask = "wftask".equals(appId);
        // 页面控制批量同意、批量不同意按钮的显隐
        this.getView().setVisible(appIdIsWfTask, new String[]{"batch_disagree", "batch_agree"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        //上级不能选择当前员工
        if ("supervisor".equals(fieldName)) {
            // event.getRow() is the grid row whose supervisor F7 was opened, so the filter uses
            // that row's employee.
            DynamicObject employee = (DynamicObject) this.getModel().getValue("employee", event.getRow());
            if (employee == null) {
                return;
            }
            long empId = employee.getLong("id");
            ExternalService service = new ExternalService();
            // The employee has to be mapped to a user id because supervisor holds users. An
            // employee with no linked user gets no filter, so every user can be picked.
            Map<Long, Long> userIdByEmpIdList = service.getUserIdByEmpIdList(Lists.newArrayList(empId));
            if (userIdByEmpIdList.get(empId) != null) {
                Long userId = userIdByEmpIdList.get(empId);
                QFilter qFilter = new QFilter("id", "!=", userId);
                event.getCustomQFilters().add(qFilter);
            }
        }
        if ("talentfile".equals(fieldName)) {
            FormShowParameter fsp = event.getFormShowParameter();
            // Resets the flag so that talentfile changes go through propertyChanged's check branch
            // again. closedCallBack sets it back to "true" once it has filled the rows from a
            // multi-select itself.
            getPageCache().put("isTalentF7Close", Boolean.FALSE.toString());
            fsp.setCloseCallBack(new CloseCallBack(this, "talentfile"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        // The batch loop in closedCallBack sets this flag and then writes many rows. It runs its
        // own checks, so all of the checks below are skipped until it removes the flag.
        if (Boolean.TRUE.toString().equals(getPageCache().get(BATCH_MODIFY))) {
            return;
        }

        String fieldName = args.getProperty().getName();

        IDataModel model = this.getModel();
        // Only the first entry of the change set is used, so each branch below deals with a single
        // row. The row index comes from that entry.
        ChangeData changeData = args.getChangeSet()[0];

        String isTalentF7Close = getPageCache().get("isTalentF7Close");
        // Runs only while no F7 multi-select fill has set the flag. When the flag is "true", the
        // value was written by this plugin and goes straight through.
        if ("talentfile".equals(fieldName) && !Boolean.TRUE.toString().equals(isTalentF7Close)) {
            int rowIndex = changeData.getRowIndex();
            DynamicObject talentFile = (DynamicObject) changeData.getNewValue();
            if (Objects.nonNull(talentFile)) {
                long empId = talentFile.getLong("employee.id");
                // The licence is checked for the file's one employee. STATE "FORBID" and "FAIL"
                // both reject the file; any other state lets it through.
                final Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("3=0WAUGB+EOW",
                        "talp_bentrypoolbill", Lists.newArrayList(empId));
                String state = (String) certRstMap.get("STATE");
                if ("FORBID".equals(state)) {
                    Map<String, Object> data = (Map<String, Object>) certRstMap.get("DATA");
                    String message = (String) data.get("FD_HTML_MESSAGE");
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, message));
                    // The flag is raised before the old value is put back, so that the restoring
                    // setValue, which fires propertyChanged again, does not repeat the licence
                    // check on the old file.
                    this.getPageCache().put("isTalentF7Close", Boolean.TRUE.toString());
                    DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
                    this.getModel().setValue("talentfile", oldValue, rowIndex);
                    return;
                }
                if ("FAIL".equals(state)) {
                    // On FAIL the notice text sits at the top level of the result map, under
                    // FAIL_HTML_MESSAGE. On FORBID it sits in the nested DATA map.
                    String message = (String) certRstMap.get("FAIL_HTML_MESSAGE");
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, message));
                    this.getPageCache().put("isTalentF7Close", Boolean.TRUE.toString());
                    DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
                    this.getModel().setValue("talentfile", oldValue, rowIndex);
                    return;
                }
                FormBasicService formBasicService = new FormBasicService();
                // Clears every BATCH_MODIFY_FIELDS value on this row first. Pool, dates,
                // supervisor and the other fields picked for the previous file then do not carry
                // over to the new one.
                formBasicService.clearEntryFieldValue(model, rowIndex, BATCH_MODIFY_FIELDS);
                // talentfile is written again after the clear, and employee and empposrel are
                // copied from the file so that the row matches the file.
                model.setValue("talentfile", talentFile, rowIndex);
                model.setValue("employee", talentFile.get("employee"), rowIndex);
                model.setValue("empposrel", talentFile.get("empposrel"), rowIndex);
            }
            // Runs even when the new value is null, so a cleared talentfile also drops out of the
            // btalentfile list.
            this.updateBTalentFileValue();
        }

        if ("intopooldate".equals(fieldName)) {
            int rowIndex = changeData.getRowIndex();
            Date intoPoolDate = (Date) args.getChangeSet()[0].getNewValue();
            // Clearing the date below sets it to null, which fires this branch again; the null
            // check ends that second pass at once.
            if (Objects.nonNull(intoPoolDate)) {
                DynamicObject talentPoolDy = (DynamicObject) model.getValue("talentpool", rowIndex);
                // A pool is needed because the pool's creation date is the lower bound. Without
                // one, the date just entered is cleared.
                if (Objects.isNull(talentPoolDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择 “拟入储备池”", "BEntryPoolBillEdit_2",
                            "tdc-talp-formplugin"));
                    model.setValue("intopooldate", null, rowIndex);
                    return;
                }
                long talentPoolId = talentPoolDy.getLong("id");
                // The creation date is read from the database by the pool id and not from the
                // row's reference object, which may not have loaded that field.
                final DynamicObject talentPool = TalentPoolQueryHelper.queryTalentPoolById("createpooldate", talentPoolId);
                // The creation date is cut back to the start of its day before the comparison. A
                // pool created in the afternoon therefore still accepts a pool date at midnight of
                // that same day; any earlier day is cleared.
                Date createPoolDate = talentPool.getDate("createpooldate");

                //入池日期不可早于所选储备池的建池日期
                if (Objects.nonNull(createPoolDate) && intoPoolDate.compareTo(HRDateTimeUtils.truncateDate(createPoolDate)) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("人员入池日期不可早于所选储备池的建池日期 “{0}”", "BEntryPoolBillEdit_0",
                            "tdc-talp-formplugin", HRDateTimeUtils.format(createPoolDate, "yyyy-MM-dd")));
                    model.setValue("intopooldate", null, rowIndex);
                    return;
                }

                // 入池日期不能早于入职日期
                DynamicObject employeeDy = (DynamicObject) model.getValue("employee", rowIndex);
                // The entry date comes from IEmployeeService's entry-relation lookup for this one
                // employee. With no employee, no relation or no entry date, this check is skipped.
                if (Objects.nonNull(employeeDy)) {
                    long empId = employeeDy.getLong("id");
                    Map<Long, DynamicObject> empInfo = IEmployeeService.getInstance()
                            .queryEmpEntRelMap(Lists.newArrayList(empId), "entrydate");
                    final DynamicObject dy = empInfo.get(empId);
                    if (Objects.nonNull(dy)) {
                        Date startDate = dy.getDate("entrydate");
                        if (Objects.nonNull(startDate)) {
                            // This check uses no day cut, so a pool date that is earlier than the
                            // entry date's time on that same day is also cleared.
                            if (intoPoolDate.compareTo(startDate) < 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("人员入池日期不可早于其入职日期 “{0}”", "BEntryPoolBillEdit_1",
                                        "tdc-talp-formplugin", HRDateTimeUtils.format(startDate, "yyyy-MM-dd")));
                                model.setValue("intopooldate", null, rowIndex);
                            }
                        }
                    }
                }
            }
        }

        if ("talentpool".equals(fieldName)) {
            int rowIndex = changeData.getRowIndex();
            // Changing the pool can make an existing pool date invalid. With no pool date on the
            // row, there is nothing to recheck.
            Date intoPoolDate = (Date) this.getModel().getValue("intopooldate", rowIndex);
            if (Objects.nonNull(intoPoolDate)) {
                DynamicObject talentPool = (DynamicObject) args.getChangeSet()[0].getNewValue();
                if (Objects.nonNull(talentPool)) {
                    // Here the creation date is read from the newly chosen pool object itself,
                    // with no database lookup as in the intopooldate branch. The same start-of-day
                    // rule applies.
                    Date createPoolDate = talentPool.getDate("createpooldate");
                    if (Objects.nonNull(createPoolDate) && intoPoolDate.compareTo(HRDateTimeUtils.truncateDate(createPoolDate)) < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("入池日期已被清空。人员入池日期不可早于所选储备池的建池日期 “{0}”", "BEntryPoolBillEdit_3",
                                "tdc-talp-formplugin", HRDateTimeUtils.format(createPoolDate, "yyyy-MM-dd")));
                        model.setValue("intopooldate", null, rowIndex);
                    }
                }
            }
        }

        if ("supervisor".equals(fieldName)) {
            int rowIndex = changeData.getRowIndex();
            // Choosing a null supervisor needs no check.
            DynamicObject supervisor = (DynamicObject) args.getChangeSet()[0].getNewValue();
            if (Objects.nonNull(supervisor)) {
                DynamicObject employee = (DynamicObject) this.getModel().getValue("employee", rowIndex);
                if (Objects.nonNull(employee)) {
                    long empId = employee.getLong("id");
                    ExternalService service = new ExternalService();
                    Map<Long, Long> userIdByEmpIdList = service.getUserIdByEmpIdList(Lists.newArrayList(empId));
                    // Ends the check when the employee has no user mapping at all, so such
                    // employees can have any supervisor.
                    if (HRMapUtils.isEmpty(userIdByEmpIdList)){
                        return;
                    }
                    long user = userIdByEmpIdList.get(empId);
                    // When the chosen supervisor is the employee's own user, the old value is put
                    // back. That matches the filter beforeF7Select puts on the F7.
                    if (supervisor.getLong("id") == user) {
                        getModel().setValue("supervisor", args.getChangeSet()[0].getOldValue(), rowIndex);
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("terminate".equals(operateKey)) {
            BTerminationBillService terminationBillService = new BTerminationBillService();
            // The terminate operation's checks are handed to BTerminationBillService, which gets
            // the event and this plugin.
            terminationBillService.callValidatorBeforeDoOperation(args, this);
        }

        if ("submit".equals(operateKey) || "submiteffect".equals(operateKey)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Submit needs at least one row with a talent file. A bill whose rows are all blank
            // counts as empty and is cancelled with an error.
            if (HRCollUtil.isEmpty(entryEntity) || entryEntity.stream().allMatch(item -> Objects.isNull(item.get("talentfile")))) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请填写至少一行数据。",
                        "BEntryPoolBillEdit_5", "tdc-talp-formplugin"));
                return;
            }
            // 按人才档案对应的员工ID校验许可
            List<Long> empIds = entryEntity.stream().filter(item -> Objects.nonNull(item.getDynamicObject("talentfile")))
                    .map(item -> Optional.ofNullable(item.getDynamicObject("talentfile"))
                            .map(talentFile -> talentFile.getLong("employee.id")).orElse(0L)).collect(Collectors.toList());
            // Rows without a file are filtered out first, so the Optional fallback to 0L does not
            // come into play. A failed licence check cancels the operation before the submit
            // service runs.
            if (!certValidator(args, empIds)) return;

            //提交服务校验，入池
            BEntryPoolSubmitService submitService = new BEntryPoolSubmitService();
            // BEntryPoolSubmitService runs its own checks only after the licence check has passed.
            submitService.callValidatorBeforeDoOperation(args, this);
        }

        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Unlike submit, an empty bill is still allowed to save. It just skips the licence
            // check.
            if (HRCollUtil.isEmpty(entryEntity) || entryEntity.stream().allMatch(item -> Objects.isNull(item.get("talentfile")))) {
                return;
            }

            // 按人才档案对应的员工ID校验许可
            List<Long> empIds = entryEntity.stream().filter(item -> Objects.nonNull(item.getDynamicObject("talentfile")))
                    .map(item -> Optional.ofNullable(item.getDynamicObject("talentfile"))
                            .map(talentFile -> talentFile.getLong("employee.id")).orElse(0L)).collect(Collectors.toList());
            // The result is not needed here because nothing follows. On failure, args is already
            // cancelled with the notice text.
            certValidator(args, empIds);

        }
    }

    /**
     * Runs TDCSCertCommonHelper's licence check for the given employee ids and shows the notice
     * form when it fails. FORBID and FAIL cancel args with the same HTML message that the notice
     * shows and return false. Any other state returns true and leaves args as it was.
     */
    private boolean certValidator(BeforeDoOperationEventArgs args, List<Long> personIds) {
        final Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("3=0WAUGB+EOW",
                "talp_bentrypoolbill", personIds);
        String state = (String) certRstMap.get("STATE");
        if ("FORBID".equals(state)) {
            Map<String, Object> data = (Map<String, Object>) certRstMap.get("DATA");
            String message = (String) data.get("FD_HTML_MESSAGE");
            this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, message));
            args.setCancel(true);
            args.setCancelMessage(message);
            return false;
        }
        if ("FAIL".equals(state)) {
            String message = (String) certRstMap.get("FAIL_HTML_MESSAGE");
            this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, message));
            args.setCancel(true);
            args.setCancelMessage(message);
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // After a successful terminate the page is refreshed so that the new bill status and label
        // are shown.
        if ("terminate".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

        if ("deleteentry".equals(operateKey)) {
            // Deleting rows changes the set of files, so the btalentfile list is built again from
            // the rows that are left.
            this.updateBTalentFileValue();
        }

        if ("newentry".equals(operateKey)) {
            BasedataEdit basedataEdit = this.getControl("talentfile");
            // Clicking the talentfile control right after a row is added opens the F7 at once. Its
            // result then fills that new row in closedCallBack.
            basedataEdit.click();
        }

        if (BATCH_MODIFY.equals(operateKey) && operationResult.isSuccess()) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // The batch dialog writes only to selected rows, so without a selection it is not
            // opened.
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "BEntryPoolBillEdit_4", "tdc-talp-formplugin"));
                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setCloseCallBack(new CloseCallBack(this, BATCH_MODIFY));
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            fsp.setOpenStyle(openStyle);
            // The dialog's result comes back in closedCallBack under the BATCH_MODIFY action id,
            // as a map of field names to values.
            fsp.setFormId("talp_bentrypoolmodify");
            DynamicObject orgDy = (DynamicObject) this.getModelVal("org");
            // The dialog receives the bill's org id. When the bill has no org, the dialog is not
            // shown and no message appears.
            if (Objects.nonNull(orgDy)) {
                fsp.setCustomParam("org", orgDy.getLong("id"));
                this.getView().showForm(fsp);
            }
        }

        //批量同意、不同意
        if ("batch_agree".equals(operateKey)) {
            // Each selected row's opinion is set to AGREE through the model, so propertyChanged
            // fires for each row. The disagree branch below works the same way with DISAGREE.
            EntryGrid entryGrid = this.getControl("entryentity");
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "BEntryPoolBillEdit_4", "tdc-talp-formplugin"));
            } else {
                int[] selectRows = entryGrid.getSelectRows();
                for (int selectRow : selectRows) {
                    this.getModel().setValue("entryexitpoolopinion",
                            AgreeStatusEnum.AGREE.getStatus(), selectRow);
                }
            }
        }
        if ("batch_disagree".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "BEntryPoolBillEdit_4", "tdc-talp-formplugin"));
            } else {
                int[] selectRows = entryGrid.getSelectRows();
                for (int selectRow : selectRows) {
                    this.getModel().setValue("entryexitpoolopinion",
                            AgreeStatusEnum.DISAGREE.getStatus(), selectRow);
                }
            }
        }
        // Unlike the terminate branch, this one checks the operation result for null before
        // reading isSuccess.
        if (("submit".equals(operateKey) || "submiteffect".equals(operateKey)) && (Objects.nonNull(operationResult) && operationResult.isSuccess())) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 更新btalentfile字段
     */
    private void updateBTalentFileValue() {
        // Rebuilds btalentfile from the talent file ids of all rows that have one, in row order,
        // as a Long array. When the entry collection is empty, btalentfile is not written and
        // keeps its earlier value.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (HRCollUtil.isNotEmpty(entryEntity)) {
            Long[] arrIds = entryEntity.stream().filter(entity -> {
                DynamicObject talentFile = entity.getDynamicObject("talentfile");
                return Objects.nonNull(talentFile);
            }).map(entity -> {
                DynamicObject talentFile = entity.getDynamicObject("talentfile");
                return talentFile.getLong("id");
            }).collect(Collectors.toList()).toArray(new Long[]{});
            getModel().setValue("btalentfile", arrIds);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id tells apart the talentfile F7, the terminate callback and the batch-modify
        // dialog.
        String actionId = closedCallBackEvent.getActionId();
        final Object returnData = closedCallBackEvent.getReturnData();
        //人选档案返回值
        if ("talentfile".equals(actionId) && Objects.nonNull(returnData)) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            if (HRCollUtil.isNotEmpty(collection)) {
                // The selected primary keys are parsed through their string form into longs,
                // whatever type the list returns.
                List<Long> fileIds = Arrays.stream(collection.getPrimaryKeyValues())
                        .map(item -> Long.parseLong(String.valueOf(item))).collect(Collectors.toList());
                //档案id和人员Id的映射关系
                Map<Long, Long> fileIdEmpIdMapping = TalentFileQueryHelper.getFileIdEmpIdMapping(fileIds);
                // One licence check covers the employees of all selected files together, not one
                // call per file.
                final Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("3=0WAUGB+EOW",
                        "talp_bentrypoolbill", Lists.newArrayList(fileIdEmpIdMapping.values()));
                String state = (String) certRstMap.get("STATE");
                if ("FORBID".equals(state)) {
                    Map<String, Object> data = (Map<String, Object>) certRstMap.get("DATA");
                    String message = (String) data.get("FD_HTML_MESSAGE");
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, message));
                    // FORBID rejects the whole selection. The empty collection then ends the
                    // method below.
                    collection.clear();
                }
                if ("FAIL".equals(state)) {
                    String message = (String) certRstMap.get("FAIL_HTML_MESSAGE");
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, message));
                    // FAIL rejects only some people. Employees listed under NEXISTID or EXCEPTID
                    // are gathered, mapped back to their file ids, and removed from the selection,
                    // the id list and the mapping, so the three stay in step.
                    Set<Long> noCertPIdSet = new HashSet<>(16);
                    List<Long> nExistPidList = (List<Long>) certRstMap.get("NEXISTID");
                    if (nExistPidList != null) {
                        noCertPIdSet.addAll(nExistPidList);
                    }
                    List<Long> exceptIdList = (List<Long>) certRstMap.get("EXCEPTID");
                    if (exceptIdList != null) {
                        noCertPIdSet.addAll(exceptIdList);
                    }
                    Set<Long> noCertTalentFileIdSet = fileIdEmpIdMapping.entrySet().
                            stream().filter(item -> noCertPIdSet.contains(item.getValue()))
                            .map(Map.Entry::getKey).collect(Collectors.toSet());
                    collection.removeIf(item -> noCertTalentFileIdSet.contains(item.getPrimaryKeyValue()));
                    fileIds.removeIf(noCertTalentFileIdSet::contains);
                    fileIdEmpIdMapping.entrySet().removeIf(item -> noCertTalentFileIdSet.contains(item.getKey()));
                }
                if (collection.isEmpty()) {
                    return;
                }
                IDataModel model = this.getModel();
                // The current row is the one whose F7 was opened. It is reused for the first new
                // file instead of being left blank.
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");

                DynamicObjectCollection entryDys = this.getModel()
                        .getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");

                int entryEntitySize = HRCollUtil.isNotEmpty(entryDys) ? entryDys.size() : 0;
                // The "- 1" allows for the reused current row. For example, with 9990 rows on the
                // bill, picking 11 files gives 11 + 9990 - 1 = 10000, which is allowed, while
                // picking 12 gives 10001 and is refused.
                if (collection.size() + entryEntitySize - 1 > 10000) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多只能添加10000人。",
                            "BEntryPoolBillEdit_6", "tdc-talp-formplugin"));
                    return;
                }

                // Raised before the rows are filled and left raised. Later talentfile changes then
                // skip propertyChanged's check branch until beforeF7Select resets the flag.
                this.getPageCache().put("isTalentF7Close", Boolean.TRUE.toString());

                // The files are loaded in one batch. A file that cannot be loaded gives a null row
                // here, and the blank-row cleanup below removes it.
                Map<Long, DynamicObject> fileInfo = TalentFileQueryHelper.batchLoadFileDys(fileIds);

                // 填充当前行的员工
                DynamicObject currRowEntity = entryDys.get(rowIndex);

                // When the current row's file is not among those picked, the row is cleared and
                // reused for the first one. For example, with A on the row and B and C picked, the
                // row becomes B and C is added.
                DynamicObject talentFile = currRowEntity.getDynamicObject("talentfile");
                if (Objects.nonNull(talentFile)) {
                    boolean noneMatch = fileIds.stream().noneMatch(fileId -> talentFile.getLong("id") == fileId);
                    if (noneMatch) {
                        for (String field : BATCH_MODIFY_FIELDS) {
                            currRowEntity.set(field, null);
                        }
                        DynamicObject fileDy = fileInfo.get(fileIds.get(0));
                        buildEntryData(currRowEntity, fileDy);
                        fileIds.remove(0);
                    } else {
                        // When the current row's file is among those picked, it is taken off the
                        // list so that it is not added twice. For example, with A on the row and
                        // A, B and C picked, the row stays A and B and C are added.
                        fileIds.removeIf(fileId -> talentFile.getLong("id") == fileId);
                    }
                } else {
                    DynamicObject fileDy = fileInfo.get(fileIds.get(0));
                    buildEntryData(currRowEntity, fileDy);
                    fileIds.remove(0);
                }

                // 新建分录行
                for (Long rowFileId : fileIds) {
                    // Each remaining file gets a new row. The rows are written directly on the
                    // data entity and not through setValue, so propertyChanged does not fire for
                    // them.
                    DynamicObject newEntry = entryDys.addNew();
                    buildEntryData(newEntry, fileInfo.get(rowFileId));
                }

                this.getModel().getDataEntity(true).
                        getDynamicObjectCollection("entryentity").removeIf(temp -> {
                            DynamicObject dy = temp.getDynamicObject("talentfile");
                            return Objects.isNull(dy) || dy.getLong("id") == 0;
                        });
                this.getView().updateView("entryentity");
                // The direct writes are pushed to the grid and to the model's entry cache.
                // btalentfile is then rebuilt from the final rows.
                this.getModel().updateEntryCache(entryDys);
                this.updateBTalentFileValue();
            }
        }

        if ("talentfile".equals(actionId) && Objects.isNull(returnData)) {
            // 去掉为空的选择人员
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).
                    getDynamicObjectCollection("entryentity");
            // A null return means the F7 was closed without a choice. The blank row that newentry
            // added for it, and any other blank rows, are removed.
            entryEntity.removeIf(temp -> Objects.isNull(temp.getDynamicObject("talentfile")) || temp.getLong("talentfile.id") == 0);
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView("entryentity");
        }

        if (Objects.nonNull(returnData) && "terminate".equals(actionId)) {
            BTerminationBillService terminationBillService = new BTerminationBillService();
            // The terminate dialog's result goes to BTerminationBillService along with the action
            // id.
            terminationBillService.doOperationClosedCallBack(returnData, actionId, this);
        }

        // 批量修改弹窗的返回值回填到所选分录行
        if (BATCH_MODIFY.equals(actionId) && Objects.nonNull(returnData)) {
            // An empty map means the user chose nothing to change, so no row is touched.
            if (CollectionUtils.isEmpty((Map) returnData)) {
                return;
            }
            // The order matters: talentpool comes before intopooldate, so a new pool is written
            // before the pool-date checks look at the rows. Also, entryexitpoolopinion can be set
            // here although it is not in BATCH_MODIFY_FIELDS.
            List<String> fields = Lists.newArrayList("talentpool", "entryexitpoolopinion", "currmatchdegree",
                    "targetcompetency", "supervisor", "intopooldate", "intopooltype",
                    "intopoolreason");

            EntryGrid entryGrid = this.getControl("entryentity");
            DynamicObjectCollection dys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            List<Long> empIds = Lists.newArrayListWithExpectedSize(dys.size());
            List<Long> poolIds = Lists.newArrayListWithExpectedSize(dys.size());
            // Lookups are gathered for every row and not only the selected ones, plus the pool the
            // dialog sets. A row with no employee or pool adds id 0.
            for (DynamicObject dy : dys) {
                empIds.add(dy.getLong("employee.id"));
                poolIds.add(dy.getLong("talentpool.id"));
            }
            Optional.ofNullable((Long) ((Map) returnData).get("talentpool")).ifPresent(poolIds::add);
            DynamicObject[] poolDys = TalentPoolQueryHelper.queryTalentPoolInfoByIds(
                    String.join(",", "id", "createpooldate"), poolIds);
            // Each pool's creation date is cut to its day, as a single row's check does. The merge
            // function keeps the first date when the same pool id occurs more than once.
            Map<Long, Date> poolInfo = Arrays.stream(poolDys).collect(Collectors.toMap(
                    val -> val.getLong("id"), val -> HRDateTimeUtils.truncateDate(val.getDate("createpooldate")), (v1, v2) -> v1));
            ExternalService service = new ExternalService();
            Map<Long, Long> userIdByEmpIdList = service.getUserIdByEmpIdList(empIds);

            // Only current employee-entry records ("iscurrentdata" = "1") are read. If one
            // employee still has more than one, the first entry date is kept.
            DynamicObject[] empRelDys = new HRBaseServiceHelper("hrpi_empentrel").queryOriginalArray(String.join(",", "employee", "entrydate"), new QFilter[]{
                    new QFilter("employee", "in", empIds),
                    new QFilter("iscurrentdata", "=", "1")
            });
            Map<Long, Date> empRelInfo = Arrays.stream(empRelDys).collect(Collectors.toMap(
                    val -> val.getLong("employee"), val -> val.getDate("entrydate"), (v1, v2) -> v1));

            // While this flag is set, each setValue below skips propertyChanged's checks, because
            // this loop runs its own checks for each row.
            this.getPageCache().put(BATCH_MODIFY, Boolean.TRUE.toString());
            int[] selectRows = entryGrid.getSelectRows();
            for (String field : fields) {
                Object obj = ((Map) returnData).get(field);
                // Fields that come back null are skipped, so the dialog can only set values on
                // rows, never clear them.
                if (Objects.nonNull(obj)) {
                    for (int selectRow : selectRows) {
                        DynamicObject dy = dys.get(selectRow);
                        long empId = dy.getLong("employee.id");
                        long poolId = dy.getLong("talentpool.id");
                        Date poolDate = dy.getDate("intopooldate");
                        if ("supervisor".equals(field)) {
                            // Both sides are compared as strings, and an employee with no user
                            // maps to 0. A row is left unchanged when the new supervisor is that
                            // employee's own user.
                            Long userId = userIdByEmpIdList.getOrDefault(empId, 0L);
                            if (HRStringUtils.equals(String.valueOf(userId), String.valueOf(obj))) {
                                continue;
                            }
                        }
                        if ("intopooldate".equals(field)) {
                            Date entryDate = empRelInfo.get(empId);
                            // Rows whose entry date is later than the new pool date keep their old
                            // date.
                            if (entryDate != null && entryDate.compareTo((Date) obj) > 0) {
                                continue;
                            }
                            // The row's pool is checked, already the new one when the dialog sets a
                            // pool.
                            Date createPoolDate = poolInfo.get(poolId);
                            if (createPoolDate != null && createPoolDate.compareTo((Date) obj) > 0) {
                                continue;
                            }
                        }
                        if ("talentpool".equals(field)) {
                            // The returned pool value is an id, looked up in poolInfo. The row's
                            // existing date is cleared when it is earlier than the new pool's
                            // creation day; a new date from the dialog is checked after this.
                            Date createPoolDate = poolInfo.get(obj);
                            if (createPoolDate != null && poolDate != null && createPoolDate.compareTo(poolDate) > 0) {
                                this.getModel().setValue("intopooldate", null, selectRow);
                            }
                        }
                        this.getModel().setValue(field, obj, selectRow);
                    }
                }
            }
            // Removing the flag lets propertyChanged check again for edits made by hand.
            this.getPageCache().remove(BATCH_MODIFY);
        }
    }

    /**
     * 构建分录行
     */
    private void buildEntryData(DynamicObject currRowEntity, DynamicObject fileDy) {
        // Fills a row from one talent file; a null file leaves talentfile, employee and empposrel
        // null. An empty opinion is set to AGREE, and an opinion the row already has is kept. The
        // apply type and business status are always overwritten, so every row filled from the F7
        // is marked as a batch page entry that is waiting to be submitted into the pool.
        currRowEntity.set("talentfile", fileDy);
        currRowEntity.set("employee", (fileDy == null) ? null : fileDy.get("employee"));
        currRowEntity.set("empposrel", (fileDy == null) ? null : fileDy.get("empposrel"));

        String option = currRowEntity.getString("entryexitpoolopinion");

        currRowEntity.set("entryexitpoolopinion", HRStringUtils.isEmpty(option) ? AgreeStatusEnum.AGREE.getStatus() : option);

        currRowEntity.set("eapplytype", ApplyTypeEnum.BATCH_IN_POOL_PAGE.getApplyType());
        currRowEntity.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_INTO_POOL.getStatus());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        //人员单据显示人才画像
        if ("talentfile".equals(fieldName)) {
            // The row is the grid's current row, not a row taken from the event, and the portrait
            // opens for that row's employee.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject empDy = (DynamicObject) this.getModel().getValue("employee", rowIndex);
            if (Objects.nonNull(empDy)) {
                final Map<String, Object> customParamMap = Maps.newHashMap();
                customParamMap.put("employee", empDy.getLong("id"));
                customParamMap.put(SCENE_NUMBER, "TALP_1010_S");
                // The portrait form is built by the "hrti" HRMP service and returned as a
                // FormShowParameter. When the call fails, its message is shown as an error.
                final HRMServiceResult hrmServiceResult = (HRMServiceResult)HRMServiceHelper.invokeHRMPService(
                        "hrti", "IHRTIService", "showTalentPortrait", new Object[]{customParamMap});
                if (hrmServiceResult.isSuccess()) {
                    this.getView().showForm((FormShowParameter)hrmServiceResult.getReturnData());
                } else {
                    this.getView().showErrorNotification(hrmServiceResult.getMessage());
                }

            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        FormBasicService formBasicService = new FormBasicService();
        // These are the fields that propertyChanged, buildEntryData and updateBTalentFileValue
        // fill in themselves. They are handed to FormBasicService.setPropertyNotDataChanged before
        // the page goes on to close.
        formBasicService.setPropertyNotDataChanged(getModel(),
                new String[]{"employee", "empposrel", "businessstatus", "btalentfile", "eapplytype"});
    }
}
