/*
 * Builds the process-level cost behaviour report. query turns the filter form into QFilter
 * conditions and passes them to ProCostBehaviorAnalRptAlgoxService together with the cost type,
 * the material-only flag, the sub-item flag, the material grouping and the calc-record name. It
 * then tags every result row with the chosen currency. getQueryFilter also writes cost type,
 * material-only flag and calc record into fields, so it has to run before the service call reads
 * them.
 */
package kd.macc.aca.report.cost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.report.ProCostBehaviorAnalRptAlgoxService;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工序级成本性态分析报表
 */
public class ProCostBehaviorAnalRptQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Starts at 0 and keeps its previous value when the filter has no cost type.
	 */
	private Long cost_type_id = 0L;
	private String calRecordName;
	private Boolean onlyMaterialType = false;

	@Override
	public DataSet query(ReportQueryParam param, Object object) throws Throwable {
		FilterInfo filterInfo = param.getFilter();
		// Must come before the service call, because it fills cost_type_id, onlyMaterialType and
		// calRecordName as a side effect.
		List<QFilter> queryFilter = getQueryFilter(filterInfo);
		DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
		DynamicObjectCollection mulMaterialGroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
		DataSet dataSetResult = this.getService().getDataSetResult(queryFilter, this.onlyMaterialType,
				this.cost_type_id, materialGrpStd, mulMaterialGroup, this.getViewSubitem(), this.calRecordName);

		// 源币别字段转换
		long currency = filterInfo.getLong("currency");
		if (!CadEmptyUtils.isEmpty(currency)) {
			// Adds a constant column entrycurrency that holds the currency id on every row; it is
			// skipped when the id counts as empty.
			dataSetResult = dataSetResult.addField(String.valueOf(currency), "entrycurrency");
		}
		return dataSetResult;
	}

	protected String getAlgoKey(String methodName) {
		// Joins the class name and method name, so "query" gives
		// "kd.macc.aca.report.cost.ProCostBehaviorAnalRptQueryPlugin.query".
		return this.getClass().getName() + "." + methodName;
	}

	private ProCostBehaviorAnalRptAlgoxService getService() {
		return new ProCostBehaviorAnalRptAlgoxService();
	}

	private boolean getViewSubitem() {
		// Reads the flag through getQueryParam rather than through the FilterInfo handed to query.
		boolean viewsubitem = this.getQueryParam().getFilter().getBoolean("viewsubitem");
		return viewsubitem;
	}

	private List<QFilter> getQueryFilter(FilterInfo filterInfo) {
		List<QFilter> qFilters = new ArrayList<>(16);

		// 核算账簿
		DynamicObjectCollection costAccounts = filterInfo.getDynamicObjectCollection("costaccounts");
		List<Long> costAccountIds = costAccounts.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		qFilters.add(new QFilter("costaccount", "in", costAccountIds));

		// 核算组织
		Set<Long> calorg = costAccounts.stream().map(r -> r.getLong("calorg.id")).collect(Collectors.toSet());
		qFilters.add(new QFilter("org", "in", calorg));

		// 开始期间
		DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
		// 结束期间
		DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
		// Every period id returned for the start-to-end range is matched, not only the two end
		// periods.
		List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
		qFilters.add(new QFilter("period", "in", startToEndPeriodIds));

		// 工序
		DynamicObject costCenter = filterInfo.getDynamicObject("costcenter");
		if (costCenter != null) {
			// A single process is matched by equality; with no process chosen, all processes are
			// kept.
			qFilters.add(new QFilter("costcenter", "=", costCenter.getLong("id")));
		}
		// 成本对象
		DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
		// No product chosen (null or an empty selection) adds no filter, so every product is reported.
		if (!CadEmptyUtils.isEmpty(products)) {
			List<Long> productIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
			qFilters.add(new QFilter("inventoryentryentity.invcostobject.material.id", "in", productIds));
		}

		// 成本类型
		DynamicObject costType = filterInfo.getDynamicObject("costtype");
		if (costType != null) {
			this.cost_type_id = costType.getLong("id");
		}

		this.onlyMaterialType = filterInfo.getBoolean("onlymaterialtype");
		this.calRecordName = filterInfo.getString("calcrecord");
		return qFilters;
	}

}
