/*
 * Reshapes realtime cost result rows after the report query by splitting them into 'finalResult'
 * rows and other rows, then looking up each final row's cost object and the production or
 * outsourced order it points to, for a close status (bizstatus) and a book date. With material
 * detail off, only the final rows come back, each tagged with bizstatus and filtered by the
 * requested status. With it on, final and other rows are merged and given bookdate and bizstatus.
 * Stored detail entries with no source bill are added, and the rows are then filtered by status,
 * joined to cost record line numbers and sorted. The only state is the RealTimeCalcResultParam
 * passed in, which this class reads but never changes.
 */
package kd.macc.aca.report.realtime;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class DiyTotalRow implements IDataTransform {
	
	/**
	 * Report settings; isShowMatDetail picks which of the two return paths runs, and getBizStatus
	 * picks the status filter applied on either path.
	 */
	private RealTimeCalcResultParam calcResultParam;
	
	public DiyTotalRow(RealTimeCalcResultParam calcResultParam) {
		this.calcResultParam = calcResultParam;
	}

	/**
	 * Expects srcData to carry at least datatype, costobject, period, costcenter, bookdate,
	 * srcbillentryid and srcbillnorow, since later joins, sorts and removals name these columns.
	 */
	@Override
	public DataSet doTransform(DataSet srcData) {
		// 删除不需要的列
		srcData = srcData.removeFields(new String[] {"srcbillentryidtext"});
		DataSet finalSrcData = srcData.filter("datatype = 'finalResult'");
		DataSet detailSrcData = srcData.filter("datatype != 'finalResult'");
		// 获取期初期末数据中包含的成本对象ids
		Set<Long> costObjectIds = new HashSet<>(128);
		// Iterating a copy leaves finalSrcData usable for the joins below; the set removes
		// duplicates when several rows share a cost object.
		finalSrcData.copy().forEach(s->{
			costObjectIds.add(s.getLong("costobject"));
		});
		// With no final rows there are no cost objects to look up. With material detail on, the
		// source goes back unchanged: detail rows are kept and no status filter is applied; with it
		// off, only the final rows go back, that is none.
		if(CadEmptyUtils.isEmpty(costObjectIds)) {
			return calcResultParam.isShowMatDetail() ? srcData : finalSrcData;
		}
		DataSet costObjectInfoDs = null;
		// 查询成本对象的数据
		QFilter qFilter = new QFilter("id", "in", costObjectIds);
		// The cost object's own bookdate is renamed costobjectbookdate so it cannot clash with the
		// order's beginbookdate in the join below.
		costObjectInfoDs = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", 
				"id,bookdate as costobjectbookdate,probill,isoutsource", qFilter.toArray(), null);
		// 查询成本对象对应生产订单的关账数据
		Set<Long> proBillIds = new HashSet<>(128);
		Set<Long> omProBillIds = new HashSet<>(128);
		// Outsourced cost objects have their order in om_mftorder, the rest in pom_mftorder, so
		// the order ids are split by isoutsource.
		costObjectInfoDs.copy().forEach(s->{
			// 是否外协
			if(s.getBoolean("isoutsource")) {
				omProBillIds.add(s.getLong("probill"));
			}else {
				proBillIds.add(s.getLong("probill"));
			}
		});
		QFilter idQFilter = new QFilter("treeentryentity.id", "in", proBillIds);
		// 查询生产订单关账数据
		DataSet pomDs = QueryServiceHelper.queryDataSet("getPomInfo", "pom_mftorder", 
				"treeentryentity.id as probillid,treeentryentity.beginbookdate beginbookdate,treeentryentity.bizstatus bizstatus", 
				idQFilter.toArray(), null);
		if(!CadEmptyUtils.isEmpty(omProBillIds)) {
			// 查询委外订单关账数据
			QFilter omIdQFilter = new QFilter("treeentryentity.id", "in", omProBillIds);
			
			DataSet omPomDs = QueryServiceHelper.queryDataSet("getOmPomInfo", "om_mftorder", 
					"treeentryentity.id as probillid,treeentryentity.beginbookdate beginbookdate,treeentryentity.bizstatus bizstatus", 
					omIdQFilter.toArray(), null);
			// Both order queries select the same three aliases, which lets their rows be unioned
			// into one lookup set.
			pomDs = pomDs.union(omPomDs);		
		}
		
		// The order's beginbookdate wins over the cost object's date, e.g. an order begin date
		// present gives that date, and a null one falls back to costobjectbookdate; cost objects
		// with no matching order get a null bizstatus.
		costObjectInfoDs = costObjectInfoDs.leftJoin(pomDs).on("probill", "probillid")
				.select(costObjectInfoDs.getRowMeta().getFieldNames(),
						new String[] {"bizstatus",
						"case when beginbookdate is not null then beginbookdate else costobjectbookdate end bookdate"})
				.finish();
		
		if(!calcResultParam.isShowMatDetail()) {
			finalSrcData = finalSrcData.orderBy(new String[] {"period","costcenter","costobject"});
			// 取存货时，关联单据状态
			finalSrcData = finalSrcData.leftJoin(costObjectInfoDs).on("costobject", "id")
					.select(detailSrcData.getRowMeta().getFieldNames(),
							new String[] {"bizstatus"})
					.finish();
			// "C" keeps only rows whose order status is C, "A" keeps rows whose status is not C,
			// and any other value, null included, applies no status filter.
			if("C".equals(calcResultParam.getBizStatus())) {
				finalSrcData = finalSrcData.filter("bizstatus = 'C'");
			}else if("A".equals(calcResultParam.getBizStatus())) {
				finalSrcData = finalSrcData.filter("bizstatus != 'C'");
			}
			return finalSrcData;
		}
		detailSrcData = DataSetUtils.union(detailSrcData, finalSrcData);	
		if(costObjectInfoDs != null) {
			// The incoming bookdate is dropped so the joined one (order begin date, else cost
			// object date) takes its place without a name clash.
			detailSrcData = detailSrcData.removeFields(new String[]{"bookdate"});
			detailSrcData = detailSrcData.leftJoin(costObjectInfoDs).on("costobject", "id")
					.select(detailSrcData.getRowMeta().getFieldNames(),
							new String[] {"bookdate","bizstatus"})
					.finish();
		}
		// 添加业务单据分录id字段
		detailSrcData = detailSrcData.addField("srcbillentryid", "srcbillentryidtext");
		// 去除业务单据分录行号字段
		detailSrcData = detailSrcData.removeFields(new String[] {"srcbillnorow"});
		// 查询获取业务单据分录id
		Set<Long> srcBillEntryIds = getBizEntryIds(detailSrcData.copy());
		if(calcResultParam.isShowMatDetail()) {
			QFilter filter = new QFilter("costaccount","=",calcResultParam.getCostAccountId());
			if (!CadEmptyUtils.isEmpty(calcResultParam.getPeriodIds())) {
				filter.and("period","in",calcResultParam.getPeriodIds());
			}
			// Restricts the stored results to detail entries of the cost objects found above whose
			// srcbillid is 0, within the cost account and any chosen periods.
			filter.and("entryentity.relacostobject","in", costObjectIds);
			filter.and("entryentity.type","=", "detail");
			filter.and("entryentity.srcbillid","=", 0L);
			DataSet resultDs = QueryServiceHelper.queryDataSet("getrealtimecalcresult", "aca_realtimecalcresult", 
					"period,entryentity.relacostobject costobject,entryentity.submaterial submaterial,entryentity.submaterial.number matresourcenumber,entryentity.submaterial.name matresource,"
					+ "entryentity.relaproducttype producttype,entryentity.type datatype,costcenter,entryentity.element element,entryentity.subelement subelement,"
					+ "entryentity.pdstartqty pdstartqty,entryentity.pdstartamount pdstartamount",
					filter.toArray(), null);
			// 取存货时，关联关账日期和单据状态
			resultDs = resultDs.leftJoin(costObjectInfoDs).on("costobject", "id")
					.select(resultDs.getRowMeta().getFieldNames(),
							new String[] {"bookdate","bizstatus"})
					.finish();
			detailSrcData = DataSetUtils.unionIfRowDiff(detailSrcData, resultDs);
		}
		// The status filter runs after the stored rows are added, so those rows are filtered by
		// the bizstatus they got from their own join.
		if("C".equals(calcResultParam.getBizStatus())) {
			detailSrcData = detailSrcData.filter("bizstatus = 'C'");
		}else if("A".equals(calcResultParam.getBizStatus())) {
			detailSrcData = detailSrcData.filter("bizstatus != 'C'");
		}
		DataSet costRecordDs = getCostRecordDs(srcBillEntryIds);
		// Rows whose srcbillentryid has no cost record entry keep a null srcbillnorow.
		detailSrcData = detailSrcData.leftJoin(costRecordDs).on("srcbillentryid", "entryid")
				.select(detailSrcData.getRowMeta().getFieldNames(),
						new String[]{"srcbillnorow"})
				.finish();
		// Descending datatype puts 'finalResult' before 'detail' within each cost object, since
		// 'f' sorts after 'd'.
		detailSrcData = detailSrcData.orderBy(new String[] {"period","costcenter","costobject",
				"datatype desc","syncauditdate","srcbillno","srcbillnorow"});
		return detailSrcData;
	}
	
	// 查询成本记录中业务单据分录对应的行号
	private DataSet getCostRecordDs(Set<Long> srcBillEntryIds) {
		// Narrows cost record entries to the given entry ids in the same cost account, the chosen
		// periods if any, and the org as calorg, returning entryid with its seq as srcbillnorow.
		QFilter filter = new QFilter("entry.bizbillentryid","in",srcBillEntryIds);
		filter.and("costaccount", "=",  calcResultParam.getCostAccountId());
		if (!CadEmptyUtils.isEmpty(calcResultParam.getPeriodIds())) {
			filter.and("period", "in", calcResultParam.getPeriodIds());
		}
		filter.and("calorg","=", calcResultParam.getOrgId());
		String selectField = "entry.bizbillentryid as entryid,entry.seq srcbillnorow";
		DataSet resultDs = QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity",
				selectField, filter.toArray(), null);
		return resultDs;
	}
	
	// 获取业务行id
	private Set<Long> getBizEntryIds(DataSet calResultDataSet) {
		// Consumes the passed DataSet, so callers hand in a copy; the set removes ids repeated
		// across rows.
		Iterator<Row> iterator = calResultDataSet.iterator();
		Set<Long> srcBillEntryIds = Sets.newHashSetWithExpectedSize(32);
		while (iterator.hasNext()) {
			Row calcResultData = iterator.next();
			// 业务行id
			long srcBillEntryId = calcResultData.getLong("srcbillentryid");

			srcBillEntryIds.add(Long.valueOf(srcBillEntryId));
		}
		return srcBillEntryIds;
	}

}
