/*
 * Drives the filter form of a report comparing actual and standard product costs. It narrows each
 * base-data picker to the selected cost account's accounting organization, keeps the detail-level
 * checkboxes consistent, checks required inputs before a query, requires a permission for Excel
 * export, logs each query, and hides result columns by the chosen detail level. The cost account
 * is the pivot: the cost center, period, product and cost type pickers refuse to open until it is
 * set, and changing it refills period and currency and clears cost center, products and cost type.
 * On first bind, with no cost account yet, a default is derived from the current organization
 * before period and currency are filled. The calcrecord text box opens a modal page, and its
 * result comes back through closedCallBack.
 */
package kd.macc.aca.report.anal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.common.helper.MatBaseDataFilterHelper;
import kd.macc.aca.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 产品实际/标准成本对比分析报表插件
 */
public class ProCostCmpAnalRptPlugin extends AbstractReportFormPlugin {

  /**
   * Log service handed to WriteLogUtils in afterQuery to record each query as a data operation
   * trace.
   */
  private ILogService logService = ServiceFactory.getService(ILogService.class);

  /**
   *  get关联实体
   */
  protected String getBillEntityId(){
    // The form's entity name, passed to OrgHelper.getCurrAccountOrg by the cost account picker and
    // by setCostAccount to find the accounting organizations available to this form.
    return this.getView().getModel().getDataEntityType().getName();
  }

  /**
   * Product field keys handed to ReportUtils.clearFileNameValue in processRowData; the same array
   * is passed as both the first and third argument.
   */
  private static String[] CLEAR_STR_PRODUCT = new String[] {"product", "baseunit", "auxpty", "version"};

  private static String[] CLEAR_STR_COSTOBJECT = new String[] {"costobject"};

  /**
   * Cost object columns, hidden when showcostobject is unchecked and unhidden when it is checked.
   */
  private static String[] COSTOBJECT_STR =
      new String[] {"costobject", "costobjectname", "srcbillnumber", "srcbillrow"};

  /**
   * Element and sub-element columns, hidden when showsubelement is unchecked.
   */
  private static String[] ELE_STR =
      new String[] {"element", "elementname", "subelement", "subelementname"};

  /**
   * Material detail columns, hidden unless showmaterialdetail is checked; this rule is the only
   * one also applied to columns inside column groups.
   */
  private static String[] MAT_STR =
      new String[] {"submaterial", "submaterialname", "matmodelnum",
          "matbaseunit", "matauxpty", "matversion", "comuse", "price", "convqty", "convamt",
          "cmpcomuse", "cmpprice", "cmpconvqty", "cmpconvamt", "matqtydiff", "matamtdiff", "alldiff"};

  /**
   * Summary amount columns hidden when material detail is shown, so these and their counterparts
   * in MAT_STR (convamt, cmpconvamt, alldiff) replace each other.
   */
  private static String[] UN_MAT_STR =
      new String[] {"convamtshow", "cmpconvamtshow", "alldiffshow"};

  @Override
  public void registerListener(EventObject evt) {
    super.registerListener(evt);

    // Without this registration click() would not receive clicks on the calcrecord text box, and
    // the selection page could not open.
    this.addClickListeners("calcrecord");

    BasedataEdit costAccount = this.getControl("costaccount");
    costAccount.addBeforeF7SelectListener((args) -> {
      ListShowParameter listShowParameter = (ListShowParameter) args.getFormShowParameter();
      ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
      List<QFilter> qFilters = filterParameter.getQFilters();
      // 只允许查看本组织可用的成本账簿
      List<Long> acctOrgs = OrgHelper.getCurrAccountOrg(getBillEntityId(), this
          .getView().getFormShowParameter().getAppId());
      // With no accounting organization available, the always-false filter "1=0" makes the picker
      // list empty instead of leaving it unfiltered.
      if (CadEmptyUtils.isEmpty(acctOrgs)) {
        qFilters.add(QFilter.of("1=0"));
        return;
      }
      QFilter costAccountFilter =
          StartCostHelper.getIsinitCostAccountFilter(this.getView().getFormShowParameter().getAppId());
      // The same empty result is forced when the helper gives no filter for initialised cost
      // accounts.
      if (costAccountFilter == null) {
        qFilters.add(QFilter.of("1=0"));
        return;
      }
      // Combines both conditions: only cost accounts accepted by the helper filter whose calorg is
      // one of the available organizations.
      costAccountFilter.and(new QFilter("calorg", "in", acctOrgs));
      qFilters.add(costAccountFilter);
    });

    BasedataEdit costcenter = this.getControl("costcenter");
    costcenter.addBeforeF7SelectListener((args) -> {
      DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
      // Cancelling stops the picker from opening; the filters in the else branch need calorg.id of
      // the chosen cost account.
      if (CadEmptyUtils.isEmpty(costAccountObj)) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
        args.setCancel(true);
      } else {
        Long orgId = costAccountObj.getLong("calorg.id");
        // Cost centers are limited to orgduty 4 and to those whose accountorg equals the cost
        // account's calculation organization.
        QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
        QFilter calorgsFilter = new QFilter("accountorg", "=", orgId);
        ListShowParameter listShowParameter =
            (ListShowParameter)args.getFormShowParameter();
        ListFilterParameter filterParameter =
            listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        qFilters.add(showOrgDutyFilter);
        qFilters.add(calorgsFilter);
      }
    });

    BasedataEdit curPeriod = this.getControl("period");
    curPeriod.addBeforeF7SelectListener((args) -> {
      DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
      if (CadEmptyUtils.isEmpty(costAccountObj)) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostCmpAnalRptPlugin_0", "macc-aca-report", new Object[0]));
        args.setCancel(true);
      } else {
        Long orgId = costAccountObj.getLong("calorg.id");
        ListShowParameter listShowParameter =
            (ListShowParameter)args.getFormShowParameter();
        ListFilterParameter filterParameter =
            listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // The period filter is built by StartCostHelper from the app id, the cost account's
        // organization and the cost account id.
        qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),orgId,
            costAccountObj.getLong("id")));
      }
    });

    BasedataEdit products = this.getControl("products");
    products.addBeforeF7SelectListener((args) -> {
      DynamicObject costAccountObj =
          (DynamicObject)this.getModel().getValue("costaccount");
      if (CadEmptyUtils.isEmpty(costAccountObj)) {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostCmpAnalRptPlugin_0",
            "macc-aca-report", new Object[0]));
        args.setCancel(true);
      } else {
        Long orgId = costAccountObj.getLong("calorg.id");
        ListShowParameter listShowParameter =
            (ListShowParameter)args.getFormShowParameter();
        ListFilterParameter listFilterParameter =
            listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Products are limited by the material base-data filter for the single organization of the
        // cost account.
        qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
      }
    });

    // 成本类型按类型和本位币过滤
    BasedataEdit costType = this.getControl("costtype");
    // Unlike the other pickers, which append to the list of QFilters, this one sets the filter
    // through setFilter. It excludes the cost type whose id is CommonConstant.ACA_COST_TYPE_ID and
    // keeps type "1" in the form's currency, which setPeriodAndCurrency fills from the cost
    // account.
    costType.addBeforeF7SelectListener((args) -> {
      DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
      if (CadEmptyUtils.isEmpty(costAccountObj)) {
        this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProCostCmpAnalRptPlugin_0",
            "macc-aca-report", new Object[0]));
        args.setCancel(true);
      } else {
        DynamicObject currencyObj = (DynamicObject)this.getModel().getValue("currency");
        ListShowParameter listShowParameter =
            (ListShowParameter)args.getFormShowParameter();
        ListFilterParameter filterParameter =
            listShowParameter.getListFilterParameter();
        QFilter filter = new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
        filter.and(new QFilter("type", "=", "1"));
        filter.and(new QFilter("currency", "=", currencyObj.get("id")));
        filterParameter.setFilter(filter);
      }
    });
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    switch (propertyName) {
      // Cost center, products and cost type were picked under the previous account's organization
      // and currency, so they are cleared, while period and currency are refilled for the new
      // account.
      case "costaccount":
        // 设置期间和本位币
        this.setPeriodAndCurrency();
        // 清空成本中心
        this.getModel().setValue("costcenter", null);
        // 清空产品
        this.getModel().setValue("products", null);
        // 清空成本类型
        this.getModel().setValue("costtype", null);
        // 设置是否显示专项/工序数据
        this.setViewSubItem();
        break;
      // showmaterialdetail and viewsubitem exclude each other, and checking either one forces
      // showsubelement on. Example: ticking showmaterialdetail while viewsubitem is true sets
      // showsubelement to true and viewsubitem to false.
      case "showmaterialdetail":
        // 分项数据明细可见， 专项/工序数据失效
        Boolean showMaterialDetail = (Boolean)this.getModel().getValue("showmaterialdetail");
        if (showMaterialDetail) {
          this.getModel().setValue("showsubelement", Boolean.TRUE);
          Boolean viewsubitem = (Boolean)this.getModel().getValue("viewsubitem");
          if (viewsubitem) {
            this.getModel().setValue("viewsubitem", Boolean.FALSE);
          }
        }
        break;
      case "viewsubitem":
        // 专项/工序数据可见，分项数据明细失效
        Boolean viewsubitem = (Boolean)this.getModel().getValue("viewsubitem");
        // Mirror of the case above: checking viewsubitem turns showsubelement on and unchecks
        // showmaterialdetail.
        if (viewsubitem) {
          this.getModel().setValue("showsubelement", Boolean.TRUE);
          Boolean showMaterialDetailValue = (Boolean)this.getModel().getValue("showmaterialdetail");
          if (showMaterialDetailValue) {
            this.getModel().setValue("showmaterialdetail", Boolean.FALSE);
          }
        }
        break;
      case "showsubelement":
        Boolean showsubelement = (Boolean)this.getModel().getValue("showsubelement");
        // Both detail options need sub-element rows, so unchecking showsubelement unchecks them
        // too.
        if (!showsubelement) {
          // 明细数据置为false
          this.getModel().setValue("showmaterialdetail", Boolean.FALSE);
          // 专项/工序失效
          this.getModel().setValue("viewsubitem", Boolean.FALSE);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);

    // Defaults are filled only when the form has no cost account yet, so a cost account already
    // present keeps its own period and currency.
    DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
    if (costAccount == null) {
      this.setCostAccount();
      this.setPeriodAndCurrency();
    }
    // 设置是否显示专项/工序数据
    this.setViewSubItem();
  }

  private void setViewSubItem() {
    // viewsubitem is shown only when CostaccountHelper.getCostElementByCostAccount returns true
    // for the selected account; with no account or a false result it is hidden and forced to false
    // on the data entity.
    boolean viewSubitem = false;
    DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
    if (costAccountObj != null) {
      Long costAccountId = costAccountObj.getLong("id");
      viewSubitem = CostaccountHelper.getCostElementByCostAccount(costAccountId);
    }
    if (!viewSubitem) {
      this.getModel().getDataEntity().set("viewsubitem", false);
    }
    this.getView().setVisible(viewSubitem, new String[] {"viewsubitem"});
  }

  // 格式化显示条件
  @Override
  public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    super.formatDisplayFilterField(evt);
    String str = evt.getFormatedFilterString();
    // Adds a "show sub-item data: yes" part to the displayed filter summary when viewsubitem is
    // checked.
    boolean viewsubitem = this.getModel().getDataEntity().getBoolean("viewsubitem");
    if (viewsubitem) {
      str = str.concat(ResManager.loadKDString("; 显示分项数据：是", "ProCostCmpAnalRptPlugin_5", "macc-aca-report", new Object[0]));
    }
    evt.setFormatedFilterString(str);
  }

  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
    super.verifyQuery(queryParam);

    // 必填内容
    List<String> pros = Lists.newArrayList("costaccount", "period", "costtype");
    // costaccount, period and costtype are required; if any is missing a tip is shown and false
    // blocks the query.
    boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
    if (!isPass) {
      this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProCostCmpAnalRptPlugin_1",
          "macc-aca-report", new Object[0]));
      return false;
    }
    return true;
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate source = (FormOperate)args.getSource();
    String operateKey = source.getOperateKey();

    // 获取成本核算组织
    DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
    // Without a cost account there is no organization to check the permission against, so every
    // operation proceeds unchecked.
    if(CadEmptyUtils.isEmpty(costAccount)){
      return;
    }
    Long orgId = costAccount.getLong("calorg.id");
    // Only the two Excel export operations are checked; every other operation passes here.
    if (!"exportexcel".equals(operateKey) && !"syncexportexcel".equals(operateKey)) {
      return;
    }
    // The export permission item is checked against the cost account's calculation organization; a
    // failure shows an error and cancels the export.
    if(!PermItemCheckHelper.isPerm("aca_procostcmpanlrpt", "47150e89000000ac", orgId)){
      this.getView().showErrorNotification(ResManager.loadKDString("无引出权限，请联系管理员。", "ProCostCmpAnalRptPlugin_2", "macc-aca-report", new Object[0]));
      args.setCancel(true);
    }
  }

  @Override
  public void afterQuery(ReportQueryParam queryParam) {
    super.afterQuery(queryParam);

    // 记录数据操作痕迹
    String opType = ResManager.loadKDString("查询", "ProCostCmpAnalRptPlugin_3", "macc-aca-report", new Object[0]);
    String checkType = ResManager.loadKDString("产品实际/标准成本对比分析", "ProCostCmpAnalRptPlugin_4", "macc-aca-report", new Object[0]);
    // Records the query with localized operation and report labels, the report form key and the
    // current model.
    WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,  "aca_procostcmpanlrpt", this.getModel());

  }

  @Override
  public void processRowData(String gridPK, DynamicObjectCollection rowData,
      ReportQueryParam queryParam) {
    super.processRowData(gridPK, rowData, queryParam);
    // 设置文本
    ReportUtils.clearFileNameValue (CLEAR_STR_PRODUCT, rowData,
        CLEAR_STR_PRODUCT);
    ReportUtils.clearFileNameValue (CLEAR_STR_COSTOBJECT, rowData,
        CLEAR_STR_COSTOBJECT);
  }

  @Override
  public void afterCreateColumn(CreateColumnEvent e) {
    super.afterCreateColumn(e);
    List<AbstractReportColumn> cols = e.getColumns();
    Iterator<AbstractReportColumn> it = cols.iterator();
    // Copies of the key arrays for contains lookups while walking the columns.
    List<String> costObjectHideFields = new ArrayList<>(Arrays.asList(COSTOBJECT_STR));
    List<String> eleHideFields = new ArrayList<>(Arrays.asList(ELE_STR));
    List<String> matHideFields = new ArrayList<>(Arrays.asList(MAT_STR));
    List<String> unMatHideFields = new ArrayList<>(Arrays.asList(UN_MAT_STR));
    Boolean showCostObject = this.getModel().getDataEntity().getBoolean("showcostobject");
    Boolean showSubelement = this.getModel().getDataEntity().getBoolean("showsubelement");
    Boolean showMaterialDetail = this.getModel().getDataEntity().getBoolean("showmaterialdetail");
    // Each top-level ReportColumn gets all three rules; for a ReportColumnGroup only its direct
    // children are checked, and only against the material rule.
    while (it.hasNext()) {
      Object obj = it.next();
      if (obj instanceof ReportColumn) {
        ReportColumn reportColumn = (ReportColumn) obj;
        String key = reportColumn.getFieldKey();
        // Cost object columns are set both ways, hidden or unhidden; the other two rules only ever
        // hide.
        if (!showCostObject) {
          if (costObjectHideFields.contains(key)) {
            reportColumn.setHide(true);
          }
        } else {
          if (costObjectHideFields.contains(key)) {
            reportColumn.setHide(false);
          }
        }
        if (!showSubelement && eleHideFields.contains(key)) {
          reportColumn.setHide(true);
        }
        // Example: with showmaterialdetail true, convamtshow, cmpconvamtshow and alldiffshow are
        // hidden and convamt stays; with it false, convamt and the other material keys are hidden
        // instead.
        if (showMaterialDetail) {
          if (unMatHideFields.contains(key)) {
            reportColumn.setHide(true);
          }
        } else {
          if (matHideFields.contains(key)) {
            reportColumn.setHide(true);
          }
        }

      } else if (obj instanceof ReportColumnGroup) {

        ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
        List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
        for (int index = 0; index < reportColumns.size(); index++) {
          Object column = reportColumns.get(index);
          if (column instanceof ReportColumn) {
            ReportColumn col = (ReportColumn) column;
            String key = col.getFieldKey();
            if (!showMaterialDetail && matHideFields.contains(key)) {
              col.setHide(true);
            }
          }
        }
      }
    }
    // 刷新报表
    this.getView().updateView("reportlistap");
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Object source = evt.getSource();
    // Only a TextEdit with the key calcrecord opens the selection page.
    if (source instanceof TextEdit) {
      TextEdit textEdit = (TextEdit) source;
      String key = textEdit.getKey();
      if ("calcrecord".equals(key)) {
        this.showSelectPage(key);
      }
    }
  }

  // 弹出文本编辑器
  private void showSelectPage(String actionId) {
    // The cost type id is sent to the popup, so the page is not opened without one.
    DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
    if (costtype == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择“成本类型”。", "ProCostCmpAnalRptPlugin_6", "macc-aca-report", new Object[0]));
      return;
    }
    List<Long> selectedMaterialIds = Lists.newArrayList();
    DynamicObjectCollection mulMaterial = this.getModel().getDataEntity().getDynamicObjectCollection("products");
    if (mulMaterial != null && mulMaterial.size() > 0) {
      // Each row of the multi-select products field holds its material in fbasedataid; those ids
      // are passed on so the popup can start from the selected products.
      List<Long> materialIds = mulMaterial.stream().map(obj -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
      if (!CadEmptyUtils.isEmpty(materialIds)) {
        selectedMaterialIds.addAll(materialIds);
      }
    }
    // 组织页面
    FormShowParameter fsp = new FormShowParameter();
    // Opens cad_stdcalcrecord_text modally; the CloseCallBack carries actionId so closedCallBack
    // writes the result into the field of the same key.
    fsp.setFormId("cad_stdcalcrecord_text");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCustomParam("costTypeId", costtype.get("id"));
    fsp.setCustomParam("materialIds", selectedMaterialIds);
    // 关闭回调
    fsp.setCloseCallBack(new CloseCallBack(this, actionId));
    this.getView().showForm(fsp);
  }

  // 设置选择结果
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    Object returnDataObj = closedCallBackEvent.getReturnData();
    // A Map result is written only when operateType is btnok, with newlines turned into commas,
    // e.g. "A\nB" becomes "A,B"; a String result is written unchanged.
    if (returnDataObj instanceof Map) {
      Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
      String value = String.valueOf(returnData.get("content"));
      String operateType = String.valueOf(returnData.get("operateType"));
      if ("btnok".equals(operateType)) {
        // 替换换行
        value = value.replaceAll("\n",",");
        this.getModel().setValue(actionId,value);
      }
    } else if (returnDataObj instanceof String) {
      String value = (String) returnDataObj;
      this.getModel().setValue(actionId,value);
    }
  }

  private void setCostAccount() {
    // The default cost account comes from the organization of the current request.
    Long orgId = RequestContext.get().getOrgId();
    // 判断是否财务核算组织
    boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
    if(!isAccounting){
      return;
    }
    //判断orgId是否在计算组织列表中
    List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),this.getView().getFormShowParameter().getAppId());
    // The organization must also be one of the form's accounting organizations; a returned account
    // id of 0 is treated as none and clears the field.
    if(orgIds.contains(orgId)){
      Long mainBookId = AcaCostAccountHelper.getCostAccountByAccoutOrg(orgId,"aca");
      if(mainBookId != 0L){
        getModel().setValue("costaccount",mainBookId);
      }else{
        getModel().setValue("costaccount",null);
      }
      getView().updateView("costaccount");
    }
  }

  private void setPeriodAndCurrency() {
    DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
    // Without a cost account both period and currency are cleared, since both are derived from it.
    if(CadEmptyUtils.isEmpty(costAccount)){
      this.getModel().setValue("period",null);
      this.getModel().setValue("currency",null);
    }else{
      // 获取本位币
      this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccount));
      // 获取当前期间
      Long costAccountId = costAccount.getLong("id");
      DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
      if(curPeriod == null){
        this.getModel().setValue("period",null);
      }else{
        this.getModel().setValue("period", (curPeriod));
      }
    }
  }
}
