/*
 * Stand-in for the HR base layer's bill edit plug-in base. Here it is the host's bill plug-in base
 * plus getModelVal, a short way to read a model value.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class HRDataBaseEdit extends AbstractBillPlugIn {

    public Object getModelVal(String key) {
        return getModel().getValue(key);
    }
}
