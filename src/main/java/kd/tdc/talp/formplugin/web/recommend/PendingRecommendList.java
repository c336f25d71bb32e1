/*
 * Drives the list of pending talent recommendations: only recommended records are listed, and the
 * per-row entry and ignore actions appear only while a row still awaits handling. Before an
 * operation it enforces a single management organisation for batch entry when the user holds the
 * exit-pool permission, hands batch confirmations to PendingRecommendService, and checks the
 * employee's certificate for single-row entry. After a successful entry it opens the form built by
 * EntryExitPoolApplicationService, filled with pool, talent file and recommendation ids. That
 * form's close callback, keyed by the operation key, refreshes the list and passes return data
 * back to the service.
 */
package kd.tdc.talp.formplugin.web.recommend;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.talp.business.application.service.EntryExitPoolApplicationService;
import kd.tdc.talp.business.application.service.FormBasicService;
import kd.tdc.talp.business.domain.recommend.RecommendQueryHelper;
import kd.tdc.talp.common.enums.recommend.HandleStatusEnum;
import kd.tdc.talp.common.enums.recommend.RecommendStatusEnum;
import kd.tdc.talp.formplugin.formservice.PendingRecommendService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;

/**
 * 待处理人才推荐 - 列表插件
 */


public final class PendingRecommendList extends HRDataBaseList {
    @Override
    public void packageData(PackageDataEvent event) {
        // The base class formats the operation column first, so the visibility set below is
        // applied on top of its result.
        super.packageData(event);

        // Only the operation column carries a list of OperationColItem as its format value, and
        // rows without a handlestatus property are left as the base class built them.
        if (event.getSource() instanceof ListOperationColumnDesc && event.getRowData().containsProperty("handlestatus")) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            String handleStatus = event.getRowData().getString("handlestatus");

            // Any status other than BE_HANDLE hides both row actions, so handled or ignored rows
            // cannot be entered or ignored again from this list.
            boolean isBeHandleStatus = HRStringUtils.equals(handleStatus, HandleStatusEnum.BE_HANDLE.getStatus());

            /*仅待处理状态的人员显示“转入储备池”和“忽略推荐操作”*/
            operationColItems.stream().filter(opItem -> "new_entry".equals(opItem.getOperationKey())
                    || "ignore".equals(opItem.getOperationKey())).forEach(opItem -> opItem.setVisible(isBeHandleStatus));
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

            // The condition is appended to the list that the base class already filled, so it
            // applies together with those filters.
            List<QFilter> filters = event.getQFilters();
            // 将人才推荐状态控制为已推荐
            filters.add(new QFilter("recommendstatus", "=", RecommendStatusEnum.RECOMMENDED.getStatus()));

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // 设置人员搜索,使用员工工号检索

        FormBasicService formBasicService = new FormBasicService();

        formBasicService.beforeCreateListColumns(args, "employee.empnumber");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        PendingRecommendService pendingRecommendService = new PendingRecommendService();

        // The event source is the FormOperate itself, which supplies both the operation key and,
        // for row actions, the focused row used further down.
        FormOperate operate = (FormOperate) args.getSource();

        String operateKey = operate.getOperateKey();

        /*
        有出池权限时，所选人员必须属于同一个人才管理组织。权限项：37LT8JOUT1XW
         */
        if ("batch_entry".equals(operateKey)) {
            // The check runs for the current user against the talp_pendingrecommend form. Users
            // without this permission skip the organisation rule and go straight to the
            // confirmation step.
            boolean hasExitPoolPerm =
                    PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "3=0WAUGB+EOW",
                            "talp_pendingrecommend", "37LT8JOUT1XW");

            if (hasExitPoolPerm) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // Selected rows are reduced to their distinct main organisation ids. For example,
                // three rows from organisations 10, 10 and 20 give the set {10, 20}, whose size of
                // 2 cancels the operation.
                Set<Long> orgSet = listSelectedData.stream().map(ListSelectedRow::getMainOrgId).collect(Collectors.toSet());

                if (!CollectionUtils.isEmpty(orgSet) && orgSet.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无法发起出池。当前所选择人员的所在储备池不是同一个人才管理组织。", "PendingRecommendList_0",
                            "tdc-talp-formplugin"));
                    // Returning here keeps the confirmation step below from starting for an
                    // operation that is already cancelled.
                    args.setCancel(true);
                    return;
                }
            }
        }
        /*操作二次弹出二次确认框*/
        if ("batch_entry".equals(operateKey) || "batch_ignore".equals(operateKey)) {
            // The service decides whether a confirmation is shown. Its dialog results come back
            // through closedCallBack or confirmCallBack, keyed by the same operation key.
            pendingRecommendService.callValidatorBeforeDoOperation(args, operateKey, this);
        }
        /*单行操作，转入时校验证照*/
        if ("ignore".equals(operateKey) || "new_entry".equals(operateKey)) {

            // 设置选中行
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Row actions must work on the clicked row, not on whatever checkboxes are ticked, so
            // the selection is replaced by the focus row alone.
            selectedRows.clear();
            ListSelectedRow listFocusRow = operate.getListFocusRow();
            selectedRows.add(listFocusRow);

            if ("new_entry".equals(operateKey)) {
                // The focus row's primary key is a recommendation id. Only the employee field of
                // that record is queried.
                Long pkId = (Long) listFocusRow.getPrimaryKeyValue();
                DynamicObject[] bills = RecommendQueryHelper.queryOriginalBeRecommendedByIds("employee",
                        Lists.newArrayList(pkId));
                /* 校验证照：获取人员id */
                // 动态实体的员工ID字段
                Long empId = Optional.ofNullable(bills.length == 0 ? null : bills[0]).map(dyn -> dyn.getLong("employee")).orElse(0L);

                // The check covers just this one employee. When the record could not be read, the
                // id passed is 0.
                Map<String, Object> certRstMap =
                        TDCSCertCommonHelper.verifyCertByEmployeeIds("3=0WAUGB+EOW", "talp_pendingrecommend",
                                Lists.newArrayList(empId));
                // FORBID shows the forbidden notice with DATA.FD_HTML_MESSAGE, and FAIL shows the
                // encode notice with FAIL_HTML_MESSAGE. Any other state lets the entry proceed.
                String state = (String) certRstMap.get("STATE");
                if ("FORBID".equals(state)) {
                    Map<String, Object> data = (Map<String, Object>) certRstMap.get("DATA");
                    String message = (String) data.get("FD_HTML_MESSAGE");
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(),
                            null, message));

                    // The cancel message is set to the same text the notice form shows.
                    args.setCancelMessage(message);
                    args.setCancel(true);
                }

                if ("FAIL".equals(state)) {
                    String message = (String) certRstMap.get("FAIL_HTML_MESSAGE");
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(),
                            null, message));
                    args.setCancelMessage(message);
                    args.setCancel(true);
                }
            }
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();

        // A missing or failed result opens no entry form and triggers no refresh.
        if (Objects.isNull(operationResult) || !operationResult.isSuccess()) {
            return;
        }
        EntryExitPoolApplicationService entryExitService = new EntryExitPoolApplicationService();
        String operateKey = args.getOperateKey();

        // When the service builds no form for this key, the whole block is skipped and only the
        // refresh below can run.
        BillShowParameter bsp = entryExitService.buildFormShowParameter(operateKey);

        if (!Objects.isNull(bsp)) {

            bsp.setCustomParam("formId", "talp_pendingrecommend");

            // Using the operation key as the action id lets closedCallBack tell single entry from
            // batch entry.
            bsp.setCloseCallBack(new CloseCallBack(this, operateKey));

            List<Object> successPkIds = operationResult.getSuccessPkIds();

            // Successful ids may arrive as any object, so each is turned into a string and parsed
            // into a long. A non-numeric id would throw.
            DynamicObject[] recommendBills =
                    RecommendQueryHelper.queryOriginalBeRecommendedByIds("id,org,recommendintopool,talentfile",
                            successPkIds.stream().map(item -> Long.parseLong(String.valueOf(item))).collect(Collectors.toList()));

            // 批量转入人员
            if ("batch_entry".equals(operateKey)) {
                // Each map holds one recommendation's target pool, talent file and its own id. The
                // whole list is passed under the employee parameter.
                List<Map<String, Object>> talentList = Lists.newArrayListWithExpectedSize(successPkIds.size());

                Arrays.stream(recommendBills).forEach(recommendBill -> {
                    Map<String, Object> talentMap = Maps.newHashMap();
                    talentMap.put("talentpool", recommendBill.getLong("recommendintopool"));
                    talentMap.put("talentfile", recommendBill.getLong("talentfile"));
                    talentMap.put("id", recommendBill.getLong("id"));
                    talentList.add(talentMap);
                });

                bsp.setCustomParam("employee", talentList);
            }
            // 单人转入
            if ("new_entry".equals(operateKey)) {
                // Single entry reads only the first queried row, which is the focus row that
                // beforeDoOperation placed in the selection.
                bsp.setCustomParam("talentpool", recommendBills[0].getLong("recommendintopool"));
                bsp.setCustomParam("talentfile", recommendBills[0].getLong("talentfile"));
                bsp.setCustomParam("talentrecommend", Lists.newArrayList(recommendBills[0].getLong("id")));
            }

            this.getView().showForm(bsp);

        }

        /*刷新列表*/
        if ("batch_ignore".equals(operateKey) || "ignore".equals(operateKey)) {
            // Ignore operations open no form, so the list reloads at once. Entry operations reload
            // in closedCallBack after their form closes.
            this.getView().invokeOperation("refresh");
        }

    }


    /**
     * 转入弹窗关闭后刷新列表，并处理弹窗返回值
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        PendingRecommendService pendingRecommendService = new PendingRecommendService();

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        switch (actionId) {
            case "new_entry":
            case "batch_entry":
                // The reload happens before the null check, so the list refreshes whenever an
                // entry form closes, whether or not it returned data.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
        if (Objects.isNull(returnData)) {
            return;
        }

        /*弹出框返回值处理*/
        if ("batch_entry".equals(actionId) || "batch_ignore".equals(actionId)) {
            // These batch keys are the ones whose confirmation runs through the service, so their
            // dialog results are handed back to it.
            pendingRecommendService.doOperationClosedCallBack(returnData, actionId, this);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        final MessageBoxResult result = event.getResult();
        // Only a Yes on the batch_ignore message box reruns the operation, with isopcancel set to
        // "0". Any other answer or callback id does nothing here.
        if (HRStringUtils.equals(callBackId, "batch_ignore") && result.equals(MessageBoxResult.Yes)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isopcancel", "0");
            this.getView().invokeOperation("batch_ignore", option);
        }
    }
}
