// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.host.DataStore;

/** Answers from the bos_org documents: id and orgfunctions (an array like ["10", "04"] or "10,04"). */
public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** Whether the org exists and has the org function. */
    public static boolean checkOrgFunction(Long orgId, String orgFuncId) {
        Map<String, Object> org = org(orgId);
        return org != null && functions(org).contains(orgFuncId);
    }

    /** The given orgs (in their order) that have the org function. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFuncId) {
        List<Long> out = new ArrayList<>();
        if (orgIds != null) {
            for (Long id : orgIds) {
                if (checkOrgFunction(id, orgFuncId) && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** Every org with the org function, in document order. */
    public static List<Long> getAllOrg(String orgFuncId) {
        List<Long> out = new ArrayList<>();
        for (Map<String, Object> org : DataStore.docs("bos_org")) {
            if (functions(org).contains(orgFuncId)) {
                out.add(Expr.toLong(org.get("id")));
            }
        }
        return out;
    }

    private static Map<String, Object> org(Object id) {
        if (id == null) {
            return null;
        }
        for (Map<String, Object> org : DataStore.docs("bos_org")) {
            if (Expr.same(org.get("id"), id)) {
                return org;
            }
        }
        return null;
    }

    private static List<String> functions(Map<String, Object> org) {
        Object v = org.get("orgfunctions");
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) {
            l.forEach(x -> out.add(String.valueOf(x).trim()));
        } else if (v != null) {
            Arrays.stream(String.valueOf(v).split(",")).map(String::trim).forEach(out::add);
        }
        return out;
    }
}
