/*
 * When material detail is shown, adds inventory detail rows from aca_realtimecalcresult to the
 * report data, then runs every row through RealTimeEndDealFunction and reduces each period, cost
 * center and cost object group with RealTimeFilterFunction. Detail rows are filtered by org, cost
 * account and optional cost centers, periods and cost objects. They are summed per source bill
 * entry and subelement, tagged datatype 'detail' and dealtype '2', and enriched with the element
 * from cad_elementdetail plus the audit date and bill number from cal_costrecord_subentity. The
 * job held by ReportDataCtx turns them into a DataSetX before they are merged.
 */
package kd.macc.aca.report.realtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class HandleFinalRow implements IDataXTransform{
	/**
	 * Used only to reach the current job that turns the local detail DataSet into a DataSetX.
	 */
	private ReportDataCtx ctx;
	private RealTimeCalcResultParam calcResultParam;
	
	public HandleFinalRow(RealTimeCalcResultParam calcResultParam, ReportDataCtx ctx) {
		this.ctx = ctx;
		this.calcResultParam = calcResultParam;
	}
	
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if(calcResultParam.isShowMatDetail()) {
			Long orgId = calcResultParam.getOrgId();
			List<QFilter> commonFilters = new ArrayList<>(10);
			commonFilters.add(new QFilter("org", "=", orgId));
			Long costAccountId = calcResultParam.getCostAccountId();
			commonFilters.add(new QFilter("costaccount", "=", costAccountId));
			List<Long> costCenterIds = calcResultParam.getCostCenterIds();
			if (!CadEmptyUtils.isEmpty(costCenterIds)) {
				commonFilters.add(new QFilter("costcenter", "in", costCenterIds));
			}
			List<Long> periodIds = calcResultParam.getPeriodIds();
			if (!CadEmptyUtils.isEmpty(periodIds)) {
				commonFilters.add(new QFilter("period", "in", periodIds));
			}
			List<Long> costObjectIds = calcResultParam.getCostObjectIds();
			// Unlike cost centers and periods, this checks for null only, so an empty list still
			// adds an "in" filter.
			if (costObjectIds != null) {
				commonFilters.add(new QFilter("inventoryentryentity.invcostobject", "in", costObjectIds));
			}
			DataSet calcResult = QueryServiceHelper.queryDataSet("getCalcResult", "aca_realtimecalcresult", 
					"id,period,costcenter,inventoryentryentity.invcostobject costobject,"
					+ "inventoryentryentity.invcostobject.producttype producttype,"
					+ "inventoryentryentity.invcostobject.material.number productnumber,"
					+ "inventoryentryentity.invcostobject.material.name productname,"
					+ "inventoryentryentity.sourcebill srcbillid,inventoryentryentity.sourcebillentry srcbillentryid,inventoryentryentity.inventorysubelement subelement,"
					+ "inventoryentryentity.inventoryqty currcomqty,inventoryentryentity.inventoryamount currcomamount", 
					commonFilters.toArray(new QFilter[0]), null);
			// Amount is summed but quantity takes the max, e.g. two rows for one entry and
			// subelement with amounts 10 and 5 and quantity 3 each become amount 15, quantity 3;
			// constant columns are added after grouping.
			calcResult = calcResult.groupBy(new String[] {"id","period","costcenter","costobject","producttype",
					"productnumber","productname","srcbillid","srcbillentryid","subelement"})
					.sum("currcomamount").max("currcomqty")
					.finish()
					.addFields(new String[] {"'detail'","'2'"}, new String[] {"datatype","dealtype"});
			// 取要素
			DataSet elementDataSet = QueryServiceHelper.queryDataSet("getProCostDataSetInfo", "cad_elementdetail",
					"subelement,element", null, null);
			calcResult = calcResult.leftJoin(elementDataSet).on("subelement", "subelement")
					.select(calcResult.getRowMeta().getFieldNames(),new String[] {"element"})
					.finish();
			Set<Long> billIdSet = new HashSet<>(128);
			Set<Long> billEntryIdSet = new HashSet<>(128);
			// Iterating a copy keeps calcResult usable for the join with cost records.
			calcResult.copy().forEach(s->{
				billIdSet.add(s.getLong("srcbillid"));
				billEntryIdSet.add(s.getLong("srcbillentryid"));
			});
			// 查询时间
			QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
			qFilter.and("entry.bizbillentryid", "in", billEntryIdSet);
			DataSet costRecordDs = QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity",
					"auditdate,billno,bizbillid as srcBillId,entry.bizbillentryid as srcEntryId", qFilter.toArray(), null);
			// Matches on both bill id and entry id, and the renamed syncauditdate and srcbillno
			// match the names DiyTotalRow sorts on.
			calcResult = calcResult.leftJoin(costRecordDs).on("srcbillid", "srcBillId").on("srcbillentryid", "srcEntryId")
					.select(calcResult.getRowMeta().getFieldNames(), new String[] {"auditdate as syncauditdate","billno as srcbillno"})
					.finish();
			DataSetX calcResultDataSetX =ctx.getCurrentJob().fromInput(new DataSetInput(calcResult));	
			srcData = DataSetXHelper.unionIfRowDiff(srcData, calcResultDataSetX);
		}
		// The map and grouped reduce run on every row whether or not detail rows were added.
		srcData = srcData.map(new RealTimeEndDealFunction());
		srcData = srcData.groupBy(new String[] {"period","costcenter","costobject"})
				.reduceGroup(new RealTimeFilterFunction());
		return srcData;
	}

}
