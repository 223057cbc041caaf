/*
 * Backs the filter panel and result grid of a real-time cost calculation result report. The F7
 * listeners registered at start narrow each lookup to data of the chosen accounting org, and the
 * binding and property-change handlers fill in or clear org, cost account, currency and period so
 * that the filters stay consistent. verifyQuery rejects incomplete filters and otherwise packs
 * them into a RealTimeCalcResultParam placed in the query's custom params. When rows arrive,
 * afterCreateColumn hides columns. processRowData recomputes ending quantity and amount per cost
 * object in row order, blanks them for closed cost objects and, if asked, passes the rows to a
 * merge helper.
 */
package kd.macc.aca.report.realtime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Report form plugin that also implements BeforeF7SelectListener. Its beforeF7Select narrows a
 * lookup to the production orgs the current user may access under the chosen accounting org.
 */
public class RealTimeCalcResultRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Platform log service, used only by afterQuery to record each query as an operation log
     * entry.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    // 会计期间
    private static final String PERIOD = "fperiod";

    // 显示材料明细
    private static final String SHOW_MAT_DETAIL = "isshowmaterialdetail";

    // 隐藏的列
    protected static final String[] hideStr = {"datatype", "srcbillid", "resource", "matnumber", "matname",
            "productnumber", "productname", "submaterial", "dealtype", "srcbillid", "srcbillentryid", "srcbillentryidtext"};
    // 不显示材料明细时隐藏的列
    protected static final String[] detailStr = {"syncauditdate", "srcbillno", "submaterial", "submaterialnumber",
            "submaterialtype", "submatunit", "submatversion", "submatauxpty"};

    // 合并字段值相同的列
    private static String[] CLEAR_P = {"period", "costcenter", "costobject", "producttype", "bookdate"};
    /**
     * CLEAR_P and CLEAR_MAT_P are handed to ReportUtils.clearFileNameValue at the end of
     * processRowData, and only when the "mergesame" box on the filter is checked.
     */
    private static String[] CLEAR_MAT_P = {"syncauditdate", "srcbillno", "subelement", "matresource"};

    /**
     * Entity name of the report form's model. It is passed with the app id to
     * OrgHelper.getCurrAccountOrg to get the accounting orgs allowed for this report, which the
     * org lookup, setOrg and the cost center and cost object filters use.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Wires the interactive controls once per view. The two order-number text boxes get click
     * listeners handled by click, and each lookup gets a lambda that appends filters built from
     * the model values at the moment the lookup opens. The grid gets a hyperlink listener for
     * drill-down. Lookups that depend on the org cancel and show a tip while org is empty, so the
     * filter helpers they call can read the org.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit numberText = getView().getControl("pombillno");
        numberText.addClickListener(this);
        TextEdit omNumberText = getView().getControl("ombillno");
        omNumberText.addClickListener(this);
        final BasedataEdit org = this.getControl("org");
        // The org lookup lists only the orgs returned by OrgHelper.getCurrAccountOrg for this
        // entity and app; setOrg checks the login org against the same list before defaulting it.
        org.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            qFilters.add(new QFilter("id", "in", orgIds));
        });
        final BasedataEdit costObject = this.getControl("fcostobject");
        // Cost objects are limited by getCostObjectFilter, which uses the chosen org and, when
        // cost centers are already picked, keeps only cost objects under those cost centers.
        costObject.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                List<QFilter> costObjectFilter = this.getCostObjectFilter();
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.addAll(costObjectFilter);
            }
        });
        final BasedataEdit costAccount = this.getControl("costaccount");
        // The org check must come first because getCostAccountFilter reads the org's primary key
        // without a null test.
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter costAccountFilter = this.getCostAccountFilter();
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(costAccountFilter);
            }
        });
        BasedataEdit calPeriod = this.getControl("fperiod");
        // Periods depend on the cost account rather than the org. When the cost account is set but
        // the org is not, getPeriodFilter returns null and the lookup opens with no extra filter.
        calPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (costAccountObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "RealTimeCalcResultRptFormPlugin_6", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter periodFilter = this.getPeriodFilter();
                if (periodFilter != null) {
                    ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    qFilters.add(periodFilter);
                }
            }
        });
        final BasedataEdit costCenter = this.getControl("fcostcenter");
        // getCostCenterFilter returns a single combined QFilter wrapped in an array, which is
        // added here as a list.
        costCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter[] costCenterFilter = this.getCostCenterFilter();
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.addAll(Arrays.asList(costCenterFilter));
            }
        });

        final BasedataEdit products = this.getControl("fmaterial");
        // Materials are filtered by MatBaseDataFilterHelper for exactly one org, the chosen
        // accounting org.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                Long orgId = orgObj.getLong("id");
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
            }
        });
        ReportList control = getView().getControl("reportlistap");
        //给单据编号列添加下钻点击事件
        control.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                hyperLinkBillNoClick(evt);
            }
        });
    }

    /**
     * Builds the period filter from StartCostHelper for app "aca" and the chosen org and cost
     * account. It returns null when either is missing, and the caller then adds no filter.
     */
    private QFilter getPeriodFilter() {
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null && costAccount != null) {
            long orgId = org.getLong("id");
            long costAccountId = costAccount.getLong("id");
            return StartCostHelper.getPeriodTypeFilter("aca", orgId, costAccountId);
        } else {
            return null;
        }
    }

    /**
     * Opens the real-time finish cost report in a new main tab, pre-filtered by the panel's org,
     * cost account and currency plus the clicked row's period, product and source bill number. The
     * three panel values are dereferenced directly, so they must be filled; verifyQuery refuses to
     * run a query unless all three are set.
     */
    protected  void hyperLinkBillNoClick(HyperLinkClickEvent evt){
        DynamicObject row = evt.getRowData();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");

        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.addFilterItem("org",org.getLong("id"),"=");
        filterInfo.addFilterItem("costaccount",costAccount.getLong("id"),"=");
        filterInfo.addFilterItem("currency",currency.getLong("id"),"=");
        // Period and cost object are optional on a row; when one is absent the drill-down is not
        // filtered by it.
        DynamicObject period = row.getDynamicObject("period");
        if (period != null){
            filterInfo.addFilterItem("fperiod",period.getLong("id"),"=");
        }

        DynamicObject costObject = row.getDynamicObject("costobject");
        if (costObject != null){
            // The cost object's material id, not the cost object id, becomes the "fmaterial"
            // filter of the target report.
            filterInfo.addFilterItem("fmaterial",costObject.getLong("material.id"),"=");
        }
        // The row's srcbillno is passed as the target report's "mftbillno" filter.
        filterInfo.addFilterItem("mftbillno",row.getString("srcbillno"),"=");

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("aca_realtimefinishcostrpt");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setQueryParam(queryParam);
        showParameter.setHasRight(true);

        this.getView().showForm(showParameter);

    }

    /**
     * Runs for each cell being packaged. When the row has a dealtype field whose value is not "2",
     * the cell's column key goes into the no-link set; for example, a cell in a row with dealtype
     * "1" shows as plain text and cannot be clicked. Rows without a dealtype field keep their
     * links.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        if (evt.getRowData() != null) {
            if (evt.getRowData().containsProperty("dealtype")) {
                String dealType = evt.getRowData().getString("dealtype");
                if (!"2".equals(dealType)) {
                    evt.getNoLinkKey().add(((ReportColumn)evt.getSource()).getFieldKey());
                }

            }
        }
    }


    /**
     * Limits a lookup to the production orgs the current user has permission for under the chosen
     * accounting org, checked against entity "aca_calcresultnew" and this app. With no org it
     * shows a tip and cancels. If the helper returns no orgs, no filter is added and the lookup
     * stays unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(((Long) org.getPkValue()), "aca_calcresultnew", getView().getFormShowParameter().getAppId());//核算组织下当前用户有权限的生产组织
        if (CollectionUtils.isNotEmpty(manuOrg)) {
            QFilter filter = new QFilter("id", "in", manuOrg);
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * Defaults run in dependency order. setOrg comes first because setCostAccount reads the org,
     * and setPeriodAndCurrency reads the cost account that setCostAccount has just set. All three
     * cost-account-related defaults are skipped when a cost account is already present.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setOrg();
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.setCostAccount();
            this.setPeriodAndCurrency();
        }

    }

    /**
     * Both branches do the same thing for different order types. They collect the probill ids of
     * every cost object in the chosen org, then open a multi-select list of production
     * ("pom_mftorder") or subcontract ("om_mftorder") orders whose billstatus is "C" and whose
     * tree entry is among those ids. The close callback's action id equals the field key, which
     * closedCallBack uses to decide which field to fill.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("pombillno".equals(fieldKey)) {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
                return;
            }
            QFilter orgqf = new QFilter("org", "=", org.getLong("id"));
            // Reads only the probill column of cad_costobject for the org; repeated probill values
            // collapse into one entry of the set.
            DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "probill", orgqf.toArray(), null);
            Set<Long> probills = new HashSet<>(16);
            rows.forEach(row -> {
                probills.add(row.getLong("probill"));
            });
            // The DataSet is closed once it has been iterated, to release it.
            rows.close();

            QFilter probillFilter = new QFilter("treeentryentity.id", "in", probills);
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "pombillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            this.getView().showForm(listShowParameter);

        } else if ("ombillno".equals(fieldKey)) {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeCalcResultRptFormPlugin_0", "macc-aca-report"));
                return;
            }
            QFilter orgqf = new QFilter("org", "=", org.getLong("id"));
            DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "probill", orgqf.toArray(), null);
            Set<Long> omProbills = new HashSet<>(16);
            rows.forEach(row -> {
                omProbills.add(row.getLong("probill"));
            });
            rows.close();
            QFilter probillFilter = new QFilter("treeentryentity.id", "in", omProbills);
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("om_mftorder", true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "ombillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Turns the picker's selection into the text of the matching order-number field. Each selected
     * row is reloaded by primary key to read its billno, and the numbers are joined with ";" with
     * no trailing separator; for example, three picks A, B and C give "A;B;C", which
     * buildCalcResultParam later splits on ";". When the returned data is not a
     * ListSelectedRowCollection, the field keeps its old value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("pombillno".equals(e.getActionId())) {
            StringBuffer str = new StringBuffer();
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                int rowIndex = 0;
                for (ListSelectedRow row : col) {
                    // One loadSingle call, and so one load, per selected row.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pom_mftorder", "billno");
                    str.append(obj.getString("billno"));
                    // A ";" is appended only when another row follows.
                    if (rowIndex + 1 < col.size()) {
                        str.append(";");
                    }
                    rowIndex++;
                }
                this.getModel().setValue("pombillno", str);
            }
        } else if ("ombillno".equals(e.getActionId())) {
            StringBuffer str = new StringBuffer();
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                int rowIndex = 0;
                for (ListSelectedRow row : col) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "om_mftorder", "billno");
                    str.append(obj.getString("billno"));
                    if (rowIndex + 1 < col.size()) {
                        str.append(";");
                    }
                    rowIndex++;
                }
                this.getModel().setValue("ombillno", str);
            }
        }

    }

    /**
     * Picks the org's default cost account from CostAccountHelper for this app, and a result of 0
     * clears the field. It returns early when the org is empty and otherwise refreshes the
     * costaccount control afterwards.
     */
    private void setCostAccount() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"),
                this.getView().getFormShowParameter().getAppId());
        if (mainBookId != 0) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }
        this.getView().updateView("costaccount");
    }

    /**
     * With no cost account, the currency is cleared. With a cost account but no current period
     * from PeriodHelper, the currency is also cleared and fperiod is left unchanged. Otherwise the
     * currency comes from CurrencyHelper, and fperiod, a multi-value field, is set to a
     * one-element array holding the current period id.
     */
    private void setPeriodAndCurrency() {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long costAccountId = costAccountObj.getLong("id");
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (curPeriod == null) {
            this.getModel().setValue("currency", null);
        } else {
            this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
            this.getModel().setValue("fperiod", new Object[]{curPeriod.getLong("id")});
        }
    }

    /**
     * Defaults the org only when it is empty. The request context's org is used when
     * OrgUnitServiceHelper reports that it has org function "10" and it is among the accounting
     * orgs allowed for this entity and app; otherwise the org stays empty.
     */
    private void setOrg() {
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }
    }

    /**
     * Reacts to filter changes, taking the new value from the first entry of the change set. For
     * "org" the three calls run in this order: setCostAccount(newValue) may set an initialized
     * cost account, setOther then clears the cost account and all org-dependent fields, and
     * setCostAccount() sets the default cost account from CostAccountHelper. A change of
     * "costaccount" refreshes currency and period.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "org":
                this.setCostAccount(newValue);
                this.setOther();
                this.setCostAccount();
                break;
            case "costaccount":
                this.setPeriodAndCurrency();
                break;
            default:
                break;
        }

    }

    /**
     * Clears each filter value that depends on the org. fperiod is not cleared here and keeps its
     * value.
     */
    private void setOther() {
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("fcostcenter", null);
        this.getModel().setValue("fcostobject", null);
        this.getModel().setValue("pombillno", null);
        this.getModel().setValue("ombillno", null);
        this.getModel().setValue("fmaterial", null);
    }

    /**
     * When the report is opened with a non-empty "custparam" custom parameter, that text is parsed
     * as a JSON object and used to fill the filters and run the query at once. Otherwise nothing
     * happens and the filters wait for user input.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        String customParams = (String)reportShowParameter.getCustomParams().get("custparam");
        if (customParams != null && !CadEmptyUtils.isEmpty(customParams)) {
            JSONObject calcParamJs = JSONObject.fromObject(customParams);
            this.assignQueryValAndSearch(calcParamJs);
        } else {
            return;
        }
    }

    /**
     * Reads the keys "orgId" and "costAccountId" from the JSON, sets them between beginInit and
     * endInit, then fills currency and period directly through setCurrencyAndPeriod. The filter
     * panel is refreshed before endInit, and the search starts only after it, so the query uses
     * the values just set. A missing key leaves that field as it was.
     */
    private void assignQueryValAndSearch(JSONObject customParams) {
        this.getModel().beginInit();
        Object org = customParams.get("orgId");
        if (org != null) {
            this.getModel().setValue("org", org);
        }

        Object costAccount = customParams.get("costAccountId");
        if (costAccount != null) {
            this.getModel().setValue("costaccount", costAccount);
        }

        // The cost account is read back from the data entity, so either a value set from the JSON
        // or one already present is used; with none, currency and period are left alone.
        this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
        this.getView().updateView("reportfilterap");
        this.getModel().endInit();
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.search();
    }

    /**
     * 获取成本中心过滤条件
     */
    private QFilter[] getCostCenterFilter() {
        // Builds one QFilter from three conditions: orgduty equal to 4, enable equal to "1", and
        // accountorg equal to the chosen org or, when there is no org, in the allowed accounting
        // orgs. If there is no org and the allowed list is empty, the account-org condition is
        // left out. The filter is returned as a one-element array.
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            if(!CollectionUtils.isEmpty(orgIds)) {
                orgdutyFilter.and(new QFilter("accountorg", "in", orgIds));
            }
        } else {
            orgdutyFilter.and(new QFilter("accountorg", "=", org.getPkValue()));
        }
        orgdutyFilter.and("enable", "=", "1");
        return new QFilter[]{orgdutyFilter};
    }

    /**
     * 获取成本对象过滤条件
     */
    private List<QFilter> getCostObjectFilter() {
        // Collects the ids of the cost centers already picked in the multi-value fcostcenter
        // field, where each row holds the base data under "fbasedataid". The result holds an org
        // condition, using the chosen org or the allowed orgs when none is chosen, and a
        // costcenter "in" condition only when cost centers are picked. For example, org 100 with
        // cost centers 7 and 9 gives org = 100 and costcenter in {7, 9}.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue("fcostcenter");
        Set<Long> costCenterIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            DynamicObject costCenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add((Long) costCenter.getPkValue());
        }

        List<QFilter> filters = new ArrayList<>(10);
        if (org != null) {
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            filters.add(orgFilter);
        } else {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            if(!CollectionUtils.isEmpty(orgIds)) {
                filters.add(new QFilter("org", "in", orgIds));
            }
        }
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            QFilter costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
            filters.add(costCenterFilter);
        }

        return filters;
    }

    /**
     * 获取成本账簿过滤条件
     */
    private QFilter getCostAccountFilter() {
        // Restricts cost accounts to the ids that CostAccountHelper.getOrgStdCostAccount returns
        // for the org and app. The org must be set, because its primary key is cast and read
        // without a null test; the costaccount lookup listener checks this before calling.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long) org.getPkValue(),
                this.getView().getFormShowParameter().getAppId());
        return new QFilter("id", "in", orgUseCostAccountIds.toArray());
    }

    /**
     * Unlike the no-argument overload, looks up the cost account through OrgHelper. No cost
     * account (null or 0) clears both costaccount and fperiod. Otherwise the cost account is set
     * only when StartCostHelper.isInit is true for it and the current app number, and is left
     * unchanged when that check fails.
     */
    private void setCostAccount(Object org) {
        if (org == null) {
            return;
        }
        DynamicObject orgDO = (DynamicObject) org;
        Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"));
        if ((mainBookId == null) || (mainBookId == 0L)) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("fperiod", null);
        } else {
            boolean isInit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
            if (isInit) {
                this.getModel().setValue("costaccount", mainBookId);
            }
        }
    }

    /**
     * The currency comes from CalcRptHelper for the cost account, and the period is then derived
     * by setPeriod. A null argument does nothing.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
            return;
        }
        DynamicObject costAccountDO = (DynamicObject) costAccount;
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("currency", currency);
        this.setPeriod();
    }

    /**
     * 设置会计期间
     *
     */
    private void setPeriod() {
        // Needs both org and cost account; if either is missing, nothing changes. CalcRptHelper
        // supplies the current period id. Null or 0 leaves fperiod untouched; any other id makes
        // fperiod a one-element array holding it.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org != null && costaccount != null) {
            long orgId = org.getLong("id");
            long costAccountId = costaccount.getLong("id");
            Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costAccountId);
            if (currPeriod != null && currPeriod != 0L) {
                this.getModel().setValue("fperiod", new Object[]{currPeriod});
            }

        }
    }

    /**
     * Hides each top-level column listed in hideStr. It also hides detailStr columns, top-level or
     * directly inside a column group, when the show-material-detail box is unchecked. For example,
     * "srcbillno" is hidden only without material detail, while "submaterial" is in both lists and
     * stays hidden either way. Group children are checked against detailStr only. Two
     * reference-name columns get explicit captions, and the grid is refreshed at the end.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        // 隐藏列
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        List<String> detailHideFields = getHideLists(detailStr);
        List<String> hideFields = getHideLists(hideStr);
        //是否显示材料明细
        boolean isShowMaterialDetail = this.getModel().getDataEntity().getBoolean(SHOW_MAT_DETAIL);
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (hideFields.contains(key)) {
                    reportColumn.setHide(true);
                }

                if (!isShowMaterialDetail && detailHideFields.contains(key)) {
                    reportColumn.setHide(true);
                }
                //设置column的字段名称，否则取的列表的字段
                if(key.equals("costobject_ref_name")){
                    reportColumn.setCaption(new LocaleString(ResManager.loadKDString("成本核算对象名称", "RealTimeCalcResultRptFormPlugin_1", "macc-aca-report")));
                }
                if(key.equals("costcenter_ref_name")){
                    reportColumn.setCaption(new LocaleString(ResManager.loadKDString("成本中心名称", "RealTimeCalcResultRptFormPlugin_2", "macc-aca-report")));
                }
            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                // Only the direct children of each column group are checked.
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn) column;
                        String key = col.getFieldKey();
                        if (!isShowMaterialDetail && detailHideFields.contains(key)) {
                            col.setHide(true);
                        }
                    }
                }
            }
        }
        this.getView().updateView("reportlistap");
    }

    /**
     * Copies the array into a new ArrayList sized to it; the callers use the list only for
     * contains checks.
     */
    private List<String> getHideLists(String[] strings) {
        List<String> hideFields = new ArrayList<>(strings.length);
        hideFields.addAll(Arrays.asList(strings));
        return hideFields;
    }

    /**
     * Only delegates to the base class, so the displayed filter text is unchanged.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
    }

    /**
     * At least one of period, production order numbers or subcontract order numbers is required,
     * and then org, cost account and currency must all be set. For example, a period with no
     * currency shows the required-fields tip and returns false. On success the built parameter
     * object is stored in the query's custom params under the fully qualified class name of
     * RealTimeCalcResultParam.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        DynamicObjectCollection period = dataEntity.getDynamicObjectCollection("fperiod");
        String pomBillNo = dataEntity.getString("pombillno");
        String omBillNo = dataEntity.getString("ombillno");
        if (CadEmptyUtils.isEmpty(period) && CadEmptyUtils.isEmpty(pomBillNo) && CadEmptyUtils.isEmpty(omBillNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写核算期间或工单编号。", "RealTimeCalcResultRptFormPlugin_7", "macc-aca-report", new Object[0]));
            return false;
        } else if (!CadEmptyUtils.isEmpty(org) && !CadEmptyUtils.isEmpty(costAccount) && !CadEmptyUtils.isEmpty(currency)) {
            RealTimeCalcResultParam calcResultParam = this.buildCalcResultParam(dataEntity);
            this.getQueryParam().getCustomParam().put(RealTimeCalcResultParam.class.getName(), calcResultParam);
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "RealTimeCalcResultRptFormPlugin_3", "macc-aca-report", new Object[0]));
            return false;
        }
    }

    /**
     * Copies each filter value into the parameter object only when it is not empty, so unset
     * filters keep the object's defaults. The multi-value fields (period, cost center, cost
     * object, material) become id lists by reading each row's "fbasedataid" object.
     */
    private RealTimeCalcResultParam buildCalcResultParam(DynamicObject dataEntity) {
        RealTimeCalcResultParam calcResultParam = new RealTimeCalcResultParam();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            calcResultParam.setOrgId(org.getLong("id"));
        }

        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            calcResultParam.setCostAccountId(costAccount.getLong("id"));
        }

        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (!CadEmptyUtils.isEmpty(currency)) {
            calcResultParam.setCurrencyId(currency.getLong("id"));
        }

        MulBasedataDynamicObjectCollection periods = (MulBasedataDynamicObjectCollection)this.getModel().getValue("fperiod");
        if (!CadEmptyUtils.isEmpty(periods)) {
            calcResultParam.setPeriodIds(periods.stream().map((period) -> {
                return period.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }
        //生产、委外工单输入值
        String pomBillNo = dataEntity.getString("pombillno");
        String omBillNo = dataEntity.getString("ombillno");
        // Production and subcontract order numbers are merged into one list; for example,
        // pombillno "P1;P2" and ombillno "O1" give [P1, P2, O1]. The list is set even when both
        // fields are blank, in which case it is empty.
        List<String> proBillNumbers = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(pomBillNo)) {
            proBillNumbers.addAll(Arrays.asList(pomBillNo.split(";")));
        }
        if (!CadEmptyUtils.isEmpty(omBillNo)) {
            proBillNumbers.addAll(Arrays.asList(omBillNo.split(";")));
        }
        calcResultParam.setProBillNumbers(proBillNumbers);

        // 生产、委外单据状态
        String bizStatus = (String)this.getModel().getValue("bizstatus");
        // A status of "ALL", in any letter case, is treated like an empty status: no status filter
        // is set.
        if (!CadEmptyUtils.isEmpty(bizStatus) && !"ALL".equalsIgnoreCase(bizStatus)) {
            calcResultParam.setBizStatus(bizStatus);
        }

        MulBasedataDynamicObjectCollection costCenterCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("fcostcenter");
        if (!CadEmptyUtils.isEmpty(costCenterCollection)) {
            calcResultParam.setCostCenterIds(costCenterCollection.stream().map((costCenter) -> {
                return costCenter.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        MulBasedataDynamicObjectCollection costObjectCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("fcostobject");
        if (!CadEmptyUtils.isEmpty(costObjectCollection)) {
            calcResultParam.setCostObjectIds(costObjectCollection.stream().map((costObject) -> {
                return costObject.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        MulBasedataDynamicObjectCollection materialCollection = (MulBasedataDynamicObjectCollection)this.getModel().getValue("fmaterial");
        if (!CadEmptyUtils.isEmpty(materialCollection)) {
            calcResultParam.setMaterialIds(materialCollection.stream().map((material) -> {
                return material.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }
        //显示材料明细
        boolean showMatDetail = dataEntity.getBoolean(SHOW_MAT_DETAIL);
        // Both flags are copied whether checked or not, so an unchecked box passes false.
        calcResultParam.setShowMatDetail(showMatDetail);

        // 合并相同行
        boolean mergeSame = dataEntity.getBoolean("mergesame");
        calcResultParam.setMergeSame(mergeSame);

        return calcResultParam;
    }

    /**
     * After each query, writes an operation log entry with a localized operation type and
     * description, tied to entity "aca_calcresultnew", the request context and the current model.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "RealTimeCalcResultRptFormPlugin_4", "macc-aca-report");
        String checkType = ResManager.loadKDString("成本计算单查询", "RealTimeCalcResultRptFormPlugin_5", "macc-aca-report");
        WriteLogUtils.writeLog(logService,
                RequestContext.get(),
                opType,
                checkType,
                "aca_calcresultnew", this.getModel());
    }

    /**
     * Rewrites ending quantity and amount in a single pass over the rows in order, so a cost
     * object's "finalResult" row must come before its rows with dealtype "2". A "finalResult" row
     * seeds that cost object's balance. Each later dealtype "2" row subtracts its completed
     * amount, and its completed quantity once per source bill entry. The row writes the result to
     * its own pdendqty and pdendamount and carries it forward as the new balance.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // Maps each cost object to a map that always holds exactly one entry, the current ending
        // quantity mapped to the current ending amount, so the entry loop below runs once per row.
        Map<Long, Map<BigDecimal, BigDecimal>> finalCostObjectInfo = new HashMap<>(16);
        // 在途量处理
        Map<Long, Map<Long, BigDecimal>> totalCurrComQtyMap = new HashMap<>(16);
        // Every row's cost object is collected, whatever its data type, for the closed-status
        // check after the loop.
        Set<Long> allCostObjectIds = new HashSet<>(16);
        for (DynamicObject rowDatum : rowData) {
            Object dataType = rowDatum.get("datatype");
            long costObjectId = rowDatum.getLong("costobject.id");
            allCostObjectIds.add(costObjectId);
            boolean isFinalRow = "finalResult".equals(dataType);
            if (isFinalRow) {
                BigDecimal pdCurrQty = rowDatum.getBigDecimal("pdcurrqty");
                BigDecimal pdStartQty= rowDatum.getBigDecimal("pdstartqty");
                BigDecimal pdStartAmount = rowDatum.getBigDecimal("pdstartamount");
                BigDecimal pdCurrAmount = rowDatum.getBigDecimal("pdcurramount");
                // 期末明细取最终行的本期完工
                // 期末数量=本期完工（数量）+期初数量； 期末金额=本期完工（金额）+期初金额
                Map<BigDecimal, BigDecimal> pdCurrMap = new HashMap<>(2);
                // For example, start qty 10 and current input qty 5, with amounts 100 and 50,
                // give the entry 15 -> 150. A second finalResult row for the same cost object
                // replaces this entry rather than adding to it.
                pdCurrMap.put(pdCurrQty.add(pdStartQty), pdCurrAmount.add(pdStartAmount));
                finalCostObjectInfo.put(costObjectId, pdCurrMap);
            } else {
                Object dealType= rowDatum.get("dealtype");
                // Rows with any other dealtype keep the ending values they arrived with.
                if("2".equals(dealType)){
                    Map<BigDecimal, BigDecimal> finalPdCurrMap = finalCostObjectInfo.get(costObjectId);
                    BigDecimal currcomQty = rowDatum.getBigDecimal("currcomqty");
                    BigDecimal currcomAmount = rowDatum.getBigDecimal("currcomamount");
                    // With no balance yet, for example when the cost object's "finalResult" row
                    // comes later or is absent, the row is left unchanged.
                    if (CadEmptyUtils.isEmpty(finalPdCurrMap)) {
                        continue;
                    }
                    for (Map.Entry<BigDecimal, BigDecimal> entry : finalPdCurrMap.entrySet()) {
                        BigDecimal pdEndQty;
                        BigDecimal pdEndAmt;
                        // The source bill entry id read from "srcbillentryidtext" keys the
                        // once-only quantity deduction within this cost object.
                        long srcBillEntryId = rowDatum.getLong("srcbillentryidtext");
                        // 同一个成本对象、同一个来源单据分录存在多笔执行数量时，在途量只需要减一次
                        Map<Long, BigDecimal> currComQtyMap = totalCurrComQtyMap.computeIfAbsent(costObjectId,
                                (key) -> new HashMap<>() );
                        // 期末金额=上一期末金额-本行完工金额
                        pdEndAmt = entry.getValue().subtract(currcomAmount);
                        // Worked example starting from a balance of 15 and 150. A row for entry 7
                        // with qty 4 and amount 40 gives 11 and 110. A second row for entry 7 with
                        // qty 4 and amount 30 gives 11 and 80, because the quantity is not
                        // deducted again. A row for entry 8 with qty 2 and amount 20 then gives 9
                        // and 60.
                        if (currComQtyMap.containsKey(srcBillEntryId)) {
                            pdEndQty = entry.getKey() ;
                        } else {
                            // 期末数量=期初数+本期完工-在途量；
                            pdEndQty = entry.getKey().subtract(currcomQty);
                            currComQtyMap.put(srcBillEntryId, currcomQty);
                            totalCurrComQtyMap.put(costObjectId,  currComQtyMap);
                        }
                        // 依次减去本行操作数量和金额，作为新的期末存货
                        Map<BigDecimal, BigDecimal> pdCurrMap = new HashMap<>(2);
                        pdCurrMap.put(pdEndQty, pdEndAmt);
                        // Replacing the entry makes the next dealtype "2" row of this cost object
                        // start from this row's ending values.
                        finalCostObjectInfo.put(costObjectId, pdCurrMap);
                        rowDatum.set("pdendqty",pdEndQty);
                        rowDatum.set("pdendamount",pdEndAmt);
                    }
                }
            }
        }


        // 关闭成本对象的期末存货处理
        if (!CadEmptyUtils.isEmpty(allCostObjectIds)) {
            // Any cad_plannedoutputbill record with closestatu true marks its cost object as
            // closed. Every row of a closed cost object, including its "finalResult" row, then
            // gets null ending quantity and amount, overriding the values computed above.
            Set<Long> closeCostObjectIds = new HashSet<>(16);
            QFilter qFilter = new QFilter("costobject", "in", allCostObjectIds);
            DataSet costCloseInfoDs = QueryServiceHelper.queryDataSet("getCloseInfo", "cad_plannedoutputbill", "costobject,closestatu", qFilter.toArray(), null);
            costCloseInfoDs.forEach((closeRow) -> {
                if (closeRow.getBoolean("closestatu")) {
                    closeCostObjectIds.add(closeRow.getLong("costobject"));
                }
            });
            // The DataSet is closed after iteration to release it.
            costCloseInfoDs.close();

            if(!CadEmptyUtils.isEmpty(closeCostObjectIds)) {
                for (DynamicObject rowDatum : rowData) {
                    if (closeCostObjectIds.contains(rowDatum.getLong("costobject.id"))) {
                        rowDatum.set("pdendqty",null);
                        rowDatum.set("pdendamount",null);
                    }
                }
            }
        }


        // 合并相同行
        if (!this.getModel().getDataEntity(true).getBoolean("mergesame")) {
            return;
        }
        // Reached only when "mergesame" is checked, a flag read from the model rather than from
        // the query parameter. Each field group is passed to ReportUtils.clearFileNameValue as
        // both its first and third argument, the CLEAR_P fields before the CLEAR_MAT_P fields.
        ReportUtils.clearFileNameValue(CLEAR_P, rowData, CLEAR_P);
        ReportUtils.clearFileNameValue(CLEAR_MAT_P, rowData, CLEAR_MAT_P);
    }



}
