/*
 * Drives the filter form of a cost calculation report: it fills in defaults for the accounting
 * org, cost account, currency and period fields, and keeps them in step. Each lookup (F7) list is
 * narrowed to rows valid for the chosen org, required filters are checked before a query,
 * sub-element and material-detail columns are hidden on request, and each result row gets the
 * filter currency. All filter state lives in the form model in a chain: org leads to cost account,
 * which leads to currency and period, so most lookups refuse to open until org (or, for the
 * period, cost account) is set. Opening with a custparam JSON fills org and cost account and runs
 * the search at once, and export operations go through a per-org permission check.
 */
package kd.macc.aca.report.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/*
 *Desc : 成本计算单
 */
public class CostCalResultRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Operation-log service used by afterQuery; the instance initializer below fills it when the
     * plugin is created.
     */
    private ILogService logService;

    {
        logService = ServiceFactory.getService(ILogService.class);
    }

    /**
     * Upper bound, in characters, on the cost-object segment of the displayed filter summary;
     * formatDisplayFilterField shortens anything longer.
     */
    private static final Integer SINGLE_MAX_FILTER_STR = 10000;

    private static final String CAL_FPERIOD = "fperiod";
    private static final String IS_SHOWMATERIAL_DETAIL = "isshowmaterialdetail";
    private static final String IS_SHOWSUBELEMENT = "isshowsubelement";
    /**
     * Field keys of the cost-element columns; afterCreateColumn hides them unless isshowsubelement
     * is ticked.
     */
    protected static final String[] eleStr = {"element", "elementname", "subelement",
            "subelementname", "currcomuse", "totalcomuse"};
    /**
     * Field keys of the material-detail columns; afterCreateColumn hides them unless
     * isshowmaterialdetail is ticked.
     */
    protected static final String[] detailStr = {"submaterial", "submaterialname", "submaterialtype",
            "submatunit", "submatversion", "submatauxpty"};

    /**
     * Attaches one F7 listener per lookup field. Each listener reads the model when its list
     * opens, so its filter follows whatever org and cost account are selected at that moment. The
     * manuorg field uses this plugin's own beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costCenter = this.getControl("fcostcenter");
        BasedataEdit costObject = this.getControl("fcostobject");
        costCenter.addBeforeF7SelectListener(
                new BeforeF7SelectListener() {
                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                        // Cost centers are filtered by org, so the list cannot open without one;
                        // cancelling the event stops an unfiltered list from appearing.
                        Object orgDy = getModel().getValue("org");
                        if (orgDy == null) {
                            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalResultRpt_0", "macc-aca-report", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return;
                        }
                        QFilter[] costCenterFilter = getCostCenterFilter();
                        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                        List<QFilter> qFilters = filterParameter.getQFilters();
                        // Appends to the list's existing filters rather than replacing them, so
                        // conditions already set on the list still apply.
                        qFilters.addAll(Arrays.asList(costCenterFilter));
                    }
                });
        costObject.addBeforeF7SelectListener(
                new BeforeF7SelectListener() {
                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                        Object orgDy = getModel().getValue("org");
                        if (orgDy == null) {
                            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalResultRpt_0", "macc-aca-report", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return;
                        }
                        // Limits cost objects to the org, to any cost centers already picked, and
                        // to bill status "C".
                        List<QFilter> costObjectFilter = getCostObjectFilter();
                        ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                        List<QFilter> qFilters = listFilterParameter.getQFilters();
                        qFilters.addAll(costObjectFilter);
                    }
                });
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(
                new BeforeF7SelectListener() {
                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                        Object orgDy = getModel().getValue("org");
                        if (orgDy == null) {
                            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalResultRpt_0", "macc-aca-report", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return;
                        }
                        QFilter costAccountFilter = getCostAccountFilter();
                        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                        List<QFilter> qFilters = filterParameter.getQFilters();
                        qFilters.add(costAccountFilter);
                    }
                });
        BasedataEdit calPeriod = this.getControl("fperiod");
        calPeriod.addBeforeF7SelectListener(
                new BeforeF7SelectListener() {
                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                        // Only cost account is checked here. getPeriodFilter also needs org and
                        // returns null without it, and in that case no period condition is added.
                        Object costAccount = getModel().getValue("costaccount");
                        if (costAccount == null) {
                            getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostCalResultRpt_1", "macc-aca-report", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return;
                        }
                        QFilter periodFilter = getPeriodFilter();
                        if (periodFilter != null) {
                            ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                            // 获取已有的filter条件，然后添加
                            List<QFilter> qFilters = listFilterParameter.getQFilters();
                            qFilters.add(periodFilter);
                        }
                    }
                });
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(
                new BeforeF7SelectListener() {
                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                        ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                        List<QFilter> qFilters = listFilterParameter.getQFilters();
                        //登陆用户有权限的核算组织
                        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
                        // Narrows the user's permitted orgs to those that have org duty "10".
                        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
                        // The filter is added when either list has entries, and it always uses the
                        // narrowed orgIds. When both lists are empty the lookup stays unfiltered.
                        if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                            QFilter orgFilter = new QFilter("id", "in", orgIds);
                            qFilters.add(orgFilter);
                        }
                    }
                });
        BasedataEdit manuOrg = this.getControl("manuorg");
        // This class itself is the manuorg listener; its handling is in beforeF7Select below.
        manuOrg.addBeforeF7SelectListener(this);
    }

    /**
     * Name of the form's data entity type, passed to the production-org permission lookup in
     * beforeF7Select.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Lookup filter for the manufacturing org. It limits choices to the production orgs the user
     * may access under the selected accounting org for this app. If that list is empty, no
     * restriction is added.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalResultRpt_0", "macc-aca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), getBillEntityId(), getView().getFormShowParameter().getAppId());
        if (CollectionUtils.isNotEmpty(manuOrg)) {
            QFilter filter = new QFilter("id", "in", manuOrg);
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read for the new value.
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                // A new org resets the cost account to the org's initialized main book and clears
                // the manuorg and cost-center choices made for the old org. It then re-evaluates
                // whether manuorg is required and editable.
                setCostAccount(newValue);
                //设置制造组织
                this.getModel().setValue("manuorg", null);
                this.getModel().setValue("fcostcenter", null);
                setManuOrg();
                break;
            case "costaccount":
                // A new cost account refreshes the currency and the default period.
                setCurrencyAndPeriod(newValue);
                break;
            case IS_SHOWMATERIAL_DETAIL:
                Boolean isshowmaterialdetail = (Boolean) this.getModel().getValue("isshowmaterialdetail");
                // Together with the next case, this keeps the rule that material detail implies
                // sub-elements: ticking detail ticks sub-element, and unticking sub-element
                // unticks detail. Each write lands in the other case with a value that needs no
                // further change, so the two cases do not bounce back and forth.
                if (isshowmaterialdetail) {
                    // 显示材料明细  显示成本子要素也置为true
                    this.getModel().setValue(IS_SHOWSUBELEMENT, true);
                    getView().updateView(IS_SHOWSUBELEMENT);
                }
                break;
            case IS_SHOWSUBELEMENT:
                Boolean isshowsubelement = (Boolean) this.getModel().getValue("isshowsubelement");
                if (!isshowsubelement) {
                    // 不显示成本子要素  显示材料明细也置为false
                    this.getModel().setValue(IS_SHOWMATERIAL_DETAIL, false);
                    getView().updateView(IS_SHOWMATERIAL_DETAIL);
                }
                break;
            default:
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // After each query run, records a query entry in the operation log, built from the current
        // model values.
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "CostCalResultRpt_2", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("成本计算单查询", "CostCalResultRpt_3", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "aca_calcresultrpt", this.getModel());
    }

    /**
     * 提供初始值查询
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        String customParams = (String) reportShowParameter.getCustomParams().get("custparam");
        // Parameters passed by the opening form take priority: they fill the filters and start the
        // search immediately, skipping the defaults below.
        if (customParams != null && !CadEmptyUtils.isEmpty(customParams)) {
            JSONObject calcParamJs = JSONObject.fromObject(customParams);
            assignQueryValAndSearch(calcParamJs);
            return;
        }
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        // Defaults are applied only when org is still empty, so a filter already carrying an org
        // is left untouched.
        if (org != null) {
            return;
        }
        initQueryInfo();
        // Refreshes the common filter panel so the defaults written into the model are shown.
        getView().updateView("reportcommfilterpanelap");
    }

    private void initQueryInfo() {
        // Fills the defaults in order: org, then the manuorg required and enabled state, then the
        // org's cost account, then currency and period derived from that account.
        Long accountOrgId = getDefaultOrg();
        this.getModel().setValue("org", accountOrgId);
        //设置制造组织
        this.setManuOrg();
        if (accountOrgId != null) {
            Long costAccountId = AcaCostAccountHelper.getCostAccountsByOrgId(accountOrgId, this.getView().getFormShowParameter().getAppId());
            // The helper signals that no cost account exists by returning 0, which clears the
            // field.
            if (costAccountId != 0L) {
                this.getModel().setValue("costaccount", costAccountId);
            } else {
                this.getModel().setValue("costaccount", null);
            }
            // Reads the account back as a DynamicObject because setCurrencyAndPeriod casts its
            // argument to one.
            setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
        }
    }

    /**
     * 设置制造组织
     */
    private void setManuOrg() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org, manuorg stays optional and disabled. With a multi-factory org it becomes
        // required and editable, and verifyQuery mirrors this by adding manuorg to the required
        // fields.
        boolean enableMultiFactory = false;
        if (org != null) {
            enableMultiFactory = OrgHelper.isOrgEnableMultiFactory((Long) org.getPkValue());
        }
        BasedataEdit manuOrgEdit = this.getControl("manuorg");
        //是否必填
        manuOrgEdit.setMustInput(enableMultiFactory);
        // 可编辑
        getView().setEnable(enableMultiFactory, "manuorg");
    }

    /**
     * Chooses the starting org: the masterid of an org already in the model, else the login org if
     * it is among the user's permitted orgs of view type "10", else 0.
     */
    private Long getDefaultOrg() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return org.getLong("masterid");
        }
        //获取当前组织
        Long currentOrgId = RequestContext.getOrCreate().getOrgId();
        //当前组织在用户有权限的组织中
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getHasPermOrgIdsByOrgViewType("10");
        if (!CadEmptyUtils.isEmpty(hasPermOrgIdsByOrgViewType) && hasPermOrgIdsByOrgViewType.contains(currentOrgId)) {
            return currentOrgId;
        }

        return 0L;
    }

    /**
     * 从单据转递的字段中，获取指定的值
     *
     * @param customParams
     */
    private void assignQueryValAndSearch(JSONObject customParams) {
        //设置组织不触发事件
        this.getModel().beginInit();
        // Because beginInit above suppresses change events, setting org here does not run
        // propertyChanged. Running it would otherwise replace the passed cost account with the
        // org's main book and clear manuorg.
        Object org = customParams.get("orgId");
        // A JSON null is a separate object from Java null, so both are ruled out before orgId is
        // used.
        if (org != null && org != JSONNull.getInstance()) {
            this.getModel().setValue("org", org);
        }

        Object costAccount = customParams.get("costAccountId");
        if (costAccount != null) {
            this.getModel().setValue("costaccount", costAccount);
        }
        // Currency and period are set explicitly because the suppressed events will not set them.
        this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
        this.getView().updateView("reportfilterap");
        this.getModel().endInit();

        ReportFilter reportFilter = this.getControl("reportfilterap");
        // Runs the query with the passed filters as soon as init ends, without waiting for the
        // user.
        reportFilter.search();
    }

    /**
     * listap初始化后
     *
     * @param e
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        // Hides columns according to the two display flags, checking grouped columns one level
        // deep only. For example, with isshowsubelement true and isshowmaterialdetail false,
        // submaterial and the other detail keys are hidden while element and subelement stay
        // visible.
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        List<String> eleHideFields = getHideLists(eleStr);
        List<String> detailHideFields = getHideLists(detailStr);
        Boolean isShowSubElement = this.getModel().getDataEntity().getBoolean(IS_SHOWSUBELEMENT);
        Boolean isShowMaterialDetail = this.getModel().getDataEntity().getBoolean(IS_SHOWMATERIAL_DETAIL);

        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (!isShowSubElement && eleHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
                if (!isShowMaterialDetail && detailHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn) column;
                        String key = col.getFieldKey();
                        if (!isShowSubElement && eleHideFields.contains(key)) {
                            col.setHide(true);
                        }
                        if (!isShowMaterialDetail && detailHideFields.contains(key)) {
                            col.setHide(true);
                        }
                    }
                }
            }
        }
        // Refreshes the report list so the hide flags take effect.
        getView().updateView("reportlistap");
    }

    /**
     * 点击重置按钮后，清空核算期间
     *
     * @param evts
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evts) {
        super.afterDoOperation(evts);
        String key = evts.getOperateKey();
        switch (key) {
            case "reset":
                this.getModel().setValue(CAL_FPERIOD, null);
                break;
            default:
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Builds the required-field list. manuorg joins org, cost account, currency and period
        // only when the org has multiple factories enabled, matching the must-input state set by
        // setManuOrg.
        List<String> pros = null;
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory((Long) org.getPkValue());
            if (enableMultiFactory) {
                pros = Lists.newArrayList("org", "costaccount", "currency", CAL_FPERIOD, "manuorg");
            }
        }

        if (pros == null) {
            pros = Lists.newArrayList("org", "costaccount", "currency", CAL_FPERIOD);
        }
        // If any listed field is empty in the query parameters, a tip is shown and false is
        // returned so the query does not run.
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CostCalResultRpt_4", "macc-aca-report", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Each row gets the currency chosen in the filter in currencyfield, and rows with no
        // sub-element value are marked with colourrule "Y".
        Object currency = this.getModel().getValue("currency");
        for (DynamicObject rowDatum : rowData) {
            if (rowDatum.get("subelement") == null) {
                rowDatum.set("colourrule", "Y");
            }
            rowDatum.set("currencyfield", currency);
        }
    }

    /**
     * 设置成本账簿
     * 只取已初始化的成本账簿
     *
     * @param org
     */
    private void setCostAccount(Object org) {
        // With no main book (null or 0), or one that is not initialized, both costaccount and the
        // period are cleared.
        if (org == null) {
            // A null org returns here without touching the cost account or the period, so both
            // keep their earlier values.
            return;
        }
        DynamicObject orgDO = (DynamicObject) org;
        Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"));
        if (mainBookId != null && mainBookId != 0) {
            // The main book is accepted only when it is initialized for the current app.
            boolean isInit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
            if (isInit) {
                this.getModel().setValue("costaccount", mainBookId);
            } else {
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue(CAL_FPERIOD, null);
            }
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue(CAL_FPERIOD, null);
        }
    }

    /**
     * 设置币别和核算期间
     *
     * @param costAccount
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        // A null account leaves currency and period unchanged.
        if (costAccount == null) {
            return;
        }

        DynamicObject costAccountDO = (DynamicObject) costAccount;
        //设置币别
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("currency", currency);
        //再设置默认核算期间
        setPeriod();
    }

    /**
     * 设置默认的核算期间
     */
    private void setPeriod() {
        // Needs both org and cost account. The current period from CalcRptHelper is written as a
        // one-element array, and only when it is non-null and non-zero. For example, a result of 0
        // leaves fperiod at its previous value.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }

        long orgId = org.getLong("id");
        long costaccountId = costaccount.getLong("id");

        Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
        if (currPeriod != null && currPeriod != 0) {
            this.getModel().setValue(CAL_FPERIOD, new Object[]{currPeriod});
        }
    }


    /**
     * 获取成本中心过滤
     *
     * @return
     */
    private QFilter[] getCostCenterFilter() {
        // Relies on org being set, which the cost-center listener checks first. The result is two
        // filters: one on accountorg equal to the org, and one on orgduty 4 together with enable
        // "1".
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        QFilter orgFilter = new QFilter("accountorg", "=", org.getPkValue());
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        orgdutyFilter.and("enable", "=", "1");
        return new QFilter[]{orgFilter, orgdutyFilter};
    }

    /**
     * 获取成本对象过滤
     *
     * @return
     */
    private List<QFilter> getCostObjectFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // fcostcenter is multi-valued, and each row holds a selected center under fbasedataid. The
        // set drops duplicate ids, and an empty selection adds no cost-center condition.
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("fcostcenter");
        Set<Long> costcenterIds = new HashSet<>();
        for (DynamicObject row : rows) {
            DynamicObject costcenter = row.getDynamicObject("fbasedataid");
            costcenterIds.add((Long) costcenter.getPkValue());
        }
        List<QFilter> filters = new ArrayList<>();
        if (org != null) {
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            filters.add(orgFilter);
        }

        if (!CadEmptyUtils.isEmpty(costcenterIds)) {
            QFilter costcenterFilter = new QFilter("costcenter", "in", costcenterIds);
            filters.add(costcenterFilter);
        }

        filters.add(new QFilter("billstatus", "=", "C"));
        return filters;
    }

    /**
     * 获取成本账簿value值过滤
     *
     * @return
     */
    private QFilter getCostAccountFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Collects the standard cost accounts the org uses for the aca app. An empty result yields
        // an "in" condition over an empty array.
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgUseStdCostAccount((Long) org.getPkValue(), "aca");
        QFilter costAccountFilter = new QFilter("id", "in", orgUseCostAccountIds.toArray());
        return costAccountFilter;
    }

    /**
     * 获取核算期间过滤
     *
     * @return
     */
    private QFilter getPeriodFilter() {
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Returns null when either field is missing, and the period listener then adds nothing.
        if (org == null || costAccount == null) {
            return null;
        }
        long orgId = org.getLong("id");
        long costAccountId = costAccount.getLong("id");
        QFilter periodFilter = StartCostHelper.getPeriodTypeFilter("aca", orgId, costAccountId);
        return periodFilter;
    }


    /**
     * 获取忽略显示的字段
     *
     * @return
     */
    private List<String> getHideLists(String[] strings) {
        // Copies the key array into a list for the contains lookups in afterCreateColumn; the
        // capacity of 10 is only an initial size.
        List<String> hideFields = new ArrayList<>(10);
        for (int i = 0; i < strings.length; i++) {
            hideFields.add(strings[i]);
        }
        return hideFields;
    }


    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        // Locates the cost-object segment of the displayed filter text, between its label and the
        // sub-element label. If either label is absent, the text is left as it is.
        String formatedFilterString = evt.getFormatedFilterString();
        int costObjIndex = formatedFilterString.indexOf(ResManager.loadKDString("成本核算对象：", "CostCalResultRpt_5", "macc-aca-report", new Object[0]));
        int subElementIndex = formatedFilterString.indexOf(ResManager.loadKDString(" 显示成本子要素", "CostCalResultRpt_6", "macc-aca-report", new Object[0]));
        if (costObjIndex == -1 || subElementIndex == -1) {
            return;
        }
        // The +7 skips past the label, whose default text is seven characters long.
        String substring = formatedFilterString.substring(costObjIndex + 7, subElementIndex);
        int length = substring.length();
        // Example: a 12,000-character segment keeps its first 9,994 characters plus a
        // two-character ellipsis, giving 9,996 characters.
        if (length > SINGLE_MAX_FILTER_STR) {
            substring = substring.substring(0, SINGLE_MAX_FILTER_STR - 6);
            substring = substring + "……";
        }
        // Prefix and suffix are reattached unchanged, so only the cost-object values are
        // shortened.
        String prefixStr = formatedFilterString.substring(0, costObjIndex + 7);
        String suffixStr = formatedFilterString.substring(subElementIndex);
        evt.setFormatedFilterString(prefixStr + substring + suffixStr);
    }

    /**
     * 判断用户是否有该组织的成本计算单-导出权限
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 判断核算组织
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }

        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            // Both export operations use the same permission item, checked against the selected
            // org, and a denial cancels the operation with an error.
            boolean perm = PermItemCheckHelper.isPerm("aca_calcresultrpt", "47150e89000000ac", org.getLong("id"));
            // 判断当前用户是否有权限
            if (!perm) {
                getView().showErrorNotification(ResManager.loadKDString("无“成本计算单”的“导出”权限，请联系管理员。",
                        "CostCalResultRpt_7", "macc-aca-report", new Object[0]));
                args.setCancel(true);
            }
        }
    }

}
