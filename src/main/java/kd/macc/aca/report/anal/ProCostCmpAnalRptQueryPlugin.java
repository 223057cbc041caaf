/*
 * Serves the production cost comparison report by turning the filter form into query conditions
 * and a service call. query builds QFilter conditions for the cost account, its accounting org and
 * the period, plus the cost center and products when chosen. While building them it also stores
 * the cost type, calc record name and three display switches in instance fields. It passes the
 * filters, these fields and the view-subitem switch to ProCostCmpAnalRptAlgoxService, then adds
 * the chosen currency to the resulting DataSet.
 */
package kd.macc.aca.report.anal;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.report.ProCostCmpAnalRptAlgoxService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 生产成本对比分析表查询插件
 */
public class ProCostCmpAnalRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Starts at 0 and is overwritten only when the filter form carries a cost type.
     */
    private Long cost_type_id = 0L;
    private String calRecordName;
    private Boolean showCostObject = Boolean.FALSE;
    private Boolean showSubelement = Boolean.FALSE;
    private Boolean showMaterialDetail = Boolean.FALSE;

    @Override
    public DataSet query(ReportQueryParam param, Object ojb) throws Throwable {
        // 获取过滤条件
        FilterInfo filterInfo = param.getFilter();
        // Must run before the service call below, because it fills cost_type_id, calRecordName and
        // the three show flags that the call reads.
        List<QFilter> queryFilter = getQueryFilter(filterInfo);

        DataSet dataSetResult = getService().getDataSetResult(queryFilter, showCostObject, showSubelement, showMaterialDetail, cost_type_id, getViewSubitem(),calRecordName);
        // 币别
        long currency = filterInfo.getLong("currency");
        // 填入币别字段
        if (!CadEmptyUtils.isEmpty(currency)) {
            // Adds a constant column entrycurrency holding the currency id as text, so id 7 gives
            // "7" on every row; this is skipped when CadEmptyUtils treats the id as empty.
            dataSetResult = dataSetResult.addField(String.valueOf(currency), "entrycurrency");
        }

        return dataSetResult;
    }

    /**
     * 查看子项开关是否打开
     *
     * @return 子项开关是否打开
     */
    private boolean getViewSubitem() {
        return getQueryParam().getFilter().getBoolean("viewsubitem");
    }

    /**
     * 服务实现所在类，为查询进行服务入口获取
     *
     * @return 查询服务
     */
    private ProCostCmpAnalRptAlgoxService getService() {
        return new ProCostCmpAnalRptAlgoxService();
    }

    /**
     * 获取查询过滤条件
     *
     * @param filterInfo
     *            过滤界面条件
     * @return 组装过滤条件
     */
    private List<QFilter> getQueryFilter(FilterInfo filterInfo) {
        ArrayList<QFilter> qFilters = new ArrayList<>(16);
        // 成本核算体系
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        // The cost account and the period are read without a null check, so the filter form must
        // supply both; the org condition uses the cost account's calorg rather than a separate
        // form field.
        qFilters.add(new QFilter("costaccount", "=", costAccount.getLong("id")));
        // 核算组织
        qFilters.add(new QFilter("org", "=", costAccount.getLong("calorg.id")));

        // 期间
        DynamicObject period = filterInfo.getDynamicObject("period");
        qFilters.add(new QFilter("period", "=", period.getLong("id")));

        // 成本中心
        DynamicObject costCenter = filterInfo.getDynamicObject("costcenter");
        if (costCenter != null) {
            qFilters.add(new QFilter("costcenter", "=", costCenter.getLong("id")));
        }
        // 产品
        DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
        if (products != null) {
            List<Long> productIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Product ids are compared with the material of the entry's related cost object, not
            // with a header field.
            qFilters.add(new QFilter("entryentity.relacostobject.material", "in", productIds));
        }

        DynamicObject costType = filterInfo.getDynamicObject("costtype");
        if (costType != null) {
            cost_type_id = costType.getLong("id");
        }

        this.calRecordName = filterInfo.getString("calcrecord");
        this.showCostObject = filterInfo.getBoolean("showcostobject");
        this.showSubelement = filterInfo.getBoolean("showsubelement");
        this.showMaterialDetail = filterInfo.getBoolean("showmaterialdetail");
        return qFilters;
    }

}
