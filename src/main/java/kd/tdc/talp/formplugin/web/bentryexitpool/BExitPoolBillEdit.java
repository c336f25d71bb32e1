/*
 * Drives the edit form of a talent exit-from-pool bill, whose entry grid holds one row per reserve
 * talent leaving a pool. Rows are built from reserve-talent records in three ways: from the
 * "employee" custom parameter when a new bill opens, from one or many picks in the reservetalent
 * F7, or by refilling a row when that field changes. Each fill copies the INTO_POOL_FIELDS values
 * and clears the exit fields. After every such change the header field btalentfile is rebuilt from
 * the rows' talent files. The page-cache flag isReserveF7Close is written when the F7 opens and
 * when it returns a selection, and propertyChanged reads it, so the close callback and the change
 * event do not both fill rows. Submit, terminate, batch modify and agree or disagree actions check
 * or fill rows, and a successful submit or terminate reloads the view.
 */
package kd.tdc.talp.formplugin.web.bentryexitpool;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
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
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.talp.business.application.service.FormBasicService;
import kd.tdc.talp.common.constants.entryexitpool.BEntryExitPoolConstant;
import kd.tdc.talp.common.constants.entryexitpool.EntryExitPoolConstant;
import kd.tdc.talp.common.enums.entryexitpool.AgreeStatusEnum;
import kd.tdc.talp.common.enums.entryexitpool.EntryExitPoolStatusEnum;
import kd.tdc.talp.formplugin.formservice.BExitPoolSubmitService;
import kd.tdc.talp.formplugin.formservice.BTerminationBillService;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;
import kd.tdc.tdcs.enums.common.BillStatusEnum;
import kd.tdc.tdcs.enums.common.StatusStyleEnum;
import kd.tdc.tdcs.enums.talentpool.ApplyTypeEnum;

/**
 * 人才出池单据 表单插件
 */
public final class BExitPoolBillEdit extends HRDataBaseEdit implements
        BEntryExitPoolConstant, HyperLinkClickListener,
        BeforeF7SelectListener,
        EntryExitPoolConstant {

    private static final Log LOG = LogFactory.getLog(BExitPoolBillEdit.class);
    /**
     * Key of the custom parameter that carries the scene number to the talent-portrait service in
     * hyperLinkClick.
     */
    private static final String SCENE_NUMBER = "sceneNumber";

    // 入库信息字段
    private static final List<String> INTO_POOL_FIELDS = Lists.newArrayList(
            "talentfile",
            "talentpool",
            "currmatchdegree",
            "targetcompetency",
            "supervisor",
            "intopooldate",
            "intopooltype",
            "intopoolreason",
            "employee",
            "empposrel");

    // 出库信息字段
    private static final List<String> OUT_TO_POOL_FIELDS = Lists.newArrayList(
            "outofpoolreason",
            "outofpooldate",
            "outofpooltype"
    );

    @Override
    public void registerListener(EventObject eve) {
        super.registerListener(eve);

        // 单据标识点击事件
        EntryGrid entryGrid = this.getControl("entryentity");
        // Hyperlink clicks on the grid reach hyperLinkClick, which acts only on the reservetalent
        // column.
        entryGrid.addHyperClickListener(this);
        // 关联预留人才F7过滤事件
        BasedataEdit reserveTalent = this.getControl("reservetalent");
        // Lets beforeF7Select narrow the reserve-talent lookup and attach the close callback that
        // adds the selected talents as rows.
        reserveTalent.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eve) {
        super.afterCreateNewData(eve);

        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();

        // 报错刷新 不处理
        String refresh = (String) bsp.getCustomParam("isreload");
        // The isreload flag is set on the first pass, so a later run of this method on the same
        // show parameter, such as a reload after an error, keeps the current data instead of
        // applying defaults and adding rows again.
        if (Objects.nonNull(refresh) && "true".equals(refresh)) {
            return;
        }
        bsp.setCustomParam("isreload", "true");

        // 设置组织默认值
        IDataModel model = this.getModel();
        Object org = bsp.getCustomParam("org");
        // The org parameter may arrive as a number or a string; it is parsed through its string
        // form, so "100" and 100L both give 100.
        Long orgId = Objects.isNull(org) ? RequestContext.get().getOrgId() : Long.parseLong(String.valueOf(org));
        if (Objects.nonNull(org)) {
            model.setValue("org", orgId);
        }

        // 批量带入预留人才
        List<Map<String, Object>> talentList = (List<Map<String, Object>>) bsp.getCustomParam("employee");
        if (!CollectionUtils.isEmpty(talentList)) {
            // 预留人才id
            List<Object> pkValues = talentList.stream().map(map -> map.get("reservetalent")).collect(Collectors.toList());
            HRBaseServiceHelper reserveTalentHelper = new HRBaseServiceHelper("tdcs_reservetalent");
            List<String> selectFields = Lists.newArrayList("id");
            selectFields.addAll(INTO_POOL_FIELDS);
            // Loads only id plus the INTO_POOL_FIELDS columns; ids that match no record yield
            // nothing, so fewer rows can be created than maps were passed, and a repeated id
            // yields one record.
            DynamicObject[] reserveTalent = reserveTalentHelper.load(String.join(",", selectFields), new QFilter[]{new QFilter("id", "in", pkValues)});
            // Creates one new entry row per loaded record, so the row count follows the load
            // result rather than the passed list.
            int[] rows = model.batchCreateNewEntryRow("entryentity", reserveTalent.length);
            for (int i = 0; i < rows.length; i++) {
                // Stores the whole loaded object as the row's reference value, then copies each
                // INTO_POOL_FIELDS column, including talentpool, under the same field name.
                model.setValue("reservetalent", reserveTalent[i], i);
                // finalI copies the loop index because the lambda below needs an effectively final
                // variable.
                int finalI = i;
                INTO_POOL_FIELDS.forEach(field -> model.setValue(field, reserveTalent[finalI].get(field), finalI));
            }
        }

        // 批量更新 entryEntity bizchanged 字段
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        // Marks every row, prefilled ones included, as business-changed, dirty and push-changed,
        // so they count as modified data rather than untouched defaults.
        for (DynamicObject entryRow : entryRows) {
            entryRow.getDataEntityState().setBizChanged(true);
            entryRow.getDataEntityState().setDirty(true);
            entryRow.getDataEntityState().setPushChanged(true);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置单据状态
        Label statusLabel = this.getControl("status_label");
        // An unknown or empty billstatus yields no enum, and the label text and style are then
        // left as they are.
        BillStatusEnum billStatusEnum = BillStatusEnum.getEnumByStatus(
                (String) this.getModel().getValue("billstatus"));
        if (Objects.nonNull(billStatusEnum)) {
            statusLabel.setText(billStatusEnum.getDesc());
            // The colour comes from the status's style enum; the built map is sent as control
            // metadata so the label is restyled in place.
            Map<String, Object> customStyles = StatusStyleEnum.buildStyleMap(
                    billStatusEnum.getStyleEnum(), 1, null);
            this.getView().updateControlMetadata("status_label", customStyles);
        }

        // 通过我的任务打开才可以看到的按钮
        String appId = this.getView().getFormShowParameter().getAppId();
        boolean appIdIsWfTask = "wftask".equals(appId);
        // The agree and disagree buttons are shown only when the form was opened from a workflow
        // task, where appId is "wftask"; in every other case they are hidden.
        this.getView().setVisible(appIdIsWfTask, new String[]{"batch_disagree", "batch_agree"});

        // 获取操作状态
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 非查看状态时初始化人才档案字段值
        if (OperationStatus.VIEW != status) {
            // Keeps btalentfile in step with the rows once data is bound; in view mode this is
            // skipped, so opening a bill only for viewing writes no values.
            updateBTalentFileValue();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        if (HRStringUtils.equals(fieldName, "reservetalent")) {
            // Applies the shared reserve-talent filter first; the exclusion below is added on top
            // of it.
            TalentPoolQueryHelper.setReserveTalentF7Filter(event);
            // 不带出预留人才已经被选择了
            //获取已经选择的人才
            DynamicObjectCollection dys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Gathers the ids already used in the grid, ignoring rows with no talent or with id 0,
            // so the lookup hides talents already on this bill; with an empty grid the list is
            // empty.
            List<Long> ids = dys.stream().filter(temp -> {
                DynamicObject reserveTalent = temp.getDynamicObject("reservetalent");
                return Objects.nonNull(reserveTalent) && reserveTalent.getLong("id") != 0;
            }).map(temp -> temp.getDynamicObject("reservetalent").getLong("id")).collect(Collectors.toList());
            // 预留人才已经被选择了
            event.getCustomQFilters().add(new QFilter("id", "not in", ids));

            // 默认返回参数
            FormShowParameter fsp = event.getFormShowParameter();
            // The flag goes back to false on every F7 open, so propertyChanged fills rows again
            // until a multi-row selection returns and sets it to true.
            this.getPageCache().put("isReserveF7Close", "false");
            // The selection comes back to closedCallBack under the action id reservetalent.
            fsp.setCloseCallBack(new CloseCallBack(this, "reservetalent"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        IDataModel model = this.getModel();
        // "true" means the last F7 close callback has already filled rows, so this handler then
        // leaves reservetalent changes alone.
        String isReserveF7Close = this.getPageCache().get("isReserveF7Close");
        // 关联预留人才改变，带入预留人才信息
        if ("reservetalent".equals(name) && !"true".equals(isReserveF7Close)) {
            // Only the first change in the set is handled; the row index and the new value both
            // come from it.
            ChangeData changeData = args.getChangeSet()[0];
            // 获取当前变动的行索引
            int rowIndex = changeData.getRowIndex();
            // 获取预留人才信息，附入到 单据体的字段上
            DynamicObject reserveTalentDy = (DynamicObject) changeData.getNewValue();

            //  1.先清空人员信息
            FormBasicService formBasicService = new FormBasicService();
            // Both field groups are cleared before filling, so a talent that is replaced or
            // removed leaves no stale entry or exit values on the row.
            formBasicService.clearEntryFieldValue(model, rowIndex, INTO_POOL_FIELDS.toArray(new String[0]));
            formBasicService.clearEntryFieldValue(model, rowIndex, OUT_TO_POOL_FIELDS.toArray(new String[0]));

            //  2.后设置人员信息
            if (Objects.nonNull(reserveTalentDy)) {
                INTO_POOL_FIELDS.forEach(field -> {
                    // The talentpool column reads the reserve talent's group property here, while
                    // every other column copies the property of the same name; a null new value
                    // leaves the row cleared.
                    if ("talentpool".equals(field)) {
                        model.setValue(field, reserveTalentDy.get("group"), rowIndex);
                    } else {
                        model.setValue(field, reserveTalentDy.get(field), rowIndex);
                    }
                });
            }
            // 更新人才档案字段值
            this.updateBTalentFileValue();
        }

        if ("outofpooldate".equals(name)) {
            ChangeData changeData = args.getChangeSet()[0];
            Date outOfPoolDate = (Date) changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // A cleared date skips the check, so removing the exit date never shows an error.
            if (Objects.nonNull(outOfPoolDate)) {
                Date intoPoolDate = this.getModel().getEntryRowEntity("entryentity", rowIndex).getDate("intopooldate");
                // 校验出库时间必须 >= 入库时间
                if (Objects.nonNull(intoPoolDate) && outOfPoolDate.compareTo(intoPoolDate) < 0) {
                    // The message shows the row's entry date, formatted as yyyy-MM-dd, in place of
                    // {0}.
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "人员出池日期不可早于其入池日期 “{0}”",
                            "BExitPoolBillEdit_0",
                            "tdc-talp-formplugin", HRDateTimeUtils.format(intoPoolDate, "yyyy-MM-dd")));
                    // Clearing the date raises propertyChanged again with a null value, which the
                    // nonNull check above ignores, so the handler does not loop.
                    this.getModel().setValue("outofpooldate", null, rowIndex);
                }

            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // 终止
        if ("terminate".equals(operateKey)) {
            BTerminationBillService terminationBillService = new BTerminationBillService();
            // The termination service runs its own checks on this operation and may cancel it
            // through args.
            terminationBillService.callValidatorBeforeDoOperation(args, this);
        }

        // 提交/ 提交生效
        if ("submit".equals(operateKey)
                || "submiteffect".equals(operateKey)) {
            // 校验是否填写
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Cancels when the grid is empty or when every row lacks a reserve talent; one filled
            // row among blank ones is enough to pass.
            if (HRCollUtil.isEmpty(entryEntity)
                    || entryEntity.stream().allMatch(item -> Objects.isNull(item.get("reservetalent")))
            ) {
                args.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请填写至少一行数据。",
                                "BExitPoolBillEdit_1",
                                "tdc-talp-formplugin"));
                // Returns before the submit service, so its checks never run on a bill with no
                // talent rows.
                return;
            }

            // 提交校验
            BExitPoolSubmitService submitService = new BExitPoolSubmitService();
            // Reached for both submit and submit-and-effect, and only when at least one row has a
            // talent.
            submitService.callValidatorBeforeDoOperation(args, this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // 终止
        if ("terminate".equals(operateKey)
                && operationResult.isSuccess()) {
            // Reloads the bill so the status and fields written by the termination are shown.
            this.getView().invokeOperation("refresh");
        }

        // 删除分录行
        if ("deleteentry".equals(operateKey)) {
            // Deleting rows may drop talent files, so btalentfile is rebuilt from the remaining
            // rows; if no rows remain, the helper leaves the field as it was.
            updateBTalentFileValue();
        }

        // 新增分录行
        if ("newentry".equals(operateKey)) {
            BasedataEdit basedataEdit = this.getControl("reservetalent");
            // Opens the reserve-talent F7 right after a blank row is added; its close callback
            // fills that current row and appends more rows for a multi-selection.
            basedataEdit.click();
        }

        // 批量修改时，打开人才入出库批量修改窗口
        if ("batch_modify".equals(operateKey)
                && operationResult.isSuccess()) {
            // 需要校验是否选中分录
            EntryGrid entryGrid = this.getControl("entryentity");
            // No modal opens without a selection, because the values it returns are written only
            // to the selected rows.
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。",
                                "BExitPoolBillEdit_2", "tdc-talp-formplugin"));
                return;
            }
            // 返回参数对象 配置点击确认时的,返回参数
            FormShowParameter fsp = new FormShowParameter();
            // The map the modal returns is handled in closedCallBack under batch_modify.
            fsp.setCloseCallBack(new CloseCallBack(this, "batch_modify"));

            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            fsp.setOpenStyle(openStyle);
            fsp.setFormId("talp_bexitpoolmodify");
            DynamicObject orgDy = (DynamicObject) this.getModelVal("org");
            // The org id is passed to the modal as a parameter; when the bill has no org, nothing
            // is shown.
            if (Objects.nonNull(orgDy)) {
                fsp.setCustomParam("org", orgDy.getLong("id"));
                this.getView().showForm(fsp);
            }
        }

        // 同意
        if ("batch_agree".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。",
                                "BExitPoolBillEdit_2",
                                "tdc-talp-formplugin"));
            } else {
                // Writes the agree status into the opinion of each selected row; unselected rows
                // keep their value.
                int[] selectRows = entryGrid.getSelectRows();
                // 循环设置 同意
                for (int selectRow : selectRows) {
                    this.getModel().setValue("entryexitpoolopinion",
                            AgreeStatusEnum.AGREE.getStatus(), selectRow);
                }
            }
        }

        // 不同意
        if ("batch_disagree".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。",
                                "BExitPoolBillEdit_2",
                                "tdc-talp-formplugin"));
            } else {
                // Mirrors batch_agree but writes the disagree status.
                int[] selectRows = entryGrid.getSelectRows();
                // 循环设置 不同意
                for (int selectRow : selectRows) {
                    this.getModel().setValue("entryexitpoolopinion",
                            AgreeStatusEnum.DISAGREE.getStatus(), selectRow);
                }
            }
        }

        // 提交生效 或 提交 操作成功后，需要刷新当前界面
        if (("submit".equals(operateKey) || "submiteffect".equals(operateKey))
                && operationResult != null && operationResult.isSuccess()) {
            // Reloads the form after a successful submit so the new bill status appears in the
            // label.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // 终止
        if (Objects.nonNull(returnData) && "terminate".equals(actionId)) {
            BTerminationBillService terminationBillService = new BTerminationBillService();
            // Only a non-null result from the terminate dialog is passed on to the termination
            // service.
            terminationBillService.doOperationClosedCallBack(returnData, actionId, this);
        }
        // 批量增加预留人才
        if ("reservetalent".equals(actionId) && Objects.nonNull(returnData)) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            // An empty selection changes nothing.
            if (HRCollUtil.isNotEmpty(collection)) {
                // 已经点击了关闭，不需要回调主要字段值，但是需要先管理下面是否需要写入新行
                this.getPageCache().put("isReserveF7Close", "true");
                // 预留人才的数据需要 入库 到 entryEntity中
                IDataModel model = this.getModel();
                // The row that had focus when the F7 opened is reused for the first selected
                // talent.
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                DynamicObjectCollection entryDys = this.getModel()
                        .getDataEntity(true).getDynamicObjectCollection("entryentity");
                int entryEntitySize = HRCollUtil.isNotEmpty(entryDys) ? entryDys.size() : 0;
                // 上限一万条数据
                if (collection.size() + entryEntitySize - 1 > 10000) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("最多只能添加10000人。",
                                    "BExitPoolBillEdit_3",
                                    "tdc-talp-formplugin"));
                    return;
                }

                // 查询选中的预留人才
                List<Long> reserveIds = Arrays.stream(collection.getPrimaryKeyValues()).map(item -> Long.parseLong(String.valueOf(item))).collect(Collectors.toList());
                List<String> selectFields = Lists.newArrayList("id");
                selectFields.addAll(INTO_POOL_FIELDS);
                HRBaseServiceHelper reserveTalentHelper = new HRBaseServiceHelper("tdcs_reservetalent");
                // Loads id plus INTO_POOL_FIELDS for the selected talents; the map built next is
                // keyed by id, and for a repeated id the first object is kept.
                DynamicObject[] reserveDys = reserveTalentHelper.load(String.join(",", selectFields), new QFilter[]{new QFilter("id", "in", reserveIds)});
                // 准备预留人才信息Map
                Map<Long, DynamicObject> reserveInfo = Arrays.stream(reserveDys)
                        .collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
                // 判断当前选中行是否有预留人才关联
                DynamicObject currEntryDy = entryDys.get(rowIndex);
                // Three cases follow. If the current row holds a talent outside the selection, it
                // is overwritten with the first selected talent. If it holds one that was selected
                // again, that id is dropped from the list so no duplicate row is made. If it is
                // empty, it takes the first selected talent.
                DynamicObject currReserveDy = currEntryDy.getDynamicObject("reservetalent");
                if (Objects.nonNull(currReserveDy)) {
                    boolean noneMatch = reserveIds.stream().noneMatch(reserveId -> currReserveDy.getLong("id") == reserveId);
                    // 当前行的预留人才不在本次选择中，将这次选中覆盖此分录
                    if (noneMatch) {
                        // 清空信息，使用这个ID 填写
                        INTO_POOL_FIELDS.forEach(field -> currEntryDy.set(field, null));
                        OUT_TO_POOL_FIELDS.forEach(field -> currEntryDy.set(field, null));
                        // A selected id that was not loaded gives null, which buildEntryData
                        // stores as an empty reference; the cleanup below then removes that row.
                        this.buildEntryData(currEntryDy, reserveInfo.get(reserveIds.get(0)));
                        // The int literal selects List.remove(int index), so this drops the first
                        // list entry rather than a value equal to 0.
                        reserveIds.remove(0);
                    } else {
                        // 直接去掉这项信息
                        reserveIds.removeIf(reserveId -> currReserveDy.getLong("id") == reserveId);
                    }
                } else {
                    // 使用新的数据，填充数据
                    this.buildEntryData(currEntryDy, reserveInfo.get(reserveIds.get(0)));
                    // Removes by position, as above, once the first id has been placed in the
                    // current row.
                    reserveIds.remove(0);
                }

                // 剩下的数据 继续使用 新增行数据
                for (Long reserveId : reserveIds) {
                    // Every id still in the list gets its own new row, appended after the existing
                    // ones.
                    DynamicObject dy = entryDys.addNew();
                    this.buildEntryData(dy, reserveInfo.get(reserveId));
                }
                // 移除空行或无id的关联预留人才
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                        .removeIf(temp -> {
                            DynamicObject dy = temp.getDynamicObject("reservetalent");
                            // Drops rows with no talent or with id 0, which removes leftover blank
                            // rows and rows whose talent could not be loaded.
                            return Objects.isNull(dy) || dy.getLong("id") == 0;
                        });
                // The collection was changed directly rather than through setValue, so the entry
                // cache is refreshed and the grid redrawn before btalentfile is recomputed.
                this.getModel().updateEntryCache(entryDys);
                // 刷新分录
                this.getView().updateView("entryentity");

                // 更新人才档案字段值
                this.updateBTalentFileValue();
            }
        }
        // 预留人才关闭事件，不用管是否回填预留人才信息，只管是否在allDatas中关联了预留人才，没有则清空
        if ("reservetalent".equals(actionId) && Objects.isNull(returnData)) {
            DynamicObjectCollection entryEntity = this.getModel()
                    .getDataEntity(true).getDynamicObjectCollection("entryentity");
            // When the F7 is closed without a choice, every row lacking a reserve talent is
            // removed, including the blank row that newentry added.
            entryEntity.removeIf(temp -> Objects.isNull(temp.getDynamicObject("reservetalent"))
                    || temp.getLong("reservetalent.id") == 0);
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView("entryentity");
        }

        // 批量修改 时，的数据回填
        if ("batch_modify".equals(actionId)
                && Objects.nonNull(returnData) && !CollectionUtils.isEmpty((Map) returnData)) {
            // 回填批量修改的值
            List<String> fields = Lists.newArrayList(
                    "entryexitpoolopinion",
                    "outofpooldate",
                    "outofpooltype",
                    "outofpoolreason"
            );
            // 获取选中的分录
            EntryGrid entryGrid = this.getControl("entryentity");
            // Writes each returned value to all selected rows; a field that is absent or null in
            // the map is left untouched on every row, so the modal can change just some fields.
            int[] selectRows = entryGrid.getSelectRows();
            for (String field : fields) {
                Object obj = ((Map) returnData).get(field);
                if (Objects.nonNull(obj)) {
                    for (int selectRow : selectRows) {
                        this.getModel().setValue(field, obj, selectRow);
                    }
                }
            }
        }
    }

    /**
     * 构建分录数据
     */
    private void buildEntryData(DynamicObject currReserveDy, DynamicObject reserveTalentDy) {
        // 设置预留人才id
        currReserveDy.set("reservetalent", reserveTalentDy);
        // 设置预留人才id关联字段，如果无法查询到预留人才，就清空信息
        if (reserveTalentDy != null) {
            // The parameter named currReserveDy is the entry row being filled and the second
            // argument is the loaded reserve talent; a null talent only clears the row's
            // reference.
            INTO_POOL_FIELDS.forEach(field -> currReserveDy.set(field, reserveTalentDy.get(field)));
            // An opinion already on the row is kept, and an empty one is set to AGREE.
            String option = currReserveDy.getString("entryexitpoolopinion");
            // 设置意见
            currReserveDy.set("entryexitpoolopinion",
                    HRStringUtils.isEmpty(option) ? AgreeStatusEnum.AGREE.getStatus() : option);
            // 默认业务类型 出池页面创单
            currReserveDy.set("eapplytype", ApplyTypeEnum.BATCH_OUT_POOL_PAGE.getApplyType());
            // 默认业务状态
            currReserveDy.set("businessstatus", EntryExitPoolStatusEnum.BE_SUBMIT_OUT_TO_POOL.getStatus());
        }
    }

    /**
     * 更新人才档案字段值
     */
    private void updateBTalentFileValue() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (HRCollUtil.isNotEmpty(entryEntity)) {
            // Collects the talent-file ids of rows that have one and skips the rest; repeated ids
            // stay in the array, which goes into the multi-value btalentfile field.
            Long[] arrIds = entryEntity.stream()
                    .filter(entity -> Objects.nonNull(entity.getDynamicObject("talentfile")))
                    .map(entity -> entity.getDynamicObject("talentfile").getLong("id")).collect(Collectors.toList())
                    .toArray(new Long[0]);
            this.getModel().setValue("btalentfile", arrIds);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 设置对应属性不触发数据变更
        FormBasicService formBasicService = new FormBasicService();
        // Before the form closes, hands the form service the entry fields this plugin fills, plus
        // the header and row fields it writes itself, through setPropertyNotDataChanged.
        formBasicService.setPropertyNotDataChanged(this.getModel(), INTO_POOL_FIELDS.toArray(new String[0]));
        formBasicService.setPropertyNotDataChanged(this.getModel(),
                new String[]{"btalentfile", "businessstatus", "eapplytype"});
    }

    /**
     * 单击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();

        // 关联预留人才字段点击事件
        if ("reservetalent".equals(fieldName)) {
            // 获取当前行
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // 获取当前行的 人员
            DynamicObject empDy = (DynamicObject) this.getModel().getValue("employee", rowIndex);
            // Only a row with an employee opens the portrait; without one the click does nothing.
            if (Objects.nonNull(empDy)) {
                Map<String, Object> customParamMap = Maps.newHashMap();
                customParamMap.put("employee", empDy.getLong("id"));
                // The employee id and a fixed scene number form the single map argument of the
                // remote showTalentPortrait call.
                customParamMap.put(SCENE_NUMBER, "TALP_1010_S");
                HRMServiceResult hrmServiceResult = (HRMServiceResult) HRMServiceHelper.invokeHRMPService(
                        "hrti", "IHRTIService", "showTalentPortrait",
                        new Object[]{customParamMap}
                );

                // On success the return data is used directly as the show parameter of the
                // portrait form; otherwise the service message is shown as an error.
                if (hrmServiceResult.isSuccess()) {
                    this.getView().showForm((FormShowParameter) hrmServiceResult.getReturnData());
                } else {
                    this.getView().showErrorNotification(hrmServiceResult.getMessage());
                }
            }
        }

    }
}
