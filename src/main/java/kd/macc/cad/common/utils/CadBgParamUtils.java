package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background (system) parameters of the cost reports, kept as cad_bgparam documents
 * {"key": name, "value": value}.
 */
public class CadBgParamUtils {

    /** The parameter's integer value; the default when it is not set. */
    public static int getScmParamForInt(String key, int defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        Object value = param == null ? null : param.get("value");
        return value == null ? defaultValue : ((Number) value).intValue();
    }
}
