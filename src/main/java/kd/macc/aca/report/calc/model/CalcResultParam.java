/*
 * Holds the filter and display options of the calculation result report as a serializable bean of
 * getters and setters. The sum-row handling reads the currency, the show-detail flag, the key
 * column order and the price precision from it. isContainDetailFilter derives its answer from the
 * sub-material and sub-element sets. periodYearMap has no setter, so callers fill the map it
 * returns.
 */
package kd.macc.aca.report.calc.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计算结果报表参数
 */
public class CalcResultParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 核算组织
    private Long orgId;

    // 成本账簿
    private Long costAccountId;

    // 币别
    private Long currencyId;

    // 期间
    private List<Long> periodIds;
    // 查询用的期间
    private Set<Long> queryPeriodIds;

    // 生产组织
    private List<Long> manuOrgIds;

    // 成本中心
    private List<Long> costCenterIds;

    // 成本对象
    private List<Long> costObjectIds;

    // 产品
    private List<Long> materialIds;

    // 子物料
    private Set<Long> subMaterialIds;

    // 子要素
    private Set<Long> subelementIds;

    // 显示明细
    private boolean isShowDetail = false;

    // 查看子项明细
    private boolean viewSubitem;

    // 合并相同项
    private boolean mergeSame;

    // 关账状态
    private String closestatus;

    // 主成本对象
    private Set<Long> mainCostObjectIds;

    // 需要清空的字段
    private Set<String> needClearFields = new HashSet<>();

    /**
     * Starts as null; the sum-row handling passes it to ReportRptHelper.getDownKeyCols and
     * getUpKeyCols to find the key columns around costcenter, period and element.
     */
    private List<String> allKeyCols = null;

    private Set<String> detailCols = new HashSet<>();

    /**
     * Defaults to 4; the sum-row handling passes it to the unit-price function it applies to
     * subtotal and total rows.
     */
    private int pricePrecision = 4;

    /**
     * Defaults to 2 unless set; the sum-row handling does not read it.
     */
    private int amtPrecision = 2;

    // 存放每个期间下对应年度的map
    private Map<Long, Set<Long>> periodYearMap = new HashMap<>(10);

    // 查看合计
    private boolean viewtotal;
    // 取数维度是否包含成本对象
    private boolean isDimContainCostobject = false;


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

    /**
     * The sum-row handling copies this id into the currencyfield column of every report row and
     * groups all totals by it.
     */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public boolean isViewSubitem() {
        return viewSubitem;
    }

    public void setViewSubitem(boolean viewSubitem) {
        this.viewSubitem = viewSubitem;
    }

    public boolean isMergeSame() {
        return mergeSame;
    }

    public void setMergeSame(boolean mergeSame) {
        this.mergeSame = mergeSame;
    }

    public String getClosestatus() {
        return closestatus;
    }

    public void setClosestatus(String closestatus) {
        this.closestatus = closestatus;
    }

    public Set<Long> getMainCostObjectIds() {
        return mainCostObjectIds;
    }

    public void setMainCostObjectIds(Set<Long> mainCostObjectIds) {
        this.mainCostObjectIds = mainCostObjectIds;
    }

    /**
     * Starts as an empty set, but the setter stores whatever it is given, null included.
     */
    public Set<String> getNeedClearFields() {
        return needClearFields;
    }

    public void setNeedClearFields(Set<String> needClearFields) {
        this.needClearFields = needClearFields;
    }

    /**
     * When true, the sum-row handling totals only datatype '1' rows and adds the material,
     * element, sub-element and sub-material number columns to the sort.
     */
    public boolean isShowDetail() {
        return isShowDetail;
    }

    public void setShowDetail(boolean isShowDetail) {
        this.isShowDetail = isShowDetail;
    }

    public List<String> getAllKeyCols() {
        return allKeyCols;
    }

    public void setAllKeyCols(List<String> allKeyCols) {
        this.allKeyCols = allKeyCols;
    }

    public Set<String> getDetailCols() {
        return detailCols;
    }

    public void setDetailCols(Set<String> detailCols) {
        this.detailCols = detailCols;
    }


    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Set<Long> getSubMaterialIds() {
        return subMaterialIds;
    }

    public void setSubMaterialIds(Set<Long> subMaterialIds) {
        this.subMaterialIds = subMaterialIds;
    }

    public Set<Long> getSubelementIds() {
        return subelementIds;
    }

    public void setSubelementIds(Set<Long> subelementIds) {
        this.subelementIds = subelementIds;
    }

    /**
     * True when at least one of the two sets is non-empty by CadEmptyUtils.isEmpty; for example an
     * empty subMaterialIds with one id in subelementIds gives true, while two empty sets give
     * false.
     */
    public boolean isContainDetailFilter() {
        return !CadEmptyUtils.isEmpty(subMaterialIds) || !CadEmptyUtils.isEmpty(subelementIds);
    }

    /**
     * There is no setter; callers add entries to the returned map, which starts empty.
     */
    public Map<Long, Set<Long>> getPeriodYearMap() {
        return periodYearMap;
    }

    public boolean isViewtotal() {
        return viewtotal;
    }

    public void setViewtotal(boolean viewtotal) {
        this.viewtotal = viewtotal;
    }

    public Set<Long> getQueryPeriodIds() {
        return queryPeriodIds;
    }

    public void setQueryPeriodIds(Set<Long> queryPeriodIds) {
        this.queryPeriodIds = queryPeriodIds;
    }

    public boolean isDimContainCostobject() {
        return isDimContainCostobject;
    }

    public void setDimContainCostobject(boolean isDimContainCostobject) {
        this.isDimContainCostobject = isDimContainCostobject;
    }

}
