/*
 * Holds the query settings of the horizontal cost calculation report as single ids, id lists, a
 * text setting and a count, with a getter and setter per field and no checks or derived values. As
 * the class is Serializable, any list stored here must itself be serializable for an instance to
 * be written out; every field starts null except showCount, which starts at 0.
 */
package kd.macc.aca.report.costsum;

import java.io.Serializable;
import java.util.List;

/**
 * 成本计算单（横表）查询参数
 */
public class CostSumParam implements Serializable {

    /**
     * Kept fixed because the class is Serializable. Changing it stops previously serialized
     * instances from being read back.
     */
    private static final long serialVersionUID = 1L;

    // 核算组织
    private Long orgId;

    // 成本账簿
    private Long costAccountId;

    // 币别
    private Long currencyId;

    // 开始期间到结束期间的所有期间
    private List<Object> periodIds;

    // 成本中心
    private List<Long> costCenterId;

    // 成本对象
    private List<Long> costObjectIds;

    // 物料分类标准
    private Long materialGrpStdId;

    // 物料分类
    private List<Long> mulMaterialGroupId;

    // 产品
    private List<Long> materialIds;

    // 报表内容
    private String reportContent;

    // 子物料
    private List<Long> subMaterialIds;

    // 显示数量
    private int showCount;

    /**
     * Null until set; it is a boxed Long, so assigning it to a long without a null check throws a
     * NullPointerException.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Elements are typed Object rather than Long, so a reader gets back whatever element type the
     * caller stored and must not assume Long.
     */
    public List<Object> getPeriodIds() {
        return periodIds;
    }

    /**
     * Keeps the caller's list itself rather than a copy, as the other list setters do, so later
     * changes to that list show through the getter.
     */
    public void setPeriodIds(List<Object> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(List<Long> costCenterId) {
        this.costCenterId = costCenterId;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public Long getMaterialGrpStdId() {
        return materialGrpStdId;
    }

    public void setMaterialGrpStdId(Long materialGrpStdId) {
        this.materialGrpStdId = materialGrpStdId;
    }

    public List<Long> getMulMaterialGroupId() {
        return mulMaterialGroupId;
    }

    public void setMulMaterialGroupId(List<Long> mulMaterialGroupId) {
        this.mulMaterialGroupId = mulMaterialGroupId;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public List<Long> getSubMaterialIds() {
        return subMaterialIds;
    }

    public void setSubMaterialIds(List<Long> subMaterialIds) {
        this.subMaterialIds = subMaterialIds;
    }

    /**
     * Returns 0 when never set, since an int field has no null state.
     */
    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }
}
