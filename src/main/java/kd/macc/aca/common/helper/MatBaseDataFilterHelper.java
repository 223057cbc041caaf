package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Base-data control of the material pickers.
 */
public class MatBaseDataFilterHelper {

    private static final String MATERIAL_ENTITY = "bd_material";

    /**
     * A bd_material list filter: the materials usable by any of the orgs (the platform's base-data
     * filter of each org, joined with or). No org gives a filter that matches nothing.
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        QFilter baseFilter = null;
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(MATERIAL_ENTITY, orgId);
                baseFilter = baseFilter == null ? orgFilter : baseFilter.or(orgFilter);
            }
        }
        return baseFilter == null ? new QFilter("id", "in", new ArrayList<Long>(0)) : baseFilter;
    }
}
