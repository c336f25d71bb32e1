/* Stand-in for the host's permission service: a grant is a perm_userpermission row of the store. */
package kd.bos.servicehelper.permission;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return ORM.queryOriginal("perm_userpermission", "id", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("appid", "=", appId), new QFilter("formid", "=", formId),
                new QFilter("permitem", "=", permItemId)}).length > 0;
    }
}
