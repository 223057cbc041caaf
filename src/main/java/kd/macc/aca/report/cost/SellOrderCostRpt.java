/*
 * Drives the sales-order cost report's filter form, report columns and result rows on the Kingdee
 * BOS report framework. Filter-field pickers are narrowed by queries on sales orders (sm_salorder)
 * and production orders (pom_mftorder). Those queries read values the user has already chosen on
 * the model, so sales organization comes before tracking numbers, bill numbers and sales
 * materials, and tracking numbers come before production bills. Three display flags decide which
 * columns afterCreateColumn hides or drops, and propertyChanged keeps those flags consistent with
 * one another. processRowData blanks repeated sales and production cells, each query is logged,
 * and export operations are checked against a permission item.
 */
package kd.macc.aca.report.cost;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 销售订单成本分析报表
 */
public class SellOrderCostRpt extends AbstractReportFormPlugin {

    /**
     * Log service handed to WriteLogUtils in afterQuery, so every completed query writes one
     * operation-log entry.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Model keys of the three display flags; they are read in propertyChanged and in
     * afterCreateColumn.
     */
    private static final String SHOWORDER_COST = "showordercost";
    private static final String SHOWSUBELEMENT = "showsubelement";
    private static final String SHOWMATERIAL_DETAIL = "showmaterialdetail";

    /**
     * Column keys hidden while "showordercost" is off; a column group whose own key is in this
     * list is removed entirely. It also holds "subelement" and "submat", so clearing the
     * order-cost flag hides them whatever the other two flags say.
     */
    private List<String> orderCostHideColumns = Lists.newArrayList(
            "manuorg",
            "probillno",
            "prorowseq",
            "configcode",
            "tracknum",
            "bizstatus",
            "promat",
            "promatname",
            "modelnum",
            "proauxpty",
            "probaseunit",
            "probaseqty",
            "transmittime",
            "endworktime",
            "subelement",
            "submat",
            "submatname",
            "submatv",
            "subauxpty",
            "inputqty",
            "inputamt",
            "finishqty",
            "finishamt",
            "pdendqty",
            "pdendamount",
            "procostgroup");

    /**
     * Column keys hidden while "showsubelement" is off.
     */
    private List<String> subElementHideColumns = Lists.newArrayList(
            "element",
            "elementname",
            "subelement",
            "subelementname");

    /**
     * Column keys hidden while "showmaterialdetail" is off.
     */
    private List<String> subMatHideColumns = Lists.newArrayList(
            "submat",
            "submatname",
            "submatmodel",
            "submatauxpty");

    /**
     * Adds a before-F7 listener to every filter picker so each lookup list shows only rows that
     * fit the current filter values; several listeners cancel the lookup with a tip when a
     * required earlier field is empty.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Accounting organization picker: the list is limited to organizations the current user
        // has permission on, narrowed further to duty code "10" by
        // OrgUnitServiceHelper.filterOrgDuty.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            final ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds))
                qFilters.add(new QFilter("id", "in", orgIds));
        });
        // Cost account picker: getCostAccountFilter returns null when no accounting organization
        // is chosen (it has already shown a tip), and the lookup is cancelled in that case.
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter costAccountFilter = getCostAccountFilter();
            if (costAccountFilter == null) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(costAccountFilter);
        });

        // Sales organization picker: same permission filter as the org picker, but with duty code
        // "03".
        BasedataEdit saleOrg = this.getControl("fsaleorg");
        saleOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "03");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                qFilters.add(new QFilter("id", "in", orgIds));
            }
        });
        // Tracking number picker: needs a sales organization. It lists the tracking numbers on
        // audited sales orders of that organization, further narrowed by any chosen sales bills
        // and the sales date range (see filterTrackNumber).
        BasedataEdit trackNumber = this.getControl("ftracknumber");
        trackNumber.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            DynamicObject saleOrgDy = (DynamicObject) this.getModel().getValue("fsaleorg");
            if (!CadEmptyUtils.isEmpty(saleOrgDy)) {
                List<Long> saleTrackNumbers = filterTrackNumber(saleOrgDy.getLong("id"));
                // When no sales order matches, no filter is added and the picker opens with its
                // default list.
                if (!CadEmptyUtils.isEmpty(saleTrackNumbers)) {
                    qFilters.add(new QFilter("id", "in", saleTrackNumbers));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“销售组织”。", "SellOrderCostRpt_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            }
        });
        // Sales bill picker: needs a sales organization and lists that organization's audited
        // sales orders that have at least one entry with a tracking number.
        BasedataEdit saleBillNo = this.getControl("fsalebillno");
        saleBillNo.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            DynamicObject saleOrgDy = (DynamicObject) this.getModel().getValue("fsaleorg");
            if (!CadEmptyUtils.isEmpty(saleOrgDy)) {
                Set<Long> ids = filterSaleBillNoBySaleOrg(saleOrgDy.getLong("id"));
                if (!CadEmptyUtils.isEmpty(ids)) {
                    qFilters.add(new QFilter("id", "in", ids));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“销售组织”。", "SellOrderCostRpt_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            }
        });

        // Sales material picker: needs a sales organization. The ids come from material master ids
        // on sales-order entries, which is why the filter is on "masterid" rather than "id".
        BasedataEdit saleMat = this.getControl("fsalemat");
        saleMat.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            DynamicObject saleOrgDy = (DynamicObject) this.getModel().getValue("fsaleorg");
            if (saleOrgDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“销售组织”。", "SellOrderCostRpt_0", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                //按销售组织进行过滤，且需要过滤销售订单的“跟踪号”分录存在
                DynamicObjectCollection fSaleBillNos = (DynamicObjectCollection) this.getModel().getValue("fsalebillno");
                List<Long> ids = filterSaleMat(saleOrgDy, fSaleBillNos);
                if (!CadEmptyUtils.isEmpty(ids)) {
                    qFilters.add(new QFilter("masterid", "in", ids));
                }
            }
        });

        // Production organization picker: permission-filtered organizations with duty code "04",
        // the same set filterProBill and filterProBillMaterial fall back to.
        BasedataEdit manuOrg = this.getControl("fmanuorg");
        manuOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            final ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "04");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds))
                qFilters.add(new QFilter("id", "in", orgIds));
        });

        // Production bill picker: needs at least one tracking number. It lists production-order
        // entry ids from filterProBill, so values stored in "fprobillno" are entry ids, not order
        // header ids.
        BasedataEdit fproBillNo = this.getControl("fprobillno");
        fproBillNo.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();

            DynamicObjectCollection ftracknumbers = (DynamicObjectCollection) this.getModel().getValue("ftracknumber");
            if (ftracknumbers == null || ftracknumbers.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“跟踪号”。", "SellOrderCostRpt_1", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                Set<Long> proBillIds = filterProBill();
                if (!CadEmptyUtils.isEmpty(proBillIds)) {
                    qFilters.add(new QFilter("id", "in", proBillIds));
                } else {
                    // With no matching production entries, an id = -1 filter is added instead of
                    // leaving the list unfiltered, unlike the sales-side pickers.
                    qFilters.add(new QFilter("id", "=", -1));
                }
            }
        });


        // Product material picker: lists materials found on matching production-order entries; if
        // none are found, the lookup is cancelled with a tip that no production order was found.
        BasedataEdit fMaterial = this.getControl("fmaterial");
        fMaterial.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            Set<Long> matIds = filterProBillMaterial();
            if (!CadEmptyUtils.isEmpty(matIds)) {
                qFilters.add(new QFilter("id", "in", matIds));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到生产工单。", "SellOrderCostRpt_2", "macc-aca-report"));
                beforeF7SelectEvent.setCancel(true);
            }
        });
    }

    /**
     * Collects the material ids of production-order entries that match the current filters. It
     * builds the same conditions as filterProBill and also restricts to the chosen production bill
     * entries. Returns null when nothing matches, which the fmaterial listener treats as "cancel".
     */
    private Set<Long> filterProBillMaterial() {
        // When no production organization is chosen, the fallback is the user's permitted
        // organizations with duty code "04"; if it stays null, no organization condition is added.
        List<Long> manuOrgIds = null;
        DynamicObject fmanuOrg = (DynamicObject) this.getModel().getValue("fmanuorg");
        if (CadEmptyUtils.isEmpty(fmanuOrg)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "04");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                manuOrgIds = orgIds;
            }
        } else {
            manuOrgIds = Lists.newArrayList(fmanuOrg.getLong("id"));
        }
        // Entries whose task status is "A" are always excluded; every other condition below is
        // ANDed onto this one.
        QFilter qFilter = new QFilter("treeentryentity.taskstatus", "!=", "A");
        // 是否跟踪号不为空
        if (this.getModel().getValue("ftracknumber") != null) {
            DynamicObjectCollection trackNumbers = (DynamicObjectCollection) this.getModel().getValue("ftracknumber");
            Set<Object> trackNumIds = trackNumbers.stream().map(trackNumber -> trackNumber.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            qFilter.and("treeentryentity.tracknumber", "in", trackNumIds);
        } else {
            qFilter.and("treeentryentity.tracknumber", "!=", 0L);
        }
        // 生产组织
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            qFilter.and("org", "in", manuOrgIds);
        }
        Date proStartDate = (Date) this.getModel().getValue("prostartdate");
        Date proEndDate = (Date) this.getModel().getValue("proenddate");
        //开工日期
        if (proStartDate != null && proEndDate != null) {
            qFilter.and("billdate", ">=", proStartDate);
            qFilter.and("billdate", "<=", proEndDate);
        }
        // Selected production bills are entry ids, matching the ids filterProBill supplies to that
        // picker, so they are compared with "treeentryentity.id".
        DynamicObjectCollection proBillNos = (DynamicObjectCollection) this.getModel().getValue("fprobillno");
        if (!CadEmptyUtils.isEmpty(proBillNos)) {
            qFilter.and("treeentryentity.id", "in", proBillNos.stream()
                    .map(proBillEntry -> proBillEntry.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet()));
        }
        // One result row per matching entry; collecting into a Set removes repeated materials.
        DynamicObjectCollection proBills = QueryServiceHelper.query("pom_mftorder", "treeentryentity.material", new QFilter[]{qFilter});
        if (!CadEmptyUtils.isEmpty(proBills)) {
            return proBills.stream().map(proBill -> proBill.getLong("treeentryentity.material")).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * Returns the ids of production-order entries that match the production organization, tracking
     * numbers and start-date window, or null when none match. The fprobillno picker uses this
     * result directly.
     */
    private Set<Long> filterProBill() {

        List<Long> manuOrgIds = null;
        DynamicObject fmanuOrg = (DynamicObject) this.getModel().getValue("fmanuorg");
        if (CadEmptyUtils.isEmpty(fmanuOrg)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "04");
            if (!CollectionUtils.isEmpty(permOrgIds) || !CollectionUtils.isEmpty(orgIds)) {
                manuOrgIds = orgIds;
            }
        } else {
            manuOrgIds = Lists.newArrayList(fmanuOrg.getLong("id"));
        }
        QFilter qFilter = new QFilter("treeentryentity.taskstatus", "!=", "A");

        // 是否跟踪号不为空
        Object ftracknumber = this.getModel().getValue("ftracknumber");
        if (ftracknumber != null) {
            DynamicObjectCollection trackNumbers = (DynamicObjectCollection) this.getModel().getValue("ftracknumber");
            // Unlike filterProBillMaterial, an empty tracking number collection adds no tracking
            // number condition at all.
            if (trackNumbers != null && trackNumbers.size() > 0) {
                Set<Object> trackNumIds = trackNumbers.stream().map(trackNumber -> trackNumber.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                qFilter.and("treeentryentity.tracknumber", "in", trackNumIds);
            }
        } else {
            qFilter.and("treeentryentity.tracknumber", "!=", 0L);
        }
        // 生产组织
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            qFilter.and("org", "in", manuOrgIds);
        }
        Date proStartDate = (Date) this.getModel().getValue("prostartdate");
        Date proEndDate = (Date) this.getModel().getValue("proenddate");
        //开工日期
        if (proStartDate != null && proEndDate != null) {
            qFilter.and("billdate", ">=", proStartDate);
            qFilter.and("billdate", "<=", proEndDate);
        }
        // Entry ids go into a Set, so an entry counted twice by the query appears once.
        DynamicObjectCollection proBills = QueryServiceHelper.query("pom_mftorder", "treeentryentity.id", new QFilter[]{qFilter});
        if (!CadEmptyUtils.isEmpty(proBills)) {
            return proBills.stream().map(proBill -> proBill.getLong("treeentryentity.id")).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * Returns the material master ids on audited sales orders of the given sales organization
     * whose entries carry a tracking number. The query is limited to the chosen sales bills when
     * any are set. The result is a List and may repeat an id; it is null when nothing matches.
     */
    private List<Long> filterSaleMat(DynamicObject saleOrgDy, DynamicObjectCollection fSaleBillNos) {
        QFilter qFilter = new QFilter("org", "=", saleOrgDy.getLong("id"));
        if (!CadEmptyUtils.isEmpty(fSaleBillNos)) {
            qFilter.and("id", "in", fSaleBillNos.stream().map(saleBill -> saleBill.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
        }
        //状态=审核
        qFilter.and("billstatus", "=", "C");
        //跟踪号不为空
        qFilter.and("billentry.tracknumber", "!=", 0L);
        // The query flattens to one row per sales-order entry, so each matching entry contributes
        // its material.
        DynamicObjectCollection saleList = QueryServiceHelper.query("sm_salorder", "billentry.materialmasterid", new QFilter[]{qFilter});
        if (!CadEmptyUtils.isEmpty(saleList)) {
            return saleList.stream().map(sale -> sale.getLong("billentry.materialmasterid")).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Returns the header ids of audited sales orders in the given sales organization that have an
     * entry with a tracking number, or null when none exist. The three conditions are passed as
     * separate array elements and are all required.
     */
    private Set<Long> filterSaleBillNoBySaleOrg(Long saleOrg) {
        QFilter qFilter = new QFilter("org", "=", saleOrg);
        DynamicObjectCollection saleList = QueryServiceHelper.query("sm_salorder", "id", new QFilter[]{
                qFilter,
                new QFilter("billentry.tracknumber", "!=", 0L),
                new QFilter("billstatus", "=", "C")
        });
        if (!CadEmptyUtils.isEmpty(saleList)) {
            return saleList.stream().map(sale -> sale.getLong("id")).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * Returns the tracking number ids on entries of audited sales orders of the given sales
     * organization. It is narrowed by the chosen sales bills and the sales date window, and is
     * null when nothing matches.
     */
    private List<Long> filterTrackNumber(Long saleOrg) {
        QFilter qFilter = new QFilter("org", "=", saleOrg);
        qFilter.and("billentry.tracknumber", "!=", 0L);
        //状态=审核
        qFilter.and("billstatus", "=", "C");
        DynamicObjectCollection fSaleBillNos = (DynamicObjectCollection) this.getModel().getValue("fsalebillno");
        if (!CadEmptyUtils.isEmpty(fSaleBillNos)) {
            qFilter.and("id", "in", fSaleBillNos.stream().map(saleBill -> saleBill.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
        }
        //销售日期起、止
        Date saleStartDate = (Date) this.getModel().getValue("salestartdate");
        Date saleEndDate = (Date) this.getModel().getValue("saleenddate");
        // The range is applied only when both dates are set. The end date is inclusive, like the
        // production date range.
        if (saleStartDate != null && saleEndDate != null) {
            qFilter.and("bizdate", ">=", saleStartDate);
            qFilter.and("bizdate", "<=", saleEndDate);
        }
        // One row per sales-order entry; a tracking number used on several entries appears more
        // than once in the list.
        DynamicObjectCollection saleList = QueryServiceHelper.query("sm_salorder", "billentry.tracknumber", new QFilter[]{qFilter});
        if (!CadEmptyUtils.isEmpty(saleList)) {
            return saleList.stream().map(sale -> sale.getLong("billentry.tracknumber")).collect(Collectors.toList());
        }
        return null;
    }


    /**
     * Fills defaults after data binding. The order matters: setOrg first, because setCostAccount
     * reads "org", and setCurrency last, because it reads the cost account.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setOrg();
        Object costaccount = this.getModel().getValue("costaccount");
        // A cost account already on the model is kept; only an empty one is defaulted from the
        // organization.
        if (costaccount == null) {
            setCostAccount();
        }
        setCurrency();
    }

    /**
     * Resets dependent fields and keeps the three display flags consistent. Material detail on
     * implies sub-element on, and sub-element on implies order cost on; turning one off turns off
     * the flags that depend on it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // A new accounting organization picks its default cost account again and clears the
            // production organization.
            case "org":
                setCostAccount();
                this.getModel().setValue("fmanuorg", null);
                break;
            case "costaccount":
                setCurrency();
                break;
            // Turning order cost off clears both finer flags, because their columns would
            // otherwise stay visible.
            case SHOWORDER_COST:
                Boolean showOrderCost = (Boolean) this.getModel().getValue(SHOWORDER_COST);
                if (!showOrderCost) {
                    this.getModel().setValue(SHOWSUBELEMENT, false);
                    this.getModel().setValue(SHOWMATERIAL_DETAIL, false);
                    this.getView().updateView(SHOWSUBELEMENT);
                    this.getView().updateView(SHOWMATERIAL_DETAIL);
                }
                break;
            // Sales bill, sales material and tracking number pickers are all filtered by sales
            // organization, so their values are cleared when it changes.
            case "fsaleorg":
                this.getModel().setValue("fsalebillno", null);
                this.getModel().setValue("fsalemat", null);
                this.getModel().setValue("ftracknumber", null);
                break;
            // Turning material detail on forces sub-element and order cost on; turning it off
            // changes nothing else.
            case SHOWMATERIAL_DETAIL:
                Boolean showMaterialDetail = (Boolean) this.getModel().getValue(SHOWMATERIAL_DETAIL);
                if (showMaterialDetail) {
                    this.getModel().setValue(SHOWSUBELEMENT, true);
                    this.getModel().setValue(SHOWORDER_COST, true);
                    this.getView().updateView(SHOWSUBELEMENT);
                    this.getView().updateView(SHOWORDER_COST);
                }
                break;
            // Sub-element on forces order cost on; sub-element off forces material detail off.
            case SHOWSUBELEMENT:
                Boolean showSubElement = (Boolean) this.getModel().getValue(SHOWSUBELEMENT);
                if (showSubElement) {
                    this.getModel().setValue(SHOWORDER_COST, true);
                    this.getView().updateView(SHOWORDER_COST);
                } else {
                    this.getModel().setValue(SHOWMATERIAL_DETAIL, false);
                    this.getView().updateView(SHOWMATERIAL_DETAIL);
                }
                break;
            // Production bill and material lists depend on the production organization, so both
            // are cleared.
            case "fmanuorg":
                this.getModel().setValue("fprobillno", null);
                this.getModel().setValue("fmaterial", null);
                break;
        }

    }

    /**
     * Blocks the query with a tip for the first missing required filter, checked in this order:
     * accounting organization, cost account, tracking number, sales organization.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        Object org = CalcRptHelper.getFilterItemValue(filterInfo, "org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SellOrderCostRpt_3", "macc-aca-report"));
            return false;
        }

        Object costAccount = CalcRptHelper.getFilterItemValue(filterInfo, "costaccount");
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "SellOrderCostRpt_4", "macc-aca-report"));
            return false;
        }

        Object trackNumber = CalcRptHelper.getFilterItemValue(filterInfo, "ftracknumber");
        if (trackNumber == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择跟踪号。", "SellOrderCostRpt_5", "macc-aca-report"));
            return false;
        }

        Object saleOrg = CalcRptHelper.getFilterItemValue(filterInfo, "fsaleorg");
        if (saleOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SellOrderCostRpt_6", "macc-aca-report"));
            return false;
        }
        return true;
    }

    /**
     * Defaults "org" to the current request's organization, but only when "org" is empty and that
     * organization passes checkOrgFunction with code "10"; otherwise the field is left as is.
     */
    private void setOrg() {
        IDataModel model = this.getModel();
        Object org = this.getModel().getValue("org");
        if (org != null) {
            return;
        }
        IReportView view = this.getView();
        Long orgId = RequestContext.get().getOrgId();
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
        if (!isAccounting)
            return;
        model.setValue("org", orgId);
        view.updateView("org");
    }

    /**
     * Derives "currency" from the cost account's calculation policy by reading that policy's
     * currency from cal_bd_calpolicy. A missing cost account, policy or policy row each set
     * currency to null.
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        // Only the policy id is taken from the cost account; the currency is read fresh from the
        // policy record.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{
                        new QFilter("id", "=", calpolicy.getLong("id"))
                });
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * Builds the "id in" filter for the cost account picker from the accounting organization's
     * standard cost accounts for the "aca" app. It shows a tip and returns null when no
     * organization is set.
     */
    private QFilter getCostAccountFilter() {

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "SellOrderCostRpt_7", "macc-aca-report"));
            return null;
        }
        List<Long> orgUseCostAccountIds = CostAccountHelper.getOrgStdCostAccount((Long) org.getPkValue(), "aca");
        //过滤所有可用的成本账簿
        return new QFilter("id", "in", orgUseCostAccountIds);

    }


    /**
     * Sets "costaccount" to the organization's default account from getCostAccountByAccoutOrg, or
     * clears it when that returns 0.
     */
    private void setCostAccount() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"), "aca");
        if (mainBookId != 0l) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }
        this.getView().updateView("costaccount");

    }

    /**
     * Picks one usable cost account for the organization. None gives 0, exactly one gives that
     * one, and with several it returns the main cost account only if it is among them, else 0.
     * Example: usable [5, 7] with main 7 gives 7; usable [5, 7] with main 9 gives 0.
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId, String appnum) {

        //核算组织下可用的成本账簿
        List<Long> useActualCostAccountIds = CostAccountHelper.getOrgUseStdCostAccount(accountOrgId, "aca");
        if (useActualCostAccountIds.size() == 0) {
            return 0L;
        }
        if (useActualCostAccountIds.size() == 1) {
            return useActualCostAccountIds.get(0);
        }
        //取主账簿
        Long mainCostAccountId = CostAccountHelper.getMainCostAccount(accountOrgId, appnum);
        if (CadEmptyUtils.isEmpty(mainCostAccountId)) {
            return 0L;
        }
        for (Long costAccount : useActualCostAccountIds) {
            if (costAccount.equals(mainCostAccountId)) {
                return costAccount;
            }
        }
        return 0L;
    }

    /**
     * Hides report columns according to the three display flags. Top-level columns and the direct
     * children of column groups are checked against each hide list; deeper nesting is not visited.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> showColumns = event.getColumns();
        boolean showOrderCost = this.getModel().getDataEntity().getBoolean(SHOWORDER_COST);
        boolean showSubElement = this.getModel().getDataEntity().getBoolean(SHOWSUBELEMENT);
        boolean showMaterialDetail = this.getModel().getDataEntity().getBoolean(SHOWMATERIAL_DETAIL);

        Iterator itor = showColumns.iterator();
        while (itor.hasNext()) {
            Object obj = itor.next();
            // A plain column is hidden if any flag that is off lists its key; the three checks are
            // independent, so one column can match several lists.
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                if (!showOrderCost && orderCostHideColumns.contains(key)) {
                    reportColumn.setHide(true);
                }
                if (!showSubElement && subElementHideColumns.contains(key)) {
                    reportColumn.setHide(true);
                }
                if (!showMaterialDetail && subMatHideColumns.contains(key)) {
                    reportColumn.setHide(true);
                }
            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                String groupFieldKey = reportColumnGroup.getFieldKey();
                // With order cost off, a group whose own key is listed is removed from the column
                // list through the iterator, so none of its children are shown.
                if (!showOrderCost && orderCostHideColumns.contains(groupFieldKey)) {
                    itor.remove();
                    continue;
                }
                // Otherwise the group stays, and each plain child column is tested the same way as
                // a top-level column.
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn) column;
                        String key = col.getFieldKey();
                        if (!showOrderCost && orderCostHideColumns.contains(key)) {
                            col.setHide(true);
                        }
                        if (!showSubElement && subElementHideColumns.contains(key)) {
                            col.setHide(true);
                        }
                        if (!showMaterialDetail && subMatHideColumns.contains(key)) {
                            col.setHide(true);
                        }
                    }
                }

            }
        }
    }


    /**
     * Blanks repeated cells so each sales line and each production line shows its values once. The
     * first row with a given key keeps its values, and every later row with the same key has the
     * listed fields set to null.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //合并一些行数据
        List<String> compareList = Lists.newArrayList();
        // Pass one keys rows on sales bill, sales row, production bill and production row. For
        // example, rows (SO1,1,MO1,1), (SO1,1,MO1,1), (SO1,1,MO2,1): only the second row loses its
        // production fields.
        for (DynamicObject row : rowData) {
            String saleBillNo = row.getString("salebillno");
            String rowSeq = row.getString("rowseq");
            String proBillNo = row.getString("probillno");
            String prorowSeq = row.getString("prorowseq");
            String key = saleBillNo.concat("-").concat(rowSeq)
                    .concat("-").concat(proBillNo).concat("-").concat(prorowSeq);
            if (compareList.contains(key)) {
                clearRowData(row, Lists.newArrayList(
                        "manuorg"   // 生产组织
                        , "probillno"     // 生产工单号
                        , "prorowseq"     // 生产工单行号
                        , "configcode"    // 配置代码
                        , "tracknum"      // 跟踪号
                        , "bizstatus"     // 业务状态
                        , "promat"        // 产品
                        , "hiddenpromat"  // 隐藏字段
                        , "proauxpty"     // 辅助属性
                        , "transmittime"  // 下达时间
                        , "endworktime"   // 结束时间
                ));
            } else {
                compareList.add(key);
            }
        }

        // Pass two must run after pass one, because it nulls "salebillno" and "rowseq", which pass
        // one uses in its keys. Continuing the example, rows two and three share SO1-1 and lose
        // their sales fields and order cost.
        compareList.clear();
        for (DynamicObject row : rowData) {
            String saleBillNo = row.getString("salebillno");
            String rowSeq = row.getString("rowseq");
            String key = saleBillNo.concat("-").concat(rowSeq);
            if (compareList.contains(key)) {
                clearRowData(row, Lists.newArrayList(
                        "saleorg"        // 销售组织
                        , "salebillno"         // 销售订单号
                        , "rowseq"             // 销售订单行号
                        , "configuredcode"     // 配置代码
                        , "tracknumber"        // 跟踪号
                        , "salemat"            // 销售物料
                        , "hiddenmaterial"
                        , "auxpty"             // 辅助属性
                        , "unit"
                        , "qty"
                        , "baseunit"
                        , "baseqty"

                        , "ordercost"          // 订单成本
                ));
            } else {
                compareList.add(key);
            }
        }
    }

    /**
     * Sets each named field of the row to null; the row object is changed in place.
     */
    private void clearRowData(DynamicObject row, List<String> clearRowName) {
        for (String rowName : clearRowName) {
            row.set(rowName, null);
        }
    }

    /**
     * After every query, writes an operation log entry tagged with the "aca_orderquery" form and
     * the current model.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        String opType = ResManager.loadKDString("查询", "SellOrderCostRpt_8", "macc-aca-report");
        String checkType = ResManager.loadKDString("销售订单成本分析查询(MTO)", "SellOrderCostRpt_9", "macc-aca-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "aca_orderquery", this.getModel());
    }

    /**
     * Before the synchronous or asynchronous Excel export runs, checks the current user's export
     * permission item on the selected accounting organization. Without it, an error is shown and
     * the operation is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //检查“销售订单成本分析查询”的“导出”按钮授权
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no accounting organization on the model, the method returns before the permission
        // check.
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        // 导出:同步导出、异步导出
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            if (!PermItemCheckHelper.isPerm("aca_orderquery", "47150e89000000ac", org.getLong("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“销售订单成本分析查询”的“导出”权限，请联系管理员。", "SellOrderCostRpt_10", "macc-aca-report"));
                args.setCancel(true);
                return;
            }
        }
    }
}
