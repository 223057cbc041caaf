// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.host.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Answers from the perm_userorg documents: {"user": 7, "org": 100}, optionally with "permitem"
 * (the document then counts only for that permission item), or {"user": 7, "allorgs": true}.
 */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** The user's orgs over all of the user's documents. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return collect(userId, null);
    }

    /** The user's orgs for the permission item: documents with no permitem or with that permitem. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return collect(userId, permItemId == null ? "" : permItemId);
    }

    private static HasPermOrgResult collect(Object userId, String permItem) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> doc : DataStore.docs("perm_userorg")) {
            if (!Expr.same(doc.get("user"), userId)) {
                continue;
            }
            Object item = doc.get("permitem");
            if (permItem != null && item != null && !permItem.equals(String.valueOf(item))) {
                continue;
            }
            if (Boolean.TRUE.equals(Expr.toBoolean(doc.get("allorgs")))) {
                all = true;
            }
            Long org = Expr.toLong(doc.get("org"));
            if (org != null && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return all ? new HasPermOrgResult(true, new ArrayList<>()) : new HasPermOrgResult(false, orgs);
    }
}
