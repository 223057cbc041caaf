// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Expr;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Only the two material-group services of IMasterDataStandardService, answered from
 * bd_materialgroupstandard {id, number, name, org?} and bd_materialgroup {id, number, name,
 * standard, org?}; a document with no org is usable by every org.
 */
public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        switch (methodName) {
            case "getGroupStandardByOrgs": {
                // (entity, orgIds, includeCtrl) -> Set<Long> of the standards usable by the orgs
                Set<Long> ids = new LinkedHashSet<>();
                for (Map<String, Object> doc : DataStore.docs("bd_materialgroupstandard")) {
                    if (usable(doc, param(params, 1))) {
                        ids.add(Expr.toLong(doc.get("id")));
                    }
                }
                return ids;
            }
            case "getGroupByOrgs": {
                // (entity, orgIds, standardId, flag) -> QFilter: id in the groups of the standard usable by the orgs
                Object standard = param(params, 2);
                List<Long> ids = new ArrayList<>();
                for (Map<String, Object> doc : DataStore.docs("bd_materialgroup")) {
                    if (Expr.same(doc.get("standard"), standard) && usable(doc, param(params, 1))) {
                        ids.add(Expr.toLong(doc.get("id")));
                    }
                }
                return new QFilter("id", "in", ids);
            }
            default:
                throw new UnsupportedOperationException("the stand-in has no service " + serviceName + "." + methodName);
        }
    }

    private static Object param(Object[] params, int i) {
        return params != null && i < params.length ? params[i] : null;
    }

    private static boolean usable(Map<String, Object> doc, Object orgIds) {
        Object org = doc.get("org");
        if (org == null) {
            return true;
        }
        Collection<?> orgs = orgIds instanceof Collection<?> c ? c
                : orgIds instanceof Object[] a ? Arrays.asList(a) : orgIds == null ? List.of() : List.of(orgIds);
        return orgs.stream().anyMatch(o -> Expr.same(o, org));
    }
}
