/*
 * Keeps the header fields of a fee allocation report consistent: org, costaccount, currency,
 * beginperiod and endperiod. After data binding it fills them as a cascade. Org comes from the
 * request context, the cost account from the org, the currency from the cost account's calculation
 * policy, and both periods from the current period in cal_sysctrlentity. propertyChanged reruns
 * the part of the cascade below the changed field and keeps the begin period no later than the end
 * period. F7 listeners narrow the lookups, and verifyQuery rejects a query while any of the five
 * fields is empty.
 */
package kd.macc.aca.report.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.common.constants.MfgFeeAllocCostObjectRptParam;
import kd.macc.aca.common.helper.MfgFeeAllocRptHelp;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description:费用分配报表插件基础类
 */
public class BaseAllocRptPlugin extends AbstractReportFormPlugin {


    /**
     * Entity that setPeriod queries for the current period of an org and cost account pair.
     */
    private static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 过滤核算组织
        List<Long> orgIds = getCurrAccountOrg();
        // orgIds is computed once, when the listeners are registered, and the lambda captures that
        // list, so every org lookup on this form uses the same list.
        BasedataEdit orgInput = getControl("org");
        orgInput.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // Appended to the lookup's existing filters so that only orgs in orgIds are listed.
            QFilter qfId = new QFilter("id", "in", orgIds);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(qfId);
        });

        // 过滤成本账簿
        BasedataEdit costaccountInput = getControl("costaccount");
        costaccountInput.addBeforeF7SelectListener(evt -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // The cost account lookup depends on the chosen org, so without one the lookup is
            // cancelled and a tip is shown.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "BaseAllocRptPlugin_0", "macc-aca-report"));
                evt.setCancel(true);
            } else {
                List<Object> orgList = new ArrayList<>();
                orgList.add(org.getLong("id"));
                ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                // Limits the list to cost accounts enabled for this org within the form's app.
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(orgList, getView().getFormShowParameter().getAppId());
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(enabledCostAccountIdsFilter);
            }
        });
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        //报表查询参数合法性校验
        MfgFeeAllocCostObjectRptParam rptParam = MfgFeeAllocRptHelp.getRptParam(queryParam);
        // All five checks run before any message, so one tip covers any number of empty fields;
        // for example, an empty currency and an empty endperiod give one tip and a false result.
        boolean ispass = true;
        DynamicObject org = rptParam.getOrg();
        if (org == null)
            ispass = false;
        DynamicObject costaccount = rptParam.getCostaccount();
        if (costaccount == null)
            ispass = false;
        DynamicObject currency = rptParam.getCurrency();
        if (currency == null)
            ispass = false;
        DynamicObject beginperiod = rptParam.getBeginperiod();
        if (beginperiod == null)
            ispass = false;
        DynamicObject endperiod = rptParam.getEndperiod();
        if (endperiod == null)
            ispass = false;
        if (!ispass) {
            this.getView().showTipNotification(ResManager.loadKDString("有内容未按要求填写。", "BaseAllocRptPlugin_1", "macc-aca-report"));
            return false;
        }
        // Reached only when all five fields are filled, leaving the final decision to the base
        // class.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters because each setter reads what the previous one set: the cost account
        // needs the org, the currency needs the cost account, and the periods need both.
        this.setOrg();
        this.setCostaccount();
        this.setCurrency();
        this.setPeriod();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch(e.getProperty().getName()){
            case "org": {
                // Changing the org only recomputes the cost account directly here.
                this.setCostaccount();
                break;
            }
            case "costaccount": {
                this.setCurrency();
                this.setPeriod();
                break;
            }
            // 开始期间变化时校正期间范围
            case "beginperiod": {
                // The flag names the side the user edited, so setPeriodRange moves the other side.
                this.setPeriodRange("begin");
                break;
            }
            // 结束期间变化时校正期间范围
            case "endperiod": {
                this.setPeriodRange("end");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 成本账簿字段赋值
     */
    protected void setCostaccount() {
        IDataModel model = this.getModel();
        DynamicObject org = model.getDataEntity().getDynamicObject("org");
        // Without an org there is no cost account to derive, so the field is cleared.
        if (org == null) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        // The default account is looked up by org id and the form's app id.
        model.setValue("costaccount", StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"), getView().getFormShowParameter().getAppId()));
        this.getView().updateView("costaccount");
    }

    /**
     * 核算组织字段赋值
     */
    protected void setOrg() {
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        Long orgId = RequestContext.get().getOrgId();
        // The current org becomes the default only if checkOrgFunction passes with "10". Otherwise
        // org is left unchanged and the later setters clear its dependents.
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
        if (!isAccounting) {
            return;
        }
        model.setValue("org", orgId);
        view.updateView("org");
    }


    /**
     * 币别字段赋值
     */
    protected void setCurrency() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        // Each missing link (cost account, its calpolicy, or the policy row) clears the currency
        // and returns without refreshing the view.
        if (costaccount == null) {
            getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            getModel().setValue("currency", null);
            return;
        }
        // The currency is read from cal_bd_calpolicy by the policy id instead of from the loaded
        // calpolicy object.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[] {new QFilter("id", "=", calpolicy.getLong("id")) });
        if (result == null) {
            getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        getModel().setValue("currency", currency);
        getView().updateView("currency");
    }


    /**
     * 期间字段赋值
     */
    protected void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        //返回orgId账簿costaccountId类型的当前期间
        Long orgId = org.getLong("id");
        Long costaccountId = costaccount.getLong("id");
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        // The query can return several rows, and only the first one is used.
        DynamicObjectCollection res = QueryServiceHelper.query(CAL_SYSCTRLENTITY,
                "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        if (res == null || res.size() <= 0) {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            // Both periods get the same value. For example, a current period P gives begin = end =
            // P, a one-period range.
            DynamicObject firstRow = res.get(0);
            Long currentperiod = firstRow.getLong("currentperiod");
            this.getModel().setValue("beginperiod", currentperiod);
            this.getModel().setValue("endperiod", currentperiod);
        }
        // Both fields are refreshed whether they were set or cleared.
        this.getView().updateView("beginperiod");
        this.getView().updateView("endperiod");
    }

    private void setPeriodRange(String flag) {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("beginperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        // There is nothing to reconcile until both periods are chosen.
        if (beginperiod == null || endperiod == null) {
            return;
        }
        // 开始期间不晚于结束期间时无需调整
        if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
            return;
        }

        // Example: begin is March and end is January. After editing begin, end is set to March.
        // After editing end, begin is set to January. Any other flag changes nothing.
        if ("begin".equals(flag)) {
            this.getModel().setValue("endperiod", beginperiod);
        } else if ("end".equals(flag)) {
            this.getModel().setValue("beginperiod", endperiod);
        }
    }

    /**
     * 获取当前用户有权限的核算组织
     */
    private List<Long> getCurrAccountOrg() {
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        // filterOrgDuty with "10" narrows the permitted orgs.
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        // 如果没有权限且也没有职责过滤的组织，就取全量的
        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }
        return orgIds;
    }
}
