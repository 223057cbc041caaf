/*
 * Holds the inputs of the product period cost comparison: the two period ids, the material group
 * standard and chosen groups, four display switches and the non-period query filters. Setters
 * store the given references as they are, and the flags default to false.
 */
package kd.macc.aca.algox.common;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 工序成本期间对比表查询参数
 */
public class ProPeriodCmpParam implements Serializable {

    /**
     * Kept fixed because the class is Serializable. Changing it stops previously serialized
     * instances from being read back.
     */
    private static final long serialVersionUID = 1L;

    // 目标期间
    private Long curPeriod;

    // 比较期间
    private Long cmpPeriod;

    // 物料分类标准
    private DynamicObject materialGrpStd;

    // 物料分类，未选择时为null
    private DynamicObjectCollection mulMaterialGroup;

    // 显示成本要素明细
    private boolean isElementDetail;

    // 显示材料明细
    private boolean isMaterialDetail;

    // 只显示物料分类
    private boolean onlyMaterialType;

    // 显示分项数据
    private boolean viewSubitem;

    // 查询条件（组织、账簿、成本中心、产品），不含期间
    private List<QFilter> queryFilter;

    /**
     * The period service queries this period alone and writes its values to the cur columns.
     */
    public Long getCurPeriod() {
        return curPeriod;
    }

    public void setCurPeriod(Long curPeriod) {
        this.curPeriod = curPeriod;
    }

    /**
     * Queried the same way as the target period; its values fill the cmp columns.
     */
    public Long getCmpPeriod() {
        return cmpPeriod;
    }

    public void setCmpPeriod(Long cmpPeriod) {
        this.cmpPeriod = cmpPeriod;
    }

    /**
     * Must be set even when no group is chosen, because each period query reads its id to join
     * products to their groups.
     */
    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    /**
     * When null, no material filter is added; otherwise only products classified in these groups
     * are queried.
     */
    public DynamicObjectCollection getMulMaterialGroup() {
        return mulMaterialGroup;
    }

    public void setMulMaterialGroup(DynamicObjectCollection mulMaterialGroup) {
        this.mulMaterialGroup = mulMaterialGroup;
    }

    public boolean getIsElementDetail() {
        return isElementDetail;
    }

    public void setIsElementDetail(boolean isElementDetail) {
        this.isElementDetail = isElementDetail;
    }

    /**
     * True also turns on element detail, because material lines are split by element and
     * sub-element too.
     */
    public boolean getIsMaterialDetail() {
        return isMaterialDetail;
    }

    public void setIsMaterialDetail(boolean isMaterialDetail) {
        this.isMaterialDetail = isMaterialDetail;
    }

    /**
     * True blanks product, auxpty and version, so lines sum per material group.
     */
    public boolean isOnlyMaterialType() {
        return onlyMaterialType;
    }

    public void setOnlyMaterialType(boolean onlyMaterialType) {
        this.onlyMaterialType = onlyMaterialType;
    }

    public boolean isViewSubitem() {
        return viewSubitem;
    }

    public void setViewSubitem(boolean viewSubitem) {
        this.viewSubitem = viewSubitem;
    }

    /**
     * Must not be null: the service copies this list and adds one period filter to it for each
     * period.
     */
    public List<QFilter> getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(List<QFilter> queryFilter) {
        this.queryFilter = queryFilter;
    }
}
