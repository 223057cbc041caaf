/*
 * Drives the filter panel and result grid of a cost report form built on the report plugin base
 * class. The query fields depend on each other in a chain: accounting org, then cost account, then
 * currency and period. Picking an org fills the cost account, and picking a cost account fills the
 * currency and the current period. Each picker's list is filtered by the values already chosen,
 * and it refuses to open until its prerequisite is set. Before a query runs, the required fields
 * are checked. Returned rows get a derived price and the currency, an export needs a permission
 * check, and each finished query is logged.
 */
package kd.macc.aca.report.feealloc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

public class FinishStockMgrCostRpt extends AbstractReportFormPlugin {
   
    /**
     * Log service used only by afterQuery to record each finished query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    private static final String CAL_FPERIOD = "fperiod";

    /**
     * Attaches one listener to each of six pickers: cost center, cost account, period,
     * manufacturing org, accounting org and material. Most of them read the current model values
     * when the picker opens, so their filters always reflect the latest selection.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costCenter = this.getControl("fcostcenter");
        costCenter.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                Object orgDy = FinishStockMgrCostRpt.this.getModel().getValue("org");
                // Without an org there is nothing to scope the list to, and getCostCenterFilter
                // would fail when it reads the org's key, so the picker is cancelled instead.
                if (orgDy == null) {
                    FinishStockMgrCostRpt.this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FinishStockMgrCostRpt_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    QFilter[] costCenterFilter = FinishStockMgrCostRpt.this.getCostCenterFilter();
                    ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    // Both returned filters are appended. One matches the chosen accounting org,
                    // and the other matches the org duty and enabled flag.
                    qFilters.addAll(Arrays.asList(costCenterFilter));
                }
            }
        });
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                Object orgDy = FinishStockMgrCostRpt.this.getModel().getValue("org");
                // getCostAccountFilter reads the org's key directly, so this check is what keeps
                // that call from running without an org.
                if (orgDy == null) {
                    FinishStockMgrCostRpt.this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FinishStockMgrCostRpt_0", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    QFilter costAccountFilter = FinishStockMgrCostRpt.this.getCostAccountFilter();
                    ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    qFilters.add(costAccountFilter);
                }
            }
        });
        BasedataEdit calPeriod = this.getControl("fperiod");
        calPeriod.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                Object costAccount = FinishStockMgrCostRpt.this.getModel().getValue("costaccount");
                // The period list depends on the cost account, so the picker stays closed until
                // one is chosen.
                if (costAccount == null) {
                    FinishStockMgrCostRpt.this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "FinishStockMgrCostRpt_1", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    QFilter periodFilter = FinishStockMgrCostRpt.this.getPeriodFilter();
                    // getPeriodFilter returns null when either org or cost account is missing on
                    // the data entity. In that case the list opens without an added filter rather
                    // than failing.
                    if (periodFilter != null) {
                        ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                        List<QFilter> qFilters = listFilterParameter.getQFilters();
                        qFilters.add(periodFilter);
                    }

                }
            }
        });
        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObject orgDy = (DynamicObject)FinishStockMgrCostRpt.this.getModel().getValue("org");
                if (orgDy == null) {
                    FinishStockMgrCostRpt.this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FinishStockMgrCostRpt_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Asks for the manufacturing orgs under the chosen accounting org that the
                    // current user may use, for this form's entity and app.
                    List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)orgDy.getPkValue(),
                        			FinishStockMgrCostRpt.this.getBillEntityId(), FinishStockMgrCostRpt.this.getView().getFormShowParameter().getAppId());
                    // An empty or null result adds no restriction, so the picker then shows its
                    // unfiltered list.
                    if (CollectionUtils.isNotEmpty(manuOrg)) {
                        QFilter filter = new QFilter("id", "in", manuOrg);
                        ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                        List<QFilter> qFilters = listFilterParameter.getQFilters();
                        qFilters.add(filter);
                    }

                }
            }
        });
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // Starts from every org the current user has permission for, then keeps those that
                // carry the duty code "10".
                List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
                List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
                // The "id in" filter is added whenever either list has entries. When both are
                // empty, the org list opens unfiltered.
                if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                    qFilters.add(new QFilter("id", "in", orgIds));
                }
            }
        });
        BasedataEdit material = this.getControl("fmaterial");
        material.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObject org = (DynamicObject)FinishStockMgrCostRpt.this.getModel().getValue("org");
                if (org == null) {
                    FinishStockMgrCostRpt.this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FinishStockMgrCostRpt_2", "macc-aca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    // The material filter comes from the helper, built for a one-element list
                    // holding the chosen org's id.
                    qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Lists.newArrayList(new Long[]{org.getLong("id")})));
                }
            }
        });
    }

    /**
     * Returns the name of the form's data entity type. The manufacturing org picker passes this to
     * the permission lookup.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first entry of the change set is read, so the logic assumes a single-row
        // change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "costaccount":
                // Picking a cost account refills the currency and, where a current period is
                // found, the period.
                this.setCurrencyAndPeriod(newValue);
                break;
            case "org":
                // A new org picks its own cost account, or clears cost account and period when no
                // initialised book exists.
                this.setCostAccount(newValue);
                // The old manufacturing org belongs to the previous accounting org, so it is
                // cleared. setManuOrg then makes the field required and editable only if the new
                // org runs several factories.
                this.getModel().setValue("manuorg", null);
                if (newValue != null) {
                    this.setManuOrg((Long)((DynamicObject)newValue).getPkValue());
                }
        }

    }

    /**
     * Runs after data binding. When the report is opened with a "custparam" JSON string, the
     * values come from it and the search starts at once. Otherwise defaults are filled from the
     * login org.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        String customParams = (String)reportShowParameter.getCustomParams().get("custparam");
        if (customParams != null && !CadEmptyUtils.isEmpty(customParams)) {
            JSONObject calcParamJs = JSONObject.fromObject(customParams);
            this.assignQueryValAndSearch(calcParamJs);
        } else {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // An org already on the model means the filter was filled before, so defaults are not
            // applied again and the user's choice is kept.
            if (org != null) {
                return;
            }

            this.initQueryInfo();
        }

    }

    private void initQueryInfo() {
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // Defaults apply only when the current org has function "10". Otherwise the panel stays
        // empty for the user to fill in.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            this.getModel().setValue("org", currentOrgId);
            this.setManuOrg(currentOrgId);
            Long costAccountId = AcaCostAccountHelper.getCostAccountsByOrgId(currentOrgId, this.getView().getFormShowParameter().getAppId());
            // A result of 0 means no cost account was found for the org in this app, so the field
            // is cleared.
            if (costAccountId != 0L) {
                this.getModel().setValue("costaccount", costAccountId);
            } else {
                this.getModel().setValue("costaccount", null);
            }

            // The value is read back as a DynamicObject from the data entity, because
            // setCurrencyAndPeriod needs the loaded object rather than the id just set.
            this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
            this.getView().updateView();
        }

    }

    /**
     * The same flag controls both properties. With several factories the manufacturing org is
     * required and editable, and otherwise it is optional and disabled.
     */
    private void setManuOrg(long currentOrgId) {
        boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(currentOrgId);
        BasedataEdit manuOrgEdit = this.getControl("manuorg");
        manuOrgEdit.setMustInput(enableMultiFactory);
        this.getView().setEnable(enableMultiFactory, new String[]{"manuorg"});
    }

    /**
     * Fills org and cost account from the JSON keys "orgId" and "costAccountId" and skips any key
     * that is absent. It then derives currency and period, refreshes the filter panel and runs the
     * report search.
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

        // Called explicitly once both values are in place, so currency and period match the cost
        // account taken from the parameters.
        this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
        this.getView().updateView("reportfilterap");
        this.getModel().endInit();
        ReportFilter reportFilter = this.getControl("reportfilterap");
        // The search is started only after endInit, so it runs with the finished filter values.
        reportFilter.search();
    }

    public void afterDoOperation(AfterDoOperationEventArgs evts) {
        super.afterDoOperation(evts);
        String key = evts.getOperateKey();
        switch (key) {
            case "reset":
                // A reset also clears the period. The missing break falls into an empty default,
                // so no other key is affected.
                this.getModel().setValue("fperiod", null);
            default:
        }
    }

    /**
     * Returns false and shows a tip when any required filter is empty. The set of required fields
     * depends on the chosen org.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<String> pros = null;
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory((Long)org.getPkValue());
            // For an org with several factories, the manufacturing org joins the four fields that
            // are always required.
            if (enableMultiFactory) {
                pros = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "fperiod", "manuorg"});
            }
        }

        // Also covers a missing org. The four-field list still contains "org", so the check fails
        // on it.
        if (pros == null) {
            pros = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "fperiod"});
        }

        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "FinishStockMgrCostRpt_3", "macc-aca-report", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fills each row's "currencyfield" with the currency from the filter and derives a price where
     * the data source gave none.
     */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Object currency = this.getModel().getValue("currency");
        Iterator rowIterator = rowData.iterator();

        while(rowIterator.hasNext()) {
            DynamicObject rowDatum = (DynamicObject)rowIterator.next();
            BigDecimal qty = rowDatum.getBigDecimal("qty");
            BigDecimal amount = rowDatum.getBigDecimal("amount");
            BigDecimal price = rowDatum.getBigDecimal("price");
            // A price is derived only when the stored price is missing or not positive, the
            // quantity is present and non-zero, and an amount exists. Rows with a zero quantity
            // keep their price to avoid dividing by zero.
            if ((price == null || price.compareTo(BigDecimal.ZERO) <= 0) && qty != null && qty.compareTo(BigDecimal.ZERO) != 0 && amount != null) {
                // Scale 23 with rounding mode 4, which is HALF_UP. For example, amount 100 and qty
                // 3 give 33.33…3 with 23 decimal places.
                rowDatum.set("price", amount.divide(qty, 23, 4));
            }

            rowDatum.set("currencyfield", currency);
        }

    }

    /**
     * Checks export permission before the operation runs. Without an org no check is made, and the
     * operation goes ahead.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }

        // The export permission is checked for the chosen org. Any other operation key, or a user
        // who holds the permission, passes through unchanged.
        if ("exportexcel".equals(operateKey) && !PermItemCheckHelper.isPerm("aca_finishstockcostrpt", "47150e89000000ac", org.getLong("id"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“完工入库成本查询”的“引出”权限，请联系管理员。", "FinishStockMgrCostRpt_4", "macc-aca-report", new Object[0]));
            args.setCancel(true);
        }

    }

    /**
     * Chooses the cost account for a newly selected org. A null org leaves the cost account and
     * period as they are.
     */
    private void setCostAccount(Object org) {
        if (org == null) {
        } else {
            DynamicObject orgDO = (DynamicObject)org;
            Long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"), "aca");
            // A cost account is filled only when one exists and it has been initialised for the
            // current app. An existing but uninitialised book, like a missing book (null or 0),
            // clears both the cost account and the period.
            if (mainBookId != null && mainBookId != 0L) {
                boolean isInit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
                if (isInit) {
                    this.getModel().setValue("costaccount", mainBookId);
                } else {
                    this.getModel().setValue("costaccount", null);
                    this.getModel().setValue("fperiod", null);
                }
            } else {
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("fperiod", null);
            }

        }
    }

    /**
     * Sets the currency derived from the cost account and then tries to fill the period. A null
     * cost account leaves both untouched.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
        } else {
            DynamicObject costAccountDO = (DynamicObject)costAccount;
            Long currency = CalcRptHelper.getCurrency(costAccountDO);
            this.getModel().setValue("currency", currency);
            this.setPeriod();
        }

    }

    /**
     * Sets the current period for the chosen org and cost account. The period field takes an
     * array, so it gets a single-element one.
     */
    private void setPeriod() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org != null && costaccount != null) {
            long orgId = org.getLong("id");
            long costaccountId = costaccount.getLong("id");
            Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
            // A null or 0 period means none was found, and the existing period value is then left
            // as it is.
            if (currPeriod != null && currPeriod != 0L) {
                this.getModel().setValue("fperiod", new Object[]{currPeriod});
            }

        }
    }

    /**
     * Precondition: the org is set, which the cost center picker checks before calling. The second
     * filter combines the org duty value 4 with the enabled flag "1".
     */
    private QFilter[] getCostCenterFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        QFilter orgFilter = new QFilter("accountorg", "=", org.getPkValue());
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        orgdutyFilter.and("enable", "=", "1");
        return new QFilter[]{orgFilter, orgdutyFilter};
    }

    /**
     * Returns null instead of a filter when org or cost account is empty. The period picker then
     * adds nothing.
     */
    private QFilter getPeriodFilter() {
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null && costAccount != null) {
            long orgId = org.getLong("id");
            long costAccountId = costAccount.getLong("id");
            QFilter periodFilter = StartCostHelper.getPeriodTypeFilter("aca", orgId, costAccountId);
            return periodFilter;
        } else {
            return null;
        }
    }

    /**
     * Precondition: the org is set. The filter keeps the cost accounts the helper returns for this
     * org in "aca". An empty result gives an "id in" filter with no values.
     */
    private QFilter getCostAccountFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long)org.getPkValue(), "aca");
        QFilter costAccountFilter = new QFilter("id", "in", orgUseCostAccountIds.toArray());
        return costAccountFilter;
    }

    /**
     * Writes one log entry after each query, with the localised operation name and report name,
     * the report's entity key and the current model.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询","FinishStockMgrCostRpt_5", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("完工入库成本查询","FinishStockMgrCostRpt_6", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(),
                opType , checkType, "aca_finishstockcostrpt", getModel());
    }
}
