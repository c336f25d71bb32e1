/* Stand-in for the host's app service: the id of the app row with a number. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String number) {
        DynamicObject[] apps = ORM.queryOriginal("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", number)});
        return apps.length == 0 ? null : apps[0].getString("id");
    }
}
