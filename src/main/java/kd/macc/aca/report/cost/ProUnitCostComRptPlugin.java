/*
 * Drives the query form of the horizontal product unit cost comparison report. It fills default
 * filters, narrows each F7 picker by the choices already made, keeps dependent fields in step,
 * checks the query before it runs and hides detail columns afterwards. beforeBindData seeds org,
 * cost account, periods and currency. propertyChanged re-runs the same setters when org or cost
 * account change, so org must be set before cost account, and cost account before periods and
 * currency. The picker listeners from registerListener read the model each time a picker opens,
 * and cancel with a tip when a prerequisite field is empty. verifyQuery gates the query,
 * afterQuery writes an operation log, and afterCreateColumn hides subelement and material columns
 * according to two checkboxes.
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
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections.CollectionUtils;

public class ProUnitCostComRptPlugin extends AbstractReportFormPlugin {

    /**
     * Used only by afterQuery to record each query in the operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Columns hidden when neither subelements nor material detail are shown. It is
     * SUB_MATERIAL_HIDE_FIELDS plus the two subelement columns, so all eight detail columns
     * disappear.
     */
    private static String[] ALL_HIDE_FIELDS = new String[]{"subelement", "subelementname", "material", "materialname", "modelnum",
            "modelunit", "convsubmatver", "convsubauxpty"};
    /**
     * Columns hidden when subelements are shown without material detail, so the subelement columns
     * stay visible while every material column is hidden.
     */
    private static String[] SUB_MATERIAL_HIDE_FIELDS = new String[]{"material", "materialname", "modelnum",
            "modelunit", "convsubmatver", "convsubauxpty"};

    /**
     * After the base processing, each batch of result rows goes through
     * ReportUtils.clearFileNameValue twice: once for the element number and name fields, and once
     * for the subelement field.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        ReportUtils.clearFileNameValue(new String[]{"elemumber", "elemname"}, rowData, new String[]{"elemumber", "elemname"});
        ReportUtils.clearFileNameValue(new String[]{"subelement"}, rowData, new String[]{"subelement"});
    }

    /**
     * Each listener below runs when its picker opens, not when it is registered, so it always
     * filters by the values the model holds at that moment.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgInput = this.getControl("org");
        // The org picker offers only the ids returned by OrgHelper.getCurrAccountOrg for this
        // entity and app; setOrg checks the default org against the same list.
        orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            QFilter qfId = new QFilter("id", "in", orgIds);
            filterParameter.getQFilters().add(qfId);
        });

        BasedataEdit costAccount = this.getControl("costaccount");
        // Cost accounts depend on the accounting org, so the picker is cancelled with a tip until
        // an org is chosen.
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // 未选核算组织
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            Long acctOrgId = org.getLong("id");
            // StartCostHelper builds the filter from the chosen org id and the app id of this
            // form, limiting the list to that org's enabled cost accounts.
            qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId,
                    this.getView().getFormShowParameter().getAppId()));
        });

        BasedataEdit costcenter = this.getControl("costcenter");
        // Cost centers also require an org; the two filters below are combined, so a row must
        // match both.
        costcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // 未选核算组织
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Keeps only cost centers whose orgduty equals 4 and whose accountorg is the selected
            // accounting org.
            QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
            QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(showOrgDutyFilter);
            qFilters.add(calorgsFilter);
        });

        BasedataEdit baseperiod = this.getControl("baseperiod");
        // Cost account is checked before org here, so when both are empty the user is told about
        // the cost account first.
        baseperiod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
            // 未选成本账簿
            if (CadEmptyUtils.isEmpty(costAccountObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "ProUnitCostComRptPlugin_1", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // The period filter is built from app, org and cost account, so the periods offered
            // follow the period type of that org and cost account pair.
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                    org.getLong("id"), costAccountObj.getLong("id")));
        });

        BasedataEdit cmpPeriod = this.getControl("cmpperiod");
        // The comparison period picker gets the same period type filter as the base period, so
        // both periods come from one period calendar.
        cmpPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
            // 未选成本账簿
            if (CadEmptyUtils.isEmpty(costAccountObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "ProUnitCostComRptPlugin_1", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // 与基期会计期间一致
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                    org.getLong("id"), costAccountObj.getLong("id")));
        });

        BasedataEdit products = this.getControl("products");
        // Products need both an org and a material group standard; each missing value cancels the
        // picker with its own tip.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The single org id is wrapped in a set and then a list because
            // MatBaseDataFilterHelper takes a list of org ids.
            Set<Long> orgSet = new HashSet<>(16);
            orgSet.add(org.getLong("id"));
            DynamicObjectCollection mulMaterialGroup = (DynamicObjectCollection) this.getModel().
                    getValue("mulmaterialgroup");
            DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialgroupstandard == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                        "ProCostBehaviorAnalRptPlugin_2", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 按物料主数据过滤
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<Long>(orgSet)));
            // The classification filter is added when at least one material group is chosen or the
            // standard id differs from the fixed id in this test; with no group and that standard
            // id, only the base material filter applies.
            if (!CollectionUtils.isEmpty(mulMaterialGroup) || materialgroupstandard.getLong("id") != 730148448254487552L) {
                qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulMaterialGroup, false, materialgroupstandard));
            }
        });

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        // Material group standards are narrowed to the ids that the bd IMasterDataStandardService
        // returns for bd_material and the selected org.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList<Long>(1);
            createOrgIds.add(org.getLong("id"));
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupStandardByOrgs",
                    "bd_material", createOrgIds, Boolean.TRUE);

            // The returned set goes straight into an id-in filter, so the picker lists only the
            // standards that the service returned.
            QFilter idFilter = new QFilter("id", "in", ids);
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent
                    .getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // 根据核算组织过滤物料分类标准
            qFilters.add(idFilter);
        });

        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        // The multi-select group picker needs a standard first and then an org; the service builds
        // a ready QFilter from the org ids and the standard's primary key.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                        "ProUnitCostComRptPlugin_2", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList<Long>(1);
            createOrgIds.add(org.getLong("id"));
            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupByOrgs",
                    "bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false);

            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent
                    .getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // 根据核算组织和分类标准过滤物料分类
            qFilters.add(serviceResponse);
            // 增加自定义参数
            Map<String, Object> params = new HashMap<>(2);
            // The org list and the standard id also travel to the picker as custom parameters,
            // next to the filter.
            params.put("useOrgs", createOrgIds);
            // groupStandard is set after the parameter map is installed, so that it is added to
            // the map that setCustomParams has just set.
            formShowParameter.setCustomParams(params);
            formShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());

            formShowParameter.setF7ClickByFilter(false);
        });

        // 物料分类
        BasedataEdit materialgroup = this.getControl("materialgroup");
        // The single material group picker is visible only when onlymaterialtype is on, and it
        // applies the same standard, org and service filter as the multi-select picker.
        materialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                        "ProUnitCostComRptPlugin_2", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "ProUnitCostComRptPlugin_0", "macc-aca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList<Long>(1);
            createOrgIds.add(org.getLong("id"));
            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupByOrgs",
                    "bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false);

            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent
                    .getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // 根据核算组织和分类标准过滤物料分类
            qFilters.add(serviceResponse);
            // 增加自定义参数
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", createOrgIds);
            formShowParameter.setCustomParams(params);
            formShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());

            formShowParameter.setF7ClickByFilter(false);
        });

        MulBasedataEdit subelements = this.getControl("subelements");
        // With no cost element chosen the listener returns early and adds no filter, so every
        // subelement stays selectable.
        subelements.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection mulelements = this.getModel().getDataEntity().getDynamicObjectCollection("elements");
            if (CadEmptyUtils.isEmpty(mulelements)) {
                return;
            }
            // 只显示所选成本要素下的子要素
            Set<Long> elements = new HashSet<>(16);
            // Element ids come from each multi-basedata row through its fbasedataid reference.
            mulelements.forEach(elementObj -> {
                elements.add(elementObj.getLong("fbasedataid.id"));
            });
            // Looks up the subelements of the chosen elements in cad_elementdetail. The same set
            // is then cleared and refilled with subelement ids, so the picker filter holds
            // subelement ids only. For example, elements {E1} with detail rows (E1,S1) and (E1,S2)
            // give the filter id in {S1,S2}.
            DynamicObjectCollection subElments = QueryServiceHelper.query("cad_elementdetail",
                    "subelement.id subelement", new QFilter[]{new QFilter("element", "in", elements)});
            elements.clear();
            subElments.forEach(subElement -> {
                elements.add(subElement.getLong("subelement"));
            });
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", elements));
        });
    }

    /**
     * Returns the name of the model's data entity type; the org picker and setOrg both pass it to
     * OrgHelper.getCurrAccountOrg.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Keeps dependent filter fields consistent when the user edits one field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // setOther clears every field that depends on org, including cost account.
            // setCostAccount then picks the org's default cost account, and setPeriodAndCurrency
            // reads that cost account, so these three steps must run in this order.
            case "org": {
                this.setOther();
                this.setCostAccount();
                this.setPeriodAndCurrency();
                break;
            }
            // A new cost account changes the current period and the currency, so both are derived
            // again from it.
            case "costaccount": {
                this.setPeriodAndCurrency();
                break;
            }
            // Material groups belong to a standard, so changing the standard clears both the
            // multi-select and the single group field.
            case "materialgrpstd": {
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materialgroup", null);
                break;
            }
            // Material detail requires subelements, so unchecking subelements also unchecks
            // material detail. The chosen subelements are cleared either way, and the subelements
            // field is enabled only while the box is checked.
            case "isshowsubelement": {
                boolean isShowSubElement = this.getModel().getDataEntity().getBoolean("isshowsubelement");
                // 取消勾选子要素，则物料明细置为false
                if (!isShowSubElement) {
                    this.getModel().setValue("isshowmaterialdetail", Boolean.FALSE);
                }
                this.getModel().setValue("subelements", null);
                this.getView().setEnable(isShowSubElement, "subelements");
                break;
            }
            // The products offered depend on the chosen groups, so a group change clears any
            // products already picked.
            case "mulmaterialgroup": {
                // 物料分类改变时产品设置为空
                this.getModel().setValue("products", null);
                break;
            }
            case "isshowmaterialdetail": {
                // 勾选后自动勾选子要素
                Boolean isShow = (Boolean) this.getModel().getValue("isshowmaterialdetail");
                // The reverse of the isshowsubelement rule: turning on material detail forces
                // subelements on and enables their field.
                if (isShow) {
                    this.getModel().setValue("isshowsubelement", true);
                    this.getView().setEnable(isShow, "subelements");
                }
                break;
            }
            // Visibility is switched first, then values are moved between the single and multi
            // group fields for the new mode.
            case "onlymaterialtype": {
                this.setOnlyMatTypeRelShow();
                this.setMaterilGroupValue();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Carries the group choice across a mode switch. Switching on with exactly one group G in
     * mulmaterialgroup sets materialgroup to G. Switching on with zero or two or more groups
     * clears both fields, since the single field cannot hold several. Switching off with
     * materialgroup G sets mulmaterialgroup to [G] and clears materialgroup.
     */
    private void setMaterilGroupValue() {
        Boolean onlymaterialtype = (Boolean) this.getModel().getValue("onlymaterialtype");
        if (onlymaterialtype) {
            // 产品物料分类赋值
            // 1、当前产品物料分类为0个或者大于1个，分类设置为空
            // 2、当前产品物料分类个数等于1，则赋值
            DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
            if (mulmaterialGroup != null && mulmaterialGroup.size() == 1) {
                // A multi-basedata row holds the referenced group under fbasedataid, so the id is
                // read through it.
                Long materialGroupId = mulmaterialGroup.get(0).getDynamicObject("fbasedataid").getLong("id");
                this.getModel().setValue("materialgroup", materialGroupId);
            } else {
                // 不符合条件清空
                this.getModel().setValue("materialgroup", null);
                this.getModel().setValue("mulmaterialgroup", null);
            }
        } else {
            // 分类改为产品
            DynamicObject materialGroup = (DynamicObject) this.getModel().getValue("materialgroup");
            if (materialGroup != null) {
                // The multi-basedata field is set from an array of ids, so the single id is
                // wrapped in a one-element array.
                this.getModel().setValue("mulmaterialgroup", new Object[]{materialGroup.getLong("id")});
            }
            this.getModel().setValue("materialgroup", null);
        }
    }

    /**
     * 双维度联动显示与隐藏
     */
    private void setOnlyMatTypeRelShow() {
        // In material type mode the level and single group fields are shown and products and multi
        // groups are hidden; in product mode it is the reverse.
        Boolean onlymaterialtype = (Boolean) this.getModel().getValue("onlymaterialtype");
        this.getView().setVisible(onlymaterialtype, "level");
        this.getView().setVisible(!onlymaterialtype, "products");
        this.getView().setVisible(onlymaterialtype, "materialgroup");
        this.getView().setVisible(!onlymaterialtype, "mulmaterialgroup");
        // 切换后值清空
        if (onlymaterialtype) {
            // Products are cleared when they become hidden. On the way back, the level is reset to
            // its default of 1.
            this.getModel().setValue("products", null);
        } else {
            this.getModel().setValue("level", 1);
        }
    }

    /**
     * Only the two export operations are checked. When no org is chosen the method returns before
     * any check, because the permission is tested per org.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        // 引出时校验引出权限，无权限则不允许操作
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            // Checks the export permission item on the aca_prounitcostcomquery form for the chosen
            // org. Without it an error is shown and the export is cancelled.
            if (!PermItemCheckHelper.isPerm("aca_prounitcostcomquery", "47150e89000000ac", org.getLong("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“产品单位成本对比表（横向）”的“引出”权限，请联系管理员。",
                        "ProUnitCostComRptPlugin_4", "macc-aca-report", new Object[0]));
                args.setCancel(true);
            }

        }
    }

    /**
     * Clears currency, cost account, cost center, both periods, products and multi groups, and
     * resets level to 1 and showcount to 50, so no value tied to the previous org survives.
     */
    private void setOther() {
        // 清空币种
        this.getModel().setValue("currency", null);
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("costcenter", null);
        this.getModel().setValue("baseperiod", null);
        this.getModel().setValue("cmpperiod", null);
        this.getModel().setValue("products", null);
        this.getModel().setValue("level", 1);
        this.getModel().setValue("mulmaterialgroup", null);
        // 默认50
        this.getModel().setValue("showcount", 50);

    }

    /**
     * Looks up the org's cost account with AcaCostAccountHelper. A result that CadEmptyUtils
     * counts as empty clears the field instead, and the view is refreshed in both cases.
     */
    private void setCostAccount() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"),
                this.getView().getFormShowParameter().getAppId());
        if (!CadEmptyUtils.isEmpty(mainBookId)) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }
        this.getView().updateView("costaccount");
    }

    /**
     * 设置期间和币种
     */
    private void setPeriodAndCurrency() {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("baseperiod", null);
            this.getModel().setValue("cmpperiod", null);
            // 币种
            this.getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            QFilter qfOrg = new QFilter("org", "=", this.getModel().getDataEntity().getLong("org.id"));
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
            DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
                    "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            // When no system control row matches, both periods keep their previous values; on an
            // org change setOther has already cleared them.
            if (res != null) {
                Long currentPeriod = res.getLong("currentperiod");
                // The current period id is wrapped in a one-element array when it is assigned to
                // each period field.
                this.getModel().setValue("baseperiod", new Object[]{currentPeriod});
                this.getModel().setValue("cmpperiod", new Object[]{currentPeriod});
                this.getView().updateView("baseperiod");
                this.getView().updateView("cmpperiod");
            }
            // 币种
            this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setOrg();
        Object costaccount = this.getModel().getValue("costaccount");
        if (costaccount == null) {
            this.setCostAccount();
            this.setPeriodAndCurrency();
            boolean isShowSubElement = this.getModel().getDataEntity().getBoolean("isshowsubelement");
            this.getView().setEnable(isShowSubElement, "subelements");
            // 是否按物料类型
            this.setOnlyMatTypeRelShow();
        }
    }

    /**
     * Does nothing if an org is already set. The org of the current request is used only if it
     * passes the org function check with "10" and appears in the user's list of accounting orgs;
     * it then becomes the org, and its cost account from OrgHelper is applied unless the id is 0.
     */
    private void setOrg() {
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());

            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
                // 自动赋值成本账簿
                Long mainBookId = OrgHelper.getCostAccountByAccoutOrg(orgId);
                if (mainBookId != 0) {
                    this.getModel().setValue("costaccount", mainBookId);
                    this.getView().updateView("costaccount");
                }
            }
        }
    }

    /**
     * org, costaccount, baseperiod, cmpperiod and materialgrpstd must all be filled. After that,
     * the check depends on the mode: product mode limits how many products are chosen, and
     * material type mode limits the level.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList("org", "costaccount", "baseperiod", "cmpperiod", "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。",
                    "ProUnitCostComRptPlugin_5", "macc-aca-report", new Object[0]));
            return false;
        }
        Boolean onlymaterialtype = (Boolean) this.getModel().getValue("onlymaterialtype");
        // showcount is cast to int, so it must hold a value here; setOther defaults it to 50.
        int showCount = (int) this.getModel().getValue("showcount");
        if (!onlymaterialtype) {
            DynamicObjectCollection products = this.getModel().getDataEntity().getDynamicObjectCollection("products");
            Set<Long> productIds = new HashSet<>();
            for (DynamicObject product : products) {
                productIds.add(product.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Products are counted as distinct ids, and a showcount of 0 or less switches the
            // limit off. Example: with showcount 50, choosing 51 different products is rejected,
            // while 50 passes.
            if (showCount > 0 && productIds.size() > showCount) {
                this.getView().showTipNotification(ResManager.loadKDString("产品选择数量不能超过展示数量。",
                        "ProUnitCostComRptPlugin_6", "macc-aca-report", new Object[0]));
                return false;
            }
        } else {
            Integer level = (Integer) this.getModel().getValue("level");
            // Accepts levels 1 through 20; for example 0 and 21 are rejected with a range tip.
            if (level <= 0 || level > 20) {
                this.getView().showTipNotification(ResManager.loadKDString("分类级次超出数值范围：0<级次≤20。",
                        "ProUnitCostComRptPlugin_9", "macc-aca-report", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Each completed query is logged with a localized operation name and report title, the
     * aca_prounitcostcomquery form id, the request context and the current model.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "ProUnitCostComRptPlugin_7",
                "macc-aca-report", new Object[0]);
        String checkType = ResManager.loadKDString("产品单位成本对比表（横向）", "ProUnitCostComRptPlugin_10",
                "macc-aca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType,
                "aca_prounitcostcomquery", this.getModel());
    }

    /**
     * Chooses which detail columns to hide from the two checkboxes. If neither is checked, all
     * eight columns are hidden. If only subelements are checked, the six material columns are
     * hidden. If material detail is checked, nothing is hidden, which also covers the case where
     * subelements are unchecked.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        final Iterator<AbstractReportColumn> it = cols.iterator();
        // 获取子要素勾选、物料明细勾选
        boolean isShowSubElement = this.getModel().getDataEntity().getBoolean("isshowsubelement");
        boolean isShowMaterialDetail = this.getModel().getDataEntity().getBoolean("isshowmaterialdetail");
        List<String> proHideFields = new ArrayList<>(10);
        if (!isShowSubElement && !isShowMaterialDetail) {
            // 隐藏列
            proHideFields.addAll(Arrays.asList(ALL_HIDE_FIELDS));
        }
        // 只勾选子要素
        if (isShowSubElement && !isShowMaterialDetail) {
            proHideFields.addAll(Arrays.asList(SUB_MATERIAL_HIDE_FIELDS));
        }
        if (proHideFields.size() > 0) {
            while (it.hasNext()) {
                Object obj = it.next();
                // Only top-level entries that are ReportColumn instances have a field key to
                // compare, so any other column type is skipped.
                if (obj instanceof ReportColumn) {
                    ReportColumn reportColumn = (ReportColumn) obj;
                    String key = reportColumn.getFieldKey();
                    if (proHideFields.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
            }
        }
        // The report list control is refreshed once, after every column flag has been set.
        this.getView().updateView("reportlistap");
    }

}
