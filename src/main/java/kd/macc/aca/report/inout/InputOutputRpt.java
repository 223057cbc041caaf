/*
 * Form plugin for the input-output query report, which drives its filter panel and its result
 * rows. On registration it attaches before-selection listeners that limit each lookup field by the
 * chosen accounting organisation, cost account and cost centres, and block the lookup until the
 * fields it depends on are filled. The model fields form a chain: org drives
 * manufacturing-organisation visibility and the default cost account, and the cost account drives
 * the default period. beforeBindData fills these defaults in that order on first display, and
 * propertyChanged clears and refills them when org or cost account changes. Before a query runs,
 * verifyQuery requires org, cost account and periods. After the query, rows get their source bill
 * row copied from the cost object, and a query operation log entry is written.
 */
package kd.macc.aca.report.inout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 投入产出查询
 */
public class InputOutputRpt extends AbstractReportFormPlugin {

    /**
     * Service used by afterQuery to write the operation log for each query.
     */
    private ILogService logService=ServiceFactory.getService(ILogService.class);

    /**
     * The model's entity type name serves as the form identifier for the organisation and
     * permission lookups below.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The permitted accounting organisations are computed once, when listeners are registered,
        // so the org lookup filter uses this list for the whole life of the form.
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        BasedataEdit orgInput = getControl("org");
        orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.getQFilters().add(new QFilter("id", "in", orgIds));
        });
        // 制造组织弹出框
        BasedataEdit manuorgInput = getControl("manuorgf");
        // Manufacturing organisations are restricted to those the user may access under the chosen
        // accounting organisation; if that list is empty, this listener adds no filter.
        manuorgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // 权限范围控制
                ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                if (CollectionUtils.isNotEmpty(manuOrgIds)) {
                    QFilter filter = new QFilter("id", "in", manuOrgIds);
                    filterParameter.getQFilters().add(filter);
                }
            }
        });
        BasedataEdit costcenterf = getControl("costcenterf");
        costcenterf.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // Cost centres are limited to those whose orgduty equals 4 and whose accountorg is
                // the chosen accounting organisation.
                QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
                QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
                ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(showOrgDutyFilter);
                qFilters.add(calorgsFilter);
            }
        });

        // 成本账簿弹出框创建监听
        BasedataEdit costAccountInput = getControl("costaccount");
        costAccountInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                ListFilterParameter filterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                Long acctOrgId = org.getLong("id");
                // 允许核算的成本账簿，即启用核算的成本账簿
                // 获取启用核算的成本账簿ids
                qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, "aca"));
            }

        });

        // 构造多期间F7组件
        BasedataEdit period = getControl("mulperiod");
        period.addBeforeF7SelectListener(evt -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            // The org check runs first and returns early, so at most one tip is shown even when
            // both org and cost account are missing.
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
                evt.setCancel(true);
                return;
            }

            DynamicObject account =  this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(account)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "InputOutputRpt_1", "macc-aca-report"));
                evt.setCancel(true);
            } else {
                ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                // 期间过滤条件
                // 非调整期间
                qFilters.add(new QFilter("isadjustperiod", "=", false));
                // The primary keys are converted through String to Long, whatever boxed type
                // getPkValue returns; the period type filter also depends on the form's app id.
                qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(account.getPkValue()))));
            }
        });
        // 成本对象
        BasedataEdit costObject = getControl("costobjectf");
        costObject.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "InputOutputRpt_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // The filter is rebuilt on every lookup, so it reflects the org and cost centres
                // selected at that moment.
                List<QFilter> costObjectFilter = getCostObjectFilter();

                ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.addAll(costObjectFilter);
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Defaults are filled only while org is empty, so values already present in the filter are
        // left unchanged.
        Object org = this.getModel().getDataEntity().getDynamicObject("org");
        // 核算组织为空再设置默认值
        if(org != null){
            return;
        }

        //默认设定核算组织
        setOrg();
        // 制造组织多选设置
        setManuorg();
        // 设定成本账簿
        setCostAccount();
        // 设定会计期间
        setPeriod();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, and it is used only by the cost account
        // branch.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "org": // 核算组织
                //设置制造组织可见性
                setManuorg();
                //清空制造组织、成本中心、成本账簿、多期间
                this.getModel().setValue("manuorgf", null);
                this.getModel().setValue("costcenterf", null);
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("mulperiod", null);
                // 设置成本账簿默认值
                setCostAccount();
                // 设定会计期间
                setPeriod();
                break;
            case "costaccount": // 成本账簿
                // When the cost account is cleared, periods are emptied; otherwise setPeriod
                // replaces them with the current period found for the new account.
                if (newValue == null) {
                    this.getModel().setValue("mulperiod", null);
                }
                setPeriod();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Required filters are checked in order org, cost account, periods; the first one missing
        // throws a KDBizException, and the base check runs only when all three are present.
        FilterInfo filter = queryParam.getFilter();
        // 核算组织不能为空
        DynamicObject org = filter.getDynamicObject("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "InputOutputRpt_2", "macc-aca-report"));
        }
        // 校验成本账簿
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“成本账簿”。", "InputOutputRpt_3", "macc-aca-report"));
        }

        // 校验期间
        DynamicObjectCollection mulperiod = filter.getDynamicObjectCollection("mulperiod");
        if (CadEmptyUtils.isEmpty(mulperiod)) {
            throw new KDBizException(ResManager.loadKDString("请选择“核算期间”。", "InputOutputRpt_4", "macc-aca-report"));
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * 默认设定核算组织
     */
    private void setOrg() {
        // The organisation from the request context becomes the default only if checkOrgFunction
        // returns true for it with "10"; otherwise org stays empty.
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            this.getModel().setValue("org", orgId);
            this.getView().updateView("org");
        }

    }

    /**
     * 设定默认成本账簿
     */
    private void setCostAccount() {
        //过滤出启用的成本账簿
        Long costAccount = getCostAccountByAccoutOrg();
        //设置成本账簿默认值
        this.getModel().setValue("costaccount",costAccount);

    }

    /**
     * 根据核算组织设置制造组织可见性
     */
    private void setManuorg( ) {
        // The manufacturing-organisation field is shown only when multi-factory is enabled for the
        // chosen org; with no org, visibility is left unchanged.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return ;
        }
        boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        this.getView().setVisible(Boolean.valueOf(isMultiFactory), new String[]{"manuorgf"});
    }

    // 获取当前会计期间
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        // A missing cost account clears the periods, so no stale period survives a cleared
        // account.
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getModel().setValue("mulperiod", null);
            return;
        }

        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        // The current period is read from cal_sysctrlentity, matched on both org and the entry's
        // cost account; if no row matches, the period field keeps its present value.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            // mulperiod is multi-select, so the single current period is wrapped in a one-element
            // array.
            this.getModel().setValue("mulperiod", new Object[]{currentperiod});
        }
    }

    // 根据核算组织获取成本账簿
    private Long getCostAccountByAccoutOrg(){
        // Three outcomes are possible: 0L when org is empty, null when no row matches, and
        // otherwise the id from the first returned row.
        Object org = this.getModel().getValue("org");
        if(org == null){
            return 0L;
        }
        // 1 成本账簿已经启用
        // 2 成本账簿 = 已设置 isinit = true
        Long accountOrgId = ((DynamicObject)org).getLong("id");
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        // 适用当前核算
        String appId = this.getView().getFormShowParameter().getAppId();
        // When the form carries no app id, "aca" is used, so the appnum filter always has a value.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "aca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);

        QFilter[] filters = new QFilter[]{orgFilter,isEnabledFilter,isInitFilter,enable,appNumQF};
        // 查询启用的成本账簿
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        if(result != null && !result.isEmpty() ){
            DynamicObject costaccount = result.get(0);
            return  costaccount.getLong("id");
        }
        return null;

    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        //写操作日志
        //1.获取操作类型
        String opType = ResManager.loadKDString("查询", "InputOutputRpt_5", "macc-aca-report");
        //2.获取日志描述
        String checkType = ResManager.loadKDString("投入产出查询", "InputOutputRpt_6", "macc-aca-report");
        // Each completed query writes one log entry, with the localised operation type and
        // description, against "aca_inoutqueryrpt" and the current model.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_inoutqueryrpt", this.getModel());
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // srcbillrow on each row is taken from the row's cost object and set to null when the row
        // has no cost object.
        for (DynamicObject rowDatum : rowData) {
            DynamicObject costobject = rowDatum.getDynamicObject("costobject");
            if (costobject != null) {
                rowDatum.set("srcbillrow", costobject.getInt("srcbillrow"));
            } else {
                rowDatum.set("srcbillrow", null);
            }

        }
    }

    private List<QFilter> getCostObjectFilter() {
        // 核算组织
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // 成本中心
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("costcenterf");
        Set<Long> costCenterIds = new HashSet<>();

        for (DynamicObject row : rows) {
            DynamicObject costCenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add((Long)costCenter.getPkValue());
        }

        List<QFilter> filters = new ArrayList<>();
        // The org filter is added only when an org is chosen; the cost centre filter is added only
        // when at least one cost centre is selected.
        if (org != null) {
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            filters.add(orgFilter);
        }

        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            QFilter costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
            filters.add(costCenterFilter);
        }
        return filters;
    }
}
