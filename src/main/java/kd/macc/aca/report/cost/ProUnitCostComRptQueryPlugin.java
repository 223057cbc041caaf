/*
 * Builds a product unit cost comparison report that sets a base group of periods against a
 * comparison group. query first runs getQueryFilter, which builds the shared organisation, cost
 * account, cost center and element filters and also stores the display flags, level and org id in
 * fields. It then copies those filters into a base list and a comparison list, each with its own
 * period condition, adds a material filter to both, and hands everything to
 * ProUnitCostComRptAlgoxService together with dynamicColumnMap. getColumns reads that same map
 * afterwards and adds one column group per entry, so it relies on query having run first on the
 * same instance.
 */
package kd.macc.aca.report.cost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.report.ProUnitCostComRptAlgoxService;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 产品单位成本分析报表 处理数据插件
 */
public class ProUnitCostComRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Caption-to-field-key map, recreated on every query and read by getColumns. Insertion order
     * sets the order of the dynamic column groups.
     */
    private Map<String,String> dynamicColumnMap;

    /**
     * Set from the filter panel in getQueryFilter and passed to the service as plain parameters.
     */
    private Boolean isShowSubElement = Boolean.FALSE;
    private Boolean isShowMaterialDetail = Boolean.FALSE;
    private Boolean onlyMaterialType = Boolean.FALSE;
    /**
     * Read from the filter only when onlyMaterialType is true, so otherwise it keeps its earlier
     * value, which starts at 0.
     */
    private Integer  level= 0;
    /**
     * Filled by getQueryFilter from the selected organisation and passed on as the "orgId"
     * parameter.
     */
    private Long  orgId = 0L;

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // A fresh map per query, so column groups from an earlier run are not carried into
        // getColumns.
        dynamicColumnMap = new LinkedHashMap<>(50);
        FilterInfo filterInfo = param.getFilter();
        // Must run before getMatQFilter, because it sets onlyMaterialType, which getMatQFilter
        // reads.
        List<QFilter> queryFilter = getQueryFilter(filterInfo);
        List<QFilter> baseFilter = getPeriodFilter(queryFilter,filterInfo, Boolean.TRUE);
        List<QFilter> cmpFilter = getPeriodFilter(queryFilter,filterInfo,Boolean.FALSE);
        QFilter matQFilter = getMatQFilter(filterInfo);
        // A null material filter only occurs when onlyMaterialType is true. In that case neither
        // list is narrowed by material.
        if(matQFilter != null){
            baseFilter.add(matQFilter);
            cmpFilter.add(matQFilter);
        }
        DynamicObjectCollection mulMaterialGroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        DynamicObject materialGroup = filterInfo.getDynamicObject("materialgroup");
        DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
        // A show count of 0 is treated as 50. For example, an empty field gives 50 and an entry of
        // 20 gives 20.
        int showCount = filterInfo.getInt("showcount")==0?50:filterInfo.getInt("showcount");
        Map<String, Object> params = new HashMap<>(16);
        params.put("baseFilter",baseFilter);
        params.put("cmpFilter",cmpFilter);
        params.put("isShowSubElement",isShowSubElement);
        params.put("isShowMaterialDetail",isShowMaterialDetail);
        params.put("onlyMaterialType",onlyMaterialType);
        params.put("level",level);
        params.put("orgId",orgId);
        params.put("showCount",showCount);
        DataSet dataSetResult = getService().getDataSetResult(mulMaterialGroup, materialGrpStd, dynamicColumnMap, params,materialGroup);
        return dataSetResult;
    }

    /**
     * Copies the shared filters, so the base and comparison lists can each get their own period
     * condition without affecting each other.
     */
    private List<QFilter> getPeriodFilter(List<QFilter> filters,FilterInfo filterInfo, Boolean basePeriod) {
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.addAll(filters);
        String periodQueryStr = basePeriod == true?"baseperiod":"cmpperiod";
        DynamicObjectCollection periods = filterInfo.getDynamicObjectCollection(periodQueryStr);
        List<Long> periodIds = periods.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        qFilters.add(new QFilter("period","in",periodIds));
        return qFilters;
    }

    /**
     * Returns null when onlyMaterialType is set. Otherwise it restricts to the chosen products, or
     * else picks up to showCount classified materials from calculation results.
     */
    private QFilter getMatQFilter(FilterInfo filterInfo) {
        QFilter matQFilter = null;
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        DynamicObject costCenter = filterInfo.getDynamicObject("costcenter");
        int showCount = filterInfo.getInt("showcount")==0?50:filterInfo.getInt("showcount");
        if(!onlyMaterialType){
        DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
        // Explicitly chosen products are used as they are, with no show-count limit and no group
        // check.
        if(products!=null&&!products.isEmpty()){
            List<Long> productIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            matQFilter = new QFilter("entryentity.relacostobject.material", "in", productIds);
        } else{
            // Filters calculation results by organisation, cost account, all base and comparison
            // periods together, and the cost center if one is given.
            QFilter filter = new QFilter("org","=",org.getLong("id"));
            filter.and(new QFilter("costaccount","=",costAccount.getLong("id")));
            DynamicObjectCollection baseperiods = filterInfo.getDynamicObjectCollection("baseperiod");
            List<Long> baseperiodIds = baseperiods.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection cmpperiods = filterInfo.getDynamicObjectCollection("cmpperiod");
            List<Long> cmpperiodIds = cmpperiods.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            baseperiodIds.addAll(cmpperiodIds);
            filter.and(new QFilter("period","in",baseperiodIds));
            if(costCenter != null){
                filter.and(new QFilter("costcenter","=",costCenter.getLong("id")));
            }
            DynamicObjectCollection mulMaterialGroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
            DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
            // Only result entries with a positive amount count, and they are sorted by material
            // number, so the first showCount materials by number are kept.
            filter.and(new QFilter("entryentity.currcomamount",">", 0));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("aca_calcresult", "entryentity.material.number,entryentity.material.id as matid", filter.toArray(),"entryentity.material.number asc");
            Set<Long> ids = new HashSet<>(50);
            if(!CadEmptyUtils.isEmpty(dynamicObjects)){
                // A material is kept only if it belongs to the selected material groups under the
                // chosen group standard.
                Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(mulMaterialGroup, materialGrpStd);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Long matId = dynamicObject.getLong("matid");
                    if(materialIds.contains(matId)){
                        ids.add(matId);
                        // Repeated rows for the same material do not grow the set. For example,
                        // with showCount 2 and rows A, A, B, C, the result is {A, B} and the loop
                        // stops at B.
                        if (ids.size()==showCount) {
                            break;
                        }
                    }
                }
            }
            // If no result rows qualify, ids is empty and the "in" filter is built with an empty
            // set.
            matQFilter = new QFilter("entryentity.relacostobject.material", "in", ids);
        }
        }
        return matQFilter;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Appends the dynamic groups after the columns defined by the base class. An empty map
        // adds nothing.
        List<AbstractReportColumn> cols = super.getColumns(columns);
        createProInfo(dynamicColumnMap,cols);
        return cols;
    }

    /**
     * Each map entry becomes a group whose caption is the key and whose field key is the value.
     * For a value "abc", the children are "countabc", "cmpcountabc", "costabc" and "cmpcostabc",
     * which the dataset must supply.
     */
    private void createProInfo(Map<String, String> dynamicColumnMap,  List<AbstractReportColumn> cols) {
        for (Map.Entry<String, String> entry : dynamicColumnMap.entrySet()) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(entry.getKey()));
            group.setFieldKey(entry.getValue());

            //用量 基准
            ReportColumn unitCountColumn = new ReportColumn();
            unitCountColumn.setCaption(new LocaleString(ResManager.loadKDString("基准单位用量","ProUnitCostComRptQueryPlugin_2","macc-aca-report",new Object[0])));
            unitCountColumn.setWidth(new LocaleString("150px"));
            unitCountColumn.setFieldKey("count"+entry.getValue());
            // Quantity columns take their unit from the hidden "hidebaseunit" field of the row.
            unitCountColumn.setFieldType("qty");
            unitCountColumn.setMeasureUnitField("hidebaseunit");
            group.getChildren().add(unitCountColumn);
            //用量 对比
            ReportColumn cmpUnitCountColumn = new ReportColumn();
            cmpUnitCountColumn.setCaption(new LocaleString(ResManager.loadKDString("对比单位用量","ProUnitCostComRptQueryPlugin_3","macc-aca-report",new Object[0])));
            cmpUnitCountColumn.setWidth(new LocaleString("150px"));
            cmpUnitCountColumn.setFieldKey("cmpcount"+entry.getValue());
            cmpUnitCountColumn.setFieldType("qty");
            cmpUnitCountColumn.setMeasureUnitField("hidebaseunit");
            group.getChildren().add(cmpUnitCountColumn);

            //成本 基准
            ReportColumn unitCostColumn = new ReportColumn();
            unitCostColumn.setCaption(new LocaleString(ResManager.loadKDString("基准单位成本","ProUnitCostComRptQueryPlugin_4","macc-aca-report",new Object[0])));
            unitCostColumn.setWidth(new LocaleString("150px"));
            unitCostColumn.setFieldKey("cost"+entry.getValue());
            unitCostColumn.setFieldType("price");
            // Cost columns are formatted as prices using the row's "subcurrency" field.
            unitCostColumn.setCurrencyField("subcurrency");
            group.getChildren().add(unitCostColumn);
            //成本 对比
            ReportColumn cmpUnitCostColumn = new ReportColumn();
            cmpUnitCostColumn.setCaption(new LocaleString(ResManager.loadKDString("对比单位成本","ProUnitCostComRptQueryPlugin_5","macc-aca-report",new Object[0])));
            cmpUnitCostColumn.setWidth(new LocaleString("150px"));
            cmpUnitCostColumn.setFieldKey("cmpcost"+entry.getValue());
            cmpUnitCostColumn.setFieldType("price");
            cmpUnitCostColumn.setCurrencyField("subcurrency");
            group.getChildren().add(cmpUnitCostColumn);
            cols.add(group);
        }
    }


    /**
     * A new service instance is created on every call, so no state is kept between queries.
     */
    private ProUnitCostComRptAlgoxService getService() {
        return new ProUnitCostComRptAlgoxService();
    }


    /**
     * 过滤条件
     */
    private List<QFilter> getQueryFilter(FilterInfo filterInfo) {
        ArrayList<QFilter> qFilters = new ArrayList<>(16);
        DynamicObject org = filterInfo.getDynamicObject("org");
        // Also stored in the orgId field so it can be passed to the service.
        orgId = org.getLong("id");
        qFilters.add(new QFilter("org","=",orgId));
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount","=",costAccount.getLong("id")));
        DynamicObject costCenter = filterInfo.getDynamicObject("costcenter");
        if(costCenter != null){
            qFilters.add(new QFilter("costcenter","=",costCenter.getLong("id")));
        }
        DynamicObjectCollection elements = filterInfo.getDynamicObjectCollection("elements");
        if(elements!=null){
            List<Long> elementsIds = elements.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // Adding id 0 lets entries whose element id is 0 pass the filter along with the
            // selected elements.
            elementsIds.add(0L);
            qFilters.add(new QFilter("entryentity.element","in",elementsIds));
        }
        DynamicObjectCollection subElements = filterInfo.getDynamicObjectCollection("subelements");
        if(subElements!=null){
            List<Long> subElementsIds = subElements.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // As with elements, id 0 is added so entries with subelement id 0 are still matched.
            subElementsIds.add(0L);
            qFilters.add(new QFilter("entryentity.subelement","in",subElementsIds));
        }
        // These assignments give the report fields their values for this query. query and
        // getMatQFilter read them after this method returns.
        isShowSubElement = filterInfo.getBoolean("isshowsubelement");
        isShowMaterialDetail = filterInfo.getBoolean("isshowmaterialdetail");
        onlyMaterialType = filterInfo.getBoolean("onlymaterialtype");
        if(onlyMaterialType){
            level = filterInfo.getInt("level");
        }
        return qFilters;
    }

}
