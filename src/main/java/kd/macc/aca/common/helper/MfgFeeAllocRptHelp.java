package kd.macc.aca.common.helper;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.macc.aca.common.constants.MfgFeeAllocCostObjectRptParam;

/**
 * Reads the fee-allocation reports' query filter.
 */
public class MfgFeeAllocRptHelp {

    /**
     * The param of the query's filter items org, costaccount, currency, beginperiod and endperiod
     * (the filter fields of BaseAllocRptPlugin); an item that is missing or not a basedata object
     * stays null. Never null itself.
     */
    public static MfgFeeAllocCostObjectRptParam getRptParam(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        MfgFeeAllocCostObjectRptParam rptParam = new MfgFeeAllocCostObjectRptParam();
        rptParam.setOrg(filter.getDynamicObject("org"));
        rptParam.setCostaccount(filter.getDynamicObject("costaccount"));
        rptParam.setCurrency(filter.getDynamicObject("currency"));
        rptParam.setBeginperiod(filter.getDynamicObject("beginperiod"));
        rptParam.setEndperiod(filter.getDynamicObject("endperiod"));
        return rptParam;
    }
}
