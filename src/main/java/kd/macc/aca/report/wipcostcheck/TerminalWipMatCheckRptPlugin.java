/*
 * Runs a report form for querying how counted work-in-process material was allocated: it narrows
 * the F7 pickers on the filter panel, fills default filter values, checks the query before it
 * runs, and reshapes the returned rows. The accounting organisation comes first: the cost account,
 * period, cost center, material and cost object pickers all refuse to open until it is set.
 * Changing the organisation clears and re-derives the cost account, which in turn re-derives
 * currency and current period. The page cache holds shared state between events:
 * "primaryKeyValues" carries bills picked in the bill-number lookup into the query's "ids"
 * parameter, "entryids" marks a one-time query opened with entry ids, and "hiddenFileName" is
 * written by the check-type probe in verifyQuery and read in afterCreateColumn to hide one
 * allocation column.
 */
package kd.macc.aca.report.wipcostcheck;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 在产材料盘点分配查询
 */
public class TerminalWipMatCheckRptPlugin extends AbstractReportFormPlugin {

     /**
      * Used only by afterQuery, to write an operation log entry after each query.
      */
     private ILogService logService = ServiceFactory.getService(ILogService.class);

     /**
      * Name of the form's own data entity; the organisation picker passes it to OrgHelper as the
      * entity whose permissions decide which organisations are offered.
      */
     protected String getBillEntityId() {
          return this.getView().getModel().getDataEntityType().getName();
     }

     /**
      * Each before-F7 listener adds conditions to the picker's existing QFilter list, so it
      * narrows what the picker would already show instead of replacing it. Listeners that depend
      * on the organisation cancel the picker and show a tip when none is chosen.
      */
     @Override
     public void registerListener(EventObject e) {
          super.registerListener(e);
          this.addClickListeners("billno");
          // 核算组织就用户有权限的财务组织
          BasedataEdit accountOrgBase = this.getControl("accountorg");
          accountOrgBase.addBeforeF7SelectListener(evt -> {
               ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
               ListFilterParameter filterParameter = param.getListFilterParameter();
               // 原有过滤条件
               List<QFilter> filters = filterParameter.getQFilters();
               // Organisation ids the current user may use for this entity within the form's app;
               // the picker is then limited to those ids.
               List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());

               QFilter orgIdsFilter = new QFilter("id", QCP.in, hasPermAccountOrgIds);
               filters.add(orgIdsFilter);
          });

          // 成本账簿
          BasedataEdit costaccount = this.getControl("costaccount");
          costaccount.addBeforeF7SelectListener(evt -> {
               // 参数
               ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
               // 查询参数
               ListFilterParameter filterParameter = param.getListFilterParameter();
               // 原有过滤条件
               List<QFilter> filters = filterParameter.getQFilters();
               // Reads the organisation live from the model, so the cost account choices follow
               // the organisation selected at the moment the picker opens.
               DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
               if (accountorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写核算组织。", "TerminalWipMatCheckRptPlugin_0", "macc-aca-report", new Object[0]));
                    evt.setCancel(true);
                    return;
               }
               // The primary key is turned into a Long through its string form, whatever boxed
               // type it comes back as; StartCostHelper builds the filter from it.
               filters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), null, this.getView().getFormShowParameter().getAppId()));
          });

          // 期间设置
          BasedataEdit period = this.getControl("period");
          // Only registers the period picker's listener; no period is looked up here.
          this.getPeriod(period);

          // 成本中心
          BasedataEdit costcenter = this.getControl("costcenter");
          costcenter.addBeforeF7SelectListener(evt -> {
               ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
               ListFilterParameter filterParameter = param.getListFilterParameter();
               // 原有过滤条件
               List<QFilter> qFilters = filterParameter.getQFilters();
               DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
               if (accountorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "TerminalWipMatCheckRptPlugin_1", "macc-aca-report", new Object[0]));
                    evt.setCancel(true);
                    return;
               } else {
                    // Cost centers must belong to the chosen organisation and carry the orgduty
                    // value 4; both conditions are added together.
                    qFilters.add(new QFilter("accountorg", QCP.equals, accountorg.getPkValue()));
                    qFilters.add(new QFilter("orgduty", QCP.equals, Long.valueOf(4L)));
               }
          });

          // 物料过滤
          BasedataEdit material = this.getControl("materials");
          material.addBeforeF7SelectListener((evt) -> {
               ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
               ListFilterParameter filterParameter = param.getListFilterParameter();
               // 原有过滤条件
               List<QFilter> qFilters = filterParameter.getQFilters();
               DynamicObject createorg = (DynamicObject) this.getModel().getValue("accountorg");

               if (createorg != null) {
                    // Applies the base-data control rules of bd_material for the chosen
                    // organisation, so only materials that organisation may use are listed.
                    QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", createorg.getLong("id"));
                    qFilters.add(qfMat);
               } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckRptPlugin_2", "macc-aca-report", new Object[0]));
                    evt.setCancel(true);
                    return;
               }
          });

          // 成本对象
          BasedataEdit costobjectf = this.getControl("costobjectf");
          // Cost objects are limited to the organisation and product type "C", and also to the
          // selected cost centers when there are any.
          costobjectf.addBeforeF7SelectListener((evt) -> {
               ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
               ListFilterParameter filterParameter = param.getListFilterParameter();
               // 原有过滤条件
               List<QFilter> qFilters = filterParameter.getQFilters();
               DynamicObject orgDy = (DynamicObject) this.getModel().getValue("accountorg");
               if (orgDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TerminalWipMatCheckRptPlugin_2", "macc-aca-report", new Object[0]));
                    evt.setCancel(true);
                    return;
               }
               // The cost center field is multi-select: each row holds the chosen record under
               // "fbasedataid", and the filter uses that record's master id.
               DynamicObjectCollection costCenters = (DynamicObjectCollection) this.getModel().getValue("costcenter");
               // With no cost center selected, no cost center condition is added. Example: two
               // cost centers with master ids 11 and 12 give costcenter in {11, 12}.
               if (!CadEmptyUtils.isEmpty(costCenters)) {
                    HashSet<Long> costCenterSet = new HashSet<>();
                    for (DynamicObject row : costCenters) {
                         DynamicObject costcenterDy = row.getDynamicObject("fbasedataid");
                         costCenterSet.add(costcenterDy.getLong("masterid"));
                    }
                    qFilters.add(new QFilter("costcenter", QCP.in, costCenterSet));
               }
               qFilters.add(new QFilter("org", QCP.equals, orgDy.getPkValue()));
               QFilter producttypeQf = new QFilter("producttype", QCP.equals, "C");
               qFilters.add(producttypeQf);
          });
     }

     /**
      * 参数期间
      *
      * @param period
      */
     private void getPeriod(BasedataEdit period) {
          // 原始期间
          period.addBeforeF7SelectListener(evt -> {
               // 参数
               DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
               // Periods depend on both organisation and cost account, so each is checked in turn,
               // and the first missing one stops the picker with its own tip.
               if (CadEmptyUtils.isEmpty(accountOrg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "TerminalWipMatCheckRptPlugin_3", "macc-aca-report", new Object[0]));
                    evt.setCancel(true);
                    return;
               }
               DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
               if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "TerminalWipMatCheckRptPlugin_4", "macc-aca-report", new Object[0]));
                    evt.setCancel(true);
                    return;
               }
               ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
               ListFilterParameter filterParameter = param.getListFilterParameter();

               // Limits periods to the period type and start period of the organisation's cost
               // account setup, and leaves out adjustment periods.
               QFilter usePeriodFilter = this.getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
               filterParameter.getQFilters().add(usePeriodFilter);
               filterParameter.getQFilters().add(new QFilter("isadjustperiod", QCP.equals, false));
          });
     }

     /**
      * When the report is opened with both "costaccount" and "org" custom parameters, they are
      * written into the filter before any defaulting, and the currency is derived from that cost
      * account.
      */
     @Override
     public void afterBindData(EventObject e) {
          super.afterBindData(e);
          Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
          Object costaccount = customParams.get("costaccount");
          Object orgId = customParams.get("org");
          if (costaccount != null && orgId != null) {
               this.getModel().setValue("accountorg", orgId);
               this.getModel().setValue("costaccount", costaccount);
               // 本位币
               this.setCurrency();
          }
          // If the organisation is still empty, the user's current organisation is used, but only
          // when the user has permission on it and it passes the "10" function check; otherwise
          // the field stays empty.
          DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
          // The primary key is cast to Long; the fallback below also yields a Long.
          Long accountorg = (org == null) ? null : (Long) org.getPkValue();
          if (accountorg == null) {
               accountorg = RequestContext.get().getOrgId();
               if (!this.getHasPermAccountOrg(accountorg)) {
                    return;
               }
               boolean checkOrgFunction = OrgUnitServiceHelper.checkOrgFunction(accountorg, "10");
               if (checkOrgFunction) {
                    this.getModel().setValue("accountorg", accountorg);
                    // 带出核算组织内成本中心和期间
                    this.changeAccountOrg(accountorg);
               }
          }
          // Refreshes both fields so values set through the model appear on screen.
          this.getView().updateView("accountorg");
          this.getView().updateView("costaccount");
     }

     /**
      * Every field that depends on the organisation is cleared first, so nothing picked under the
      * previous organisation survives. With a null organisation, the fields simply stay cleared.
      */
     private void changeAccountOrg(Long accountorg) {
          this.getModel().setValue("costaccount", null);
          this.getModel().setValue("costcenter", null);
          this.getModel().setValue("materials", null);
          this.getModel().setValue("currency", null);
          this.getModel().setValue("period", null);
          if (accountorg != null) {
               // A default cost account is chosen, and currency and current period are then
               // derived from it through changeCostaccout.
               Long costaccountId = this.getCostAccountByAccoutOrg(accountorg);
               this.getModel().setValue("costaccount", (costaccountId == null) ? null : costaccountId);
               this.changeCostaccout();
               this.getView().updateView("costaccount");
          }
     }

     /**
      * 获取核算组织下可用的成本账簿
      *
      * @param accountOrgId
      */
     private Long getCostAccountByAccoutOrg(Long accountOrgId) {
          // Reads the cost accounts started for this organisation from sca_startstdcost, keeping
          // entries that are enabled and initialised, whose account is enabled, and whose app
          // number matches this form.
          String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
          QFilter orgFilter = new QFilter("org", QCP.equals, accountOrgId);
          QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
          QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, true);
          QFilter enable = new QFilter("entryentity.costaccount.enable", QCP.equals, Boolean.TRUE);
          String appId = this.getView().getFormShowParameter().getAppId();
          // With no app id on the form, the app number "sca" is used in the filter instead.
          if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
               appId = "sca";
          }
          QFilter appNumQF = new QFilter("appnum", QCP.equals, appId);
          QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
          DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);

          // No rows gives null. Exactly one row gives that account even if it is not the main one.
          // With several rows, the first one marked main is taken. Example: rows A (not main) and
          // B (main) return B; several rows with none marked main return null.
          if (result == null || result.size() == 0) {
               return null;
          } else if (result.size() == 1) {
               DynamicObject costaccount = result.get(0);
               return costaccount.getLong("id");
          }
          for (DynamicObject res : result) {
               if (res.getBoolean("ismainaccount")) {
                    return res.getLong("id");
               }
          }
          return null;
     }

     /**
      * The first branch runs once per page. When the form was opened with "entryids", the first
      * query passes them on, sets the cache flag to "one" and skips the required-field checks.
      * Every later query goes through the normal path below.
      */
     @Override
     public boolean verifyQuery(ReportQueryParam queryParam) {
          super.verifyQuery(queryParam);

          Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
          Object entryids = customParams.get("entryids");
          String entryIdsFlag = this.getView().getPageCache().get("entryids");
          if (entryids != null && !"one".equals(entryIdsFlag)) {
               queryParam.getCustomParam().put("entryids", entryids);
               this.getView().getPageCache().put("entryids", "one");
               // The check-type probe uses the entry ids instead of organisation and period, so
               // column hiding matches the rows this one-time query returns.
               QFilter entryQf = new QFilter("entryid", QCP.in, entryids);
               this.getCheckType(entryQf);
               return true;
          }

          String billno = (String) this.getModel().getValue("billno");
          String primaryKeyValues = this.getView().getPageCache().get("primaryKeyValues");
          // Selected bill keys are sent as "ids" only while bill numbers are still shown.
          // Otherwise the parameter is removed so an earlier selection does not narrow this query.
          if (StringUtils.isNotEmpty(primaryKeyValues) && !CadEmptyUtils.isEmpty(billno)) {
               // The keys were stored as a JSON array in closedCallBack and are turned back into
               // an Object array here.
               queryParam.getCustomParam().put("ids", JSON.parseArray(primaryKeyValues).toArray());
          } else {
               queryParam.getCustomParam().remove("ids");
          }

          // Removing "entryids" makes sure the one-time entry-id restriction is not carried into
          // normal queries.
          queryParam.getCustomParam().remove("entryids");
          String tips = ResManager.loadKDString("请输入“核算组织”。", "TerminalWipMatCheckRptPlugin_5", "macc-aca-report", new Object[0]);
          // Required fields are checked in the order organisation, cost account, period, currency.
          // The first empty one shows its tip and the query does not run.
          if (this.checkFileNameisNull("accountorg", tips)) {
               return false;
          }
          tips = ResManager.loadKDString("成本账簿不能为空", "TerminalWipMatCheckRptPlugin_6", "macc-aca-report", new Object[0]);
          if (this.checkFileNameisNull("costaccount", tips)) {
               return false;
          }

          tips = ResManager.loadKDString("请输入“核算期间”。", "TerminalWipMatCheckRptPlugin_7", "macc-aca-report", new Object[0]);
          if (this.checkFileNameisNull("period", tips)) {
               return false;
          }

          // Currency is never typed by the user; it comes from the cost account's calculation
          // policy, so an empty currency points back to that setup.
          tips = ResManager.loadKDString("币别为空,请检查成本账簿是否关联币别。", "TerminalWipMatCheckRptPlugin_8", "macc-aca-report", new Object[0]);
          if (this.checkFileNameisNull("currency", tips)) {
               return false;
          }

          DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
          DynamicObject period = (DynamicObject) this.getModel().getValue("period");
          QFilter orgQf = new QFilter("org", QCP.equals, org.getPkValue());
          QFilter periodQf = new QFilter("period", QCP.equals, period.getPkValue());
          // The period condition is joined onto orgQf, and the combined filter is used for the
          // check-type probe.
          orgQf.and(periodQf);

          this.getCheckType(orgQf);
          return true;
     }

     /**
      * 获取校验类型,根据校验类型来决定是否隐藏对应的列
      *
      * @param qFilter
      */
     private void getCheckType(QFilter qFilter) {
          // Checks whether allocation records under the given filter exist for the quantity type
          // and for the amount type. Both present: hiddenFileName is set to an empty string, so no
          // column is hidden. Only quantity, or neither: "allocamount" is hidden. Only amount:
          // "allocqty" is hidden. Example: only amount records exist, so checktype becomes amount
          // and "allocqty" is cached.
          QFilter qtyQf = new QFilter("checktype", QCP.equals, TerminalWipMatEnum.CHECKTYPE_QTY.getValue());
          QFilter amountQf = new QFilter("checktype", QCP.equals, TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue());
          boolean qtyExists = QueryServiceHelper.exists("aca_terminalwipmatallco", new QFilter[]{qFilter, qtyQf});
          boolean amountExists = QueryServiceHelper.exists("aca_terminalwipmatallco", new QFilter[]{qFilter, amountQf});
          String checktype = TerminalWipMatEnum.CHECKTYPE_QTY.getValue();
          if (qtyExists && amountExists) {
               this.getView().getPageCache().put("hiddenFileName", "");
               return;
          } else if (qtyExists) {
               checktype = TerminalWipMatEnum.CHECKTYPE_QTY.getValue();
          } else if (amountExists) {
               checktype = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue();
          }
          String hiddenFileName = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype) ? "allocqty" : "allocamount";
          this.getView().getPageCache().put("hiddenFileName", hiddenFileName);
     }

     /**
      * 判断filename是否为空？
      */
     private boolean checkFileNameisNull(String fileName, String tips) {
          // Returns true when the field is empty, after showing the tip. Callers treat true as
          // "stop the query".
          if (this.getModel().getValue(fileName) == null) {
               this.getView().showTipNotification(tips);
               return true;
          }
          return false;
     }

     @Override
     public void propertyChanged(PropertyChangedArgs e) {
          super.propertyChanged(e);
          // Only the first entry of the change set is read, which is the new value of the changed
          // field.
          Object newValue = e.getChangeSet()[0].getNewValue();
          switch (e.getProperty().getName()) {
               case "costaccount":
                    // A new cost account invalidates currency and period, so both are re-derived.
                    this.changeCostaccout();
                    break;
               case "accountorg":
                    Long accountorgId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
                    this.changeAccountOrg(accountorgId);
                    break;
               case "billno":
                    // Clearing the bill number also clears the stored keys, so verifyQuery drops
                    // "ids". Only a null value does this; other edits to the text keep the stored
                    // keys.
                    if (newValue == null) {
                         this.getView().getPageCache().put("primaryKeyValues", "");
                    }
                    break;
               default:
          }
     }

     @Override
     public void click(EventObject evt) {
          super.click(evt);
          Control c = (Control) evt.getSource();
          // Clicking the bill number field opens a modal, multi-select lookup over
          // aca_terminalwipmatcheck in the generic list F7 form. The organisation and cost account
          // are passed as custom parameters, so both must be set first.
          if ("billno".equals(c.getKey())) {
               DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
               DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
               if (org == null || costaccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写核算组织和成本账簿。", "TerminalWipMatCheckRptPlugin_9", "macc-aca-report", new Object[0]));
                    return;
               }

               ListShowParameter para = new ListShowParameter();
               para.setLookUp(true);
               para.setBillFormId("aca_terminalwipmatcheck");
               para.setFormId("bos_listf7");
               StyleCss css = new StyleCss();
               css.setWidth("1068");
               css.setHeight("648");
               para.getOpenStyle().setInlineStyleCss(css);
               para.getOpenStyle().setShowType(ShowType.Modal);
               para.setMultiSelect(true);
               para.setShowUsed(true);
               para.setShowTitle(false);
               para.setShowQuickFilter(true);
               para.setIsolationOrg(false);
               para.setCustomParam("formBill", "aca_terminalwipmatrpt");
               para.setCustomParam("org", org.getPkValue());
               para.setCustomParam("costaccount", costaccount.getPkValue());
               // The selection comes back through closedCallBack under the action id
               // "terminalwipmatcheck".
               para.setCloseCallBack(new CloseCallBack(this, "terminalwipmatcheck"));
               this.getView().showForm(para);
          }
     }

     @Override
     public void closedCallBack(ClosedCallBackEvent e) {
          super.closedCallBack(e);
          switch (e.getActionId()) {
               case "terminalwipmatcheck": {
                    // Returned data of any other type leaves both the bill number and the stored
                    // keys unchanged.
                    Object returnData = e.getReturnData();
                    StringBuilder billNoBuilder = new StringBuilder();
                    if (returnData instanceof ListSelectedRowCollection) {
                         ListSelectedRowCollection returnRow = (ListSelectedRowCollection) returnData;
                         // The keys are cached as JSON with class names written in, so verifyQuery
                         // can parse them back with their types. The bill numbers below are only
                         // for display.
                         this.getView().getPageCache().put("primaryKeyValues", JSON.toJSONString(returnRow.getPrimaryKeyValues(), SerializerFeature.WriteClassName));
                         for (ListSelectedRow listSelectedRow : returnRow) {
                              String billNo = listSelectedRow.getBillNo();
                              billNoBuilder.append(billNo).append(',');
                         }
                         // Text longer than 2000 characters is cut to its first 2000. Otherwise
                         // only the trailing comma is dropped, e.g. "B1,B2," becomes "B1,B2".
                         // The page cache still holds every selected key either way.
                         if (billNoBuilder.length() > 2000) {
                              billNoBuilder.setLength(2000);
                         } else if (billNoBuilder.length() > 0) {
                              billNoBuilder.setLength(billNoBuilder.length() - 1);
                         }
                         // The text shown is joined from the bill numbers. Queries filter on the
                         // cached keys instead, so it does not matter if the shown text is cut.
                         this.getModel().setValue("billno", billNoBuilder.toString());
                         this.getView().updateView("billno");
                    }
                    break;
               }
               default:
                    break;
          }
     }

     /**
      * Columns handed to ReportUtils.clearFileNameValue in processRowData when "mergesame" is
      * checked.
      */
     private static final String clearFileName[] = {"periodcol", "orgcol", "costaccountcol", "costcenternum", "costcentername", "srcbillnumber"};

     @Override
     public void afterCreateColumn(CreateColumnEvent e) {
          // The value cached by the check-type probe. A missing or empty value leaves every column
          // visible.
          String hiddenFileName = this.getView().getPageCache().get("hiddenFileName");
          if (StringUtils.isNotEmpty(hiddenFileName)) {
               List<AbstractReportColumn> cols = e.getColumns();
               Iterator<AbstractReportColumn> it = cols.iterator();
               while (it.hasNext()) {
                    Object obj = it.next();
                    // Top-level columns and the direct children of column groups are searched. A
                    // column inside a group nested within another group is not reached.
                    if (obj instanceof ReportColumn) {
                         ReportColumn reportColumn = (ReportColumn) obj;
                         String key = reportColumn.getFieldKey();
                         if (hiddenFileName.equals(key)) {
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
                                   if (hiddenFileName.equals(key)) {
                                        col.setHide(true);
                                   }
                              }
                         }
                    }
               }
               // Refreshes the report list control so the hidden column takes effect on screen.
               this.getView().updateView("reportlistap");
          }
          super.afterCreateColumn(e);
     }

     @Override
     public void afterQuery(ReportQueryParam queryParam) {
          super.afterQuery(queryParam);
          // Both strings are localized and passed to WriteLogUtils as the operation name and the
          // report title.
          String opType = ResManager.loadKDString("查询", "TerminalWipMatCheckRptPlugin_10", "macc-aca-report", new Object[0]);
          String checkType = ResManager.loadKDString("在产材料盘点分配查询", "TerminalWipMatCheckRptPlugin_11", "macc-aca-report", new Object[0]);
          WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "aca_terminalwipmatrpt", this.getModel());
     }

     /**
      * 成本账簿发生变化,币别和期间
      */
     private void changeCostaccout() {
          // 当成本账簿变化,币别、期间需要重新赋值
          this.getModel().setValue("currency", null);
          // Period is cleared too, so if setPeriod finds no current period the field stays empty
          // and verifyQuery asks for it.
          this.getModel().setValue("period", null);
          // 赋值
          this.setCurrency();
          // setPeriod reads organisation and cost account from the data entity, so it must run
          // after the cost account has been set.
          this.setPeriod();
     }

     /**
      * 设置默认币别
      */
     protected void setCurrency() {
          // Currency comes from cost account, then its calculation policy, then that policy's
          // currency in cal_bd_calpolicy. If any link is missing, currency is cleared.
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
          DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", QCP.equals, calpolicy.getLong("id"))});
          if (result == null) {
               this.getModel().setValue("currency", null);
               return;
          }
          Long currency = result.getLong("currency");
          this.getModel().setValue("currency", currency);
          this.getView().updateView("currency");
     }

     /**
      * Sets the period to the current period found in cal_sysctrlentity for the organisation and
      * cost account, on an entry marked enabled. With either field empty, or no matching row, the
      * period is left as it was.
      */
     private void setPeriod() {
          // 参数
          DynamicObject dataEntity = this.getModel().getDataEntity();

          DynamicObject org = dataEntity.getDynamicObject("accountorg");
          if (org == null) {
               return;
          }
          DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
          if (costAccount == null) {
               return;
          }
          Long orgId = org.getLong("id");
          Long costAccountId = costAccount.getLong("id");
          QFilter qfOrg = new QFilter("org", QCP.equals, orgId);
          QFilter qfCostAccount = new QFilter("entry.costaccount", QCP.equals, costAccountId);
          QFilter isEnabledFilter = new QFilter("entry.isenabled", QCP.equals, '1');

          DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount, isEnabledFilter});

          if (res != null) {
               Long currentperiod = res.getLong("currentperiod");
               this.getModel().setValue("period", currentperiod);
               this.getView().updateView("period");
          }
     }

     @Override
     public void processRowData(String gridPK, DynamicObjectCollection rowData,
                                ReportQueryParam queryParam) {
          // The superclass runs first, then the merge step, so blanking repeated values happens
          // before the labels below are written.
          super.processRowData(gridPK, rowData, queryParam);

          Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
          if (mergesame) {
               ReportUtils.clearFileNameValue(clearFileName, rowData, clearFileName);
          }
          // 加工数据
          for (DynamicObject rowDatum : rowData) {
               // Rows with "orderby" 1, 2 or 3 are summary rows; any other value leaves the row's
               // label columns as they are.
               String orderby = rowDatum.getString("orderby");
               String checktype = rowDatum.getString("checktype");
               String fileName;
               // "calqty" is copied into the allocation column that matches the row's check type.
               // Example: an amount row with calqty 5 gets allocamount = 5, and a quantity row
               // gets allocqty = 5. This pairs with the column afterCreateColumn hides.
               if (TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype)) {
                    fileName = "allocamount";
               } else {
                    fileName = "allocqty";
               }
               rowDatum.set(fileName, rowDatum.get("calqty"));

               if ("1".equals(orderby)) {
                    // For "orderby" 1 the subtotal label goes into the cost center number column.
                    rowDatum.set("costcenternum", ResManager.loadKDString("小计", "TerminalWipMatCheckRptPlugin_12", "macc-aca-report", new Object[0]));
                    // 成本账簿小记
               } else if ("2".equals(orderby)) {
                    rowDatum.set("costaccountcol", ResManager.loadKDString("小计", "TerminalWipMatCheckRptPlugin_12", "macc-aca-report", new Object[0]));
                    // 核算期间小计
               } else if ("3".equals(orderby)) {
                    rowDatum.set("periodcol", ResManager.loadKDString("合计", "TerminalWipMatCheckRptPlugin_13", "macc-aca-report", new Object[0]));
               }

               // The cost object's material and auxiliary property are copied into their own
               // columns. Rows without a cost object keep those columns empty.
               DynamicObject costobject = rowDatum.getDynamicObject("costobject");
               if (costobject != null) {
                    rowDatum.set("costmaterial", costobject.get("material"));
                    rowDatum.set("costauxpty", costobject.get("auxpty"));
               }
          }
     }

     /**
      * 当前用户是否有该核算组织的权限
      *
      * @param orgId 组织
      */
     private boolean getHasPermAccountOrg(Long orgId) {
          // Returns true when the user has permission on all organisations, or when the given id
          // is among the permitted ones, for this entity and app and the permission item passed
          // below.
          String entityid = this.getView().getEntityId();
          Long userId = Long.valueOf(RequestContext.get().getUserId());
          HasPermOrgResult rs;
          rs = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
          if (rs.hasAllOrgPerm()) {
               return true;
          } else if (rs.getHasPermOrgs().contains(orgId)) {
               return true;
          }
          return false;
     }

     /**
      * With no system control row, the filter only requires a period type above zero. Otherwise
      * only the first row is used: it fixes the period type and, when a start period is set, keeps
      * ids from it onward. Example: period type 7 and start period 1001 give periodtype = 7 and id
      * >= 1001.
      */
     private QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
          QFilter result = new QFilter("periodtype", ">", 0L);

          QFilter sysCtrlFilter = new QFilter("org", "=", orgId);
          sysCtrlFilter.and(new QFilter("entry.costaccount", "=", costAccountId));
          /* 查询组织和成本账簿对应的期间类型及启用期间 */
          DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                  "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", sysCtrlFilter.toArray());
          // Only the first row is read; any further rows for the same organisation and cost
          // account are ignored.
          if (cal_sysctrlentity.size() > 0) {
               DynamicObject periodDO = cal_sysctrlentity.get(0);
               result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
               if (periodDO.get("startperiod") != null) {
                    result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));// 根据成本中心控制系统启用期间启用
               }
          }
          return result;
     }
}
