package kd.macc.cad.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.ILogService;

/**
 * Writes the reports' operation log.
 */
public class WriteLogUtils {

    /**
     * One entry: the operation and its description, the entity, the org (the form's org field,
     * else the request's org) and the user.
     */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
                                String entityNumber, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        Object org = dataEntity.containsProperty("org") ? dataEntity.get("org") : null;
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("opName", opName);
        entry.put("opDescription", opDescription);
        entry.put("bizObjID", entityNumber);
        entry.put("orgId", org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : ctx.getOrgId());
        entry.put("userId", ctx.getCurrUserId());
        logService.addLog(entry);
    }
}
