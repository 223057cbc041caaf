package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Shared steps of the cost calculation reports' forms: the default period and currency of a cost
 * account, and the query filter's values.
 */
public class CalcRptHelper {

    /**
     * The current period id of the org's cost account (cal_sysctrlentity entry.currentperiod of
     * the first row for org and account, as BaseAllocRptPlugin.setPeriod reads it); 0L when none.
     */
    public static Long getCurrPeriod(long orgId, long costAccountId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costAccountFilter = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
                "id, entry.currentperiod AS currentperiod", new QFilter[]{orgFilter, costAccountFilter});
        if (res == null || res.isEmpty()) {
            return 0L;
        }
        return res.get(0).getLong("currentperiod");
    }

    /**
     * The currency id of the cost account: the currency of its calculation policy
     * (cal_bd_calpolicy.currency), as BaseAllocRptPlugin.setCurrency finds it. The policy is the
     * account's calpolicy, read from cal_bd_costaccount when the object does not hold it. Null
     * when the account, its policy or the policy's currency is missing.
     */
    public static Long getCurrency(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        DynamicObject calpolicy = costAccount.getDynamicObject("calpolicy");
        if (calpolicy == null && costAccount.getPkValue() != null) {
            DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy",
                    new QFilter[]{new QFilter("id", "=", costAccount.getPkValue())});
            calpolicy = account == null ? null : account.getDynamicObject("calpolicy");
        }
        if (calpolicy == null) {
            return null;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null || CadEmptyUtils.isEmpty(result.get("currency"))) {
            return null;
        }
        return result.getLong("currency");
    }

    /**
     * The value of a filter item, as CostCalResultRptQuery.getFilterItemValue reads it: null when
     * the item is missing or has no value, a basedata object's pk, a multi-select's list of pks
     * (null when nothing is selected), else the value itself.
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo == null ? null : filterInfo.getFilterItem(propName);
        if (filterItem == null || filterItem.getValue() == null) {
            return null;
        }
        Object value = filterItem.getValue();
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection values = (DynamicObjectCollection) value;
            if (values.isEmpty()) {
                return null;
            }
            return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        }
        return value;
    }

    /**
     * True iff every named filter item has a value that is not empty (CadEmptyUtils: no null, no
     * blank text, no empty multi-select, no 0 id).
     */
    public static boolean verifyMustInput(ReportQueryParam queryParam, List<String> mustInputKeys) {
        if (mustInputKeys == null || mustInputKeys.isEmpty()) {
            return true;
        }
        if (queryParam == null) {
            return false;
        }
        FilterInfo filterInfo = queryParam.getFilter();
        for (String key : mustInputKeys) {
            if (CadEmptyUtils.isEmpty(getFilterItemValue(filterInfo, key))) {
                return false;
            }
        }
        return true;
    }
}
