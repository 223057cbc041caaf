/*
 * Drives the query form of a horizontal product cost summary report. Each lookup field is limited
 * to values that fit the chosen accounting org, cost book, start period or material group
 * standard. A change to one field clears or resets the fields that depend on it. On load it picks
 * the user's org, that org's main cost book, the book's current period and currency, and the cost
 * element field. Before a query runs it checks required fields and period order. After the query
 * it clears period and product fields in the returned rows, hides product columns when only
 * material groups are shown, checks export permission and logs each query.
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
 * @Description 查询产品成本条件界面插件
 */
public class ProSumCostRptPlugin extends AbstractReportFormPlugin {

    /**
     * Log service passed to WriteLogUtils in afterQuery to record each query that completes.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * 要清理的字段
     */
    private static String[] CLEAR_STR_MAT = new String[] {"period"};

    /**
     * Product-related fields passed to ReportUtils.clearFileNameValue in processRowData, after the
     * period field list in CLEAR_STR_MAT.
     */
    private static String[] CLEAR_STR_ARR = new String[] {"material", "auxpty", "matversion"};

    /**
     * 仅按物料分类显示时隐藏的产品信息字段
     */
    private static String[] PUDUCT_FILEDS = new String[] {"material", "productname", "unit", "modelnum", "auxpty", "matversion"};

    /**
     * Uses the form's own entity name as the bill id. OrgHelper uses it, in both the org lookup
     * and setOrg, to work out which accounting orgs the user may pick.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        // Each handler registered here runs when its picker is about to open. It adds QFilters to
        // the picker's list filter, so it narrows what can be chosen but never changes a value
        // already set. Handlers that need the org stop the picker with a tip rather than opening
        // it unfiltered.
        super.registerListener(e);

        // 核算组织过滤
        BasedataEdit orgInput = this.getControl("org");
        orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 获取可选的核算组织
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());

            //设置组织过滤条件
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            // Restricts the org picker to the ids that OrgHelper returns for this form and app.
            QFilter qfId = new QFilter("id", "in", orgIds);
            filterParameter.getQFilters().add(qfId);
        });

        // 成本账簿--核算组织已启用的账簿
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Books are only meaningful per org, so the picker is refused until an org is chosen.
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            Long acctOrgId = org.getLong("id");
            // Offers only the books that StartCostHelper reports as enabled for this org in the
            // aca app.
            qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, "aca"));
        });

        // 成本中心过滤
        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            //成本中心：组织范围为当前核算组织  设置过滤当前核算的成本中心
            QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
            QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(showOrgDutyFilter);
            qFilters.add(calorgsFilter);
        });

        // 成本中心过滤
        MulBasedataEdit mulcostcenter = this.getControl("mulcostcenter");
        mulcostcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            //成本中心：组织范围为当前核算组织  设置过滤当前核算的成本中心
            QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
            QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(showOrgDutyFilter);
            qFilters.add(calorgsFilter);
        });

        // 开始期间过滤-根据成本账簿的期间类型进行过滤
        BasedataEdit startPeriod = this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject costAccountDy = (DynamicObject) this.getModel().getValue("costaccount");
            // A start period needs a cost book because the allowed period type is taken from the
            // book.
            if (CadEmptyUtils.isEmpty(costAccountDy)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProSumCostRptPlugin_1", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // StartCostHelper builds the period type filter from the app id, the org id and the
            // cost book id.
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), org.getLong("id"), costAccountObj.getLong("id")));
        });

        // 结束期间过滤-根据成本账簿的期间类型进行过滤
        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject startPer = (DynamicObject) this.getModel().getValue("startperiod");
            // The end period lookup checks only that a start period is set, then reads the book
            // and the org from the model.
            if (CadEmptyUtils.isEmpty(startPer)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择开始期间。", "ProSumCostRptPlugin_2", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Offers only periods whose id is not below the start period's id. For example, a
            // start period with id 100 limits the choice to ids 100 and above, further narrowed to
            // the book's period type.
            qFilters.add(new QFilter("id", ">=", startPer.get("id")));
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), org.getLong("id"), costAccountObj.getLong("id")));
        });

        // 物料分类标准过滤
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList(1);
            createOrgIds.add(org.getLong("id"));
            // Asks the bd master data service for the group standards usable for materials of this
            // org, passing a one-element org list. Only the returned ids are offered.
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupStandardByOrgs", new Object[] {"bd_material", createOrgIds, Boolean.TRUE});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        // 物料分类过滤
        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            // The standard is checked before the org, so when both are empty the user is first
            // asked for the standard.
            if (materialgrpstdObj == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProSumCostRptPlugin_3", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList(1);
            createOrgIds.add(org.getLong("id"));
            // The service returns a ready QFilter for the groups under the chosen standard for
            // this org. The same org list and standard id are also handed to the picker as custom
            // params.
            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupByOrgs", new Object[] {"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.FALSE});
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            Map<String, Object> params = new HashMap(2);
            params.put("useOrgs", createOrgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });

        BasedataEdit products = this.getControl("products");
        // Products always get the base material filter for the chosen org. A group filter is added
        // on top only in the case tested below.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProSumCostRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 根据选择的核算组织，去进行过滤来源于自身的组织数据
            Set<Long> orgSet = new HashSet<>(16);
            orgSet.add(org.getLong("id"));

            // 控制物料分类过滤
            DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
            DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");

            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));

            // 选择了物料分类，或分类标准不是该固定标准时，按物料分类过滤
            if (!CollectionUtils.isEmpty(mulmaterialGroup)
                    || materialGroupStandard != null && materialGroupStandard.getLong("id") != 730148448254487552L) {
                // Runs when at least one group is picked or a standard other than the fixed id is
                // chosen. Otherwise products are filtered only by the org-based base filter.
                qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, false, materialGroupStandard));
            }
        });
    }

    /**
     * 查询进行导出文件  是否有权限
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the two export operation keys are checked here; other operations pass through
        // unchanged.
        final FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // With no org chosen the method returns before the permission check.
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        // Permission is tested for the report entity and the given permission item against the
        // chosen org id. When it fails, the export is cancelled with an error notification.
        if (("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey))
                && !PermItemCheckHelper.isPerm("aca_prosumcostquery", "47150e89000000ac", org.getLong("id"))) {
            getView().showErrorNotification(ResManager.loadKDString("无“产品成本汇总表（横向）查询”的“引出”权限，请联系管理员。",
                    "ProSumCostRptPlugin_4", "macc-aca-report", new Object[0]));
            args.setCancel(true);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Each case keeps the dependent fields consistent with the field that just changed. The
        // order of calls inside a case matters where a later step reads a value an earlier one
        // wrote.
        final String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // Clears every org-dependent field first, then loads the new org's main book, so the
            // book is never left pointing at the old org.
            case "org":// 核算组织
                // 组织变更，清空相关字段数据
                setOther();
                // 成本账簿-设置核算组织的主账簿
                setCostAccount();
                break;
            // A new book resets both periods to its current period and sets its currency, then
            // shows or hides the subitem checkbox for that book.
            case "costaccount":// 成本账簿
                // 成本账簿变更后，设置当前期间、本位币
                setPeriodAndCurrency();
                setViewSubItem();
                break;
            case "startperiod":// 开始期间
                DynamicObject startPeriodDy = getModel().getDataEntity().getDynamicObject("startperiod");
                DynamicObject endPeriodDy = getModel().getDataEntity().getDynamicObject("endperiod");
                if (startPeriodDy == null || endPeriodDy == null) {
                    return;
                }
                // A positive result means the start period is later than the end period. In that
                // case the end period is pulled up to the start, so moving the start past the end
                // leaves a one-period range.
                int result = PeriodHelper.compare2period(startPeriodDy, endPeriodDy);
                // 若用户修改了开始期间使得开始期间大于结束期间的话，则设置结束期间等于开始期间
                if (result > 0) {
                    getModel().setValue("endperiod", startPeriodDy);
                }
                break;
            case "endperiod":// 结束期间
                DynamicObject startPeriod = getModel().getDataEntity().getDynamicObject("startperiod");
                DynamicObject endPeriod = getModel().getDataEntity().getDynamicObject("endperiod");
                if (startPeriod == null || endPeriod == null) {
                    return;
                }
                int compareResult = PeriodHelper.compare2period(startPeriod, endPeriod);
                // Unlike a change to the start period, an end period that is too early is kept and
                // only warned about. verifyQuery then refuses the query until the order is fixed.
                if (compareResult > 0) {
                    getView().showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。", "ProSumCostRptPlugin_5", "macc-aca-report", new Object[0]));
                    return;
                }
                break;
            case "materialgrpstd":// 物料分类标准
                // Groups belong to a standard, so choosing another standard empties the group
                // selection.
                getModel().setValue("mulmaterialgroup", null);
                break;
            case "mulmaterialgroup":// 物料分类
                // Products may have been picked under the old group filter, so they are cleared
                // whenever the groups change.
                getModel().setValue("products", null);

                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
                // 控制分类层数是否可用
                if (mulmaterialGroup != null && mulmaterialGroup.size() > 1) {
                    getModel().setValue("level", null);
                    getView().setEnable(false, new String[] {"level"});
                } else {
                    getView().setEnable(true, new String[] {"level"});
                }
                break;
            case "elementlevel":// 成本项
                this.setDynamicContent();
                break;
            case "level":// 分类层数
                DynamicObjectCollection mulmaterialGroupObj = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
                Integer level = (Integer) getModel().getValue("level");
                // Rejects a nonzero level entered while several groups are selected and resets it.
                // A level of 0 passes.
                if (mulmaterialGroupObj != null && mulmaterialGroupObj.size() > 1 && level != 0) {
                    getView().showTipNotification(ResManager.loadKDString("物料分类多选时，不允许录入分类级次。", "ProSumCostRptPlugin_9", "macc-aca-report", new Object[0]));
                    getModel().setValue("level", null);
                    return;
                }
                break;
            default:
        }
    }

    /**
     * 组织变更后，设置其他控件的值
     */
    private void setOther() {
        // Empties the fields tied to the previous org. The group standard, level and single cost
        // center fields are not touched here.
        getModel().setValue("mulcostcenter", null);
        getModel().setValue("costaccount", null);
        getModel().setValue("startperiod", null);
        getModel().setValue("endperiod", null);
        getModel().setValue("products", null);
        getModel().setValue("currency", null);
        getModel().setValue("mulmaterialgroup", null);
    }

    /**
     * 设置当前期间、本位币
     */
    private void setPeriodAndCurrency() {
        // With no book, both periods and the currency are emptied. Otherwise both periods default
        // to the book's current period, which gives a one-period range.
        DynamicObject costAccountObj = (DynamicObject) getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
            getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            getModel().setValue("startperiod", curPeriod);
            getModel().setValue("endperiod", curPeriod);
            getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The org is set first because setCostAccount reads it.
        super.beforeBindData(e);
        // 核算组织
        setOrg();
        // 成本账簿
        Object costaccount = getModel().getValue("costaccount");

        // Defaults for book, periods and cost elements are filled only when the model has no book
        // yet, so a book already on the model keeps its periods.
        if (costaccount == null) {
            // 设置成本账簿（根据当前核算组织获取一个主账簿）
            setCostAccount();
            // 设置期间、本位币
            setPeriodAndCurrency();
            // 设置成本项
            setDynamicContent();
        }
        // Runs in every case so that the checkbox visibility matches whatever book is now set.
        setViewSubItem();

    }

    /**
     * @Description 成本账簿里维护了才显示勾选项，否则不显示分项。
     */
    private void setViewSubItem() {
        // Defaults to hidden. The flag comes from CostaccountHelper only when a book is set.
        boolean viewSubitem = false;
        DynamicObject costAccountObj = (DynamicObject) getModel().getValue("costaccount");
        if (costAccountObj != null) {
            Long costAccountId = costAccountObj.getLong("id");
            viewSubitem = CostaccountHelper.getCostElementByCostAccount(costAccountId);
        }
        // When the checkbox is hidden its value is forced to false, so a checked value cannot stay
        // behind an invisible field.
        if (!viewSubitem) {
            getModel().getDataEntity().set("viewsubitem", false);
        }
        this.getView().setVisible(viewSubitem, new String[] {"viewsubitem"});
    }

    /**
     * 筛选过滤
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        // Adds the subitem setting to the filter summary only when it is checked. When it is off,
        // the summary text stays as the base class formatted it.
        String str = evt.getFormatedFilterString();
        // 显示分项数据条件
        boolean viewsubitem = this.getModel().getDataEntity().getBoolean("viewsubitem");
        if (viewsubitem) {
            str = str.concat(
                    ResManager.loadKDString("; 显示分项数据：是", "ProSumCostRptPlugin_10", "macc-aca-report", new Object[0]));
        }
        evt.setFormatedFilterString(str);
    }

    /**
     * 根据成本项，设置成本项列表
     */
    private void setDynamicContent() {
        String elementLevel = (String) getModel().getValue("elementlevel");
        // Element level "A" shows the elements field and hides subelements. Any other value,
        // including null, does the reverse.
        boolean isShowSubElement = !"A".equals(elementLevel);
        // Both selections are cleared before switching, since the picks of one field do not apply
        // to the other.
        getModel().setValue("elements", null);
        getModel().setValue("subelements", null);
        getView().setVisible(!isShowSubElement, new String[] {"elements"});
        getView().setVisible(isShowSubElement, new String[] {"subelements"});
    }

    private void setCostAccount() {
        Object org = getModel().getValue("org");
        if (org == null) {
            return;
        }
        // Gets the main book id for the org in the aca app. An empty id clears the field;
        // otherwise the id is written.
        long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"), "aca");
        if (!CadEmptyUtils.isEmpty(mainBookId)) {
            // 保存主账簿ID
            getModel().setValue("costaccount", mainBookId);
        } else {
            getModel().setValue("costaccount", null);
        }
        // Refreshes the book field in both branches so the view shows the new value.
        getView().updateView("costaccount");
    }

    /**
     * 默认核算组织：登录用户的核算组织。
     * 若登录用户关联的组织无核算职能或用户无该核算组织的控制权限，则为空。
     */
    private void setOrg() {
        // Fills the org only when it is empty, so an org that is already set is never replaced.
        if (getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            // The login org is used only if checkOrgFunction accepts it for code "10". Otherwise
            // the field stays empty.
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
            // The login org must also be among the orgs the user may pick for this form, the same
            // list the org lookup offers.
            if (orgIds.contains(orgId)) {
                getModel().setValue("org", orgId);
                getView().updateView("org");
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        // These five fields must be filled. Cost centers, groups and products are optional.
        List<String> pros = Lists.newArrayList("org", "costaccount", "startperiod", "endperiod", "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProSumCostRptPlugin_6", "macc-aca-report", new Object[0]));
            return false;
        }

        // Period order is checked by comparing ids, which assumes ids rise with period order. For
        // example, a start id of 200 with an end id of 150 fails and stops the query.
        Long startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod").getLong("id");
        Long endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod").getLong("id");
        if (startPeriod > endPeriod) {
            getView().showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。", "ProSumCostRptPlugin_5", "macc-aca-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Each batch of returned rows passes through ReportUtils.clearFileNameValue, first with
        // the period field list and then with the product field list.
        ReportUtils.clearFileNameValue(CLEAR_STR_MAT, rowData, CLEAR_STR_MAT);
        ReportUtils.clearFileNameValue(CLEAR_STR_ARR, rowData, CLEAR_STR_ARR);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The operation and report names are loaded as localized strings so the log entry matches
        // the user's language.
        String opType = ResManager.loadKDString("查询", "ProSumCostRptPlugin_7", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("产品成本汇总表（横向）查询", "ProSumCostRptPlugin_8", "macc-aca-report", new Object[0]);
        // Writes one log entry per completed query, using the request context, the report entity
        // id and the current form model.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_prosumcostquery", getModel());
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        // When onlymaterialtype is checked, the six product fields are collected for hiding.
        // Otherwise the list stays empty and nothing is hidden.
        Boolean onlyMaterialType = getModel().getDataEntity().getBoolean("onlymaterialtype");
        List<String> proHideFields = new ArrayList<>(16);
        if (onlyMaterialType) {
            proHideFields.addAll(Arrays.asList(PUDUCT_FILEDS));
        }
        while (it.hasNext()) {
            Object obj = it.next();
            // Only entries that are ReportColumn instances are checked by field key; other column
            // kinds are left unchanged.
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (proHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
            }
        }
        // Refreshes the report list control so the changed column settings are shown.
        this.getView().updateView("reportlistap");
    }

}
