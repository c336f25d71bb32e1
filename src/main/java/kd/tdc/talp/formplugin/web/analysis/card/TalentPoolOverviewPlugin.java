/*
 * Fills a talent-pool summary card with counts and averages and makes two panels into links to
 * list pages. initData reads three Base64-serialized id lists from the parent view's page cache
 * ("poolIds", "reserveTalentIds", "empIds"). From them it writes the pool count, average pool age
 * in days, reserve talent count, average in-pool time, average employee age and average company
 * service length into model fields. A click on either registered container first runs a refresh
 * operation on the parent view. Only if that succeeds does hypLinkToPage open the talent pool or
 * reserve talent list in a new main tab, passing along the parent's selected pools and
 * organization.
 */
package kd.tdc.talp.formplugin.web.analysis.card;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.talp.formplugin.web.workbench.CardCommonPlugin;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;
import kd.tdc.tdcs.common.util.CommonUtils;

/**
 *
 * 人才池概览卡片
 *
 */
public final class TalentPoolOverviewPlugin extends CardCommonPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The super call keeps the base listeners; both containers then route their clicks to
        // click below.
        super.registerListener(e);
        // 人才池跳转
        Container talentPoolLink = this.getControl("talent_pool_link_flex");
        talentPoolLink.addClickListener(this);
        // 储备人才跳转
        Container reserveTalentLink = this.getControl("reserve_talent_link_flex");
        reserveTalentLink.addClickListener(this);
    }

    @Override
    protected void initData() {
        // 先查看权限
        boolean hasViewCardPerm = this.hasViewCardPerm();
        // Without permission only the data area is hidden and no model field is written.
        if (!hasViewCardPerm) {
            this.getView().setVisible(Boolean.FALSE, "data_flex");
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "no_view_flex");
        IFormView parentView = this.getView().getParentView();
        IDataModel model = this.getModel();
        IPageCache parentPageCache = parentView.getPageCache();
        String poolIdsStr = parentPageCache.get("poolIds");
        List<Long> poolIds = HRStringUtils.isEmpty(poolIdsStr) ? Lists.newArrayList()
            : (List<Long>)SerializationUtils.deSerializeFromBase64(poolIdsStr);
        // An empty pool list leaves poolnum and avgcreatetime as they were in the model.
        if (!CollectionUtils.isEmpty(poolIds)) {
            model.setValue("poolnum", String.valueOf(poolIds.size()));
            // 获取日期
            DynamicObject[] dys =
                TalentPoolQueryHelper.queryTalentPoolInfoByIds("createpooldate", poolIds);
            Date currDate = new Date();
            // Adds up the days from each pool's create date to now. The divisor handed to
            // substringInteger is poolIds.size(), not the number of rows returned, so with two ids
            // and one row 10 days old it divides 10 by 2.
            long createTime =
                Arrays.stream(dys).mapToLong(item -> CommonUtils.dayDiff(item.getDate("createpooldate"), currDate)).sum();
            String avgCreateTime = CommonUtils.substringInteger(createTime, poolIds.size());
            model.setValue("avgcreatetime", avgCreateTime);
        }
        String reserveTalentIdStr = parentPageCache.get("reserveTalentIds");
        List<Long> reserveTalentIds = HRStringUtils.isEmpty(reserveTalentIdStr) ? Lists.newArrayList()
            : (List<Long>)SerializationUtils.deSerializeFromBase64(reserveTalentIdStr);
        if (!CollectionUtils.isEmpty(reserveTalentIds)) {
            model.setValue("talentnum", String.valueOf(reserveTalentIds.size()));
            // 获取入池时长
            DynamicObject[] dys = TalentPoolQueryHelper.queryReserveTalentByIds("inpooltime", reserveTalentIds);
            // In-pool time is read per row as an int and summed as a long, again divided by the id
            // count rather than the row count.
            long inPoolTime = Arrays.stream(dys).mapToLong(item -> item.getInt("inpooltime")).sum();
            String avgInPoolTime = CommonUtils.substringInteger(inPoolTime, reserveTalentIds.size());
            model.setValue("avginpooltime", avgInPoolTime);
        }
        // The employee list feeds both the age and the service-length queries below.
        String empIdStr = parentPageCache.get("empIds");
        List<Long> empIds = HRStringUtils.isEmpty(empIdStr) ? Lists.newArrayList()
            : (List<Long>)SerializationUtils.deSerializeFromBase64(empIdStr);
        // 查询员工信息
        DynamicObject[] empDys = new HRBaseServiceHelper("hrpi_employee").queryOriginalArray("age",
            new QFilter[] {new QFilter("id", "in", Sets.newHashSet(empIds)),
                new QFilter("isdeleted", "=", "0")});
        // The age query runs even when empIds is empty, and only a non-empty result writes avgage.
        // The divisor is the count of employees read, so ids filtered out as deleted are left out.
        if (!HRArrayUtils.isEmpty(empDys)) {
            int age = Arrays.stream(empDys).mapToInt(dy -> dy.getInt("age")).sum();
            String avgAge = CommonUtils.substringInteger(age, empDys.length);
            model.setValue("avgage", avgAge);
        }
        // 查询企业司龄信息
        DynamicObject[] perSerLensInfo = new HRBaseServiceHelper("hrpi_perserlen").queryOriginalArray(
            String.join(",", "employee", "comserviceyear"),
            new QFilter[] {new QFilter("employee", "in", empIds), new QFilter("assignment.isprimary", "=", "1"),
                new QFilter("iscurrentdata", "=", "1")});
        if (HRArrayUtils.isNotEmpty(perSerLensInfo)) {
            // Service years from every current primary-assignment row are summed as doubles. An
            // employee with several such rows adds each of them, while the divisor stays
            // empIds.size().
            double entServiceLen = Arrays.stream(perSerLensInfo).mapToDouble(dy -> dy.getBigDecimal("comserviceyear").doubleValue()).sum();
            String aveServingAge = CommonUtils.substringInteger(entServiceLen, empIds.size());
            model.setValue("avgservingage", aveServingAge);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source control's key tells the two link containers apart.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // 先刷新看人员变更
        IFormView parentView = this.getView().getParentView();
        // 执行刷新操作
        OperationResult operationResult = parentView.invokeOperation("refresh_grid_donothing");
        // 发送刷新action
        parentView.sendFormAction(parentView);
        // A failed refresh means the parent's data permission has changed. The confirm dialog
        // carries the callback id "refresh_grid", and the method returns before any navigation.
        // sendFormAction has already run, so the parent's refreshed state reaches the client in
        // both cases.
        if (!operationResult.isSuccess()) {
            this.getView().showConfirm(ResManager.loadKDString("您的数据权限已发生变更，无法继续操作。请重新打开页面。",
                "TalentPoolOverviewPlugin_0", "tdc-talp-formplugin"), MessageBoxOptions.OK,
                ConfirmTypes.Default, new ConfirmCallBackListener("refresh_grid"));
            return;
        }
        // Any other key does nothing beyond the refresh.
        if ("reserve_talent_link_flex".equals(key)) {
            this.hypLinkToPage("tdcs_reservetalent");
        } else if ("talent_pool_link_flex".equals(key)) {
            this.hypLinkToPage("tdcs_talentpool");
        }
    }

    // 以新页签打开列表，并传入所选人才池与组织
    private void hypLinkToPage(String formId) {
        ListShowParameter lsp = new ListShowParameter();
        // The parent's multi-select talentpool field holds entries whose fbasedataid is the
        // selected pool, and each pool's id is collected.
        MulBasedataDynamicObjectCollection value = (MulBasedataDynamicObjectCollection)this.getView()
            .getParentView()
            .getModel()
            .getValue("talentpool");
        List<Long> poolIds;
        if (!CollectionUtils.isEmpty(value)) {
            poolIds = value.stream()
                .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
        } else {
            poolIds = Lists.newArrayList();
        }
        // The pool list is serialized even when empty, so the target list always receives a
        // talentpool parameter.
        lsp.setCustomParam("talentpool", SerializationUtils.serializeToBase64(poolIds));
        DynamicObject org = (DynamicObject)this.getView().getParentView().getModel().getValue("org");
        // The org parameter is set, as the id string, only when the parent has an organization
        // selected.
        if (!Objects.isNull(org)) {
            lsp.setCustomParam("org", String.valueOf(org.getLong("id")));
        }
        // The list opens in a new main tab, and the caller chooses which list form appears.
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId(formId);
        this.getView().showForm(lsp);
    }

}
