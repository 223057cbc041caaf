/*
 * Drives the filter panel and result grid of a report that compares product costs between a
 * current period and a comparison period. registerListener narrows each lookup to the chosen
 * accounting org and its dependent fields. When a prerequisite field is empty, the lookup is
 * cancelled with a tip. beforeBindData and propertyChanged fill defaults in a chain: org picks a
 * cost account, and the cost account picks the periods and currency and decides whether the
 * sub-item switch is shown; changing an upstream field clears the fields below it. verifyQuery and
 * beforeDoOperation guard querying and export, afterCreateColumn hides columns by the detail
 * switches, and afterQuery writes an operation log.
 */
package kd.macc.aca.report.cost;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 产品期间成本对比分析报表插件
 */
public class ProPeriodCostCmpAnalRptPlugin extends AbstractReportFormPlugin{

	/**
	 * Service handed to WriteLogUtils in afterQuery to record each query of this report.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	/** 物料分类字段名 */
	private static String[] CLEAR_STR_MAT = new String[]{"materialgroup"};

	/** 产品详细信息字段 */
	private static String[] CLEAR_PRODUCT_ARR = {"product", "auxpty", "version", "unit"};

	/** 不展开元素时隐藏的字段 */
	private static String[] PRO_STR = {"element", "elementname", "subelement", "subelementname", "material", "materialname", "matmodelnum",
			"matunit", "submatversion", "subauxpty", "curcomuse", "curprice", "curcomunitcost", "cmpcomuse", "cmpprice", "cmpcomunitcost"};

	/** 展开元素但不展开物料时隐藏的字段 */
	private static String[] ELE_STR = {"material", "materialname", "matmodelnum", "matunit", "submatversion", "subauxpty",
			"curcomuse", "curprice", "curcomunitcost", "cmpcomuse", "cmpprice", "cmpcomunitcost"};

	/** 只显示物料类型时隐藏的字段 */
	private static String[] ONLYMAT_STR = {"product", "productname", "modelnum", "unit", "auxpty", "version"};

	/**
	 * The model's entity name is what OrgHelper.getCurrAccountOrg receives in registerListener and
	 * setOrg to find the orgs that may be chosen.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/** 展开物料时隐藏的字段 */
	private static String[] UN_MAT_STR = {"curcomunitcostview", "cmpcomunitcostview"};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		//核算组织F7
		List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId());
		BasedataEdit orgInput = this.getControl("org");
		// orgIds is read once, when the listeners are registered, and captured by this lambda, so
		// every opening of the org lookup filters on that same list until the form is reloaded.
		orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			// 过滤条件
			ListFilterParameter filterParameter = showPara.getListFilterParameter();
			QFilter qfId = new QFilter("id","in", orgIds);
			filterParameter.getQFilters().add(qfId);
		});

		//成本中心F7
		BasedataEdit costcenter = this.getControl("costcenter");
		costcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			// Each dependent lookup first checks the org the same way: with no org, it shows a tip
			// and cancels, so no unfiltered list is ever opened.
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Cost centers are limited to orgduty 4 and to those whose accountorg equals the
			// chosen org's id; both filters are added, so both must hold.
			QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
			QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
			ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(showOrgDutyFilter);
			qFilters.add(calorgsFilter);
		});

		//成本账簿F7
		BasedataEdit costAccount = this.getControl("costaccount");
		costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			Long acctOrgId = org.getLong("id");
			// Only cost accounts that StartCostHelper reports as enabled for this org under the
			// "aca" app code are offered.
			qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId,"aca"));

		});

		//本期期间F7
		BasedataEdit curPeriod = this.getControl("curperiod");
		curPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// The period lookup also needs a cost account, because the period-type filter is built
			// from the org id and the cost account id together with the form's app id.
			DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
			if(CadEmptyUtils.isEmpty(costAccountObj)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
						"ProPeriodCostCmpAnalRptPlugin_1", "macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),org.getLong("id"),costAccountObj.getLong("id")));
		});

		//对比期间F7
		BasedataEdit cmpPeriod = this.getControl("cmpperiod");
		cmpPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
			if(CadEmptyUtils.isEmpty(costAccountObj)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
						"ProPeriodCostCmpAnalRptPlugin_1", "macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// Same filter as the current-period lookup, so both periods are chosen from the same
			// set and can be compared.
			qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),org.getLong("id"),costAccountObj.getLong("id")));
		});

		//产品F7
		BasedataEdit products = this.getControl("products");
		products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// The single org id is put in a set and copied into a list because
			// MatBaseDataFilterHelper.getBaseFilter takes a list of orgs.
			Set<Long> orgSet = new HashSet(16);
			orgSet.add(org.getLong("id"));
			DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
			if (materialgroupstandard == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProPeriodCostCmpAnalRptPlugin_2",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			DynamicObjectCollection mulMaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
			ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));

			// The classification filter is added when any groups are chosen or when the standard
			// differs from this fixed id; with no groups and exactly that standard, only the org
			// base filter applies.
			if (!CollectionUtils.isEmpty(mulMaterialGroup) || materialgroupstandard.getLong("id") != 730148448254487552L) {
				qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulMaterialGroup, false, materialgroupstandard));
			}
		});

		//物料分类标准F7
		BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
		materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			List<Long> createOrgIds = new ArrayList(1);
			createOrgIds.add(org.getLong("id"));
			// The bd service returns the ids of group standards usable by the org for bd_material,
			// and the lookup is restricted to those ids with an "in" filter.
			Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
			QFilter idFilter = new QFilter("id", "in", ids);
			ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(idFilter);
		});

		//物料分类F7
		MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
		mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProPeriodCostCmpAnalRptPlugin_0",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
			if (materialgrpstdObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProPeriodCostCmpAnalRptPlugin_2",
						"macc-aca-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			List<Long> createOrgIds = new ArrayList(1);
			createOrgIds.add(org.getLong("id"));
			// The service builds the group filter itself from the org list and the chosen
			// standard's key; the returned QFilter is added as is.
			QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{
					"bd_material", createOrgIds, materialgrpstdObj.getPkValue(),false
			});
			ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
			qFilters.add(serviceResponse);
			// The list form also receives the org list and the standard's key as custom
			// parameters, and setF7ClickByFilter(false) is set on it.
			Map<String, Object> params = new HashMap(2);
			params.put("useOrgs", createOrgIds);
			listShowParameter.setCustomParams(params);
			listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
			listShowParameter.setF7ClickByFilter(false);
		});
	}

	@Override
	public void beforeBindData(EventObject e) {
		// setOrg runs first because setCostAccount reads the org. Defaults for cost account,
		// periods and currency are filled only when no cost account is present, so an existing one
		// keeps its values.
		super.beforeBindData(e);
		// 核算组织
		this.setOrg();
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
		if (costAccount == null) {
			// 成本账簿
			this.setCostAccount();
			// 各期间、本位币
			this.setPeriodAndCurrency();
		}
		// Runs on every bind, so the sub-item switch's visibility always matches the current cost
		// account.
		this.setViewSubItem();
	}
	// 显示分项数据
	private void setViewSubItem() {
		// Without a cost account, the switch stays hidden and off.
		boolean viewSubitem = false;
		DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
		if(costAccountObj != null) {
			Long costAccountId = costAccountObj.getLong("id");
			viewSubitem = CostaccountHelper.getCostElementByCostAccount(costAccountId);
		}
		if(!viewSubitem) {
			// Forcing the flag off when the switch is hidden keeps a hidden true value out of
			// formatDisplayFilterField and out of the query.
			this.getModel().getDataEntity().set("viewsubitem", false);
		}
		this.getView().setVisible(viewSubitem, new String[]{"viewsubitem"});
	}
	// 过滤条件显示
	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		super.formatDisplayFilterField(evt);
		String str = evt.getFormatedFilterString();
		// 显示分项数据：是
		boolean viewsubitem = this.getModel().getDataEntity().getBoolean("viewsubitem");
		if(viewsubitem) {
			// Only a true value is appended to the shown filter text; false adds nothing.
			str = str.concat(ResManager.loadKDString("; 显示分项数据：是", "ProPeriodCostCmpAnalRptPlugin_7", "macc-aca-report", new Object[0]));
		}
		evt.setFormatedFilterString(str);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
			case "org":
				// Changing org clears every field that depends on it, then picks that org's
				// default cost account.
				setOther();
				this.setCostAccount();
				break;
			case "costaccount":
				// A new cost account resets both periods and the currency and re-decides whether
				// sub-item data can be shown.
				this.setPeriodAndCurrency();
				this.setViewSubItem();
				break;
			case "ismaterialdetail":
				// 是否显示物料明细
				Boolean ismaterialdetail = (Boolean) this.getModel().getValue("ismaterialdetail");
				// Material detail and sub-item data exclude each other, and both need element
				// detail. Example: turning material detail on while sub-item is on sets element
				// detail to true and sub-item to false.
				if(ismaterialdetail) {
					this.getModel().setValue("iselementdetail", true);
					Boolean viewsubitem = (Boolean) this.getModel().getValue("viewsubitem");
					if(viewsubitem) {
						this.getModel().setValue("viewsubitem", false);
					}
				}
				break;
			case "viewsubitem":
				// 显示分项数据
				Boolean viewSubitemValue = (Boolean) this.getModel().getValue("viewsubitem");
				if(viewSubitemValue) {
					this.getModel().setValue("iselementdetail", true);
                    Boolean isMaterialDetailValue = (Boolean) this.getModel().getValue("ismaterialdetail");
                    if(isMaterialDetailValue) {
						this.getModel().setValue("ismaterialdetail", false);
					}
				}
				break;
			case "iselementdetail":
				Boolean iselementdetail = (Boolean)this.getModel().getValue("iselementdetail");
				// Turning element detail off turns off both switches that depend on it.
				if (!iselementdetail) {
					this.getModel().setValue("ismaterialdetail", false);
					this.getModel().setValue("viewsubitem", false);
				}
				break;
			case "materialgrpstd":
				// Cascade: a new standard clears the groups, and clearing the groups in turn
				// reaches the products case below.
				this.getModel().setValue("mulmaterialgroup", null);
				break;
			case "mulmaterialgroup":
				this.getModel().setValue("products", null);
				break;
			case "onlymaterialtype":
				//是否只显示物料类型
				Boolean onlyMaterialType = (Boolean)this.getModel().getValue("onlymaterialtype");
				// Only-material-type mode clears material detail and locks it; turning the mode
				// off unlocks the switch without restoring its old value. This case has no break
				// and falls into default, which only breaks.
				if (onlyMaterialType) {
					this.getModel().setValue("ismaterialdetail", false);
					this.getView().setEnable(false, new String[]{"ismaterialdetail"});
				}else {
					this.getView().setEnable(true, new String[]{"ismaterialdetail"});
				}
			default:
				break;
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		// 校验必录项
		List<String> pros = Lists.newArrayList(new String[]{"org", "costaccount", "curperiod", "cmpperiod", "materialgrpstd"});
		boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
		if (!isPass) {
			this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProPeriodCostCmpAnalRptPlugin_3",
					"macc-aca-report", new Object[0]));
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		// 获取操作标识
		String operateKey = source.getOperateKey();
		// 核算组织
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		// Without an org, no permission check is made at all, so export proceeds on the base
		// behavior alone.
		if (CadEmptyUtils.isEmpty(org)) {
			return;
		}
		// 报表引出
		if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
			// Both export keys are checked against this report's permission item for the chosen
			// org. A missing permission cancels the operation with an error.
			if (!PermItemCheckHelper.isPerm("aca_properiodcostcmpanal", "47150e89000000ac", org.getLong("id"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("无引出权限，请联系管理员。",
						"ProPeriodCostCmpAnalRptPlugin_4", "macc-aca-report", new Object[0]));
				args.setCancel(true);
			}
		}

	}

	/**
	 * Fills curperiod with the cost account's current period, cmpperiod with the period before it,
	 * and currency from the cost account. When there is no account or no current period, all three
	 * are cleared together, so they never refer to different accounts.
	 */
	private void setPeriodAndCurrency() {
		DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
		if (CadEmptyUtils.isEmpty(costAccountObj)) {
			this.getModel().setValue("curperiod", null);
			this.getModel().setValue("cmpperiod", null);
			this.getModel().setValue("currency", null);
		}else {
			Long costAccountId = costAccountObj.getLong("id");
			DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
			if (curPeriod == null) {
				this.getModel().setValue("curperiod", null);
				this.getModel().setValue("cmpperiod", null);
				this.getModel().setValue("currency", null);
			} else {
				this.getModel().setValue("curperiod", curPeriod);
				DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(curPeriod.getPkValue());
				// The comparison period defaults to the previous period but stays editable through
				// its own lookup.
				this.getModel().setValue("cmpperiod", prePeriod);
				this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
			}
		}
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// 处理物料分类及产品字段值
		ReportUtils.clearFileNameValue(CLEAR_STR_MAT, rowData, CLEAR_STR_MAT);
		ReportUtils.clearFileNameValue(CLEAR_PRODUCT_ARR, rowData, CLEAR_PRODUCT_ARR);
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		// Columns are visited in place, and hiding only flags each column, so the list itself is
		// never changed.
		List<AbstractReportColumn> cols = e.getColumns();
		Iterator<AbstractReportColumn> it = cols.iterator();
		List<String> proHideFields = new ArrayList<>(Arrays.asList(PRO_STR));
		List<String> eleHideFields = new ArrayList<>(Arrays.asList(ELE_STR));
		List<String> onlyMatHideFields = new ArrayList<>(Arrays.asList(ONLYMAT_STR));
		List<String> unMatHideFields = new ArrayList<>(Arrays.asList(UN_MAT_STR));

		Boolean isElementDetail = getModel().getDataEntity().getBoolean("iselementdetail");
		Boolean isMaterialDetail = getModel().getDataEntity().getBoolean("ismaterialdetail");
		Boolean onlyMaterialType = this.getModel().getDataEntity().getBoolean("onlymaterialtype");
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ReportColumn) {
				ReportColumn reportColumn = ((ReportColumn) obj);
				String key = reportColumn.getFieldKey();
				// For top-level columns: with material detail on, only the UN_MAT_STR columns
				// hide. Otherwise element detail off hides PRO_STR, and element detail on hides
				// ELE_STR. Example: element on, material off hides "material" but keeps "element".
				if (isMaterialDetail){
					// 展开物料时，隐藏的字段列
					if (unMatHideFields.contains(key)) {
						reportColumn.setHide(true);
					}
				} else {
					// 不展开元素时，隐藏的字段列
					if (!isElementDetail) {
						if (proHideFields.contains(key)) {
							reportColumn.setHide(true);
						}
					}else{
						// 展开元素时，隐藏的字段列
						if (isElementDetail && !isMaterialDetail) {
							if (eleHideFields.contains(key)) {
								reportColumn.setHide(true);
							}
						}
					}
				}
				// Applied after the detail rules, so in only-material-type mode the product
				// columns hide whatever the detail switches say.
				if (onlyMaterialType) {
					// 只显示物料类型时，隐藏的字段列
					if (onlyMatHideFields.contains(key)) {
						reportColumn.setHide(true);
					}
				}
			}else{
				// Children of column groups follow only the element rules: with material detail
				// on, nothing in a group is hidden, and UN_MAT_STR and ONLYMAT_STR are not applied
				// to group children.
				if (obj instanceof ReportColumnGroup) {
					ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
					List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
					for (int index = 0; index < reportColumns.size(); index++){
						Object column = reportColumns.get(index);
						if(column instanceof ReportColumn){
							ReportColumn col = (ReportColumn) column;
							String key = col.getFieldKey();
							// 不展开元素时，隐藏的字段列
							if (!isElementDetail) {
								if (proHideFields.contains(key)) {
									col.setHide(true);
								}
							}else{
								// 展开元素时，隐藏的字段列
								if (isElementDetail && !isMaterialDetail) {
									if (eleHideFields.contains(key)) {
										col.setHide(true);
									}
								}
							}
						}
					}

				}
			}
		}
		// Refreshes the report grid so the hidden flags take effect.
		this.getView().updateView("reportlistap");

	}
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// The log entry uses the localized operation text "query" and the report's title, together
		// with the entity key and current model, for WriteLogUtils.
		String opType = ResManager.loadKDString("查询", "ProPeriodCostCmpAnalRptPlugin_5",
				"macc-aca-report", new Object[0]);
		String checkType = ResManager.loadKDString("产品期间成本对比分析", "ProPeriodCostCmpAnalRptPlugin_6",
				"macc-aca-report", new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_properiodcostcmpanal",
				this.getModel());
	}

	/**
	 * Clears every field whose valid choices depend on the org, so no value from the old org
	 * survives. Called before setCostAccount picks a new default.
	 */
	private void setOther() {
		this.getModel().setValue("costcenter", null);
		this.getModel().setValue("costaccount", null);
		this.getModel().setValue("curperiod", null);
		this.getModel().setValue("cmpperiod", null);
		this.getModel().setValue("products", null);
		this.getModel().setValue("currency", null);
		this.getModel().setValue("mulmaterialgroup", null);
	}

	private void setCostAccount() {
		Object org =this.getModel().getValue("org");
		if (org == null) {
			return;
		} else {
			// The helper returns the org's default cost account id for app "aca". A returned 0
			// clears the field instead of setting it.
			Long costAccountId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject)org).getLong("id"),"aca");
			if (costAccountId != 0L) {
				this.getModel().setValue("costaccount", costAccountId);
			} else {
				this.getModel().setValue("costaccount", null);
			}

			// The view is refreshed explicitly so the chosen or cleared account shows at once.
			this.getView().updateView("costaccount");
		}
	}

	/**
	 * Fills org only when it is empty. It uses the request context's current org, and only when
	 * that org passes checkOrgFunction with "10" and is also among the orgs allowed for this
	 * entity; otherwise org stays empty.
	 */
	private void setOrg() {
		if (this.getModel().getValue("org") != null) {
			return;
		} else {
			Long orgId = RequestContext.get().getOrgId();
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
			if (!isAccounting) {
				return;
			} else {
				List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId());
				if (orgIds.contains(orgId)) {
					this.getModel().setValue("org", orgId);
					this.getView().updateView("org");
				}
			}
		}
	}
}
