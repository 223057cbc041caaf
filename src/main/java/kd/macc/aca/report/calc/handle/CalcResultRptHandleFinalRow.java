/*
 * Applies the final per-row steps to the product cost result report's distributed dataset.
 * doTransform runs them as a chain: an optional subitem mapping, year-to-date total columns, a
 * close-status lookup, material attribute joins and a subelement filter. Each step returns a new
 * DataSetX, so later steps see the columns that earlier steps added. The close-status and material
 * steps first query aca_calcresult with a filter from getCommonFilter. They then load planned
 * output bills or materials and left-join them onto the report rows. The only shared state is
 * read-only: the report parameters, the context's shown columns and the year-period field list.
 */
package kd.macc.aca.report.calc.handle;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.report.calc.function.CalcResultRptDealSubItemFunction;
import kd.macc.aca.report.calc.function.CalcResultRptDealSumInputFunction;
import kd.macc.aca.report.calc.function.CommonSetMatFunction;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class CalcResultRptHandleFinalRow implements IDataXTransform {
	private ReportDataCtx ctx;

	private CalcResultParam reportParam;

	/**
	 * Field list handed to CalcResultRptDealSumInputFunction when building the current-period rows
	 * in dealViewTotal.
	 */
	private List<String> yearPeriodFields;

	public CalcResultRptHandleFinalRow(CalcResultParam calcResultParam, ReportDataCtx ctx,
			List<String> yearPeriodFields) {
		this.ctx = ctx;
		this.reportParam = calcResultParam;
		this.yearPeriodFields = yearPeriodFields;
	}

	/**
	 * Each step reassigns srcData, so the result is the steps composed in this order. A step whose
	 * condition is not met returns its input unchanged.
	 */
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// 区分子项名称
		if (reportParam.isViewSubitem()) {
			srcData = srcData.map(new CalcResultRptDealSubItemFunction());
		}
		// 扩展 累计列
		srcData = dealViewTotal(srcData);
		// 关闭状态的处理
		srcData = dealCloseStatus(srcData);
		// 物料字段处理
		srcData = dealMatField(srcData);
		// 子元素处理
		srcData = dealSubItemData(srcData);
		return srcData;
	}

	/**
	 * Runs only when totals are requested and cost object is not a report dimension. It keeps rows
	 * of the queried periods, then builds year-to-date sums for each query period over the period
	 * set that getPeriodYearMap gives for it. It tags those sums with the query period, unions
	 * them with the current rows, and regroups on the shown key columns so one row carries both
	 * current and cumulative values. Example: if query period P maps to {P1, P2, P}, pdcurrqty
	 * from those three periods is summed into yearpdsumqty on a row with period P.
	 */
	private DataSetX dealViewTotal(DataSetX srcData) {
		if (reportParam.isViewtotal() && !reportParam.isDimContainCostobject()) {
			//按查询期间构建当期数据集
			DataSetX curSrcData = srcData.filter("period in (" + StringUtils.join(reportParam.getPeriodIds().toArray(), ',') + ")");
			curSrcData = curSrcData.map(new CalcResultRptDealSumInputFunction(yearPeriodFields));
			//分组项
			Set<String> groupCols = new HashSet<>(16);
			Set<String> showKeyCols = ctx.getShowKeyCols();
			groupCols.addAll(showKeyCols);
			// Period is left out of the grouping so rows from every period in a year set collapse
			// into one; addFields then restores period as the query period key.
			groupCols.remove("period");

			//按期间汇总本年累计数据
			DataSetX periodX = null;
			for (Map.Entry<Long, Set<Long>> entry : reportParam.getPeriodYearMap().entrySet()) {
				// Empty period sets are skipped so no "period in ()" filter is built.
				if (CadEmptyUtils.isEmpty(entry.getValue())) {
					continue;
				}
				DataSetX yearData = srcData.filter("period in (" + StringUtils.join(entry.getValue().toArray(), ',') + ")")
						.groupBy(groupCols.toArray(new String[0]))
						.sum("pdcurrqty", "yearpdsumqty")
						.sum("pdcurramount", "yearpdsumamount")
						.sum("currcomqty", "yeartotalcomqty")
						.sum("currcomuse", "yearsumcomuse")
						.sum("currcomunitcost", "yeartotalcomunitcost")
						.sum("currcomamount", "yeartotalcomamount")
						.addFields(new Field[] { new Field("period", DataType.LongType) }, new Object[] { entry.getKey() });
				// periodX collects each year set by union; it stays null when every set is empty,
				// and then only the current-period rows are returned.
				if (periodX == null) {
					periodX = yearData;
				}else {
					periodX = periodX.union(yearData);
				}
			}

			if (periodX != null) {
				curSrcData = DataSetXHelper.unionIfRowDiff(curSrcData, periodX);
				curSrcData = ReportRptHelper.groupSumAndMaxDeal(curSrcData, ctx.getShowKeyCols().toArray(new String[0]),
						ctx.getShowQtyCols().toArray(new String[0]), null);
			}
			// Rows outside getPeriodIds are dropped from the result here, even though they fed the
			// year-to-date sums.
			srcData = curSrcData;
		}
		return srcData;
	}

	/**
	 * Runs when subitems are shown and subelements are selected. Rows of type finalResult are
	 * always kept; any other row is kept only if its subelement is in the selected set.
	 */
	private DataSetX dealSubItemData(DataSetX srcData) {
		if (reportParam.isViewSubitem() && !CadEmptyUtils.isEmpty(reportParam.getSubelementIds())) {
			Set<Long> subElementIds = reportParam.getSubelementIds();
			srcData = srcData.filter(new FilterFunction() {
				@Override
				public boolean test(RowX row) {
					Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
					String type = row.getString(sourceRowMeta.getFieldIndex("type"));
					if (!"finalResult".equals(type) && !subElementIds.contains(subelement)) {
						return false;
					}
					return true;
				}
			});
		}
		return srcData;
	}

	/**
	 * Runs only when the shown key columns include material or submaterial fields. It collects
	 * distinct material and submaterial ids from calc result entries in the query periods and
	 * loads number, model and base unit for them from bd_material in one read. It then joins that
	 * material dataset on material, on submaterial, or on both.
	 */
	private DataSetX dealMatField(DataSetX srcData) {
		// 查询物料及子项物料
		Set<String> selectKeyCols = ctx.getShowKeyCols();
		if (ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.MAT_RELA_FIELDS)
				|| ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.SUBMAT_RELA_FIELDS)) {
			QFilter filter = getCommonFilter("1");
			// Without submaterial columns only final-result entries are read. With them and a
			// submaterial selection, entries are read when they match a chosen submaterial or are
			// final results. With no selection, entry type is not filtered.
			if (!ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.SUBMAT_RELA_FIELDS)) {
				filter.and("entryentity.type", "=", "finalResult");
			} else {
				if (!CadEmptyUtils.isEmpty(reportParam.getSubMaterialIds())) {
					filter.and(new QFilter("entryentity.submaterial", "in", reportParam.getSubMaterialIds())
							.or("entryentity.type", "=", "finalResult"));
				}
			}
			DataSet dataSet = QueryServiceHelper.queryDataSet("ACA_CALCRESULT", "aca_calcresult",
					"entryentity.relacostobject.material material,entryentity.submaterial submaterial",
					filter.toArray(), null);
			dataSet = dataSet.distinct();
			// 关联物料
			Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
			for (Row row : dataSet) {
				Long material = row.getLong("material");
				Long submaterial = row.getLong("submaterial");
				// Ids that CadEmptyUtils treats as empty are not collected, so they never reach
				// the material query.
				if (!CadEmptyUtils.isEmpty(material)) {
					materialIds.add(material);
				}
				if (!CadEmptyUtils.isEmpty(submaterial)) {
					materialIds.add(submaterial);
				}
			}
			dataSet.close();

			QFilter matFilter = new QFilter("id", "in", materialIds);
			OrmInput matDataSet = new OrmInput("BD_MATERIAL", "bd_material",
					"id mat_id,number mat_number,modelnum mat_modelnum,baseunit mat_baseunit", matFilter.toArray());
			DataSetX matDataSetX = this.ctx.getCurrentJob().fromInput(matDataSet);
			if (ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.MAT_RELA_FIELDS)) {
				Set<String> fieldNames = new HashSet<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
				// All existing fields plus MAT_FIELDS are kept, then CommonSetMatFunction fills
				// the material columns using MAT_TOSOURCEFIELD_MAP.
				srcData = srcData.leftJoin(matDataSetX).on("material", "mat_id").select(fieldNames.toArray(new String[0]),
						CalcResultRptConstants.MAT_FIELDS.toArray(new String[0]));
				srcData = srcData.map(new CommonSetMatFunction(CalcResultRptConstants.MAT_RELA_FIELDS,
						CalcResultRptConstants.MAT_TOSOURCEFIELD_MAP));
				fieldNames.removeAll(CalcResultRptConstants.MAT_FIELDS);
			}
			if (ReportRptHelper.containKeys(selectKeyCols, CalcResultRptConstants.SUBMAT_RELA_FIELDS)) {
				Set<String> fieldNames = new HashSet<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
				// MAT_FIELDS are removed from the kept names so that the columns selected again
				// below come from the submaterial match, not the earlier material join.
				fieldNames.removeAll(CalcResultRptConstants.MAT_FIELDS);
				srcData = srcData.leftJoin(matDataSetX).on("submaterial", "mat_id")
						.select(fieldNames.toArray(new String[0]), CalcResultRptConstants.MAT_FIELDS.toArray(new String[0]));
				srcData = srcData.map(new CommonSetMatFunction(CalcResultRptConstants.SUBMAT_RELA_FIELDS,
						CalcResultRptConstants.SUBMAT_TOSOURCEFIELD_MAP));
			}
		}
		return srcData;
	}

	/**
	 * Runs when the close-status filter is A or B, or when closestatus is a shown column. It finds
	 * the final-result cost objects in the report periods, then the closed planned output bills
	 * for those cost objects in the org. It left-joins closestatu and the latest closedatetime
	 * onto report rows by costobject.
	 */
	private DataSetX dealCloseStatus(DataSetX srcData) {
		// 关闭状态处理
		Set<String> selectKeyCols = ctx.getShowKeyCols();
		boolean isQuery = "A".equals(reportParam.getClosestatus()) || "B".equals(reportParam.getClosestatus());
		boolean isKeyCol = selectKeyCols.contains("closestatus");
		if (isQuery || isKeyCol) { // 计划单关联成品
			QFilter filter = getCommonFilter("0");
			filter.and("entryentity.type", "=", "finalResult");
			DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "aca_calcresult",
					"entryentity.relacostobject costobject", filter.toArray(), null);
			Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(dataSet, "costobject", false);

			QFilter planFilter = new QFilter("accountorg", "=", reportParam.getOrgId());
			planFilter.and("costobject", "in", costobjectIds);
			planFilter.and("closestatu", "=", true);
			OrmInput planDataSet = new OrmInput("plan", "cad_plannedoutputbill", "costobject,closestatu,closedatetime",
					planFilter.toArray());
			DataSetX planDataSetX = this.ctx.getCurrentJob().fromInput(planDataSet);
			// Grouping by costobject and closestatu gives one row per cost object, because only
			// closed bills were read. The left join therefore does not multiply report rows.
			planDataSetX = planDataSetX.groupBy(new String[] { "costobject", "closestatu" }).max("closedatetime");
			Set<String> fieldNames = new HashSet<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
			srcData = srcData.leftJoin(planDataSetX).on("costobject", "costobject")
					.select(fieldNames.toArray(new String[0]), new String[] { "closestatu", "closedatetime" });
			if (isQuery) {
				// A keeps rows whose cost object has a closed bill; B applies the inverse
				// condition.
				if ("A".equals(reportParam.getClosestatus())) {
					srcData = srcData.filter("closestatu=true");
				} else {
					srcData = srcData.filter("closestatu<>true");
				}
			}
			if (isKeyCol) {
				srcData = srcData.map(new MapFunction() {
					@Override
					public RowMeta getResultRowMeta() {
						return sourceRowMeta;
					}

					@Override
					public RowX map(RowX row) {
						Boolean closestatu = row.getBoolean(sourceRowMeta.getFieldIndex("closestatu"));
						Date closedatetime = row.getDate(sourceRowMeta.getFieldIndex("closedatetime"));
						// A null closestatu, from a row with no joined closed bill, is reported as
						// B.
						if (closestatu != null && closestatu) {
							row.set(sourceRowMeta.getFieldIndex("closestatus"), "A");
						} else {
							row.set(sourceRowMeta.getFieldIndex("closestatus"), "B");
						}
						if (closedatetime != null) {
							// The close time is written to closedate as yyyy-MM-dd HH:mm:ss;
							// closedate is left untouched when no close time was joined.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String date = sdf.format(closedatetime);
							row.set(sourceRowMeta.getFieldIndex("closedate"), date);
						}
						return row;
					}
				});
			}
		}
		return srcData;
	}

	/**
	 * Type "1" filters on getQueryPeriodIds and any other value on getPeriodIds. Manufacturing org
	 * and cost center are added only for non-empty lists, while the main cost object list is added
	 * whenever it is non-null.
	 */
	private QFilter getCommonFilter(String type) {
		// 查询成本核算参与计算的产品
		QFilter filter = new QFilter("org", "=", reportParam.getOrgId());
		filter.and("costaccount", "=", reportParam.getCostAccountId());
		if ("1".equals(type)) {
			filter.and("period", "in", reportParam.getQueryPeriodIds());
		} else {
			filter.and("period", "in", reportParam.getPeriodIds());
		}
		List<Long> manuOrgIds = reportParam.getManuOrgIds();
		if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
			filter.and("costobject.manuorg", "in", manuOrgIds);
		}
		List<Long> costCenterIds = reportParam.getCostCenterIds();
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			filter.and("costcenter", "in", costCenterIds);
		}
		if (reportParam.getMainCostObjectIds() != null) {
			filter.and("costobject", "in", reportParam.getMainCostObjectIds());
		}
		return filter;
	}
}
