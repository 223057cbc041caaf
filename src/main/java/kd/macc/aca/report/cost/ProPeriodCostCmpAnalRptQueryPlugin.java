/*
 * Builds the process cost period comparison report. getQueryFilter gathers the org and cost
 * account conditions, the optional process and product conditions, the target and comparison
 * period ids, the material grouping and four display flags into one ProPeriodCmpParam. query
 * passes that object to ProPeriodCostCmpAnalRptAlgoxService and adds the currency column. The two
 * periods travel as separate ids rather than as filters, so the service decides how each one is
 * applied.
 */
package kd.macc.aca.report.cost;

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
import kd.macc.aca.algox.common.ProPeriodCmpParam;
import kd.macc.aca.algox.report.ProPeriodCostCmpAnalRptAlgoxService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工序成本期间对比表
 */
public class ProPeriodCostCmpAnalRptQueryPlugin extends AbstractReportListDataPlugin {

	@Override
	public DataSet query(ReportQueryParam param, Object object) throws Throwable {
		FilterInfo filterInfo = param.getFilter();
		ProPeriodCmpParam proPeriodCmpParam = getQueryFilter(filterInfo);
		DataSet dataSetResult = this.getService().getDataSetResult(proPeriodCmpParam);
		// 源币别字段转换
		long currency = filterInfo.getLong("currency");
		if (!CadEmptyUtils.isEmpty(currency)) {
			// Adds a constant entrycurrency column carrying the currency id; it is skipped when
			// the id counts as empty.
			dataSetResult = dataSetResult.addField(String.valueOf(currency), "entrycurrency");
		}
		return dataSetResult;
	}

	private ProPeriodCostCmpAnalRptAlgoxService getService() {
		return new ProPeriodCostCmpAnalRptAlgoxService();
	}

	private ProPeriodCmpParam getQueryFilter(FilterInfo filterInfo) {
		ProPeriodCmpParam proPeriodCmpParam = new ProPeriodCmpParam();
		List<QFilter> qFilters = new ArrayList<>(16);
		// 核算组织
		DynamicObject org = filterInfo.getDynamicObject("org");
		// org, costaccount, curperiod and cmpperiod are dereferenced without a null check, so the
		// filter form has to supply all four.
		qFilters.add(new QFilter("org", "=", org.getLong("id")));

		// 账簿
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		qFilters.add(new QFilter("costaccount", "=", costaccount.getLong("id")));

		// 目标期间
		DynamicObject curPeriodObj = filterInfo.getDynamicObject("curperiod");
		// The target and comparison periods are single ids, not a start-to-end range as in the
		// other reports.
		proPeriodCmpParam.setCurPeriod(curPeriodObj.getLong("id"));

		// 比较期间
		DynamicObject cmpPeriodObj = filterInfo.getDynamicObject("cmpperiod");
		proPeriodCmpParam.setCmpPeriod(cmpPeriodObj.getLong("id"));

		// 标准产品分类
		DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
		proPeriodCmpParam.setMaterialGrpStd(materialGrpStd);

		// 工序
		DynamicObject costcenter = filterInfo.getDynamicObject("costcenter");
		if (costcenter != null) {
			qFilters.add(new QFilter("costcenter", "in", costcenter.getLong("id")));
		}
		// 成本对象
		DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
		// A null selection adds no condition, while a non-null but empty selection adds an "in"
		// over an empty list.
		if (products != null) {
			List<Long> productIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
			qFilters.add(new QFilter("entryentity.relacostobject.material", "in", productIds));
		}

		// 成本对象分类
		DynamicObjectCollection mulMaterialGroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
		if (mulMaterialGroup != null) {
			// When no group is chosen the setter is skipped, and ProPeriodCmpParam keeps whatever
			// it holds by default.
			proPeriodCmpParam.setMulMaterialGroup(mulMaterialGroup);
		}

		proPeriodCmpParam.setIsElementDetail(filterInfo.getBoolean("iselementdetail"));
		proPeriodCmpParam.setIsMaterialDetail(filterInfo.getBoolean("ismaterialdetail"));
		proPeriodCmpParam.setOnlyMaterialType(filterInfo.getBoolean("onlymaterialtype"));
		proPeriodCmpParam.setViewSubitem(filterInfo.getBoolean("viewsubitem"));

		// The filter list is attached last, after every optional condition has been added to it.
		proPeriodCmpParam.setQueryFilter(qFilters);
		return proPeriodCmpParam;
	}

}
