/*
 * Runs the filter form of a cost calculation result report. It fills default accounting org, cost
 * book, period and currency, and narrows each lookup field to records valid for the chosen org or
 * book. It keeps the selected summary columns (showkeycols), the sub-item switch and the dependent
 * filter fields consistent with each other. Field edits reach propertyChanged, which resets
 * dependent fields through shared helpers, often inside beginInit/endInit. Before a query,
 * verifyQuery checks required fields and packs the filter into a CalcResultParam; processRowData
 * blanks repeated key cells when merging is on, and afterQuery writes an operation log.
 */
package kd.macc.aca.report.calc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.aca.report.calc.model.CalcResultParam;
import kd.macc.aca.report.calc.model.CalcResultRptConstants;
import kd.macc.aca.report.helper.ReportRptHelper;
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * 功能描述：成本计算单查询表单插件类. <br>
 */

public class CalcResultRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * 日志服务.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Key of the multi-select period field; every writer stores it as an Object[] holding one
     * period id, or null to clear it.
     */
    private static final String PERIOD = "fperiod";

    private static final String VIEWSUBITEM = "viewsubitem";

    private static final String FSUBMATERIAL = "fsubmaterial";

    private static final String FSUBELEMENT = "fsubelement";

    //从过滤条件中去掉的字段
    private static final List<String> FILTER_NOTCONTAIN_FIELDS = Arrays.asList(
        "element",
        "submaterial",
        "subelement",
        "material.baseunit",
        "auxpty",
        "unit",
        "closestatus",
        "qcostobject",
        "submatmodelnum",
        "submatunit",
        "submatauxpty",
        "submatversion");

    /**
     * The form's own entity name; it is the key for loading the report column config, the
     * permission entity for export checks and the entity passed to the org lookups.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Attaches one pre-open hook to each lookup field; each hook appends QFilters to the lookup
     * list's filter list just before it opens, so the limits are computed from the form's current
     * values at click time, not at registration.
     */
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl("org");
        // The org lookup is always limited to the ids returned by OrgHelper.getCurrAccountOrg for
        // this entity and app; an empty result still adds an "in" condition.
        org.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            qFilters.add(new QFilter("id", "in", orgIds));
        });
        BasedataEdit costObject = this.getControl("fcostobject");
        // Cost objects need an org first; the added filters come from getCostObjectFilter, which
        // also narrows by any cost centers already picked in fcostcenter.
        costObject.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                List<QFilter> costObjectFilter = this.getCostObjectFilter();
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.addAll(costObjectFilter);
            }
        });
        BasedataEdit costAccount = this.getControl("costaccount");
        // Cost books need an org first, because getCostAccountFilter reads the org's primary key
        // without a null check.
        costAccount.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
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
        // Periods depend on the cost book rather than the org, so a missing book cancels the
        // lookup with its own tip.
        calPeriod.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            DynamicObject costAccountObj = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (costAccountObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CalcResultRptFormPlugin_6", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter periodFilter = this.getPeriodFilter();
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // Adjustment periods are always excluded; the period-type filter is added only
                // when getPeriodFilter finds both an org and a book.
                qFilters.add(new QFilter("isadjustperiod", "=", false));
                if (periodFilter != null) {
                    qFilters.add(periodFilter);
                }
            }
        });
        BasedataEdit costCenter = this.getControl("fcostcenter");
        // getCostCenterFilter returns a single combined filter in an array, so addAll appends
        // exactly one condition here.
        costCenter.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter[] costCenterFilter = this.getCostCenterFilter();
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.addAll(Arrays.asList(costCenterFilter));
            }
        });
        BasedataEdit products = this.getControl("fmaterial");
        // Product materials are limited by MatBaseDataFilterHelper for the single selected org,
        // passed as a one-element list.
        products.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                Long orgId = orgObj.getLong("id");
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
            }
        });
        BasedataEdit fsubmaterial = this.getControl(FSUBMATERIAL);
        // Sub-materials use the same org-based material filter as the product field.
        fsubmaterial.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                Long orgId = orgObj.getLong("id");
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
            }
        });
        BasedataEdit manuOrg = this.getControl("fmanuorg");
        // The manufacturing org lookup is handled by this class's beforeF7Select instead of a
        // lambda.
        manuOrg.addBeforeF7SelectListener(this);
    }

    /**
     * Limits the manufacturing-org lookup to production orgs the user has permission for under the
     * selected accounting org, for the "aca_calcresultnew" entity and the form's app id.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcResultRptFormPlugin_0", "macc-aca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        } else {
            List<Long> manuOrgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)org.getPkValue(), "aca_calcresultnew", this.getView().getFormShowParameter().getAppId());
            // When the permission lookup returns nothing, no id filter is added, so the list is
            // not narrowed by permission at all.
            if (CollectionUtils.isNotEmpty(manuOrgList)) {
                QFilter filter = new QFilter("id", "in", manuOrgList);
                listShowParameter.getListFilterParameter().getQFilters().add(filter);
            }

        }
    }

    /**
     * Fills defaults only when the form was opened without a "custparam" payload; a payload is
     * handled later in afterBindData.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("custparam");
        if (CadEmptyUtils.isEmpty(openParamStr)) {
            this.setOrg();
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            // Book, period/currency and manufacturing-org setup run only if no cost book is set
            // yet, so a book already present, for example from a loaded filter scheme, is kept
            // along with its period and currency.
            if ( costAccount == null) {
                this.setCostAccount();
                this.setPeriodAndCurrency();
                this.setManuOrg();
            }
        }
    }

    /**
     * 按是否显示累计值调整数量汇总列
     */
    private void showQty() {
        // Reads the comma-separated quantity column keys, then adds or removes the six
        // year-cumulative columns to match viewtotal.
        String showQtyCols = this.getModel()
            .getDataEntity()
            .getString("showqtycols");
        Set<String> showQtyCol = getSelectKeyHashSet(showQtyCols);
        List<String> yearLjInProps = Lists.newArrayList("yearpdsumqty", "yearpdsumamount",
            "yeartotalcomqty", "yearsumcomuse", "yeartotalcomunitcost", "yeartotalcomamount");
        boolean viewtotal = getModel().getDataEntity().getBoolean("viewtotal");
        // Example: showqtycols "qty," with viewtotal on becomes qty plus the six yearly keys; with
        // viewtotal off, only "qty" is left.
        if (viewtotal) {
            showQtyCol.addAll(yearLjInProps);
        } else {
            showQtyCol.removeAll(yearLjInProps);
        }
        //赋值
        StringBuilder sb = new StringBuilder();
        // Rebuilt from a HashSet, so key order is not kept and the string always ends with a comma
        // unless the set is empty.
        for (String field : showQtyCol) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols");
    }

    /**
     * Returns a mutable set even for null or empty input, so callers can add to it. Example:
     * ",a,b" splits to "", "a", "b" and the empty key is removed, giving {a, b}.
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            //存储选中行的名称
            selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet<>(10);
        }
        return selectSet;
    }

    /**
     * Syncs field visibility with the saved column selection first (without a tip), then, if an
     * opening payload exists, applies its org and book and may run the search at once.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("custparam");
        showColSet(this.getModel().getDataEntity().getString("showkeycols"), false);
        //带打开参数进入时
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            // The payload is JSON with optional "orgId" and "costAccountId"; a missing key leaves
            // that field as it was.
            JSONObject calcParamJs = JSON.parseObject(openParamStr);
            Object org = calcParamJs.get("orgId");
            if (org != null) {
                this.getModel().setValue("org", org);
            }
            Object costAccount = calcParamJs.get("costAccountId");
            if (costAccount != null) {
                this.getModel().setValue("costaccount", costAccount);
            }
            this.getView().updateView("org");
            this.getView().updateView("costaccount");
            // Currency and period are derived from the book now in the model, which may be the
            // payload's book or one already present.
            setCurrencyAndPeriod(
                this.getModel().getDataEntity().getDynamicObject("costaccount"));
            this.getView().updateView("currency");
            this.getView().updateView("fperiod");
            //没有默认过滤方案时直接查询
            if (ReportRptHelper.getDefaultfilterScheme(this.getView()) == null) {
                showQty();
                setViewSubItem();
                ReportFilter filter = this.getControl("reportfilterap");
                filter.search();
                return;
            }
        }
        // Normal path: sub-item visibility and yearly quantity columns are refreshed after
        // binding.
        setViewSubItem();
        showQty();
    }

    /**
     * 控制显示分项数据
     */
    private void setViewSubItem() {
        // The sub-item switch is offered only when CostaccountHelper reports that the selected
        // book supports sub-items; with no book it is treated as unsupported.
        boolean viewSubitem = false;
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccountObj != null) {
            Long costAccountId = costAccountObj.getLong("id");
            viewSubitem = CostaccountHelper.getCostElementByCostAccount(costAccountId);
        }
        //成本账簿不支持分项时关闭显示分项数据
        if (!viewSubitem) {
            // The switch is forced off on the data entity directly with set, not through setValue,
            // before being hidden.
            this.getModel()
                    .getDataEntity()
                    .set(VIEWSUBITEM, false);
        }
        this.getView().setVisible(viewSubitem, VIEWSUBITEM);
    }

    /**
     * Extends the filter summary text shown above the report with the sub-item switch and the
     * close status.
     */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
        String str = evt.getFormatedFilterString();

        //显示分项数据
        boolean viewsubitem = this.getModel().getDataEntity().getBoolean("viewsubitem");
        if (viewsubitem) {
            str = str.concat(ResManager.loadKDString("; 显示分项数据：是", "CalcResultRptFormPlugin_7", "macc-aca-report", new Object[0]));
        }
        //关闭状态
        String closestatus = this.getModel().getDataEntity().getString("closestatus");
        // Only "A" and "B" add text; any other close status, such as the default "S" written by
        // showColSet, adds nothing.
        if ("A".equals(closestatus)) {
            str = str.concat(ResManager.loadKDString("; 关闭状态：已关闭", "CalcResultRptFormPlugin_8", "macc-aca-report", new Object[0]));
        } else if ("B".equals(closestatus)) {
            str = str.concat(ResManager.loadKDString("; 关闭状态：未关闭", "CalcResultRptFormPlugin_9", "macc-aca-report", new Object[0]));
        }

        evt.setFormatedFilterString(str);
    }

    /**
     * 设置成本账簿
     */
    private void setCostAccount() {
        // Picks the cost book for the current org through CostAccountHelper; a result of 0 clears
        // the book.
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"), this.getView().getFormShowParameter().getAppId());
        // Setting or clearing the book does not touch period or currency, so callers follow it
        // with setPeriodAndCurrency when needed.
        if (mainBookId != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }
        this.getView().updateView("costaccount");
    }

    /**
     * 设置期间、币别
     */
    private void setPeriodAndCurrency() {
        // Empty book, or a book with no current period from PeriodHelper, clears both period and
        // currency together so they never refer to a different book.
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue(PERIOD, null);
            this.getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod == null) {
                this.getModel().setValue(PERIOD, null);
                this.getModel().setValue("currency", null);
            } else {
                Long currentPeriodId = curPeriod.getLong("id");
                // The period field is multi-select, so the single current period is wrapped in an
                // array.
                this.getModel().setValue(PERIOD, new Object[] { currentPeriodId });
                this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
            }
        }
    }

    /**
     * 设置核算组织
     */
    private void setOrg() {
        // Defaults the org to the login org only when the org field is empty.
        if (this.getModel().getValue("org") == null) {
            //设置默认核算组织为当前登录核算组织
            Long orgId = RequestContext.get().getOrgId();
            //判断是否为核算组织，如果否，不赋值
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            // The login org must pass the org-function check with code "10" and also be in the
            // accounting-org list for this entity; otherwise the field stays empty.
            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }
    }

    /**
     * Routes edits of org, costaccount, viewsubitem, showkeycols and viewtotal; any other field is
     * ignored here.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read, so the handler reacts to one row's new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "org":
                // Sets the book only when the lookup returns a non-zero id and
                // StartCostHelper.isInit accepts it for the current app; a null or zero id clears
                // the book and period, and an uninitialised book leaves the previous value as is.
                this.setCostAccount(newValue);
                // Manufacturing orgs and cost objects belong to the old org, so they are cleared
                // before the new org's setup runs.
                this.getModel().setValue("fmanuorg", null);
                this.getModel().setValue("fcostobject", null);
                this.setManuOrg();
                // setOther clears book, period and currency; the following no-arg setCostAccount
                // then looks the book up again through CostAccountHelper, so the final book comes
                // from that lookup.
                setOther();
                this.setCostAccount();
                break;
            case "costaccount":
                this.setPeriodAndCurrency();
                setViewSubItem();
                break;
            case VIEWSUBITEM:
                // Only turning the switch on is handled; turning it off changes no columns.
                boolean viewsubitem = (Boolean) this.getModel().getValue(VIEWSUBITEM);
                if (viewsubitem) {
                    ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
                    if (reportConf == null) {
                        this.getModel().setValue(VIEWSUBITEM, true);
                    } else {
                        Set<String> selectSet = ReportRptHelper.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
                        List<String> confs = filterBigtableCols(reportConf, null);
                        // downKeys are the config columns placed after "subelement", which are
                        // hidden while sub-items are shown.
                        List<String> downKeys = this.getSelectDownCol(confs, "subelement");
                        boolean isUpdateField = false;
                        if (ReportRptHelper.containKeys(selectSet, downKeys)) {
                            selectSet.removeAll(downKeys);
                            isUpdateField = true;
                        }
                        // Sub-items need the element columns in the selection, so ELEMENT_FIELDS
                        // are added when containKeys reports them missing.
                        if (!ReportRptHelper.containKeys(selectSet, CalcResultRptConstants.ELEMENT_FIELDS)) {
                            selectSet.addAll(CalcResultRptConstants.ELEMENT_FIELDS);
                            isUpdateField = true;
                        }
                        if (isUpdateField) {
                            this.getView().showTipNotification(ResManager.loadKDString("显示分项数据时，会展示子要素维度并关闭子物料明细的展示", "CalcResultRptFormPlugin_10", "macc-aca-report", new Object[0]));
                            // setShowCol runs in init mode, and the tip is shown only when the
                            // selection actually changed.
                            this.getModel().beginInit();
                            this.setShowCol(selectSet);
                            this.getModel().endInit();
                        }
                    }
                }
                break;
            case "showkeycols":
                this.showColSet(newValue, true);
                break;
            case "viewtotal":
                this.showQty();
                break;
        }

    }

    /**
     * Writes the set back as "a,b," with a trailing comma, in HashSet order, and refreshes the
     * field.
     */
    private void setShowCol(Set<String> selectSet) {
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showkeycols", sb.toString());
        this.getView().updateView("showkeycols");
    }

    /**
     * Applies a new summary-column selection: it may switch sub-items off, then shows or hides and
     * resets the close-status, sub-material and sub-element filter fields to match. isTip controls
     * only the notification.
     */
    private void showColSet(Object newValue, boolean isTip) {
        String selectKey = (String) newValue;
        Set<String> selectSet = ReportRptHelper.getSelectKeyHashSet(selectKey);
        //显示分项数据
        boolean viewsubitem = (Boolean) this.getModel().getValue(VIEWSUBITEM);
        if (viewsubitem) {
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null) {
                List<String> confs = filterBigtableCols(reportConf, null);
                List<String> downKeys = this.getSelectDownCol(confs, "subelement");
                boolean isUpdateViewItem = false;
                // This is the inverse of the viewsubitem case in propertyChanged: missing element
                // columns, or any column after "subelement", switch sub-items off instead of
                // changing the columns.
                if (!ReportRptHelper.containKeys(selectSet, CalcResultRptConstants.ELEMENT_FIELDS)) {
                    isUpdateViewItem = true;
                }
                if (ReportRptHelper.containKeys(selectSet, downKeys)) {
                    isUpdateViewItem = true;
                }
                if (isUpdateViewItem) {
                    if (isTip) {
                        this.getView().showTipNotification(ResManager.loadKDString("未展示子要素信息或者展示子物料明细信息，关闭显示分项数据开关。", "CalcResultRptFormPlugin_11", "macc-aca-report", new Object[0]));
                    }
                    // The switch is cleared in init mode, so this reset does not reach the
                    // viewsubitem case in propertyChanged.
                    this.getModel().beginInit();
                    this.getModel().setValue(VIEWSUBITEM, false);
                    this.getView().updateView(VIEWSUBITEM);
                    this.getModel().endInit();
                }
            }
        }
        //关闭状态（A已关闭，B未关闭）
        if (selectSet.contains("closestatus")) {
            this.getView().setVisible(true, "closestatus");
        } else {
            //选默认值
            String closestatus = this.getModel().getDataEntity().getString("closestatus");
            // A hidden close-status filter holding "A" or "B" is reset to "S" so an invisible
            // value cannot still narrow the query.
            if ("A".equals(closestatus) || "B".equals(closestatus)) {
                this.getModel().beginInit();
                this.getModel().setValue("closestatus", "S");
                this.getModel().endInit();
            }

            this.getView().setVisible(false, "closestatus");
        }
        //关闭子物料
        if (selectSet.contains("submaterial")) {
            this.getView().setVisible(true, FSUBMATERIAL);
        } else {
            // When sub-materials are not a summary column, any picked sub-materials are cleared
            // before the field is hidden.
            DynamicObjectCollection fsubmaterial = this.getModel()
                    .getDataEntity()
                    .getDynamicObjectCollection(FSUBMATERIAL);
            if (fsubmaterial != null && !fsubmaterial.isEmpty()) {
                this.getModel().beginInit();
                this.getModel().setValue(FSUBMATERIAL, null);
                this.getView().updateView(FSUBMATERIAL);
                this.getModel().endInit();
            }
            this.getView().setVisible(false, FSUBMATERIAL);
        }
        //关闭子要素
        if (selectSet.contains("element") || selectSet.contains("subelement")) {
            // The sub-element filter stays visible if either "element" or "subelement" is
            // selected; otherwise picked values are cleared and the field is hidden.
            this.getView().setVisible(true, FSUBELEMENT);
        } else {
            DynamicObjectCollection fsubelement = this.getModel()
                    .getDataEntity()
                    .getDynamicObjectCollection(FSUBELEMENT);
            if (fsubelement != null && !fsubelement.isEmpty()) {
                this.getModel().beginInit();
                this.getModel().setValue(FSUBELEMENT, null);
                this.getView().updateView(FSUBELEMENT);
                this.getModel().endInit();
            }
            this.getView().setVisible(false, FSUBELEMENT);
        }
    }

    /**
     * 获取列配置中指定字段之后的字段
     */
    private List<String> getSelectDownCol(List<String> confs, String key) {
        // Returns every column after the first match of key, in config order. Example: [material,
        // element, subelement, submaterial, submatunit] with "subelement" gives [submaterial,
        // submatunit]; if key is absent the list is empty.
        List<String> downKeys = new ArrayList<>(10);
        boolean isDown = false;
        for (String conf : confs) {
            if (isDown) {
                downKeys.add(conf);
                continue;
            }
            if (conf.equals(key)) {
                isDown = true;
            }
        }
        return downKeys;
    }

    /**
     * Lists column keys from the report's big-table config in config order; a null filter keeps
     * every column, otherwise only columns the filter accepts.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<String>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
                fsCol.add(colConf.getCol());
            } else if (filter.filter(colConf)) {
                fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

    /**
     * Clears the book and the two fields derived from it, so no period or currency from the
     * previous org remains.
     */
    private void setOther() {
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue(PERIOD, null);
        this.getModel().setValue("currency", null);
    }

    /**
     * Builds one combined condition: fixed orgduty 4, enabled status "1", and an accountorg limit
     * that is the selected org or, with no org, the current accounting-org list when it is not
     * empty.
     */
    private QFilter[] getCostCenterFilter() {
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (!CollectionUtils.isEmpty(orgIds)) {
                orgdutyFilter.and(new QFilter("accountorg", "in", orgIds));
            }
        } else {
            orgdutyFilter.and(new QFilter("accountorg", "=", org.getPkValue()));
        }

        // The and call adds to the same QFilter, so the array always has exactly one element.
        orgdutyFilter.and("enable", "=", "1");
        return new QFilter[]{orgdutyFilter};
    }

    /**
     * Limits cost objects to the selected org, or to the accounting-org list when none is set, and
     * to any cost centers already picked.
     */
    private List<QFilter> getCostObjectFilter() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("fcostcenter");
        Set<Long> costCenterIds = new HashSet(16);
        Iterator rowIterator = rows.iterator();

        // Each multi-select row keeps the picked record under "fbasedataid"; the set removes
        // duplicate cost center ids.
        while (rowIterator.hasNext()) {
            DynamicObject row = (DynamicObject) rowIterator.next();
            DynamicObject costCenter = row.getDynamicObject("fbasedataid");
            costCenterIds.add((Long) costCenter.getPkValue());
        }

        List<QFilter> filters = new ArrayList(10);
        if (org != null) {
            QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
            filters.add(orgFilter);
        } else {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            if (!CollectionUtils.isEmpty(orgIds)) {
                filters.add(new QFilter("org", "in", orgIds));
            }
        }

        // With no cost centers picked, no cost-center condition is added and all of the org's cost
        // objects remain.
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            QFilter costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
            filters.add(costCenterFilter);
        }

        return filters;
    }

    /**
     * Requires a non-null org, which the cost-book lookup hook checks first; only the org's books
     * from getOrgStdCostAccount are allowed.
     */
    private QFilter getCostAccountFilter() {
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long) org.getPkValue(), this.getView().getFormShowParameter().getAppId());
        return new QFilter("id", "in", orgUseCostAccountIds.toArray());
    }

    /**
     * Returns null when org or book is missing, and the period hook then adds no period-type
     * filter.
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
     * Used on org change with the new org value.
     */
    private void setCostAccount(Object org) {
        if (org == null) {
            return;
        }
        DynamicObject orgDO = (DynamicObject)org;
        Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgDO.getLong("id"));
        if (mainBookId != null && mainBookId != 0L) {
            boolean isInit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
            if (isInit) {
                this.getModel().setValue("costaccount", mainBookId);
            }
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue(PERIOD, null);
        }
    }

    /**
     * Sets currency from CalcRptHelper, then the period; a null book leaves both untouched.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
            return;
        }
        DynamicObject costAccountDO = (DynamicObject)costAccount;
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("currency", currency);
        this.setPeriod();
    }

    /**
     * Needs both org and book; otherwise nothing changes.
     */
    private void setPeriod() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org != null && costaccount != null) {
            long orgId = org.getLong("id");
            long costAccountId = costaccount.getLong("id");
            Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costAccountId);
            // A null or 0 current period leaves the period field as it was instead of clearing it.
            if (currPeriod != null && currPeriod != 0L) {
                this.getModel().setValue(PERIOD, new Object[]{currPeriod});
            }
        } else {
            return;
        }
    }

    /**
     * Without an org, multi-factory is treated as off.
     */
    private void setManuOrg() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        boolean enableMultiFactory = false;
        if (org != null) {
            enableMultiFactory = OrgHelper.isOrgEnableMultiFactory((Long) org.getPkValue());
        }

        // The manufacturing-org field is shown, required and enabled only for orgs with
        // multi-factory on; otherwise it is hidden, optional and disabled.
        this.getView().setVisible(enableMultiFactory, new String[]{"fmanuorg"});

        BasedataEdit manuOrgEdit = this.getControl("fmanuorg");
        manuOrgEdit.setMustInput(enableMultiFactory);
        this.getView().setEnable(enableMultiFactory, new String[]{"fmanuorg"});

    }

    /**
     * Hides the "manuorg" report column when there is no org or the org does not use
     * multi-factory, matching the manufacturing-org filter field; columns that are not
     * ReportColumn instances are left alone.
     */
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator it = cols.iterator();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        boolean enableMultiFactory = false;
        if (org != null) {
            enableMultiFactory = OrgHelper.isOrgEnableMultiFactory((Long) org.getPkValue());
        }
        while(it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (!enableMultiFactory && "manuorg".equals(key)) {
                    reportColumn.setHide(true);
                }
            }
        }

    }

    /**
     * Gate before each query: returning false stops it. Order matters: the summary-column check
     * and the sub-item correction run before the required-field check.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The data entity is fetched with true, and the same object is later passed to
        // buildCalcResultParam.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        MulBasedataDynamicObjectCollection periods = (MulBasedataDynamicObjectCollection) this.getModel().getValue("fperiod");
        //判断汇总依据项存在性
        Set<String> selectSet = ReportRptHelper.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        // An empty summary-column selection blocks the query with a tip.
        if (selectSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "CalcResultRptFormPlugin_12", "macc-aca-report", new Object[0]));
            return false;
        }
        //显示分项数据
        boolean viewItem = dataEntity.getBoolean(VIEWSUBITEM);
        // Unlike showColSet, this turns an inconsistent sub-item switch off without a tip and lets
        // the query continue.
        if (viewItem) {
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null) {
                List<String> confs = filterBigtableCols(reportConf, null);
                List<String> downKeys = this.getSelectDownCol(confs, "subelement");
                boolean isUpdateField = false;
                if (ReportRptHelper.containKeys(selectSet, downKeys)) {
                    isUpdateField = true;
                }
                if (!ReportRptHelper.containKeys(selectSet, CalcResultRptConstants.ELEMENT_FIELDS)) {
                    isUpdateField = true;
                }
                //判断显示分项数据的可用性
                if (isUpdateField) {
                    dataEntity.set(VIEWSUBITEM, false);
                    this.getView().updateView(VIEWSUBITEM);
                }
            }
        }
        //查询参数判空
        if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(costAccount) || CadEmptyUtils.isEmpty(currency) || CadEmptyUtils.isEmpty(periods)) {
            // Org, book, currency and at least one period are required; any empty one blocks the
            // query.
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CalcResultRptFormPlugin_3", "macc-aca-report", new Object[0]));
            return false;
        }
        CalcResultParam calcResultParam = buildCalcResultParam(dataEntity);
        // The parameter object is stored in the query's custom map under CalcResultParam's class
        // name.
        this.getQueryParam().getCustomParam().put(CalcResultParam.class.getName(), calcResultParam);
        return true;
    }

    /**
     * 构建查询参数
     */
    private CalcResultParam buildCalcResultParam(DynamicObject dataEntity) {
        // Copies every filter field into a CalcResultParam; a field left empty leaves the matching
        // setter uncalled.
        CalcResultParam calcResultParam = new CalcResultParam();
        //核算组织
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            calcResultParam.setOrgId(org.getLong("id"));
        }
        //成本账簿
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            calcResultParam.setCostAccountId(costAccount.getLong("id"));
        }
        //币别
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (!CadEmptyUtils.isEmpty(currency)) {
            calcResultParam.setCurrencyId(currency.getLong("id"));
            calcResultParam.setAmtPrecision(currency.getInt("amtprecision"));
            calcResultParam.setPricePrecision(currency.getInt("priceprecision"));
        }
        //会计期间
        MulBasedataDynamicObjectCollection periods = (MulBasedataDynamicObjectCollection) this.getModel().getValue(PERIOD);
        if (!CadEmptyUtils.isEmpty(periods)) {
            // Multi-select fields keep the chosen record under "fbasedataid" in each row, so ids
            // are read through it; period, manufacturing org, cost center, cost object and
            // material ids become lists in row order.
            calcResultParam.setPeriodIds(periods.stream()
                    .map(period -> period.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }
        //生产组织
        MulBasedataDynamicObjectCollection manuOrgCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue("fmanuorg");
        if (!CadEmptyUtils.isEmpty(manuOrgCollection)) {
            calcResultParam.setManuOrgIds(manuOrgCollection.stream()
                    .map(manuOrg -> manuOrg.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }
        //成本中心
        MulBasedataDynamicObjectCollection costCenterCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue("fcostcenter");
        if (!CadEmptyUtils.isEmpty(costCenterCollection)) {
            calcResultParam.setCostCenterIds(costCenterCollection.stream()
                    .map(costCenter -> costCenter.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }
        //成本对象
        MulBasedataDynamicObjectCollection costObjectCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue("fcostobject");
        if (!CadEmptyUtils.isEmpty(costObjectCollection)) {
            calcResultParam.setCostObjectIds(costObjectCollection.stream()
                    .map(costObject -> costObject.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }
        //成品
        MulBasedataDynamicObjectCollection materialCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue("fmaterial");
        if (!CadEmptyUtils.isEmpty(materialCollection)) {
            calcResultParam.setMaterialIds(materialCollection.stream()
                    .map(material -> material.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList()));
        }

        //子物料
        MulBasedataDynamicObjectCollection submaterialCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue(FSUBMATERIAL);
        if (!CadEmptyUtils.isEmpty(submaterialCollection)) {
            // Sub-material and sub-element ids are collected into sets, so duplicate picks appear
            // once.
            calcResultParam.setSubMaterialIds(submaterialCollection.stream()
                    .map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet()));
        }
        //子要素
        MulBasedataDynamicObjectCollection subelementCollection = (MulBasedataDynamicObjectCollection) this.getModel().getValue("fsubelement");
        if (!CadEmptyUtils.isEmpty(subelementCollection)) {
            calcResultParam.setSubelementIds(subelementCollection.stream()
                    .map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet()));
        }

        //合并相同数据
        boolean mergeSame = dataEntity.getBoolean("mergesame");
        calcResultParam.setMergeSame(mergeSame);
        //显示分项数据
        calcResultParam.setViewSubitem(dataEntity.getBoolean(VIEWSUBITEM));

        //关闭状态、显示累计值
        calcResultParam.setClosestatus(dataEntity.getString("closestatus"));
        calcResultParam.setViewtotal(dataEntity.getBoolean("viewtotal"));
        return calcResultParam;
    }

    /**
     * Records a "query" operation log entry for "aca_calcresultnew" with the current request
     * context and model, using logService.
     */
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "CalcResultRptFormPlugin_4", "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("成本计算单查询", "CalcResultRptFormPlugin_5", "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "aca_calcresultnew", this.getModel());
    }

    /**
     * Checks export permission for the two Excel export operations.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org selected the permission check is skipped and the operation continues.
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        // The permission item id is checked against the selected org; a failed check shows an
        // error and cancels the export.
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            boolean perm = PermItemCheckHelper
                    .isPerm(this.getBillEntityId(), "47150e89000000ac", org.getLong("id"));
            if (!perm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“成本计算单”的“导出”权限，请联系管理员。", "CalcResultRptFormPlugin_13", "macc-aca-report", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Only when "mergesame" is on: selected summary columns that come before the first
     * element-type column are passed to ReportUtils.clearFileNameValue for these rows.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        boolean mergeSame = this.getModel().getDataEntity(true).getBoolean("mergesame");
        if (!mergeSame) {
            return;
        }
        //已选的汇总依据
        Set<String> selectSet = ReportRptHelper.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
        if (reportConf != null) {
            List<String> confs = filterBigtableCols(reportConf, null);
            List<String> needClearCols = new ArrayList<>(10);
            boolean isDown = false;
            // Collection stops at the first config column whose key contains "element", which also
            // matches "subelement". Example: [org, costcenter, material, element] with costcenter,
            // material and element selected gives [costcenter, material].
            for (String conf : confs) {
                if (conf.contains("element")) {
                    isDown = true;
                }
                if (!isDown && selectSet.contains(conf)) {
                    needClearCols.add(conf);
                }
            }
            // Each cleared field listed in ADD_NUM_FIELDS also gets its "<field>number" key added
            // to the list.
            if (!needClearCols.isEmpty()) {
                //增加上编码字段
                for (String field : CalcResultRptConstants.ADD_NUM_FIELDS) {
                    if (needClearCols.contains(field)) {
                        needClearCols.add(field + "number");
                    }
                }
                //物料同时清理计量单位
                if (needClearCols.contains("material")) {
                    needClearCols.add("unit");
                }
                // The same key array is passed as both arguments.
                ReportUtils.clearFileNameValue(needClearCols.toArray(new String[0]), rowData, needClearCols.toArray(new String[0]));
            }
        }
    }

    /**
     * Removes from the "commonfs" filter grid every column whose field name matches one of
     * FILTER_NOTCONTAIN_FIELDS.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //去掉过滤条件中的特定字段
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            // filterGrid returns true for fields to drop, so only non-matching columns are copied
            // to the new list.
            if (!this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Matching is by prefix: "material.baseunit.name" matches "material.baseunit", and any field
     * starting with "unit" or "element" matches too.
     */
    private boolean filterGrid(String fieldName) {
        fieldName.split("\\.");
        for (String key : FILTER_NOTCONTAIN_FIELDS) {
            if (fieldName.startsWith(key)) {
                return true;
            }
        }
        return false;
    }
}
