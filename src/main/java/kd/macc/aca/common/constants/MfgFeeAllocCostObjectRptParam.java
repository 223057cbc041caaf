/*
 * Carries the five filter objects that MfgFeeAllocRptHelp.getRptParam copies out of a report
 * query, through plain getters and setters.
 */
package kd.macc.aca.common.constants;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用分配报表查询参数: the basedata objects of the fee-allocation report filter, null when a
 * field is not filled.
 */
public class MfgFeeAllocCostObjectRptParam implements Serializable {

    /**
     * Fixed stream id for Java serialization; changing it makes instances serialized under the old
     * id fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    // 核算组织
    private DynamicObject org;

    // 成本账簿
    private DynamicObject costaccount;

    // 币别
    private DynamicObject currency;

    // 开始期间
    private DynamicObject beginperiod;

    // 结束期间
    private DynamicObject endperiod;

    public DynamicObject getOrg() {
        return org;
    }

    /**
     * Each setter stores the reference as given, with no copy or check, so a null leaves the field
     * unfilled.
     */
    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(DynamicObject costaccount) {
        this.costaccount = costaccount;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public DynamicObject getBeginperiod() {
        return beginperiod;
    }

    /**
     * Nothing here checks that the begin period is not after the end period.
     */
    public void setBeginperiod(DynamicObject beginperiod) {
        this.beginperiod = beginperiod;
    }

    public DynamicObject getEndperiod() {
        return endperiod;
    }

    public void setEndperiod(DynamicObject endperiod) {
        this.endperiod = endperiod;
    }
}
