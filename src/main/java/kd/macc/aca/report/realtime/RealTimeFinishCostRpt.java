/*
 * Drives the filter form of a realtime finish cost report. When the form binds, it prefills the
 * org, cost account, currency and period. Each F7 lookup is narrowed by the org or cost account
 * chosen at that moment, and changing the org clears the fields that depend on it and derives them
 * again. When a "custparam" JSON arrives in the custom params, it fills the org and cost account
 * from it and runs the search itself. Before a query it checks the required filters, and after a
 * query it writes a log entry; each returned row gets a derived price and the chosen currency.
 */
package kd.macc.aca.report.realtime;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 实时完工成本表插件
 */
public class RealTimeFinishCostRpt extends AbstractReportFormPlugin {
    /**
     * Obtained once per plugin instance and used only by afterQuery to write the query log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    private static final String CAL_FPERIOD = "fperiod";

    /**
     * Field keys handed to ReportUtils.clearFileNameValue at the end of processRowData, as both
     * its first and its third argument.
     */
    private static final String[] CLEAR_P = new String[]{"period", "costcenter", "material","sourcebillentry"};
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit numberText = getView().getControl("mftbillno");
        // Registers this plugin as the click listener, so clicks on the bill number field reach
        // click() and open the bill number form.
        numberText.addClickListener(this);
        BasedataEdit costCenter = this.getControl("fcostcenter");
        costCenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // getCostCenterFilter reads the org's primary key without a null check, so the
                // lookup is cancelled with a tip when no org is chosen.
                Object orgDy = RealTimeFinishCostRpt.this.getModel().getValue("org");
                if (orgDy == null) {
                    RealTimeFinishCostRpt.this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择核算组织。", "RealTimeFinishCostRpt_0", "macc-aca-report",
                                    new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Restricts the list to cost centers whose accountorg is the chosen org and that
                // pass the orgduty and enable conditions.
                QFilter[] costCenterFilter = RealTimeFinishCostRpt.this.getCostCenterFilter();
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                // The filters are added to the list held by the lookup's filter parameter, so they
                // apply to the list that opens.
                qFilters.addAll(Arrays.asList(costCenterFilter));
            }
        });

        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // getCostAccountFilter casts the org's primary key, so an empty org cancels the
                // lookup first.
                Object orgDy = RealTimeFinishCostRpt.this.getModel().getValue("org");
                if (orgDy == null) {
                    RealTimeFinishCostRpt.this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择核算组织。", "RealTimeFinishCostRpt_0", "macc-aca-report",
                                    new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Limits the choice to the ids that CostAccountHelper.getOrgStdCostAccount returns
                // for the org under "aca".
                QFilter costAccountFilter = RealTimeFinishCostRpt.this.getCostAccountFilter();
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(costAccountFilter);
            }
        });

        BasedataEdit calPeriod = this.getControl(CAL_FPERIOD);
        calPeriod.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The period lookup needs a cost account. getPeriodFilter also needs an org and
                // returns null without one, in which case the list opens with no added filter.
                Object costAccount = RealTimeFinishCostRpt.this.getModel().getValue("costaccount");
                if (costAccount == null) {
                    RealTimeFinishCostRpt.this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择成本账簿。", "RealTimeFinishCostRpt_1", "macc-aca-report",
                                    new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter periodFilter = RealTimeFinishCostRpt.this.getPeriodFilter();
                if (periodFilter != null) {
                    ListFilterParameter listFilterParameter =
                            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    qFilters.add(periodFilter);
                }
            }
        });

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListFilterParameter listFilterParameter =
                        ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // The allowed orgs start from the current user's permitted orgs and are then
                // narrowed by OrgUnitServiceHelper.filterOrgDuty with "10".
                List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId())
                        .getHasPermOrgs();
                List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
                // The filter is added when either list has entries, and it always uses the
                // narrowed orgIds. When both lists are empty, the org list opens unfiltered.
                if (!CollectionUtils.isEmpty(permOrgIds)
                        || !CollectionUtils.isEmpty(orgIds)) {
                    qFilters.add(new QFilter("id", "in", orgIds));
                }
            }
        });

        BasedataEdit products = this.getControl("fmaterial");
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Reads the org object from the data entity; without one the material lookup is
            // cancelled, because the base filter is built from its id.
            DynamicObject orgObj = getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择核算组织。", "RealTimeFinishCostRpt_0", "macc-aca-report",
                                new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long orgId = orgObj.getLong("id");
            ListFilterParameter listFilterParameter =
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // The material list is narrowed by MatBaseDataFilterHelper's base filter for a
            // one-element list holding the org id.
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
        });
    }

    /**
     * Returns the model's entity name; setOrg passes it to OrgHelper to find the accounting orgs
     * for this report.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Clears every field that depends on the org. setCostAccount(Object) then derives the book
     * again, so a stale book or currency never stays next to a new org.
     */
    private void setOther() {
        getModel().setValue("costaccount", null);
        getModel().setValue("currency", null);
        getModel().setValue("fcostcenter", null);
        getModel().setValue("mftbillno", null);
        getModel().setValue("fmaterial", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. An org change clears the dependent
        // fields and then looks up the book; a cost account change derives the currency and
        // period.
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                this.setOther();
                this.setCostAccount(newValue);
                break;
            case "costaccount":
                this.setCurrencyAndPeriod(newValue);
                break;
        }
    }

    /**
     * Used at bind time. It asks CostAccountHelper for the book of the chosen org and the form's
     * app id; a result of 0 means no book, and the field is cleared.
     */
    private void setCostAccount() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId != 0) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            getModel().setValue("costaccount", null);
        }
        // Refreshes the cost account control so the derived value is shown.
        getView().updateView("costaccount");
    }

    /**
     * Used at bind time. With no book, or a book that has no current period, the currency is
     * cleared and fperiod is left as it was. Otherwise the currency comes from CurrencyHelper and
     * fperiod gets a one-element array holding the current period id.
     */
    private void setPeriodAndCurrency() {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod == null) {
                this.getModel().setValue("currency", null);
            } else {
                this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
                this.getModel().setValue("fperiod", new Object[]{curPeriod.getLong("id")});
            }
        }
    }

    /**
     * Defaults the org only when none is set, and only to the request context's org. That org must
     * pass checkOrgFunction with "10" and must be in OrgHelper's list of accounting orgs for this
     * entity and app.
     */
    private void setOrg() {
        if (getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                getModel().setValue("org", orgId);
                getView().updateView("org");
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // setOrg runs first because setCostAccount reads the org it may have just set. The book,
        // currency and period are derived only when no book is present, so values already in the
        // model are kept.
        super.beforeBindData(e);
        setOrg();
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        if (costAccount == null) {
            setCostAccount();
            setPeriodAndCurrency();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Without a custparam string, or with an empty one, the form stays an ordinary filter
        // form. Otherwise the string is parsed as JSON, its values are applied, and the search
        // runs at once.
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) getView().getFormShowParameter();
        String customParams = (String) reportShowParameter.getCustomParams().get("custparam");
        if (customParams == null || CadEmptyUtils.isEmpty(customParams)) {
            return;
        } else {
            JSONObject calcParamJs = JSONObject.fromObject(customParams);
            assignQueryValAndSearch(calcParamJs);
            return;
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the mftbillno field is handled, and it needs a chosen org before the bill number
        // picker opens.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("mftbillno".equals(fieldKey)) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择核算组织。", "RealTimeFinishCostRpt_0", "macc-aca-report", new Object[0]));
                return;
            }
            showMftBillNos(fieldKey);
        }
    }

    /**
     * Opens the "sca_billnos" form modally and passes it the field's current text as "params". The
     * field key is used both as the open target and as the callback id, so closedCallBack can
     * recognise the returned data.
     */
    private void showMftBillNos(String actionId) {
        IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        // The parent form id is copied from this view's show parameter rather than set to this
        // view.
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sca_billnos");
        parameter.setCaption(ResManager.loadKDString("入库单据编号", "RealTimeFinishCostRpt_8", "macc-aca-report", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    @Override
    public void packageData(final PackageDataEvent evt) {
        // Summary rows are those whose entrybizorgname equals the localized subtotal or total
        // label. For them the current column's field key is added to the no-link keys, so their
        // cells are not shown as links.
        super.packageData(evt);
        if (evt.getRowData() != null && evt.getRowData().containsProperty("entrybizorgname")) {
            final String entryBizOrgName = evt.getRowData().getString("entrybizorgname");
            if (ResManager.LoadKDString(ResManager.loadKDString("合计", "RealTimeFinishCostRpt_2", "macc-aca-report", new Object[0]),
                    "macc-aca-report").equals(entryBizOrgName) || ResManager.LoadKDString(
                    ResManager.loadKDString("总计", "RealTimeFinishCostRpt_3", "macc-aca-report", new Object[0]),
                    "macc-aca-report").equals(entryBizOrgName)) {
                evt.getNoLinkKey().add(((ReportColumn) evt.getSource()).getFieldKey());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only data returned by the bill number picker is handled; any other callback, or a return
        // value that is not a map, is ignored.
        if ("mftbillno".equals(e.getActionId())) {
            if (e.getReturnData() != null && e.getReturnData() instanceof Map) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                String value = String.valueOf(returnData.get("content"));
                String operateType = String.valueOf(returnData.get("operateType"));
                // Only a close with "btnok" writes the field. The picker's newline-separated
                // numbers are joined with commas, so "A\nB" becomes "A,B"; any other close leaves
                // the field unchanged.
                if ("btnok".equals(operateType)) {
                    value = value.replaceAll("\n", ",");
                    getModel().setValue("mftbillno", value);
                }
            }
        }
    }

    private void assignQueryValAndSearch(JSONObject customParams) {
        // Org and cost account are set between beginInit and endInit. Currency and period are
        // derived by calling setCurrencyAndPeriod directly rather than through propertyChanged.
        this.getModel().beginInit();

        Object org = customParams.get("orgId");
        if (org != null) {
            this.getModel().setValue("org", org);
        }

        Object costAccount = customParams.get("costAccountId");
        if (costAccount != null) {
            this.getModel().setValue("costaccount", costAccount);
        }
        // Reads back the model's cost account object. If none was given or set, it is null and
        // setCurrencyAndPeriod returns without touching the currency or period.
        DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
        this.setCurrencyAndPeriod(costAccountObj);

        // The filter panel is refreshed before endInit so the search below runs on the values just
        // written.
        getView().updateView("reportfilterap");
        this.getModel().endInit();
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.search();
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs evts) {
        // After the reset operation fperiod is cleared explicitly, so the next query needs a
        // period to be picked again.
        super.afterDoOperation(evts);
        final String key = evts.getOperateKey();
        switch (key) {
            case "reset":
                this.getModel().setValue("fperiod", null);
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Org, cost account, currency and period must all be filled. If CalcRptHelper reports any
        // of them missing, a tip is shown and false blocks the query.
        List<String> pros = Lists.newArrayList(new String[]{"org", "costaccount", "currency", CAL_FPERIOD});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "RealTimeFinishCostRpt_4", "macc-aca-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // The currency is read once from the filter and copied into every row below.
        Object currency = getModel().getValue("currency");

        for (DynamicObject rowDatum : rowData) {
            String lineType = rowDatum.getString("linetype");
            BigDecimal qty = rowDatum.getBigDecimal("qty");
            BigDecimal amount = rowDatum.getBigDecimal("amount");
            BigDecimal price = rowDatum.getBigDecimal("price");
            // A price is derived only when it is missing or not positive, and only when qty is
            // non-zero and amount is present. It is amount divided by qty at scale 23 with
            // rounding mode 4 (HALF_UP); for example, amount 100 and qty 3 give
            // 33.33333333333333333333333.
            if (price == null || price.compareTo(BigDecimal.ZERO) <= 0) {
                if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0 && amount != null) {
                    rowDatum.set("price", amount.divide(qty, 23, 4));
                }
            }

            rowDatum.set("currencyfield", currency);
            // For rows of line type "2", the name comes from the submaterial, then from the
            // subresource, and is otherwise an empty string. The bill row and source bill row
            // texts are blanked for these rows.
            if ("2".equals(lineType)) {
                //如果组件物料为空，则组件信息取 组件资源信息
                DynamicObject subMaterial = rowDatum.getDynamicObject("submaterial");
                String matResourceName = "";
                if (subMaterial != null) {
                    matResourceName = subMaterial.getString("name");
                } else {
                    DynamicObject subresource = rowDatum.getDynamicObject("subresource");
                    if (subresource != null) {
                        matResourceName = subresource.getString("name");
                    }
                }
                rowDatum.set("matresourcename", matResourceName);
                rowDatum.set("billrow", "");
                rowDatum.set("sourcebillrow", "");
            }
        }

        // Runs after every row has been adjusted, with CLEAR_P as the field list.
        ReportUtils.clearFileNameValue(CLEAR_P, rowData, CLEAR_P);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // With no org chosen, the method returns before any permission check. For exportexcel,
        // PermItemCheckHelper checks the given permission item on this report entity for the
        // chosen org; without it, an error is shown and the export is cancelled.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org =  (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        if ("exportexcel".equals(operateKey) && !PermItemCheckHelper.isPerm("aca_realtimefinishcostrpt" , "47150e89000000ac", org.getLong("id"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“实时成本完工入库成本表”的“引出”权限，请联系管理员。",
                    "RealTimeFinishCostRpt_5", "macc-aca-report", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    /**
     * Called on an org change with the new org. The book comes from AcaCostAccountHelper under
     * "aca"; when none is found, both the book and the period are cleared. A found book is set
     * only if StartCostHelper.isInit holds for it and the current app number; otherwise the book
     * stays as setOther left it.
     */
    private void setCostAccount(Object org) {
        if (org == null) {
            return;
        }
        DynamicObject orgDO = (DynamicObject) org;
        Long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"), "aca");
        if (mainBookId == null || mainBookId == 0) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("fperiod", null);
        } else {
            boolean isInit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(getView()));
            if (isInit) {
                this.getModel().setValue("costaccount", mainBookId);
            }
        }
    }

    /**
     * A null book leaves the currency and period untouched. Otherwise the currency comes from
     * CalcRptHelper, and setPeriod reads the org and book back from the model, so the book must
     * already be stored there.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
            return;
        }
        DynamicObject costAccountDO = (DynamicObject) costAccount;
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("currency", currency);
        setPeriod();
    }

    /**
     * 设置会计期间
     */
    private void setPeriod() {
        // Both the org and the book must be set. CalcRptHelper returns the current period for the
        // pair, and a null or 0 result leaves fperiod unchanged instead of clearing it.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }
        long orgId = org.getLong("id");
        long costaccountId = costaccount.getLong("id");
        Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
        if (currPeriod == null || currPeriod == 0) {
            return;
        }else {
            // fperiod is set as a one-element array of ids, the same shape setPeriodAndCurrency
            // uses.
            this.getModel().setValue("fperiod", new Object[]{currPeriod});
        }
    }

    private QFilter[] getCostCenterFilter() {
        // Callers must make sure an org is chosen, because its primary key is read directly. The
        // second filter joins the orgduty and enable conditions with and.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        QFilter orgFilter = new QFilter("accountorg", "=", org.getPkValue());
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        orgdutyFilter.and("enable", "=", "1");
        return new QFilter[]{orgFilter, orgdutyFilter};
    }

    private QFilter getPeriodFilter() {
        // Returns null when either the org or the book is missing; the period lookup listener then
        // adds nothing.
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null && costAccount != null) {
            long orgId = org.getLong("id");
            long costAccountId = costAccount.getLong("id");
            QFilter periodFilter = StartCostHelper.getPeriodTypeFilter("aca", orgId, costAccountId);
            return periodFilter;
        }
        return null;
    }

    private QFilter getCostAccountFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // An org with no ids from getOrgStdCostAccount yields an "in" filter over an empty array.
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long) org.getPkValue(), "aca");
        QFilter costAccountFilter = new QFilter("id", "in", orgUseCostAccountIds.toArray());
        return costAccountFilter;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // After each query a log entry is written, with the localized query operation name, a
        // description of the report, the report entity id and the current model.
        super.afterQuery(queryParam);

        String opType = ResManager.loadKDString("查询", "RealTimeFinishCostRpt_6", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("实时成本完工入库成本查询", "RealTimeFinishCostRpt_7", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_realtimefinishcostrpt", this.getModel());

    }
}
