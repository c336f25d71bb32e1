/*
 * The talent pool analysis page that embeds the cards. It takes the chosen pools (or every pool of
 * the chosen org), the reserve talents now in them and their employees, and keeps the three id
 * lists in its page cache (poolIds, reserveTalentIds, empIds) for the cards to read. It does so
 * before binding and again on refresh_grid_donothing, which is cancelled when a chosen pool can
 * no longer be read. It shows the cards in their containers after binding, and recaches and shows
 * them again when org or talentpool changes.
 */
package kd.tdc.talp.formplugin.web.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tdcs.bussiness.domain.talentpool.TalentPoolQueryHelper;

/**
 * 人才池分析
 */
public class TalentPoolAnalysisPlugin extends HRDynamicFormBasePlugin {

    /**
     * 卡片表单与其容器
     */
    private static final Map<String, String> CARDS = new LinkedHashMap<>();

    static {
        // showCards opens the nine cards in insertion order; each form id maps to the key of the
        // container it is shown in.
        CARDS.put("talp_talentpooloverview", "overview_flex");
        CARDS.put("talp_agedistribution", "age_flex");
        CARDS.put("talp_edudistribution", "edu_flex");
        CARDS.put("talp_sexdistribution", "sex_flex");
        CARDS.put("talp_servingagedistribution", "servingage_flex");
        CARDS.put("talp_currpostcompetency", "currpostcompetency_flex");
        CARDS.put("talp_targetcompetency", "targetcompetency_flex");
        CARDS.put("talp_intopoolanalysis", "intopool_flex");
        CARDS.put("talp_outpoolanalysis", "outpool_flex");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The ids are cached before binding, so the cards, which open after binding, find all
        // three id lists in the page cache.
        cacheIds();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showCards();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // 组织或人才池变化：重新缓存并刷新卡片
        if ("org".equals(key) || "talentpool".equals(key)) {
            // cacheIds runs before showCards so that the reopened cards read the lists for the new
            // org or pools.
            cacheIds();
            showCards();
        }
    }

    /**
     * 在各容器中显示卡片
     */
    private void showCards() {
        // Every call reopens all nine cards: one bind plus three field changes show 36 forms.
        CARDS.forEach((formId, container) -> {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(formId);
            // Each card takes the page's app id, so its show parameter reports the same app as the
            // page.
            fsp.setAppId(this.getView().getFormShowParameter().getAppId());
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(container);
            this.getView().showForm(fsp);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // 卡片跳转前刷新；所选人才池已无法读取时取消
        if ("refresh_grid_donothing".equals(operateKey) && !cacheIds()) {
            args.setCancelMessage(ResManager.loadKDString("所选人才池已不存在或无权查看，请重新选择。",
                    "TalentPoolAnalysisPlugin_0", "tdc-talp-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 缓存人才池、储备人才、员工id；所选人才池有读取不到的返回false
     */
    private boolean cacheIds() {
        // The multi-select value holds one row per chosen pool, and each row refers to its pool
        // through fbasedataid.
        DynamicObjectCollection pools = (DynamicObjectCollection) this.getModel().getValue("talentpool");
        DynamicObject[] poolDys;
        int chosenNum = 0;
        if (!CollectionUtils.isEmpty(pools)) {
            // Duplicates are removed first, so chosenNum counts distinct pools.
            List<Long> chosenIds = pools.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                    .distinct().collect(Collectors.toList());
            chosenNum = chosenIds.size();
            // A chosen pool the query cannot read lowers the row count below chosenNum: choosing
            // 3001 and 3002 after 3002 is deleted gives 1 row against 2.
            poolDys = TalentPoolQueryHelper.queryTalentPoolInfoByIds("id", chosenIds);
        } else {
            // 未选人才池：取组织下全部人才池
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With no pools chosen, every pool of the org is taken; with no org as well, all three
            // lists are cached empty. chosenNum stays 0 on this branch, so the check below always
            // passes.
            poolDys = Objects.isNull(org) ? new DynamicObject[0] : new HRBaseServiceHelper("tdcs_talentpool")
                    .queryOriginalArray("id", new QFilter[]{new QFilter("org", "=", org.getLong("id"))});
        }
        // The return comes before any put, so a failed check leaves all three cached lists
        // untouched.
        if (poolDys.length < chosenNum) {
            return false;
        }
        // Pool ids come from the query result, not the selection, so only pools that could be read
        // feed the talent query.
        ArrayList<Long> poolIds = Arrays.stream(poolDys).map(dy -> dy.getLong("id"))
                .collect(Collectors.toCollection(ArrayList::new));
        DynamicObject[] talentDys = TalentPoolQueryHelper.queryInPoolReserveTalentByPoolIds("id,employee", poolIds);
        ArrayList<Long> reserveTalentIds = Arrays.stream(talentDys).map(dy -> dy.getLong("id"))
                .collect(Collectors.toCollection(ArrayList::new));
        // Talent ids are kept one per row, but employee ids are deduplicated, so an employee with
        // talent rows in two pools appears once in empIds.
        ArrayList<Long> empIds = Arrays.stream(talentDys).map(dy -> dy.getLong("employee")).distinct()
                .collect(Collectors.toCollection(ArrayList::new));
        // Each list is stored as a Base64-serialized ArrayList; readers must deserialize it with
        // SerializationUtils.
        this.getPageCache().put("poolIds", SerializationUtils.serializeToBase64(poolIds));
        this.getPageCache().put("reserveTalentIds", SerializationUtils.serializeToBase64(reserveTalentIds));
        this.getPageCache().put("empIds", SerializationUtils.serializeToBase64(empIds));
        return true;
    }
}
