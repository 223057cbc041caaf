/*
 * Builds the process summary cost report, whose amount columns are created at run time, one per
 * cost element or sub-element. query builds the filters and reads the distinct elements from
 * aca_calcresult into rangeKeyMap. It passes the filters and a parameter map to
 * ProSumCostQueryRptAlgoxService, then records in emptyDynamicIds the element columns that hold no
 * amount in any row. getColumns later turns rangeKeyMap into a column group captioned from
 * reportContent and skips the ids left in emptyDynamicIds. These three fields carry state from
 * query into getColumns, so the columns reflect the most recent query.
 */
package kd.macc.aca.report.cost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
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
import kd.macc.aca.algox.report.ProSumCostQueryRptAlgoxService;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工序汇总成本查询
 */
public class ProSumCostQueryPlugin extends AbstractReportListDataPlugin {
	/**
	 * A dynamic column's field key is this prefix plus the element or sub-element id, so id 1001
	 * gives "range1001". hideEmptyDymColumn and createProInfo both build keys this way.
	 */
	private static final String DYNAMIC_PREFIX = "range";
	/** 报表内容 **/
	private String reportContent = "";
	/** 维度项编码 -> (维度项ID, 列标题) **/
	private TreeMap<String, Tuple> rangeKeyMap = new TreeMap<>();
	/** 空维度列 **/
	private List<Long> emptyDynamicIds = new ArrayList<>(10);

	@Override
	public DataSet query(ReportQueryParam param, Object object) throws Throwable {
		FilterInfo filterInfo = param.getFilter();
		List<QFilter> queryFilter = getQueryFilter(filterInfo);
		Map<String, Object> params = new HashMap<>(4);
		params.put("onlyMaterialType", filterInfo.getBoolean("onlymaterialtype"));
		params.put("reportcontent", filterInfo.getString("reportcontent"));
		params.put("elementlevel", filterInfo.getString("elementlevel"));
		params.put("level", filterInfo.getInt("level"));
		boolean viewsubitem = filterInfo.getBoolean("viewsubitem");
		params.put("viewsubitem", viewsubitem);
		DynamicObject org = filterInfo.getDynamicObject("org");
		// org is dereferenced without a null check here and in getQueryFilter, so the filter must
		// always carry an organization.
		params.put("orgId", org.getLong("id"));

		DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
		String elementlevel = filterInfo.getString("elementlevel");
		// Reset on every query, so elements from an earlier query do not leak into the columns
		// built by getColumns.
		rangeKeyMap = new TreeMap<>();
		// Level "A" creates one column per cost element. Any other level creates one per
		// sub-element, using the same steps on the subelement fields.
		if ("A".equals(elementlevel)) {
			Set<Long> elementIds = new HashSet<>(16);
			String algoKey = this.getClass().getName() + ".query";
			Set<Long> selectElementIds = new HashSet<>(16);
			List<QFilter> filter = new ArrayList<>(10);
			filter.addAll(queryFilter);
			DynamicObjectCollection elements = filterInfo.getDynamicObjectCollection("elements");
			if (elements != null) {
				// With no selection this set stays empty, and the loop below reads an empty set as
				// "keep every element".
				selectElementIds = elements.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
			}

			DataSet elementDs = null;
			if (viewsubitem) {
				String selectFields = "entryentity.element AS element, entryentity.element.number AS elementnumber, entryentity.element.name AS elementname,entryentity.subdetail.selement AS selement, entryentity.subdetail.selement.number AS selementnumber, entryentity.subdetail.selement.name AS selementname";
				elementDs = QueryServiceHelper.queryDataSet(algoKey, "aca_calcresult", selectFields,
						filter.toArray(new QFilter[0]), null);
				// With sub-items shown, a row whose sub-detail element id is positive reports that
				// element, otherwise the entry's own element. For example, element 10 with
				// sub-element 25 becomes 25, and with sub-element 0 it stays 10.
				elementDs = elementDs.select(
						"case when selement>0 then selement else element end as element,case when selement>0 then selementnumber else elementnumber end as elementnumber,case when selement>0 then selementname else elementname end as elementname");
			} else {
				String selectFields = "entryentity.element AS element, entryentity.element.number AS elementnumber, entryentity.element.name AS elementname";
				elementDs = QueryServiceHelper.queryDataSet(algoKey, "aca_calcresult", selectFields,
						filter.toArray(new QFilter[0]), null);
			}
			// distinct drops repeated rows, and ordering by number fixes which row reaches the
			// loop first.
			elementDs = elementDs.distinct().orderBy(new String[] { "elementnumber ASC" });
			for (Row row : elementDs) {
				long elementId = row.getLong("element");
				// Each id is kept once, an empty id is ignored, and when the user picked elements
				// only the picked ones pass.
				if (!elementIds.contains(elementId) && !CadEmptyUtils.isEmpty(elementId)
						&& (selectElementIds.isEmpty() || (selectElementIds.contains(elementId)))) {
					String elementNumber = row.getString("elementnumber");
					elementIds.add(elementId);
					// The caption joins number and name with a slash, for example "E01/Direct
					// material".
					String rangeName = String.format("%s/%s", elementNumber, row.getString("elementname"));
					Tuple twoTuple = new Tuple(elementId, rangeName);
					// The key is the element number, so the TreeMap orders columns by number text.
					// A second id with the same number would replace the earlier entry here, while
					// both ids stay in elementIds.
					rangeKeyMap.put(elementNumber, twoTuple);
				}
			}
			params.put("selectElementOrSubIds", selectElementIds);
			// rangeKeys tells the service which range columns to fill and is read again by
			// hideEmptyDymColumn.
			params.put("rangeKeys", elementIds);
		} else {
			Set<Long> subElementIds = new HashSet<>(16);
			String algoKey = this.getClass().getName() + ".query";
			Set<Long> selectSubElementIds = new HashSet<>(16);
			List<QFilter> filter = new ArrayList<>(10);
			filter.addAll(queryFilter);
			DynamicObjectCollection subElements = filterInfo.getDynamicObjectCollection("subelements");
			if (subElements != null) {
				selectSubElementIds = subElements.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
			}
			DataSet elementDs = null;
			if (viewsubitem) {
				String selectFields = "entryentity.subelement AS subelement,entryentity.subelement.number AS subelementnumber,entryentity.subelement.name AS subelementname,entryentity.subdetail.ssubelement AS ssubelement,entryentity.subdetail.ssubelement.number AS ssubelementnumber, entryentity.subdetail.ssubelement.name AS ssubelementname";
				elementDs = QueryServiceHelper.queryDataSet(algoKey, "aca_calcresult", selectFields,
						filter.toArray(new QFilter[0]), null);
				// Same rule as for elements: a positive sub-detail sub-element id replaces the
				// entry's own sub-element.
				elementDs = elementDs.select(
						"case when ssubelement>0 then ssubelement else subelement end as subelement,case when ssubelement>0 then ssubelementnumber else subelementnumber end as subelementnumber,case when ssubelement>0 then ssubelementname else subelementname end as subelementname");
			} else {
				String selectFields = "entryentity.subelement AS subelement,entryentity.subelement.number AS subelementnumber,entryentity.subelement.name AS subelementname";
				elementDs = QueryServiceHelper.queryDataSet(algoKey, "aca_calcresult", selectFields,
						filter.toArray(new QFilter[0]), null);
			}
			elementDs = elementDs.distinct().orderBy(new String[] { "subelementnumber ASC" });
			for (Row row : elementDs) {
				long subElementId = row.getLong("subelement");
				// Same rule as the element loop: unique, non-empty ids, limited to the user's
				// selection when one exists.
				if (!subElementIds.contains(subElementId) && !CadEmptyUtils.isEmpty(subElementId)
						&& (selectSubElementIds.isEmpty() || (selectSubElementIds.contains(subElementId)))) {
					String subElementNumber = row.getString("subelementnumber");
					subElementIds.add(subElementId);
					String rangeName = String.format("%s/%s", subElementNumber, row.getString("subelementname"));
					Tuple twoTuple = new Tuple(subElementId, rangeName);
					rangeKeyMap.put(subElementNumber, twoTuple);
				}
			}

			params.put("selectElementOrSubIds", selectSubElementIds);
			// Stored under the same keys as the element branch, so the service and
			// hideEmptyDymColumn do not depend on the level.
			params.put("rangeKeys", subElementIds);
		}

		DynamicObjectCollection mulMaterialGroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
		DataSet dataSetResult = this.getService().getDataSetResult(queryFilter, materialGrpStd, mulMaterialGroup,
				params);

		// 源币别字段转换
		long currency = filterInfo.getLong("currency");
		if (!CadEmptyUtils.isEmpty(currency)) {
			dataSetResult = dataSetResult.addField(String.valueOf(currency), "entrycurrency");
		}
		// Works on a copy, so reading every row here leaves the returned dataset to be read by the
		// caller.
		this.hideEmptyDymColumn(params, dataSetResult.copy());
		return dataSetResult;
	}

	/**
	 * 隐藏空维度列
	 * 
	 * @param params
	 * @param dataSetResult
	 */
	private void hideEmptyDymColumn(Map<String, Object> params, DataSet dataSetResult) {
		// The cast relies on query having stored a Set<Long> under "rangeKeys".
		Set<Long> rangeKeys = (Set<Long>) params.get("rangeKeys");
		if (CadEmptyUtils.isEmpty(rangeKeys)) {
			return;
		}
		// Every range id starts out as a column to hide. A row with a non-empty amount in that
		// column clears it, so only columns that are empty in every row remain.
		emptyDynamicIds.addAll(rangeKeys);
		for (Row row : dataSetResult) {
			// The loop runs backwards so that remove(i) does not skip the next item. Because i is
			// an int, remove drops by position, not by Long value.
			for (int i = emptyDynamicIds.size() - 1; i >= 0; i--) {
				String rangeKey = DYNAMIC_PREFIX + emptyDynamicIds.get(i);
				if (!CadEmptyUtils.isEmpty(row.getBigDecimal(rangeKey))) {
					emptyDynamicIds.remove(i);
				}
			}
		}
	}

	private ProSumCostQueryRptAlgoxService getService() {
		return new ProSumCostQueryRptAlgoxService();
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> cols = super.getColumns(columns);
		// 工序信息
		this.createProInfo(cols);
		return cols;
	}

	/**
	 * 工序信息
	 * 
	 * @param cols
	 */
	private void createProInfo(List<AbstractReportColumn> cols) {
		ReportColumnGroup groupCol = new ReportColumnGroup();
		// The caption comes from reportContent, which getQueryFilter stored during query.
		groupCol.setCaption(new LocaleString(this.getReportContent()));
		groupCol.setFieldKey("reportContent");
		for (Map.Entry<String, Tuple> entry : rangeKeyMap.entrySet()) {
			Tuple tuple = entry.getValue();
			if (tuple != null) {
				// Ids that hideEmptyDymColumn left in emptyDynamicIds get no column.
				if (emptyDynamicIds.contains((Long) tuple.item1)) {
					continue;
				}
				ReportColumn actualAmount = new ReportColumn();
				actualAmount.setCaption(new LocaleString((String) tuple.item2));
				actualAmount.setWidth(new LocaleString("100px"));
				// Must match the field name the service produces for that id, for example
				// "range1001".
				actualAmount.setFieldKey(DYNAMIC_PREFIX + tuple.item1);
				actualAmount.setFieldType("amount");
				actualAmount.setZeroShow(false);
				// Ties the amount formatting to the entrycurrency column that query adds.
				actualAmount.setCurrencyField("entrycurrency");
				actualAmount.setHideSingleColumnRow(false);
				groupCol.getChildren().add(actualAmount);
			}
		}
		cols.add(groupCol);
	}

	private String getReportContent() {
		// The default caption applies when reportContent matches none of the codes, for example
		// the initial empty string.
		String resultReport = ResManager.loadKDString("本期完工", "ProSumCostQueryPlugin_0", "macc-aca-report", new Object[0]);// 默认显示'本期完工'
		switch (reportContent) {
		case "A":
			resultReport = ResManager.loadKDString("本期完工", "ProSumCostQueryPlugin_0", "macc-aca-report", new Object[0]);
			break;
		case "B":
			resultReport = ResManager.loadKDString("期初在产品", "ProSumCostQueryPlugin_1", "macc-aca-report", new Object[0]);
			break;
		case "C":
			resultReport = ResManager.loadKDString("期初在产品调整", "ProSumCostQueryPlugin_2", "macc-aca-report", new Object[0]);
			break;
		case "D":
			resultReport = ResManager.loadKDString("本期投入", "ProSumCostQueryPlugin_3", "macc-aca-report", new Object[0]);
			break;
		case "E":
			resultReport = ResManager.loadKDString("累计投入", "ProSumCostQueryPlugin_4", "macc-aca-report", new Object[0]);
			break;
		case "F":
			resultReport = ResManager.loadKDString("本年累计投入", "ProSumCostQueryPlugin_5", "macc-aca-report", new Object[0]);
			break;
		case "G":
			resultReport = ResManager.loadKDString("期末在产品", "ProSumCostQueryPlugin_6", "macc-aca-report", new Object[0]);
			break;
		case "H":
			resultReport = ResManager.loadKDString("期末在产品调整", "ProSumCostQueryPlugin_7", "macc-aca-report", new Object[0]);
			break;
		case "I":
			resultReport = ResManager.loadKDString("累计完工", "ProSumCostQueryPlugin_8", "macc-aca-report", new Object[0]);
			break;
		}
		return resultReport;
	}

	private List<QFilter> getQueryFilter(FilterInfo filterInfo) {
		List<QFilter> qFilters = new ArrayList<>(16);
		// 核算组织
		DynamicObject org = filterInfo.getDynamicObject("org");
		qFilters.add(new QFilter("org", "=", org.getLong("id")));

		// 账簿
		DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
		qFilters.add(new QFilter("costaccount", "=", costAccount.getLong("id")));

		// 核算币别
		long currency = filterInfo.getLong("currency");
		// Unlike the other two reports, this filter also restricts the records to the chosen
		// currency.
		qFilters.add(new QFilter("currency", "=", currency));

		// 开始期间
		DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
		// 结束期间
		DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
		List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
		// Covers every period id returned between the start and end periods, inclusive of whatever
		// the helper returns at both ends.
		qFilters.add(new QFilter("period", "in", startToEndPeriodIds));

		// 工序
		DynamicObjectCollection mulCostCenter = filterInfo.getDynamicObjectCollection("mulcostcenter");
		// With no process list, all processes are kept. A non-null empty list still adds an "in"
		// over no ids.
		if (mulCostCenter != null) {
			List<Long> costCenterIds = mulCostCenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
			qFilters.add(new QFilter("costcenter", "in", costCenterIds));
		}
		// Saved in a field so that getReportContent can caption the column group when getColumns
		// runs.
		reportContent = filterInfo.getString("reportcontent");

		// 成本对象
		DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("products");
		if (products != null) {
			List<Long> productIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
			qFilters.add(new QFilter("entryentity.relacostobject.material", "in", productIds));
		}
		return qFilters;
	}

}
