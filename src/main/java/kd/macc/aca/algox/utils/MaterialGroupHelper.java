package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Materials classified under material groups (bd_materialgroup) of a classification standard
 * (bd_materialgroupstandard), read from the material classification entries
 * (bd_materialgroupdetail: material, group, standard).
 */
public class MaterialGroupHelper {

    private static final String GROUP_ENTITY = "bd_materialgroup";

    private static final String GROUP_DETAIL_ENTITY = "bd_materialgroupdetail";

    /** The materials classified directly under the groups of the standard (no sub-groups). */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection materialGroups, DynamicObject groupStandard) {
        return getClassifiedMaterialId(materialGroups, false, groupStandard);
    }

    /** A bd_material filter: id in the materials getClassifiedMaterialId gives. */
    public static QFilter getClassifiedMaterialIdFilter(DynamicObjectCollection materialGroups, boolean containSubGroup,
                                                        DynamicObject groupStandard) {
        return new QFilter("id", "in", getClassifiedMaterialId(materialGroups, containSubGroup, groupStandard));
    }

    /**
     * The ids of the materials classified under the groups in the standard, with the groups'
     * sub-groups at every level when containSubGroup is true. No group chosen (null or empty) gives
     * every material classified in the standard. The groups are either multi-basedata rows
     * (fbasedataid) or the group objects themselves (a query filter's value).
     *
     * @param materialGroups 物料分类
     * @param containSubGroup 是否包含下级分类
     * @param groupStandard 物料分类标准
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection materialGroups, boolean containSubGroup,
                                                    DynamicObject groupStandard) {
        List<QFilter> filters = new ArrayList<>(2);
        if (groupStandard != null) {
            filters.add(new QFilter("standard", "=", groupStandard.getLong("id")));
        }
        Set<Long> groupIds = getGroupIds(materialGroups);
        if (!groupIds.isEmpty()) {
            if (containSubGroup) {
                groupIds = addSubGroupIds(groupIds);
            }
            filters.add(new QFilter("group", "in", groupIds));
        }
        Set<Long> materialIds = new LinkedHashSet<>(16);
        for (DynamicObject detail : QueryServiceHelper.query(GROUP_DETAIL_ENTITY, "material",
                filters.toArray(new QFilter[0]))) {
            long materialId = detail.getLong("material");
            if (materialId != 0L) {
                materialIds.add(materialId);
            }
        }
        return materialIds;
    }

    private static Set<Long> getGroupIds(DynamicObjectCollection materialGroups) {
        Set<Long> groupIds = new HashSet<>(16);
        if (materialGroups == null) {
            return groupIds;
        }
        for (DynamicObject group : materialGroups) {
            // 多选基础资料行取 fbasedataid，过滤条件中直接是分类对象
            DynamicObject groupObj = group.containsProperty("fbasedataid") ? group.getDynamicObject("fbasedataid") : group;
            if (groupObj != null) {
                groupIds.add(groupObj.getLong("id"));
            }
        }
        return groupIds;
    }

    /** The groups together with their sub-groups at every level (bd_materialgroup.parent). */
    private static Set<Long> addSubGroupIds(Set<Long> groupIds) {
        Set<Long> allIds = new HashSet<>(groupIds);
        Set<Long> parentIds = groupIds;
        while (!parentIds.isEmpty()) {
            Set<Long> childIds = new HashSet<>(16);
            QFilter childFilter = new QFilter("parent", "in", parentIds);
            for (DynamicObject child : QueryServiceHelper.query(GROUP_ENTITY, "id", childFilter.toArray())) {
                Long childId = child.getLong("id");
                if (allIds.add(childId)) {
                    childIds.add(childId);
                }
            }
            parentIds = childIds;
        }
        return allIds;
    }
}
