/*
 * Implements the report hooks for the real-time cost calculation result report. setupCtx must run
 * first: it reads the RealTimeCalcResultParam from the context and adds fixed filters for org,
 * cost account, cost center, period and cost object. When cost object, material or source bill
 * number criteria are given, it queries aca_realtimecalcresult for the matching entry cost objects
 * and writes that id set back into the shared param. The later hooks reuse that same param:
 * HandleFinalRow is registered after the union and DiyTotalRow on the final result.
 * buildShowColumn hides, renames and regroups the columns, then appends four captioned column
 * groups.
 */
package kd.macc.aca.report.realtime;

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
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 实时成本计算结果表报表数据处理类
 */
public class RealTimeCalcResultRptSourceCf implements IReportDataHandle {

    /**
     * Writes a progress line from each hook.
     */
    private final Log logger = LogFactory.getLog(RealTimeCalcResultRptSourceCf.class);

    /**
     * Field keys that buildShowColumn moves under the opening-cost group. The next three lists do
     * the same for the input group, the real-time WIP group and the completed-to-stock group.
     */
    private List<String> qczcProps = Lists.newArrayList("pdstartqty",
            "pdstartamount");


    private List<String> bqInProps = Lists.newArrayList("pdcurrqty",
            "pdcurramount");

    private List<String> qmzcProps = Lists.newArrayList("pdendqty",
            "pdendamount");

    private List<String> bqFinishProps = Lists.newArrayList("currcomqty",
            "currcomuse","currcomunitcost","currcomamount");

    /**
     * These columns stay in the list and are only hidden, unlike the grouped keys, which are taken
     * out of the top level.
     */
    private List<String> hideProps = Lists.newArrayList("billno", "linetype","currencyfield","type");

    /**
     * Stays null until setupCtx runs, and getFixedFilter may overwrite its cost object ids. Every
     * later hook dereferences it, so they all depend on setupCtx having run first.
     */
    private RealTimeCalcResultParam calcResultParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // The param is looked up under the class's full name.
        calcResultParam =
                (RealTimeCalcResultParam)ctx.getParam(RealTimeCalcResultParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // If the context has no fixed filter list yet, the new list becomes it. Otherwise the
        // filters are appended, so filters set earlier are kept.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    /**
     * 修改数据块，此处可重新设置要查询的实体列、关联的dp包、增加查询条件等自定义功能
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
    }

    /**
     * 修改数据包
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，可在此添加自己实现的IDataXTransform处理数据");
        ctx.logInfo(ResManager.loadKDString("处理数据块数据", "RealTimeCalcResultRptSourceCf_0",
                "macc-aca-report"));
        // Receives the same param object, including any cost object ids resolved in
        // getFixedFilter.
        transCollector.add(new HandleFinalRow(calcResultParam, ctx));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("group完成后执行数据转换");
    }

    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {
        logger.info("在添加汇总行前设置汇总方案，或者其他上下文设置");
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("添加完汇总行后执行的数据转换");
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("生成最终的数据包后，执行的数据转换");
        // Runs on the finished data package, after grouping and sum rows.
        transCollector.add(new DiyTotalRow(calcResultParam));
    }


    /**
     * 返回固定过滤条件
     */
    private List<QFilter> getFixedFilter() {

        // Org and cost account filters are added unconditionally; the rest only when their
        // criteria are present. The list built so far is also copied into the cost object lookup,
        // so that query is narrowed by org, account, center and period too.
        List<QFilter> commonFilters = new ArrayList<>(10);
        //核算组织
        Long orgId = calcResultParam.getOrgId();
        commonFilters.add(new QFilter("org", "=", orgId));
        //成本账簿
        Long costAccountId = calcResultParam.getCostAccountId();
        commonFilters.add(new QFilter("costaccount", "=", costAccountId));
        //成本中心
        List<Long> costCenterIds = calcResultParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            // A single cost center uses "=" and several use "in". For example, [5] gives
            // costcenter = 5, while [5, 6] gives costcenter in (5, 6).
            commonFilters.add(costCenterIds.size() == 1 ? new QFilter("costcenter", "=", costCenterIds.get(0))
                    : new QFilter("costcenter", "in", costCenterIds));
        }
        //期间
        List<Long> periodIds = calcResultParam.getPeriodIds();
        if (!CadEmptyUtils.isEmpty(periodIds)) {
            commonFilters.add(new QFilter("period", "in", periodIds));
        }
        //成本对象
        List<Long> costObjectIds = calcResultParam.getCostObjectIds();
        // 产品
        List<Long> materialIds = calcResultParam.getMaterialIds();
        List<String> proBillNumbers = calcResultParam.getProBillNumbers();
        // Cost object and material ids are checked only for null, so an empty but non-null list
        // still enters this branch. The lookup then runs without that criterion. If the lookup
        // finds nothing, the report filter becomes costobject in an empty set.
        if (costObjectIds != null || materialIds != null || !CadEmptyUtils.isEmpty(proBillNumbers)) {
            Set<Long> mainCostObjectIds = getMainCostobjectIds(commonFilters, costObjectIds, materialIds, proBillNumbers);
            // Replaces the caller's cost object list in the shared param with the resolved set.
            // That param object is later handed to HandleFinalRow and DiyTotalRow.
            calcResultParam.setCostObjectIds(new ArrayList<>(mainCostObjectIds));
            commonFilters.add(new QFilter("costobject", "in", mainCostObjectIds));
        }
        return commonFilters;
    }

    /**
     * 查询成本对象
     */
    private Set<Long> getMainCostobjectIds(List<QFilter> commonFilters, List<Long> costObjectIds, List<Long> materialIds, List<String> proBillNumbers) {
        // Works on a copy, so the entry-level conditions below never reach the report's fixed
        // filters.
        List<QFilter> calResultFilter = new ArrayList<>(10);
        calResultFilter.addAll(commonFilters);
        Set<Long> ids = new HashSet<>(16);
        //类型：成品结果
        calResultFilter.add(new QFilter("entryentity.type", "=", "finalResult"));
        if(!CadEmptyUtils.isEmpty(proBillNumbers)){
            calResultFilter.add(new QFilter("entryentity.relacostobject.srcbillnumber", "in", proBillNumbers));
        }
        if (costObjectIds != null && !costObjectIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.relacostobject", "in", costObjectIds));
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.relacostobject.material", "in", materialIds));
        }
        // Of the three selected aliases, only costobjectId is read below. The HashSet removes ids
        // repeated across rows.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "costobject",
                "aca_realtimecalcresult",
                "costobject mainCostObjectId,entryentity.relacostobject costobjectId,entryentity.relacostobject.material materialId",
                calResultFilter.toArray(new QFilter[0]),
                ""
        );
        if (dataSet != null && dataSet.hasNext()) {
            for (Row row : dataSet) {
                // Collects the entry's relacostobject id, not the mainCostObjectId column. These
                // ids are then matched against the report block's costobject column, which is the
                // entry's relacostobject.
                ids.add(row.getLong("costobjectId"));
            }
        }
        // The data set is closed after the loop, whether or not it had rows.
        if (dataSet != null) {
            dataSet.close();
        }
        return ids;
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        //是否展示物料明细
        boolean showMatDetail = calcResultParam.isShowMatDetail();

        // Four empty groups are built here with localized captions. They are filled as columns are
        // moved in during the loop below.
        ReportColumnGroup pdStartGroup = new ReportColumnGroup();
        pdStartGroup.setCaption(
                new LocaleString(ResManager.loadKDString("期初成本", "RealTimeCalcResultRptSourceCf_20",
                        "macc-aca-report")));
        pdStartGroup.setFieldKey("pdStartGroup");
        ReportColumnGroup bqtrGroup = new ReportColumnGroup();
        bqtrGroup.setCaption(
                new LocaleString(ResManager.loadKDString("投入成本", "RealTimeCalcResultRptSourceCf_1",
                        "macc-aca-report")));
        bqtrGroup.setFieldKey("bqtrGroup");
        ReportColumnGroup bqwgGroup = new ReportColumnGroup();
        bqwgGroup.setCaption(
                new LocaleString(ResManager.loadKDString("完工入库成本", "RealTimeCalcResultRptSourceCf_2",
                        "macc-aca-report")));
        bqwgGroup.setFieldKey("bqwgGroup");
        ReportColumnGroup qmzcGroup = new ReportColumnGroup();
        qmzcGroup.setCaption(
                new LocaleString(ResManager.loadKDString("实时在制成本", "RealTimeCalcResultRptSourceCf_3",
                        "macc-aca-report")));
        qmzcGroup.setFieldKey("qmzcGroup");


        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // The cast requires every incoming column to be a ReportColumn; a group column here
            // would throw ClassCastException.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();

            repCol.setNoDisplayScaleZero(false);
            // 隐藏单据编号、行类型、币别等列
            if (this.hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }

            // A grouped column is removed from the top level but still goes through the caption,
            // link, zero and unit settings further down, since the same object now sits in the
            // group.
            if (this.qczcProps.contains(fieldKey)) {
                pdStartGroup.getChildren().add(repCol);
                iterator.remove();
            }

            if (this.bqInProps.contains(fieldKey)) {
                bqtrGroup.getChildren().add(repCol);
                iterator.remove();
            }

            if (this.bqFinishProps.contains(fieldKey)) {
                bqwgGroup.getChildren().add(repCol);
                iterator.remove();
            }

            if (this.qmzcProps.contains(fieldKey)) {
                qmzcGroup.getChildren().add(repCol);
                iterator.remove();
            }

            // Captions are compared with the localized strings, so the renames match in the
            // current language. Each long dotted caption is replaced with a shorter one.
            String caption = repCol.getCaption().getLocaleValue();
            if (ResManager.loadKDString("成本要素编码.名称", "RealTimeCalcResultRptSourceCf_4","macc-aca-report")
                    .equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("成本要素名称", "RealTimeCalcResultRptSourceCf_5",
                        "macc-aca-report")));
            }
            if (ResManager.loadKDString("成本子要素编码.名称","RealTimeCalcResultRptSourceCf_6",
                    "macc-aca-report")
                    .equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("成本子要素名称", "RealTimeCalcResultRptSourceCf_7",
                        "macc-aca-report")));
            }
            if (ResManager.loadKDString("成本核算对象编码.源单单号","RealTimeCalcResultRptSourceCf_8",
                    "macc-aca-report")
                    .equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("工单单号", "RealTimeCalcResultRptSourceCf_9",
                        "macc-aca-report")));
            }
            if (ResManager.loadKDString("成本核算对象编码.源单行号","RealTimeCalcResultRptSourceCf_10",
                    "macc-aca-report")
                    .equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("工单行号", "RealTimeCalcResultRptSourceCf_11",
                        "macc-aca-report")));
            }
            if (ResManager.loadKDString("成本核算对象编码.产品组.名称","RealTimeCalcResultRptSourceCf_12",
                    "macc-aca-report")
                    .equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("产品组", "RealTimeCalcResultRptSourceCf_13",
                        "macc-aca-report")));
            }
            if (ResManager.loadKDString("单据编码", "RealTimeCalcResultRptSourceCf_14","macc-aca-report").equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("单据编号", "RealTimeCalcResultRptSourceCf_15",
                        "macc-aca-report")));
            }

            // 源单单号增加超链接
            if ("srcbillno".equals(fieldKey)) {
                repCol.setHyperlink(true);
            }

            // 如果是否展示物料明细为否 隐藏物料列
            if (!showMatDetail && fieldKey.contains("submat")) {
                iterator.remove();
            }
            // These sets are read from the context on every iteration.
            Set<String> showQtyCols = ctx.getShowQtyCols();
            Set<String> showKeyCols = ctx.getShowKeyCols();
            // 判断该列是否为显示数量
            if (showQtyCols.contains(fieldKey)) {
                // 数量列不显示0值
                repCol.setZeroShow(false);
            }

            // 设置数量列的关联计量单位
            if (!showKeyCols.contains(fieldKey) && fieldKey.contains("qty") && showQtyCols.contains(fieldKey) && calcResultParam.isShowMatDetail()) {
                repCol.setMeasureUnitField("unit");
            }
        }
        // The groups are appended after all remaining columns, so they display last, and they are
        // added even if nothing was moved into them.
        cols.add(pdStartGroup);
        cols.add(bqtrGroup);
        cols.add(bqwgGroup);
        cols.add(qmzcGroup);
        return cols;
    }
}
