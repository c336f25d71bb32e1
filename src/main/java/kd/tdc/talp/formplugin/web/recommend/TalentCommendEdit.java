/*
 * Limits the talent file picker on this edit form to files of the same org as the record being
 * edited.
 */
package kd.tdc.talp.formplugin.web.recommend;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 转入人才池 - 人才推荐 - 编辑界面插件
 */


public final class TalentCommendEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit talentFile = this.getControl("talentfile");
        talentFile.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        if ("talentfile".equals(fieldName)){
            // The filter is built each time the picker opens, so it reads the record's org at that
            // moment.
            QFilter orgFilter = new QFilter("org", "=", this.getModel().getDataEntity().get("org.id"));

            // 挂载自定义过滤条件
            event.getCustomQFilters().add(orgFilter);
        }
    }


}
