/*
 * Drives the filter panel of a cost report: it narrows each lookup (F7) list to the chosen
 * accounting organisation, cost account, period range and material classification, and turns the
 * filled-in panel into a CostSumParam for the query. Lookups follow two chains of fields: org,
 * then cost account, then start period, then end period; and material group standard, then groups,
 * then materials. Most listeners cancel their lookup with a tip while the parent field is empty.
 * On opening, defaults come either from the user's current org or from a JSON "custparam" passed
 * by the caller, and in the second case the search runs right after binding. verifyQuery checks
 * required fields and period order, then stores the built CostSumParam in the query's custom
 * params; export operations are gated by a per-org permission check, and each finished query
 * writes an operation log.
 */
package kd.macc.aca.report.costsum;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Report form plugin whose state lives entirely in the form model; every handler reads the current
 * field values through getModel() rather than keeping its own copies.
 */
public class CostSumRptPlugin extends AbstractReportFormPlugin{
	
	/**
	 * Log service fetched once when the plugin instance is created and reused by afterQuery for
	 * every operation-log entry.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	
	/**
	 * Returns the name of the model's data entity type; OrgHelper.getCurrAccountOrg uses it to
	 * work out which accounting orgs the current user may see on this form.
	 */
	protected String getBillEntityId(){
		return this.getView().getModel().getDataEntityType().getName();
	}
	
	/**
	 * Wires one before-F7 listener per filter field. Each listener runs just before its lookup
	 * list opens and appends QFilters to that list's filter parameter, so the filters apply only
	 * to that single opening and reflect the field values at that moment.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The "commonfs" filter grid serves several fields, so one listener branches on the field
		// name prefix; fields starting with neither prefix get no extra filter.
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
        filterGrid.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            String fieldName = beforeF7SelectEvent.getFieldName();
            List<QFilter> qFilters = beforeF7SelectEvent.getQfilters();
            Object org = getModel().getValue("org");
            // Cost centers are limited by their accountorg: equal to the chosen org when one is
            // set, otherwise to any org in the user's current accounting orgs. The orgduty filter
            // is added in both cases.
            if(fieldName.startsWith("costcenter")) {
                QFilter showOrgDutyFilter = new QFilter("orgduty","=", 4L);
                if(org != null) {
                	QFilter calorgsFilter = new QFilter("accountorg","=",((DynamicObject)org).getLong("id"));
                	qFilters.add(calorgsFilter);
                }else {
                	List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());	
                    QFilter calorgsFilter = new QFilter("accountorg","in",orgIds);
                    qFilters.add(calorgsFilter);
                }
                qFilters.add(showOrgDutyFilter);
            }else if(fieldName.startsWith("costobject")) {
            	if(org != null) {
                	QFilter calorgsFilter = new QFilter("org","=",((DynamicObject)org).getLong("id"));
                	qFilters.add(calorgsFilter);
            	}else {
                	List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());	
                    QFilter calorgsFilter = new QFilter("org","in",orgIds);
                    qFilters.add(calorgsFilter);
            	}
            }
        } );
        // 带出核算组织过滤
        BasedataEdit orgInput = getControl("org");
        // The org lookup offers only the ids returned by getCurrAccountOrg, the same list that
        // setOrg checks the user's default org against.
        orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
        	List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());	
        	ListShowParameter p = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = p.getListFilterParameter();
            QFilter qfId = new QFilter("id","in",orgIds);
            List<QFilter> list = filterParameter.getQFilters();
            list.add(qfId);
        } );
        // 成本账簿
        BasedataEdit costAccount = getControl("costaccount");
        // Cost accounts need an org; without one the lookup is cancelled with a tip asking for the
        // accounting org first, so the list never opens unfiltered.
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
	            DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");
            	if (org == null) {
            		this.getView().showTipNotification(
            				ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report", new Object[0]));
            		beforeF7SelectEvent.setCancel(true);
            		return;
            	}
	            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
	            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				// The enabled-cost-account filter is built per org for the "aca" application, so
				// switching org changes which accounts the list offers.
				Long acctOrgId = org.getLong("id");
				// 按核算组织过滤已启用的成本账簿
				qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, "aca"));
        });
        // 成本中心过滤
        BasedataEdit costcenter = getControl("mulcostcenter");
        // The cost-center list is restricted to the chosen org through accountorg and to orgduty
        // 4, matching the rule the commonfs grid applies when an org is set.
        costcenter.addBeforeF7SelectListener(beforeF7SelectEvent ->{
	            DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");
            	if (org == null) {
            		this.getView().showTipNotification(
            				ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report", new Object[0]));
            		beforeF7SelectEvent.setCancel(true);
            		return;
            	}
	            QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
	            QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
	            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
	            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(showOrgDutyFilter);
				qFilters.add(calorgsFilter);
        });
        // 成本对象过滤
        BasedataEdit mulcostobject = getControl("mulcostobject");
        // Cost objects are limited to the chosen org. When cost centers are already picked, the
        // list is narrowed further to objects whose costcenter is among them; with no centers
        // picked, every cost object of the org is offered.
        mulcostobject.addBeforeF7SelectListener(beforeF7SelectEvent ->{
	        DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");
	        DynamicObjectCollection costcenterDy = getModel().getDataEntity().getDynamicObjectCollection("mulcostcenter");
        	if (org == null) {
        		this.getView().showTipNotification(
        				ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report", new Object[0]));
        		beforeF7SelectEvent.setCancel(true);
        		return;
        	}
        	ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter calorgsFilter = new QFilter("org", "=", org.getLong("id"));
            qFilters.add(calorgsFilter);
            if(!CadEmptyUtils.isEmpty(costcenterDy)){
            	// Each row of a multi-basedata collection wraps the real record under
            	// "fbasedataid", so the id is read from that nested object; the same pattern is
            	// used in buildCostSumParam.
            	List<Long> collect = costcenterDy.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            	QFilter costCenterFilter =  new QFilter("costcenter", "in", collect);
            	qFilters.add(costCenterFilter);
            }
        });
        // 开始期间
        BasedataEdit startPeriod = getControl("startperiod");
        // The start period needs a cost account. The period list is narrowed by getPeriodFilter to
        // the account's period type and, when PeriodHelper reports a start period for the account,
        // to ids at or above that start period's id.
        startPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
	            DynamicObject costAccountDy = (DynamicObject) getModel().getValue("costaccount");
	            if (CadEmptyUtils.isEmpty(costAccountDy)) {
            		this.getView().showTipNotification(
            				ResManager.loadKDString("请先选择成本账簿。", "CostSumRptPlugin_1", "macc-aca-report", new Object[0]));
            		beforeF7SelectEvent.setCancel(true);
            		return;
	            }
	            QFilter periodFilter = getPeriodFilter(costAccountDy);
	            DynamicObject enablePeriod = PeriodHelper.getStartPeriod(costAccountDy.getLong("id"));
	            // The enable-period bound is chained onto the period filter, so it only applies if
	            // a period filter exists.
	            if (periodFilter != null) {
	            	if (enablePeriod != null) {
	            		periodFilter.and(new QFilter("id", ">=", enablePeriod.getLong("id")));
	            	}
	            	ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
	            	ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
	            	List<QFilter> qFilters = listFilterParameter.getQFilters();
	            	qFilters.add(periodFilter);
	            }
        });
        // 结束期间
        BasedataEdit endPeriod = getControl("endperiod");
        // The end period needs a start period. It reuses getPeriodFilter on the current cost
        // account and adds id >= start period id, so the list offers no period before the chosen
        // start.
        endPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
	            DynamicObject startPer =  (DynamicObject) getModel().getValue("startperiod");
	            if (CadEmptyUtils.isEmpty(startPer)) {
            		this.getView().showTipNotification(
            				ResManager.loadKDString("请先选择开始期间。", "CostSumRptPlugin_2", "macc-aca-report", new Object[0]));
            		beforeF7SelectEvent.setCancel(true);
            		return;
	            }
	            DynamicObject costAccountDy = (DynamicObject) getModel().getValue("costaccount");
	            QFilter periodFilter = getPeriodFilter(costAccountDy);
	            if (periodFilter != null) {
	            	// The period range bound compares record ids, which assumes later periods
	            	// carry larger ids; verifyQuery relies on the same ordering.
	            	periodFilter.and(new QFilter("id", ">=", startPer.get("id")));
	            	ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
	            	ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
	            	List<QFilter> qFilters = listFilterParameter.getQFilters();
	            	qFilters.add(periodFilter);
	            }
        });
        //物料分类标准过滤
        BasedataEdit materialgrpstd = getControl("materialgrpstd");
        // Material group standards are fetched from the "bd" IMasterDataStandardService for the
        // bd_material entity and a single-element org list. The returned id set becomes an id-in
        // filter on the lookup list.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");
        	if (org == null) {
        		this.getView().showTipNotification(
        				ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report", new Object[0]));
        		beforeF7SelectEvent.setCancel(true);
        		return;
        	}
        	List<Long> createOrgIds = new ArrayList<Long>(1);
        	createOrgIds.add(org.getLong("id"));
        	Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[] { "bd_material", createOrgIds, Boolean.TRUE });
        	QFilter idFilter = new QFilter("id", "in", ids);
        	ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        	ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        	List<QFilter> qFilters = listFilterParameter.getQFilters();
        	qFilters.add(idFilter);
        });
        //物料分类过滤
        MulBasedataEdit mulmaterialgroup = getControl("mulmaterialgroup");
        // The group lookup needs both a standard and an org, and checks them in that order, so
        // with both empty the user is asked for the standard first.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent ->{
        	DynamicObject materialgrpstdObj =  (DynamicObject) getModel().getValue("materialgrpstd");
        	if (materialgrpstdObj == null) {
        		this.getView().showTipNotification(
        				ResManager.loadKDString("请先选择物料分类标准。", "CostSumRptPlugin_3", "macc-aca-report", new Object[0]));
        		beforeF7SelectEvent.setCancel(true);
        		return;
        	}
        	DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");
        	if (org == null) {
        		this.getView().showTipNotification(
        				ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report", new Object[0]));
        		beforeF7SelectEvent.setCancel(true);
        		return;
        	}
				List<Long> createOrgIds = new ArrayList<Long>(1);
				createOrgIds.add(org.getLong("id"));
				// Unlike the standard lookup, this service call returns a ready-made QFilter for
				// the groups of the chosen standard usable by the org, and the code adds it to the
				// list as is.
				QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
						"IMasterDataStandardService", "getGroupByOrgs", new Object[] { "bd_material", createOrgIds,
								materialgrpstdObj.getPkValue(), false });
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
				qFilters.add(serviceResponse);
				// The org list and the standard id are also passed to the list form as custom
				// params under "useOrgs" and "groupStandard". setCustomParams is called before
				// setCustomParam so that the single groupStandard entry is not lost.
				Map<String, Object> params = new HashMap<String, Object>(2);
				params.put("useOrgs", createOrgIds);
				listShowParameter.setCustomParams(params);
				listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
				listShowParameter.setF7ClickByFilter(false);
        });
        //物料编码过滤
        BasedataEdit mulmaterial = getControl("mulmaterial");
        // Materials are always limited by the org's base filter. The group filter is added only
        // when a standard is set and groups are picked or the standard id differs from
        // 730148448254487552. With no standard, or no groups and that standard, only the base
        // filter applies.
        mulmaterial.addBeforeF7SelectListener(beforeF7SelectEvent ->{
        	 DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");
        	if (org == null) {
        		this.getView().showTipNotification(
        				ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report", new Object[0]));
        		beforeF7SelectEvent.setCancel(true);
        		return;
        	}
        	Set<Long> orgSet = new HashSet<Long>(16);
        	orgSet.add(org.getLong("id"));
        	DynamicObjectCollection mulmaterialGroup =  (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
        	DynamicObject materialGroupStandard =  (DynamicObject) getModel().getValue("materialgrpstd");
        	ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        	ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        	List<QFilter> qFilters = listFilterParameter.getQFilters();
        	qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<Long>(orgSet)));
        	if (materialGroupStandard != null && (!CollectionUtils.isEmpty(mulmaterialGroup) || materialGroupStandard.getLong("id") != 730148448254487552l)) {
				qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, false, materialGroupStandard));
            }
        });
        BasedataEdit submaterialf = getControl("submaterialf");
        // Sub-material lookups get only the org-level material base filter, with no classification
        // filter, unlike the mulmaterial lookup.
        submaterialf.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostSumRptPlugin_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
            }
        	Long orgId = org.getLong("id");
        	ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        	ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        	List<QFilter> qFilters = listFilterParameter.getQFilters();
        	qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
        });
	}
	
	/**
	 * After a fresh model is created, the common filter grid is trimmed to the allowed columns
	 * before the user sees it.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	// 如果commonfs有过滤，保留costcenter,costobject,material,matversion,auxpty过滤
    	resetFilterGrid();
    }
    
    /**
     * Rebuilds the filter-grid column list, keeping each column whose field name passes filterGrid
     * and dropping the rest, then writes the reduced list back to the grid.
     */
    private void resetFilterGrid() {
    	FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
        	fieldName = (String)info.get("fieldName");
    		if (filterGrid(fieldName)) {
    			cols.add(info);
    		}
    	}
    	filterGrid.setFilterColumns(cols);
    }
    
    /**
     * Keeps a column only if the part of its field name before the first dot is one of five
     * allowed roots. For example, "material.number" gives "material" and is kept, while "org.name"
     * gives "org" and is removed. A name without a dot is tested whole.
     */
    private boolean filterGrid(String fieldName) {
    	String[] split = fieldName.split("\\.");
    	Set<String> showPros = new HashSet<>(16);
    	showPros.add("costcenter");
    	showPros.add("costobject");
    	showPros.add("material");
    	showPros.add("matversion");
    	showPros.add("auxpty");
    	return showPros.contains(split[0]);
    }
    
    /**
	 * 校验导出权限
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Runs the base-class handling first; the permission check below can then still cancel the
		// operation.
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// 判断是否具备导出权限
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// With no org chosen, the method returns at once, so no export check is made and the
		// operation goes ahead unchanged.
		if (CadEmptyUtils.isEmpty(org)) {
			return;
		}
        // Both the normal and the synchronous export keys share the same permission item on the
        // aca_costsumquerynew entity for the chosen org; other operations are not checked here.
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            if (!permItemCheck("aca_costsumquerynew", "47150e89000000ac", "aca", org.getLong("id"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“成本计算单（横表）”的“引出”权限，请联系管理员。",
                    	"CostSumRptPlugin_4", "macc-aca-report", new Object[0]));
                    args.setCancel(true);
            }
        }
	}
	
	/**
	 * 校验用户对某一功能是否有权限，以及权限类型
	 * 
	 * @param entityName
	 *            实体标识
	 * @param permItemKey
	 *            权限ID
	 * @param appId
	 *            应用ID
	 * @param orgId
	 *            组织ID
	 * @return 是否有权限
	 */
	public boolean permItemCheck(String entityName, String permItemKey, String appId, Long orgId) {
			// Looks up, for the current user and the given app, entity and permission item, which
			// orgs hold the permission. Full-org permission passes at once; otherwise the answer
			// depends on whether orgId is in the returned set.
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityName, permItemKey);
            // 无部分组织权限，有全部组织权限
            if(rs.hasAllOrgPerm()) {
                return true;
            }
            // 有部分组织权限，且当前组织在有权限的组织范围内
            if(rs.getHasPermOrgs().contains(orgId)) {
                return true;
            }
            // 无部分组织权限，没有全部组织权限
            return false;
	}
	
	/**
	 * Keeps dependent fields consistent after a field changes: clearing or defaulting downstream
	 * values and checking period order.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		// Changing org first clears every org-dependent field, including the cost account, then
		// defaults a cost account for the new org. The order matters: reversing it would wipe the
		// account just set.
		case "org":
			// 设置其他过滤项的值为空
			setOther();
			// 根据核算组织带出成本账簿
			setCostAccount();
			break;
		case "costaccount":
			// 带入当前期间和币别
			setPeriodAndCurrency();
			break;
		// When the new start period lies after the end period according to
		// PeriodHelper.compare2period, the end period is moved to the start period, so the range
		// becomes a single period instead of being rejected.
		case "startperiod":
			DynamicObject startPeriodDy = getModel().getDataEntity().getDynamicObject("startperiod");
			DynamicObject endPeriodDy = getModel().getDataEntity().getDynamicObject("endperiod");
			if (startPeriodDy == null || endPeriodDy == null) {
				return;
			}
			if (PeriodHelper.compare2period(startPeriodDy, endPeriodDy) > 0) {
				getModel().setValue("endperiod",startPeriodDy);
			}
			break;
		// For the end period the range is not corrected; the user only gets a tip that the end
		// must not be before the start, and both values stay as entered until verifyQuery rejects
		// them.
		case "endperiod":
			DynamicObject startPeriod = getModel().getDataEntity().getDynamicObject("startperiod");
			DynamicObject endPeriod = getModel().getDataEntity().getDynamicObject("endperiod");
			if (startPeriod == null || endPeriod == null) {
				return;
			}
			if (PeriodHelper.compare2period(startPeriod, endPeriod) > 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("结束期间要大于等于开始期间。", "CostSumRptPlugin_5", "macc-aca-report", new Object[0]));
				return;
			}
			break;
		// A new standard invalidates any picked groups, so they are cleared; a new group selection
		// likewise clears picked materials below.
		case "materialgrpstd":
			getModel().setValue("mulmaterialgroup", null);
	        break;
		case "mulmaterialgroup":
			getModel().setValue("mulmaterial", null);
	        break;
		default:
			break;
		}
	}
	
	/**
	 * Clears eight fields that depend on the org: cost centers, cost account, both periods,
	 * materials, currency, material groups and cost objects. The material group standard and
	 * sub-materials are left as they are.
	 */
	private void setOther() {
	      getModel().setValue("mulcostcenter",null);
	      getModel().setValue("costaccount",null);
	      getModel().setValue("startperiod",null);
	      getModel().setValue("endperiod",null);
	      getModel().setValue("mulmaterial",null);
	      getModel().setValue("currency",null);
	      getModel().setValue("mulmaterialgroup",null);
	      getModel().setValue("mulcostobject",null);
	}
	
	/**
	 * With no cost account, both periods and the currency are cleared. Otherwise the account's
	 * current period becomes both the start and the end, so a default query covers exactly one
	 * period, and the currency comes from the account.
	 */
	private void setPeriodAndCurrency() {
	      DynamicObject costAccountObj = (DynamicObject)getModel().getValue("costaccount");
	      if (CadEmptyUtils.isEmpty(costAccountObj)) {
		      getModel().setValue("startperiod",null);
		      getModel().setValue("endperiod",null);
		      getModel().setValue("currency",null);
	      } else {
	    	  Long costAccountId = costAccountObj.getLong("id");
	    	  DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		      getModel().setValue("startperiod",curPeriod);
		      getModel().setValue("endperiod",curPeriod);
		      getModel().setValue("currency",CurrencyHelper.getCurrency(costAccountObj));
	      }
	}
	
	/**
	 * Sets the panel defaults before the form is bound to the view. Without a "custparam" string,
	 * defaults come from the user's context. With one, the string is parsed as JSON and its
	 * "orgId" and "costAccountId" values are written directly into the fields.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("custparam");
        if(CadEmptyUtils.isEmpty(openParamStr)){
        	setOrg();
        	Object costaccount = getModel().getValue("costaccount");
        	// A cost account already on the model is kept; only an empty one triggers defaulting
        	// of the account and then of its periods and currency.
        	if (costaccount == null) {
        		setCostAccount();
        		setPeriodAndCurrency();
        	}
        } else {
        	JSONObject calcParamJs = JSON.parseObject(openParamStr);
        	Object org = calcParamJs.get("orgId");
        	if (org != null) {
        		// 设置核算组织
        		getModel().setValue("org", org);
        	}
        	Object costAccount = calcParamJs.get("costAccountId");
        	if (costAccount != null) {
        		getModel().setValue("costaccount", costAccount);
        	}
        	// Periods and currency are derived from whatever cost account ended up in the model;
        	// if the JSON carried no costAccountId, this clears them.
        	setPeriodAndCurrency();
        }
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("custparam");
        // Only a panel opened with "custparam" starts the search automatically, using the filters
        // placed into the model by beforeBindData.
        if(!CadEmptyUtils.isEmpty(openParamStr)) {
    		ReportFilter filter = this.getControl("reportfilterap");
    		filter.search();
        }
	}
	
	/**
	 * Does nothing without an org. Otherwise it asks AcaCostAccountHelper for the org's cost
	 * account in "aca". That account is set when the result is non-empty per CadEmptyUtils, and
	 * cleared when empty. The view is refreshed either way.
	 */
	private void setCostAccount() {
		Object org = getModel().getValue("org");
		if (org == null) {
			return;
		}
		long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject)org).getLong("id"), "aca");
		if (!CadEmptyUtils.isEmpty(Long.valueOf(mainBookId))) {
			// 设置成本账簿
			getModel().setValue("costaccount", mainBookId);
		} else {
			getModel().setValue("costaccount", null);
		}
		getView().updateView("costaccount");
	}
	
	/**
	 * Fills the org only while it is empty, using the request's current org. It applies that org
	 * only if checkOrgFunction(orgId, "10") holds and the org is among the user's current
	 * accounting orgs; otherwise the field stays empty.
	 */
	private void setOrg() {
		// 设置核算组织
        if (getModel().getValue("org") == null) {
          Long orgId = RequestContext.get().getOrgId();
          boolean isAccounting =OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
          if (!isAccounting)
            return; 
          
          List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
          if (orgIds.contains(orgId)) {
            getModel().setValue("org", orgId);
            getView().updateView("org");
          } 
        }
	}
	
	/**
	  * 校验查询条件
	  * @param queryParam
	  * @return 是否通过校验
	  */
	 @Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The material group standard is required along with org, cost account and both periods.
		// Any gap stops the query with a single generic tip, before the period order is checked.
		List<String> pros = Lists.newArrayList("org", "costaccount", "startperiod", "endperiod","materialgrpstd");
		boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
		if (!isPass) {
			this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CostSumRptPlugin_6", "macc-aca-report", new Object[0]));
			return false;
		}
		// 结束期间要大于等于开始期间校验
		Long startPeriod = getModel().getDataEntity().getDynamicObject("startperiod").getLong("id");
		Long endPeriod = getModel().getDataEntity().getDynamicObject("endperiod").getLong("id");
		if (startPeriod > endPeriod ) {
			this.getView().showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。", "CostSumRptPlugin_5", "macc-aca-report", new Object[0]));
			return false;
		}
		// The built parameter is stored in the query's custom params under CostSumParam's full
		// class name, and only then is the base verification allowed to decide.
		CostSumParam costSumParam = buildCostSumParam(getModel().getDataEntity());
		getQueryParam().getCustomParam().put(CostSumParam.class.getName(), costSumParam);
		return super.verifyQuery(queryParam);
	}
	
	/**
	 * Copies each filled panel field into a CostSumParam. Empty fields leave their setter
	 * uncalled, so the parameter keeps its own defaults, except for the material ids and the
	 * display count handled below.
	 */
	private CostSumParam buildCostSumParam(DynamicObject dataEntity) {
		CostSumParam costSumParam = new CostSumParam();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if (!CadEmptyUtils.isEmpty(org)) {
			costSumParam.setOrgId(org.getLong("id"));
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (!CadEmptyUtils.isEmpty(costAccount)) {
			costSumParam.setCostAccountId(costAccount.getLong("id"));
		}
		DynamicObject currency = dataEntity.getDynamicObject("currency");
		if (!CadEmptyUtils.isEmpty(currency)) {
			costSumParam.setCurrencyId(currency.getLong("id"));
		}
		DynamicObject startperiod = (DynamicObject) getModel().getValue("startperiod");
	    DynamicObject endperiod = (DynamicObject) getModel().getValue("endperiod");
	    // The period list covers every period from start to end as resolved by PeriodHelper; it is
	    // set only when both ends are present.
	    if (!CadEmptyUtils.isEmpty(startperiod) && !CadEmptyUtils.isEmpty(endperiod)) {
	    	costSumParam.setPeriodIds(PeriodHelper.getStart2EndAllPeriodIds(startperiod, endperiod));
	    }
	    DynamicObjectCollection costcenter = (DynamicObjectCollection)getModel().getValue("mulcostcenter");
	    if (!CadEmptyUtils.isEmpty(costcenter)) {
			List<Long> collect = costcenter.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			costSumParam.setCostCenterId(collect);
	    }
	    DynamicObjectCollection costObjectCollection = (DynamicObjectCollection)getModel().getValue("mulcostobject");
	    if (!CadEmptyUtils.isEmpty(costObjectCollection)) {
	    	List<Long> collect = costObjectCollection.stream().map(costObject -> costObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
	    	costSumParam.setCostObjectIds(collect);
	    }
	    DynamicObject materialgrpstd = (DynamicObject) getModel().getValue("materialgrpstd");
	    if (!CadEmptyUtils.isEmpty(materialgrpstd)) {
	    	costSumParam.setMaterialGrpStdId(materialgrpstd.getLong("id"));
	    }
	    DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection)getModel().getValue("mulmaterialgroup");
	    if (!CadEmptyUtils.isEmpty(mulmaterialgroup)) {
	    	List<Long> collect = mulmaterialgroup.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			costSumParam.setMulMaterialGroupId(collect);
	    }
	   DynamicObjectCollection mulmaterial = (DynamicObjectCollection)getModel().getValue("mulmaterial");
	   // Starts as an empty list so that, when no materials are picked, an empty list rather than
	   // null can still be passed on below.
	   List<Long> mulmaterialIdList = new ArrayList<>(10);
	   if (!CadEmptyUtils.isEmpty(mulmaterial)) {
		    mulmaterialIdList= mulmaterial.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
	   }
	   // Material ids are set only when a standard is present. Picked materials are used as is
	   // when no groups are chosen and either some materials are picked or the standard id equals
	   // the fixed value. Otherwise the ids come from MaterialGroupHelper for the chosen groups
	   // and standard. Example: no groups, three materials picked: the three ids are sent.
	   // Example: two groups picked: their classified ids are sent, and any picked materials are
	   // ignored.
	   if (materialgrpstd != null) {
		   if (CadEmptyUtils.isEmpty(mulmaterialgroup) && (!CadEmptyUtils.isEmpty(mulmaterialIdList)
				   || materialgrpstd.getLong("id") == 730148448254487552l)) {
  			costSumParam.setMaterialIds(mulmaterialIdList);
          } else {
				// The helper returns a set, which is copied into a list, so duplicate ids cannot
				// occur but the order is not fixed.
				Set<Long> classifiedMaterialId = MaterialGroupHelper.getClassifiedMaterialId(mulmaterialgroup, false, materialgrpstd);
				costSumParam.setMaterialIds(new ArrayList<Long>(classifiedMaterialId));
          }
	   }
	   String reportcontent = (String) getModel().getValue("reportcontent");
	     if (!CadEmptyUtils.isEmpty(reportcontent)) {
	    	costSumParam.setReportContent(reportcontent);
	     }
	     DynamicObjectCollection submaterial = (DynamicObjectCollection)getModel().getValue("submaterialf");
	     if (!CadEmptyUtils.isEmpty(submaterial)) {
	    	List<Long> collect = submaterial.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			costSumParam.setSubMaterialIds(collect);
	     }
	     // The value is unboxed straight to int before the emptiness check. When CadEmptyUtils
	     // reports the count empty, 50 is used instead.
	     int showcount = (Integer) getModel().getValue("showcount");
	     if (!CadEmptyUtils.isEmpty(Integer.valueOf(showcount))) {
	    	 costSumParam.setShowCount(showcount);
	     }else {
	    	 costSumParam.setShowCount(50);
	     }
		return costSumParam;
	}

  	/**
  	 * Builds the period-list filter for a cost account. It reads one cal_sysctrlentity row whose
  	 * entry links that account and takes the period type from its calculation policy. Adjustment
  	 * periods are excluded in both branches.
  	 */
  	protected QFilter getPeriodFilter(DynamicObject costAccount) {
  		Long costAccId = costAccount.getLong("id");
  		QFilter sysCtrlFilter = new QFilter("entry.costaccount", "=", costAccId);
  		DynamicObject cal_sysctrlentity = QueryServiceHelper.queryOne("cal_sysctrlentity",
  				"entry.costaccount.id acctid,entry.costaccount.name acctname, entry.calpolicy.periodtype periodtype",
  				sysCtrlFilter.toArray());
  		// Without a matching control row, any period with a period type above 0 is allowed instead
  		// of one specific type.
  		if (cal_sysctrlentity == null) {
  			return new QFilter("periodtype", ">", 0L).and(new QFilter("isadjustperiod", "=", false));
  		} else {
  			return new QFilter("periodtype", "=", cal_sysctrlentity.getLong("periodtype"))
  					.and(new QFilter("isadjustperiod", "=", false));
  		}
  	}
  	
  	/**
  	 * Only delegates to the base class; rows are not altered here.
  	 */
  	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
	}
	
	/**
	 * After each query an operation log entry is written with a localized "query" operation name
	 * and a report-specific description, logged against the aca_prosumcostquery entity and the
	 * current model.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "CostSumRptPlugin_7", "macc-aca-report", new Object[0]);
		String checkType = ResManager.loadKDString("成本计算单（横向）查询",
                "CostSumRptPlugin_10", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_prosumcostquery", this.getModel());
	}
	
	/**
	 * Only delegates to the base class; the report columns are not changed by this plugin.
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
	}
}
