/*
 * Configures the cost calculation result report through the IReportDataHandle hooks, with
 * CalcResultParam as the state every step shares. setupCtx reads that parameter object, marks
 * detail dimensions, appends fixed query filters and adds helper columns to the shown key columns;
 * columns it adds only for internal use are recorded for clearing later. The union, group and
 * sum-row hooks each register a handler class built on the same parameter and context, so those
 * transforms see the flags set here. buildShowColumn regroups flat amount and quantity columns
 * under captioned column groups and wires currency and unit fields.
 */
package kd.macc.aca.report.calc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.aca.report.calc.handle.CalcResultRptHandleFinalRow;
import kd.macc.aca.report.calc.handle.CalcResultRptHandleGroupRow;
import kd.macc.aca.report.calc.handle.CalcResultRptHandleSumRow;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本计算结果表
 */
public class CalcResultRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(CalcResultRptSourceCf.class);

    /**
     * Each of these lists names the field keys that buildShowColumn moves under one column group;
     * a key missing from every list stays a top-level column.
     */
    private List<String> qczcProps = Lists.newArrayList("pdstartqty", "pdstartamount");// 期初在产品列

    private List<String> qczcAdjustProps = Lists.newArrayList("startadjqty", "startadjamt");// 期初在产品调整列

    private List<String> bqInProps = Lists.newArrayList("pdcurrqty", "pdcurramount");// 本期投入

    private List<String> ljInProps = Lists.newArrayList("pdsumqty", "pdsumamount");// 累计投入

    private List<String> yearLjInProps = Lists.newArrayList("yearpdsumqty", "yearpdsumamount");// 本年累计投入

    private List<String> qmzcProps = Lists.newArrayList("pdendqty", "pdendamount");// 期末在产品列

    private List<String> qmzcAdjustProps = Lists.newArrayList("endadjqty", "endadjamt");// 期末在产品调整列

    private List<String> bqFinishProps = Lists.newArrayList("currcomqty", "currcomuse", "currcomunitcost", "currcomamount");//本期完工

    private List<String> ljFinishProps = Lists.newArrayList("totalcomqty", "sumcomuse", "totalcomunitcost", "totalcomamount");//累计完工

    private List<String> yearLjFinishProps = Lists.newArrayList("yeartotalcomqty", "yearsumcomuse", "yeartotalcomunitcost", "yeartotalcomamount");//本年累计完工

    /**
     * Columns in this list stay in the column list but are marked hidden.
     */
    private List<String> hideProps = Lists.newArrayList("billno", "linetype", "currencyfield", "type");// 隐藏列

    /**
     * 报表的业务参数
     */
    private CalcResultParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("\u5f00\u59cb\u8bbe\u7f6e\u4e0a\u4e0b\u6587");
        reportParam = (CalcResultParam) ctx.getParam(CalcResultParam.class.getName());
        ctx.setShowBlockEntity(false);
        // When the background parameter acaCalcRpCBTotal is 0 (its default is 1) and the user
        // shows the cost object column, the dimensions count as containing the cost object;
        // getFixedFilter then skips loading the year's other periods.
        if (0 == CadBgParamUtils.getScmParamForInt("acaCalcRpCBTotal", 1)
                && ctx.getShowKeyCols().contains("costobject")) {
            reportParam.setDimContainCostobject(true);
        }
        //维度列
        List<String> allkeyCols = ReportRptHelper.filterBigtableCols(ctx.getReportConf(), null);
        reportParam.setAllKeyCols(allkeyCols);
        boolean inDetailCols = false;
        // Every key column from the first element, subelement or elementnumber column onward
        // counts as a detail column; with columns [org, material, element, subelement], both
        // element and subelement are detail columns. Showing any of them turns on detail querying.
        for (String col : allkeyCols) {
            // 从要素、子要素、要素编码列起，其后的维度列均为明细列
            if ("element".equals(col) || "subelement".equals(col) || "elementnumber".equals(col)) {
                inDetailCols = true;
            }
            if (inDetailCols) {
                //显示了明细列则查询明细
                if (ctx.getShowKeyCols().contains(col)) {
                    reportParam.setShowDetail(true);
                }
                reportParam.getDetailCols().add(col);
            }
        }
        // Runs after the detail loop because getFixedFilter reads isShowDetail and
        // isDimContainCostobject; the fixed filters are appended when the context already has a
        // list, so earlier filters are kept.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        configKeyCols(ctx);
    }

    /**
     * Adds key columns needed for display or for later transforms. Set.add returns true only when
     * a column was not already present, so only columns introduced here are recorded in
     * needClearFields; a column the user chose stays in the result.
     */
    private void configKeyCols(ReportDataCtx ctx) {
        // 显示列
        Set<String> showKeyCols = ctx.getShowKeyCols();
        showKeyCols.add("period");
        showKeyCols.add("type");
        // TYPE字段属维度，仅用来过滤，清查询结果时，要把该列去掉
        reportParam.getNeedClearFields().add("type");

        // For each listed field the user shows, its companion column with the suffix "number" is
        // also shown; a field named x brings in xnumber.
        for (String field : CalcResultRptConstants.ADD_NUM_FIELDS) {
            if (ctx.getShowKeyCols().contains(field)) {
                ctx.getShowKeyCols().add(field + "number");
            }
        }
        // 子要素
        if (reportParam.isViewSubitem() && !CadEmptyUtils.isEmpty(reportParam.getSubelementIds())) {
            if (ctx.getShowKeyCols().add("subelement")) {
                reportParam.getNeedClearFields().add("subelement");// 标记是该列后面要删除
            }
        }
        // 显示材料时带出单位
        if (showKeyCols.contains("material")) {
            ctx.getShowKeyCols().add("unit");
        }

        if (showKeyCols.contains("submaterial")) {
            ctx.getShowKeyCols().add("submatunit");
        }

        // 与物料相关列，自动带出物料
        if (!showKeyCols.contains("material") && ReportRptHelper.containKeys(showKeyCols, CalcResultRptConstants.MAT_RELA_FIELDS)) {
            ctx.getShowKeyCols().add("material");
            reportParam.getNeedClearFields().add("material");
        }
        // 与子材料相关，自动带出子材料
        if (!showKeyCols.contains("submaterial") && ReportRptHelper.containKeys(showKeyCols, CalcResultRptConstants.SUBMAT_RELA_FIELDS)) {
            ctx.getShowKeyCols().add("submaterial");
            reportParam.getNeedClearFields().add("submaterial");
        }
        // 成本对象
        if (ctx.getShowKeyCols().add("costobject")) {
            reportParam.getNeedClearFields().add("costobject");
        }
        // 关闭状态
        if (ctx.getShowKeyCols().contains("closestatus")) {
            ctx.getShowKeyCols().add("closedate");
        }
        // 子项
        if (reportParam.isViewSubitem()) {
            // 给字段加前缀
            List<String> subitemFields = ReportRptHelper.fieldsAddPreToList(CalcResultRptConstants.SUBITEM_FIELDS.toArray(new String[] {}), "s");
            showKeyCols.addAll(subitemFields);
            reportParam.getNeedClearFields().addAll(subitemFields);// 标记是该列后面要删除
        }
        ctx.setShowKeyCols(showKeyCols);
    }

    /**
     * 当union结果后，调用该方法
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("union\u6570\u636e\u6e90\u65f6\uff0c\u6dfb\u52a0\u5173\u8054\u6570\u636e");
        // 本年累计字段
        List<String> yearPeriodFields = new ArrayList<>(10);
        // The year-to-date input and completion fields go to the final-row handler, which receives
        // the same parameter object that getFixedFilter filled with the period-year map.
        yearPeriodFields.addAll(yearLjInProps);
        yearPeriodFields.addAll(yearLjFinishProps);
        transCollector.add(new CalcResultRptHandleFinalRow(reportParam, ctx, yearPeriodFields));
    }


    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        // Setting the group plans to null after the default behaviour leaves no grouping plan in
        // the context.
        ctx.setGroupPlans(null);// 清空分组方案
    }

    /**
     * 当group汇总完成后，调用该方法
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("group\u5b8c\u6210\u540e\u6267\u884c\u6570\u636e\u8f6c\u6362");
        // 汇总行数据转换
        transCollector.add(new CalcResultRptHandleGroupRow(reportParam, ctx));
    }

    /**
     * 当添加汇总行之前调用该方法
     */
    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {
        logger.info("\u5728\u6dfb\u52a0\u6c47\u603b\u884c\u524d\u8bbe\u7f6e\u6c47\u603b\u65b9\u6848\uff0c\u6216\u8005\u5176\u4ed6\u4e0a\u4e0b\u6587\u8bbe\u7f6e");
    }

    /**
     * 添加汇总行后，执行的转换
     */
    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("\u6dfb\u52a0\u5b8c\u6c47\u603b\u884c\u540e\u6267\u884c\u7684\u6570\u636e\u8f6c\u6362");
        transCollector.add(new CalcResultRptHandleSumRow(reportParam, ctx));
    }

    /**
     * 生成最终的数据包后，即将返回前端执行
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("\u751f\u6210\u6700\u7ec8\u7684\u6570\u636e\u5305\u540e\uff0c\u6267\u884c\u7684\u6570\u636e\u8f6c\u6362");
    }

    /**
     * Builds the filters shared by every query: org, cost account and period always; manufacturing
     * org and cost center only when their lists are non-empty; cost object and material through a
     * prequery; and a row-type filter that depends on detail mode.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = new ArrayList<>(10);
        Long orgId = reportParam.getOrgId();
        commonFilters.add(new QFilter("org", "=", orgId));
        Long costAccountId = reportParam.getCostAccountId();
        commonFilters.add(new QFilter("costaccount", "=", costAccountId));
        List<Long> periodIds = reportParam.getPeriodIds();
        Set<Long> queryPeriodIds = new HashSet<>(periodIds);
        // 查看累计且维度不含成本对象时，一并查询本年各期间
        if (reportParam.isViewtotal() && !reportParam.isDimContainCostobject()) {
            Set<Long> yearPeriodIds;
            for (Long periodId : periodIds) {
                yearPeriodIds = PeriodHelper.getCurPeriodYear(periodId);
                reportParam.getPeriodYearMap().put(periodId, yearPeriodIds);
                queryPeriodIds.addAll(yearPeriodIds);
            }
        }
        reportParam.setQueryPeriodIds(queryPeriodIds);
        commonFilters.add(new QFilter("period", "in", queryPeriodIds));
        List<Long> manuOrgIds = reportParam.getManuOrgIds();
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            commonFilters.add(new QFilter("costobject.manuorg", "in", manuOrgIds));
        }
        List<Long> costCenterIds = reportParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            commonFilters.add(new QFilter("costcenter", "in", costCenterIds));
        }
        List<Long> costObjectIds = reportParam.getCostObjectIds();
        List<Long> materialIds = reportParam.getMaterialIds();
        // A null list means no such filter, but an empty list still triggers the prequery. The
        // result replaces direct cost object and material conditions with a qcostobject condition
        // on the main cost objects it found; if nothing matches, the set is empty.
        if (null != costObjectIds || null != materialIds) {
            Set<Long> mainCostObjectIds = this.getMainCostobjectIds(commonFilters, costObjectIds, materialIds);
            reportParam.setMainCostObjectIds(mainCostObjectIds);
            commonFilters.add(new QFilter("qcostobject", "in", mainCostObjectIds));
        }
        // Without detail columns only rows of type finalResult are read. In detail mode the
        // submaterial and subelement filters each OR in finalResult, so the final rows survive the
        // narrowing; the subelement filter is skipped when subitems are viewed.
        if (!reportParam.isShowDetail()) {
            // 只查终结行数据
            commonFilters.add(new QFilter("type", "=", "finalResult"));
        } else {
            // 按子材料过滤时保留终结行
            if (!CadEmptyUtils.isEmpty(reportParam.getSubMaterialIds())) {
                commonFilters.add(new QFilter("submaterial", "in", reportParam.getSubMaterialIds()).or("type", "=", "finalResult"));
            }
            // 按子要素过滤时保留终结行
            if (!CadEmptyUtils.isEmpty(reportParam.getSubelementIds()) && !reportParam.isViewSubitem()) {
                commonFilters.add(new QFilter("subelement", "in", reportParam.getSubelementIds()).or("type", "=", "finalResult"));
            }
        }
        return commonFilters;
    }

    // 按过滤条件查询终结行对应的主成本对象集合
    private Set<Long> getMainCostobjectIds(List<QFilter> commonFilters, List<Long> costObjectIds, List<Long> materialIds) {
        List<QFilter> calResultFilter = new ArrayList<>(10);
        calResultFilter.addAll(commonFilters);
        Set<Long> ids = new HashSet<>(16);
        calResultFilter.add(new QFilter("entryentity.type", "=", "finalResult"));
        if (costObjectIds != null && !costObjectIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.relacostobject", "in", costObjectIds));
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.relacostobject.material", "in", materialIds));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "aca_calcresult", "costobject mainCostObjectId", calResultFilter.toArray(new QFilter[] {}), "");
        if (dataSet != null && dataSet.hasNext()) {
            for (Row row : dataSet) {
                ids.add(row.getLong("mainCostObjectId"));
            }
        }
        // The DataSet is closed once its rows have been read into the set.
        if (dataSet != null) {
            dataSet.close();
        }
        return ids;
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("\u914d\u7f6e\u5217\u662f\u5426\u663e\u793a");
        // 期初在产品列合并
        ReportColumnGroup qcGroup = new ReportColumnGroup();
        qcGroup.setCaption(new LocaleString(ResManager.loadKDString("\u671f\u521d\u5728\u4ea7\u54c1", "CalcResultRptSourceCf_1", "macc-aca-report", new Object[0])));
        qcGroup.setFieldKey("qcGroup");
        // 期初在产品调整
        ReportColumnGroup qcAdjustGroup = new ReportColumnGroup();
        qcAdjustGroup.setCaption(new LocaleString(ResManager.loadKDString("\u671f\u521d\u5728\u4ea7\u54c1\u8c03\u6574", "CalcResultRptSourceCf_2", "macc-aca-report", new Object[0])));
        qcAdjustGroup.setFieldKey("qcAdjustGroup");
        // 本期投入列合并
        ReportColumnGroup bqtrGroup = new ReportColumnGroup();
        bqtrGroup.setCaption(new LocaleString(ResManager.loadKDString("\u672c\u671f\u6295\u5165", "CalcResultRptSourceCf_3", "macc-aca-report", new Object[0])));
        bqtrGroup.setFieldKey("bqtrGroup");
        // 本期完工
        ReportColumnGroup bqwgGroup = new ReportColumnGroup();
        bqwgGroup.setCaption(new LocaleString(ResManager.loadKDString("\u672c\u671f\u5b8c\u5de5", "CalcResultRptSourceCf_4", "macc-aca-report", new Object[0])));
        bqwgGroup.setFieldKey("bqwgGroup");
        // 期末在产品列合并
        ReportColumnGroup qmzcGroup = new ReportColumnGroup();
        qmzcGroup.setCaption(new LocaleString(ResManager.loadKDString("\u671f\u672b\u5728\u4ea7\u54c1", "CalcResultRptSourceCf_5", "macc-aca-report", new Object[0])));
        qmzcGroup.setFieldKey("qmzcGroup");
        // 期末在产品调整
        ReportColumnGroup qmzcAdjustGroup = new ReportColumnGroup();
        qmzcAdjustGroup.setCaption(new LocaleString(ResManager.loadKDString("\u671f\u672b\u5728\u4ea7\u54c1\u8c03\u6574", "CalcResultRptSourceCf_6", "macc-aca-report", new Object[0])));
        qmzcAdjustGroup.setFieldKey("qmzcAdjustGroup");
        // 本年累计投入
        ReportColumnGroup yearInGroup = new ReportColumnGroup();
        yearInGroup.setCaption(new LocaleString(ResManager.loadKDString("\u672c\u5e74\u7d2f\u8ba1\u6295\u5165", "CalcResultRptSourceCf_7", "macc-aca-report", new Object[0])));
        yearInGroup.setFieldKey("yearInGroup");
        // 本年累计完工
        ReportColumnGroup yearFinishGroup = new ReportColumnGroup();
        yearFinishGroup.setCaption(new LocaleString(ResManager.loadKDString("\u672c\u5e74\u7d2f\u8ba1\u5b8c\u5de5", "CalcResultRptSourceCf_8", "macc-aca-report", new Object[0])));
        yearFinishGroup.setFieldKey("yearFinishGroup");
        // 累计投入
        ReportColumnGroup inGroup = new ReportColumnGroup();
        inGroup.setCaption(new LocaleString(ResManager.loadKDString("\u7d2f\u8ba1\u6295\u5165", "CalcResultRptSourceCf_9", "macc-aca-report", new Object[0])));
        inGroup.setFieldKey("inGroup");
        // 累计完工
        ReportColumnGroup finishGroup = new ReportColumnGroup();
        finishGroup.setCaption(new LocaleString(ResManager.loadKDString("\u7d2f\u8ba1\u5b8c\u5de5", "CalcResultRptSourceCf_10", "macc-aca-report", new Object[0])));
        finishGroup.setFieldKey("finishGroup");
        // 维度及汇总字段配置
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        ReportColumn unitRepCol = null;
        while (iterator.hasNext()) {
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            repCol.setNoDisplayScaleZero(false);
            // 保存单位列对象
            if ("unit".equals(fieldKey)) {
                unitRepCol = repCol;
                iterator.remove();
            }
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(true);// 隐藏列不展示
            }
            if (qczcProps.contains(fieldKey)) {
                qcGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (qczcAdjustProps.contains(fieldKey)) {
                qcAdjustGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (bqInProps.contains(fieldKey)) {
                bqtrGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (bqFinishProps.contains(fieldKey)) {
                bqwgGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (qmzcProps.contains(fieldKey)) {
                qmzcGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (qmzcAdjustProps.contains(fieldKey)) {
                qmzcAdjustGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (yearLjInProps.contains(fieldKey)) {
                yearInGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (yearLjFinishProps.contains(fieldKey)) {
                yearFinishGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (ljInProps.contains(fieldKey)) {
                inGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (ljFinishProps.contains(fieldKey)) {
                finishGroup.getChildren().add(repCol);
                iterator.remove();
            }
            // 数量展示
            Set<String> showQtyCols = ctx.getShowQtyCols();
            // Shown quantity-type columns hide zeros; when such a column's field type is amount or
            // price, it takes its currency from currencyfield.
            if (showQtyCols.contains(fieldKey)) {
                repCol.setZeroShow(false);
                // 若是金额列或者单价设置币别字段
                if ("amount".equals(repCol.getFieldType())
                    || "price".equals(repCol.getFieldType())) {
                    repCol.setCurrencyField("currencyfield");
                }
            }
            // 数量类型字段，设置单位字段
            if (fieldKey.contains("qty") && showQtyCols.contains(fieldKey)) {
                if (ctx.getShowKeyCols().contains("unit")) {
                    repCol.setMeasureUnitField("unit");
                } else if (ctx.getShowKeyCols().contains("submatunit")) {
                    repCol.setMeasureUnitField("submatunit");
                }
            }
        }
        // 添加单位列
        if (unitRepCol != null) {
            cols.add(unitRepCol);
        }
        if (!qcGroup.getChildren().isEmpty()) {
            cols.add(qcGroup);
        }
        if (!qcAdjustGroup.getChildren().isEmpty()) {
            cols.add(qcAdjustGroup);
        }
        if (!bqtrGroup.getChildren().isEmpty()) {
            cols.add(bqtrGroup);
        }
        if (!bqwgGroup.getChildren().isEmpty()) {
            cols.add(bqwgGroup);
        }
        if (!qmzcGroup.getChildren().isEmpty()) {
            cols.add(qmzcGroup);
        }
        if (!qmzcAdjustGroup.getChildren().isEmpty()) {
            cols.add(qmzcAdjustGroup);
        }
        // The year-to-date groups are added only when totals are viewed, matching getFixedFilter,
        // which loads the year's periods only in that mode.
        if (!yearInGroup.getChildren().isEmpty() && reportParam.isViewtotal()) {
            cols.add(yearInGroup);
        }
        if (!yearFinishGroup.getChildren().isEmpty() && reportParam.isViewtotal()) {
            cols.add(yearFinishGroup);
        }
        if (!inGroup.getChildren().isEmpty()) {
            cols.add(inGroup);
        }
        if (!finishGroup.getChildren().isEmpty()) {
            cols.add(finishGroup);
        }
        return cols;
    }

}
