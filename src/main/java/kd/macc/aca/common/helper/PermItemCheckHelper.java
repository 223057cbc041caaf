package kd.macc.aca.common.helper;

import java.util.Collections;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission item checks of the aca reports (for example "47150e89000000ac", export).
 */
public class PermItemCheckHelper {

    private static final String APP_ID = "aca";

    /**
     * Whether the current user holds the permission item on the entity for the org.
     *
     * @param entityName 实体标识
     * @param permItemKey 权限项ID
     * @param orgId 组织ID
     */
    public static boolean isPerm(String entityName, String permItemKey, Long orgId) {
        return isPerm(entityName, permItemKey, Collections.singleton(orgId));
    }

    /**
     * Whether the current user holds the permission item on the entity, in app "aca", for every
     * one of the orgs: the user has it on all orgs, or each org is among the orgs it is granted on.
     *
     * @param entityName 实体标识
     * @param permItemKey 权限项ID
     * @param orgIds 组织ID
     */
    public static boolean isPerm(String entityName, String permItemKey, Set<Long> orgIds) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, APP_ID, entityName, permItemKey);
        // 有全部组织权限
        if (permOrgs.hasAllOrgPerm()) {
            return true;
        }
        // 有部分组织权限，且每个组织都在有权限的组织范围内
        return permOrgs.getHasPermOrgs().containsAll(orgIds);
    }
}
