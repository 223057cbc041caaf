/*
 * Drives the filter form of a product cost behaviour analysis report: it narrows every lookup list
 * to data valid for the chosen cost account books, keeps dependent filter fields consistent when
 * those books change, validates the query, and adjusts the result grid. Picking cost account books
 * comes first, because the cost centre, period, product, cost type and material group standard
 * lookups all read the selected books and refuse to open without them. A book change is checked
 * for a single currency and a single period type, then drives the currency, the default period and
 * the sub-item switch. After a query the plugin hides columns based on the cost type and
 * material-only flags and writes an operation log. Clicking the calculation record field opens a
 * modal picker whose result is written back through the close callback.
 */
package kd.macc.aca.report.cost;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections.CollectionUtils;

public class ProCostBehaviorAnalRptPlugin extends AbstractReportFormPlugin {

    /**
     * Log service handed to WriteLogUtils in afterQuery to record each report query.
     */
    private ILogService logService =
            ServiceFactory.getService(ILogService.class);

    /**
     * Row field keys passed, as both the field list and the value list, to
     * ReportUtils.clearFileNameValue in processRowData, separately from the product keys below.
     */
    private static String[] CLEAR_STR_MAT = new String[] { "period","materialgroup"};

    /**
     * Product-related row field keys given the same clearFileNameValue treatment in processRowData
     * as the period and material group keys.
     */
    private static String[] CLEAR_STR_ARR = new String[] {"product","auxpty","version","unit","storageqty"};

    /**
     * Standard and difference cost columns hidden by afterCreateColumn when no cost type is
     * selected.
     */
    private static String[] COST_TYPE = new String[]{"standardcost", "standardprice", "diffcost", "diffprice"};

    /**
     * Product description columns hidden by afterCreateColumn when the only-material-type flag is
     * set.
     */
    private static String[] PUDUCT_FILEDS = new String[]{"product", "productname", "modelnum", "auxpty", "version", "unit"};

    /**
     * 获取单据实体标识
     *
     * @return 实体名称
     */
    protected String getBillEntityId() {
        // Used by the cost account lookup so OrgHelper can resolve the accounting orgs the current
        // user may use for this form's entity.
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Makes clicks on the calculation record text field reach click(), which opens the
        // selection form.
        this.addClickListeners(new String[]{"calcrecord"});

        // Cost account lookup: lists only initialised cost account books of the aca application
        // that belong to the user's accounting orgs.
        BasedataEdit costAccount = this.getControl("costaccounts");
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            List<Long> acctOrgs =OrgHelper.getCurrAccountOrg(getBillEntityId(),
                    getView().getFormShowParameter().getAppId());
            // A filter of 1=0 matches no rows, so the lookup opens empty rather than unrestricted
            // when the user has no accounting org.
            if(CadEmptyUtils.isEmpty(acctOrgs)){
                qFilters.add(QFilter.of("1=0"));
                return ;
            }

            QFilter costAccountFilter = StartCostHelper.getIsinitCostAccountFilter("aca");
            // No initialised-account filter is available, so the list is emptied with 1=0 as well.
            if (costAccountFilter == null) {
                qFilters.add(QFilter.of("1=0"));
                return;
            }
            costAccountFilter.and(new QFilter("calorg", "in", acctOrgs));

            qFilters.add(costAccountFilter);

        });


        // Cost centre lookup: limited to organisations whose accounting org is one of the selected
        // books' calculation orgs and whose org duty is 4.
        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
            if (CadEmptyUtils.isEmpty(costAccounts)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                                "ProCostBehaviorAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // Collects the distinct calculation org ids of the selected books; two books of the
            // same org give a set of one.
            Set<Long> calorg = costAccounts.stream()
                    .map(r -> r.getLong("fbasedataid.calorg.id")).collect(Collectors.toSet());


            if (calorg.size() > 0) {
                QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
                QFilter calorgsFilter = new QFilter("accountorg", "in", calorg);
                qFilters.add(showOrgDutyFilter);
                qFilters.add(calorgsFilter);
            }

        });

        // Start period lookup: restricted by getPeriodFilter to the period type and earliest start
        // period of the selected books.
        BasedataEdit startPeriod = this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
            if (CadEmptyUtils.isEmpty(costAccounts)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                                "ProCostBehaviorAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter periodFilter = getPeriodFilter(costAccounts);
            if (periodFilter != null){
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(periodFilter);
            }
        });

        // End period lookup: requires a start period and adds id >= start id to the same period
        // filter, so earlier periods never appear.
        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject startPer = (DynamicObject) getModel().getValue("startperiod");
            if (CadEmptyUtils.isEmpty(startPer)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择开始期间。",
                        "ProCostBehaviorAnalRptPlugin_1", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
            QFilter periodFilter = getPeriodFilter(costAccounts);
            if (periodFilter != null){
                // Period ids are compared as if they rise with time; the same assumption drives
                // the start/end checks in propertyChanged and verifyQuery.
                periodFilter.and(new QFilter("id", ">=", startPer.get("id")));
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(periodFilter);
            }
        });

        // Product lookup: needs cost accounts and a material group standard, then restricts
        // materials to those usable by the books' calc orgs and, where required, to the chosen
        // groups.
        BasedataEdit products = this.getControl("products");
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
            if (CadEmptyUtils.isEmpty(costAccounts)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                                "ProCostBehaviorAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Set<Long> calorg = costAccounts.stream()
                    .map((r) -> r.getLong("fbasedataid.calorg.id"))
                    .collect(Collectors.toSet());

            if (calorg.size() > 0) {
                DynamicObject materialgroupstandard = (DynamicObject) getModel().getValue("materialgrpstd");
                if (materialgroupstandard == null) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                                    "ProCostBehaviorAnalRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection mulMaterialGroup = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();

                // Base material filter for the collected calculation orgs; the set is copied into
                // a list for the helper.
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(calorg)));

                // The group classification filter is added when any material group is chosen, or
                // when the standard is not the one with this fixed id; with that standard and no
                // groups, only the base filter applies.
                if (!CollectionUtils.isEmpty(mulMaterialGroup)
                        || materialgroupstandard.getLong("id") != 730148448254487552L) {
                    qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulMaterialGroup,
                            false, materialgroupstandard));
                }
            }

        });

        // Cost type lookup: excludes the fixed ACA cost type, keeps type "1" only and requires the
        // same currency as the report's currency field.
        BasedataEdit costType = this.getControl("costtype");
        costType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
                    if (CadEmptyUtils.isEmpty(costAccounts)) {
                        getView()
                            .showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                                "ProCostBehaviorAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");

                    ListShowParameter listShowParameter =
                        (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();

                    QFilter filter =
                            new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
                    filter.and(new QFilter("type", "=",
                        "1"));
                    filter.and(new QFilter("currency", "=", currencyObj.get("id")));
                    // setFilter installs this filter on the list parameter itself instead of
                    // appending to its QFilter list as the other lookups do.
                    filterParameter.setFilter(filter);
                });

        // Material group standard lookup: lists only the standards the bd service reports as
        // available to the books' calculation orgs.
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
            if (CadEmptyUtils.isEmpty(costAccounts)) {
                getView()
                        .showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                                "ProCostBehaviorAnalRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> createOrgIds = costAccounts.stream()
                    .map((r) -> r.getLong("fbasedataid.calorg.id"))
                    .collect(Collectors.toList());
            if(createOrgIds.size()  > 0) {
                // Remote call to the bd IMasterDataStandardService with the material entity, the
                // org list and true; its result is cast to a set of standard ids.
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd",
                        "bd",
                        "IMasterDataStandardService",
                        "getGroupStandardByOrgs",
                        new Object[] {
                                "bd_material",
                                createOrgIds,
                                true
                        });
                QFilter idFilter = new QFilter("id", "in", ids);
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
            }
        });


        // Material group lookup: the bd service builds the group filter for the chosen standard
        // and orgs, and the orgs and standard are also passed to the list as custom parameters.
        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject) getModel().getValue("materialgrpstd");
            if (materialgrpstdObj == null) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                                    "ProCostBehaviorAnalRptPlugin_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

            DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
            List<Long> createOrgIds = costAccounts.stream()
                            .map((r) -> r.getLong("fbasedataid.calorg.id"))
                            .collect(Collectors.toList());

            // Unlike the standard lookup, getGroupByOrgs returns a ready QFilter, which is
            // appended unchanged.
            QFilter serviceResponse =
                    (QFilter) DispatchServiceHelper.invokeBizService("bd",
                            "bd",
                            "IMasterDataStandardService",
                            "getGroupByOrgs",
                            new Object[] {
                                    "bd_material",
                                    createOrgIds,
                                    materialgrpstdObj.getPkValue(),
                                    false
                            });

            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            Map<String, Object> params = new HashMap(2);
            params.put("useOrgs", createOrgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            // Turns off F7 click-by-filter for this list.
            listShowParameter.setF7ClickByFilter(false);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Recomputes the sub-item switch before first display so a form opened with preset books
        // shows the correct visibility.
        setViewSubItem();
    }


    /**
     * Shows the "view sub-item" switch only when every selected cost account book has cost
     * elements according to CostaccountHelper; otherwise clears and hides it.
     */
    private void setViewSubItem(){
        boolean viewSubitem = true;
        DynamicObjectCollection costAccountCol = getModel().getDataEntity().getDynamicObjectCollection("costaccounts");
        if (costAccountCol != null){
            // Reads the book id from each multi-basedata row's fbasedataid; duplicates collapse in
            // the set.
            Set<Long> costAccIdSet = costAccountCol.stream().map(r -> ((DynamicObject)r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet());
            if (!costAccIdSet.isEmpty()){
                for (Long id:costAccIdSet){

                    // Logical AND across books: with two books returning true and false,
                    // viewSubitem ends false. Once it is false, && skips the helper call for the
                    // remaining books.
                    viewSubitem = viewSubitem && CostaccountHelper.getCostElementByCostAccount(id);
                }

            }else {
                viewSubitem = false;
            }

        }else {
            viewSubitem = false;
        }
        if (!viewSubitem){
            // Forcing the value to false keeps a hidden switch from still affecting the query or
            // the filter summary.
            getModel().getDataEntity().set("viewsubitem", false);
        }

        getView().setVisible(viewSubitem, "viewsubitem");

    }
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        String str = evt.getFormatedFilterString();

        boolean viewsubitem = getModel().getDataEntity().getBoolean("viewsubitem");
        if (viewsubitem)
            str = str.concat(ResManager.loadKDString("; 显示分项数据：是", "ProCostBehaviorAnalRptPlugin_10", "macc-aca-report", new Object[0]));
        evt.setFormatedFilterString(str);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        boolean currencyCherck = false;
        boolean periodTypeCherck = false;
        Long endPeriod;
        Long startPeriod;

        switch (propertyName) {
            // A cleared book field clears all dependent fields. A new book collection is
            // validated, then reverted or used to reset dependants.
            case "costaccounts":
                if(newValue == null) {
                    getModel().setValue("startperiod", null);
                    getModel().setValue("endperiod", null);
                    getModel().setValue("currency", null);
                    getModel().setValue("costcenter", null);
                    getModel().setValue("products", null);
                    getModel().setValue("costtype", null);
                }
                // A non-null value that is not a collection passes through without any action
                // here.
                if (newValue instanceof DynamicObjectCollection){
                    DynamicObjectCollection costAccountCol = (DynamicObjectCollection) newValue;
                    Set<Long> costAccIdSet = costAccountCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    currencyCherck = validateCurrencyOfCostAcc(costAccIdSet,oldValue);
                    periodTypeCherck = validatePeriodTypeOfCostAcc(costAccIdSet,oldValue);
                    // Mixed currencies or mixed period types put the previous selection back; each
                    // validator has already shown its own tip.
                    if (currencyCherck || periodTypeCherck){
                        getModel().setValue("costaccounts", oldValue);
                    }else {

                        // The dependent fields are reset only when the old and new selections
                        // share no book. Old {A,B} to new {B,C} keeps B, so nothing is cleared;
                        // old {A} to new {C} clears them and sets periods.
                        if (oldValue instanceof DynamicObjectCollection){
                            Set<Long> oldSet = ((DynamicObjectCollection)oldValue).stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                            oldSet.retainAll(costAccIdSet);
                            if (oldSet.size() == 0){
                                getModel().setValue("costcenter", null);
                                getModel().setValue("products", null);
                                getModel().setValue("costtype", null);
                                if (costAccIdSet.size() > 0){
                                    // The default period comes from whichever id the hash set
                                    // yields first, which is not necessarily the first book shown.
                                    setPeriodValue((Long) costAccIdSet.toArray()[0]);
                                }
                            }
                        }
                    }
                    // Runs after the revert as well, so the currency and sub-item switch always
                    // match the books left in the model.
                    setCurrency();
                    //判断是否需要分项
                    setViewSubItem();
                }
                break;
            // Only warns when the start period id exceeds the end period id; the value is kept,
            // and verifyQuery blocks the query later.
            case "endperiod":
                DynamicObject startPeriodDy = getModel().getDataEntity().getDynamicObject("startperiod");
                DynamicObject endPeriodDy = getModel().getDataEntity().getDynamicObject("endperiod");
                if (CadEmptyUtils.isEmpty(startPeriodDy) || CadEmptyUtils.isEmpty(endPeriodDy)) {
                    return;
                }
                startPeriod = startPeriodDy.getLong("id");
                endPeriod = endPeriodDy.getLong("id");
                if(startPeriod > endPeriod) {
                    getView()
                        .showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。",
                            "ProCostBehaviorAnalRptPlugin_3", "macc-aca-report", new Object[0]));
                    return;
                }
                break;
            case "materialgrpstd":
                // A new standard makes previously chosen groups meaningless, so they are cleared,
                // which in turn clears products below.
                getModel().setValue("mulmaterialgroup", null);
                break;
            case "mulmaterialgroup":
                // Products were filtered by the old groups, so they are cleared whenever the group
                // selection changes.
                getModel().setValue("products", null);
                break;
            default:
                break;
        }
    }

    /**
     * Takes the currency from the first selected book only; validateCurrencyOfCostAcc is what
     * keeps all books on one currency.
     */
    private void setCurrency() {
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
        if (!CadEmptyUtils.isEmpty(costAccounts)){
            DynamicObject costAccount = costAccounts.get(0).getDynamicObject("fbasedataid");
            getModel().setValue("currency", CurrencyHelper.getCurrency(costAccount));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList("costaccounts", "startperiod","endperiod", "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass){
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。",
                "ProCostBehaviorAnalRptPlugin_4", "macc-aca-report", new Object[0]));
            return false;
        }

        // Safe to dereference here because verifyMustInput has just confirmed both period fields
        // are filled.
        Long startPeriod = getModel().getDataEntity().getDynamicObject("startperiod").getLong("id");
        Long endPeriod = getModel().getDataEntity().getDynamicObject("endperiod").getLong("id");
        if(startPeriod > endPeriod) {
            getView()
                .showTipNotification(ResManager.loadKDString("结束期间要大于等于开始期间。",
                    "ProCostBehaviorAnalRptPlugin_3", "macc-aca-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("costaccounts");
        // With no books there are no orgs to check, so the method returns before the export test
        // and the operation goes ahead.
        if (CadEmptyUtils.isEmpty(costAccounts)) {
            return;
        }
        Set<Long> createOrgIds = costAccounts.stream()
                .map((r) -> r.getLong("fbasedataid.calorg.id"))
                .collect(Collectors.toSet());
        //导出和高级导出
        if (!("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey))) {
            return;
        }

        // Checks the export permission item of the aca_procostbehavioranal form against the
        // collected calculation org ids.
        if (!PermItemCheckHelper.isPerm("aca_procostbehavioranal",
            "47150e89000000ac", createOrgIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无引出权限，请联系管理员。",
                "ProCostBehaviorAnalRptPlugin_5", "macc-aca-report", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit)source;
            String key = textEdit.getKey();
            if ("calcrecord".equals(key)) {
                showSelectPage(key);
            }
        }
    }

    /**
     * Opens the standard calculation record form modally for the chosen cost type and products;
     * the action id, "calcrecord" from click, comes back in closedCallBack as the field to fill.
     */
    private void showSelectPage(String actionId){
        DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
        if(costtype == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“成本类型”。",
                "ProCostBehaviorAnalRptPlugin_11", "macc-aca-report", new Object[0]));
            return;
        }

        // Stays an empty list when no product is selected, so the picker still receives a non-null
        // material id list.
        List<Long> selectedMaterialIds = Lists.newArrayList();
        DynamicObjectCollection mulMaterial = this.getModel().getDataEntity().getDynamicObjectCollection("products");

        if(mulMaterial != null && mulMaterial.size() > 0) {

            List<Long> materialIds = mulMaterial.stream()
                .map((obj) -> obj.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());

            if(!CadEmptyUtils.isEmpty(materialIds)) {
                selectedMaterialIds.addAll(materialIds);
            }
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_stdcalcrecord_text");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costTypeId", costtype.get("id"));
        fsp.setCustomParam("materialIds", selectedMaterialIds);
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if (returnDataObj instanceof Map){
            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));

            if ("btnok".equals(operateType)) {
                // Multi-line content becomes comma-separated for the single-line text field:
                // "a\nb" becomes "a,b".
                value = value.replaceAll("\n", ",");
                getModel().setValue(actionId, value);
            }
        }else if (returnDataObj instanceof String){
            String value = (String)returnDataObj;
            getModel().setValue(actionId, value);
        }
    }


    /**
     * Builds the period lookup filter from the standard cost start setup rows (sca_startstdcost)
     * of this app for the selected books, falling back to any non-adjustment period of a positive
     * period type.
     */
    protected QFilter getPeriodFilter(DynamicObjectCollection costAccounts){
        if (CadEmptyUtils.isEmpty(costAccounts)){
            return new QFilter("periodtype",">",0L)
                    .and(new QFilter("isadjustperiod", "=", false));
        }
        Set<Long> costAccIdSet = costAccounts.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        QFilter qfAppNum = new QFilter("appnum", "=", getView().getFormShowParameter().getAppId());
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccIdSet);
        DynamicObjectCollection stdCost = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype, entryentity.startperiod startperiod", new QFilter[] {qfAppNum, qfCostAccount});
        if (CadEmptyUtils.isEmpty(stdCost)){
            return new QFilter("periodtype",">",0L)
                    .and(new QFilter("isadjustperiod", "=", false));
        }
        Long startperiod = 0L;
        // Finds the smallest start period id. For start periods 500, 300, 400: 500 seeds the
        // value, 300 replaces it, 400 does not, giving 300.
        for (DynamicObject obj :stdCost){
            Long periodId = obj.getLong("startperiod");
            // A zero result is treated as unset, so the first row's period id seeds the search.
            if (startperiod == 0L){
                startperiod = periodId;
            }
            if (periodId < startperiod){
                startperiod = periodId;
            }
        }

        // The period type is taken from the first returned row; validatePeriodTypeOfCostAcc is
        // what keeps the selected books on one period type.
        return new QFilter("periodtype", "=", stdCost.get(0).getLong("periodtype"))
            .and(new QFilter("id", ">=", startperiod))
            .and(new QFilter("isadjustperiod", "=", false));
    }

    /**
     * Sets both start and end to the given book's current period, giving a one-period default
     * range.
     */
    private void setPeriodValue(Long costAccountId){
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        getModel().setValue("startperiod", curPeriod);
        getModel().setValue("endperiod", curPeriod);
    }

    /**
     * Returns true, after showing a tip, when the selected books' calculation policies in
     * cal_sysctrlentity use more than one period type; no rows or a single type returns false.
     */
    private boolean validatePeriodTypeOfCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        QFilter periodfilter = new QFilter("entry.costaccount", "in",costAccIdSet);
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity","entry.costaccount.id acctid,entry.costaccount.name acctname, "
            + "entry.calpolicy.periodtype periodtype", periodfilter.toArray());
        if (!CadEmptyUtils.isEmpty(cal_sysctrlentity)){
            // Distinct period types across all matching entry rows; two books with the same type
            // give a set of one.
            Set<Long> periodtypeSet = cal_sysctrlentity.stream().map((r) -> {
                return r.getLong("periodtype");
            }).collect(Collectors.toSet());
            if(periodtypeSet != null && periodtypeSet.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。",
                    "ProCostBehaviorAnalRptPlugin_6", "macc-aca-report", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true, after showing a tip, when the selected books' calculation policies carry more
     * than one currency; it looks up each book's policy, then each policy's currency.
     */
    private boolean validateCurrencyOfCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        QFilter qFilter = new QFilter("id", "in",costAccIdSet);
        DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount","calpolicy", new QFilter[] {qFilter});
        Set<Long> calpolicySet = calpolicyCol.stream().map((r) -> r.getLong("calpolicy")).collect(Collectors.toSet());

        // Books without a resolvable policy cannot conflict, so an empty policy set returns false.
        if (CadEmptyUtils.isEmpty(calpolicySet)){
            return false;
        }

        DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "in", calpolicySet)});
        if (CadEmptyUtils.isEmpty(currencyCol)){
            return false;
        }

        // Distinct currencies across the policies; only more than one value counts as a conflict.
        Set<Long> currencySet = currencyCol.stream().map((r) -> {
            return r.getLong("currency");
        }).collect(Collectors.toSet());
        if(currencySet != null && currencySet.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
                "ProCostBehaviorAnalRptPlugin_7", "macc-aca-report", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData,
            ReportQueryParam queryParam){
        super.processRowData(gridPK, rowData, queryParam);
        ReportUtils.clearFileNameValue(CLEAR_STR_MAT,rowData, CLEAR_STR_MAT);
        ReportUtils.clearFileNameValue(CLEAR_STR_ARR,rowData, CLEAR_STR_ARR);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询","ProCostBehaviorAnalRptPlugin_8","macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("产品成本性态分析","ProCostBehaviorAnalRptPlugin_9","macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(),opType,checkType,"aca_procostbehavioranal",this.getModel());
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();

        DynamicObject costType = getModel().getDataEntity().getDynamicObject("costtype");
        Boolean onlyMaterialType = getModel().getDataEntity().getBoolean("onlymaterialtype");
        List<String> proHideFields = new ArrayList(16);
        if (costType == null){
            proHideFields.addAll(Arrays.asList(COST_TYPE));
        }
        if (onlyMaterialType) {
            proHideFields.addAll(Arrays.asList(PUDUCT_FILEDS));
        }

        while(it.hasNext()) {
            Object obj = it.next();
            // Only plain ReportColumn entries carry a field key here; other column kinds, such as
            // groups, are left unchanged.
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)obj;
                String key = reportColumn.getFieldKey();
                if (proHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
            }
        }

        // Refreshes the report list control so the changed hide flags appear.
        getView().updateView("reportlistap");
    }
}
