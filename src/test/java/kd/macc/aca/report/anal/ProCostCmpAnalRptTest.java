/*
 * JUnit tests that drive the report form through FormHost against the fixture data that DataStore
 * loads before each test. Each test opens the form, sets filter values, then queries or runs an
 * operation, and checks field values, picker lists, tips, errors, rows, hidden columns and log
 * entries. The private helpers turn what the form holds into text. ids and rows join cells with
 * "|", and cell prints a basedata value by id, a collection comma-joined and a decimal without
 * trailing zeros. Rows reflect only the last query(), so each test sets its values before it
 * queries.
 */
package kd.macc.aca.report.anal;

import static kd.macc.aca.report.ReportTests.hidden;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

class ProCostCmpAnalRptTest {

    private static final String FORM = "aca_procostcmpanlrpt";
    /**
     * The tip that each picker needing a cost account adds when none is chosen; the shut-picker
     * test expects it once for each of its four pickers.
     */
    private static final String NO_ACCOUNT = "请先选择成本账簿。";
    /**
     * Comma-separated keys for the private rows(). In the expected rows the last amount is the
     * first minus the second: 55 − 58 = −3 and 50 − 45 = 5.
     */
    private static final String AMOUNTS = "product,convamtshow,cmpconvamtshow,alldiffshow";
    private static final String MATERIAL = "product,element,subelement,submaterial,comuse,price,convqty,convamt,"
            + "cmpcomuse,cmpprice,cmpconvqty,cmpconvamt,matqtydiff,matamtdiff,alldiff";

    /**
     * Reloads the fixture before each test, so values one test sets in the store don't reach the
     * next.
     */
    @BeforeEach
    void load() {
        DataStore.load("src/test/resources/aca_procostcmpanlrpt.json");
    }

    @Test
    void openingDefaultsTheOrgsCostAccountItsCurrentPeriodAndCurrency() {
        FormHost form = FormHost.open(FORM);
        // The private ids used here returns one "|" joined string, unlike ReportTests.ids, which
        // this file doesn't import.
        assertEquals("10|2|1", ids(form, "costaccount", "period", "currency"));
        assertTrue(form.isVisible("viewsubitem"));
        assertEquals(List.of("costaccount"), form.updatedViews());
    }

    /**
     * Under org 500 and then org 400, all three defaults stay blank. Under the second org the
     * sub-item switch is also hidden and no view is updated.
     */
    @Test
    void openingUnderAnOrgWithoutAnAccountOrWithoutAccountingLeavesTheFiltersEmpty() {
        RequestContext.set("7", 500L);
        assertEquals("||", ids(FormHost.open(FORM), "costaccount", "period", "currency"));
        RequestContext.set("7", 400L);
        FormHost form = FormHost.open(FORM);
        assertEquals("||", ids(form, "costaccount", "period", "currency"));
        assertFalse(form.isVisible("viewsubitem"));
        assertEquals(List.of(), form.updatedViews());
    }

    /**
     * Moving to account 11 moves the period to 3, keeps currency 1, blanks cost center, products
     * and cost type, and hides the sub-item switch and turns it off. Clearing the account then
     * blanks period and currency as well.
     */
    @Test
    void changingTheCostAccountResetsItsDependentsAndTheSubItemSwitch() {
        FormHost form = FormHost.open(FORM);
        form.set("costcenter", 30L);
        form.set("products", new Object[]{500L});
        form.set("costtype", 70L);
        form.set("viewsubitem", true);
        form.set("costaccount", 11L);
        assertEquals("11|3|1|||", ids(form, "costaccount", "period", "currency", "costcenter", "products", "costtype"));
        assertFalse(form.isVisible("viewsubitem"));
        assertEquals(Boolean.FALSE, form.value("viewsubitem"));
        form.set("costaccount", null);
        assertEquals("||", ids(form, "costaccount", "period", "currency"));
    }

    /**
     * flags prints showsubelement|showmaterialdetail|viewsubitem. Material detail turns
     * sub-elements on. Sub-items turn material detail off, and material detail turns sub-items off
     * again. Turning sub-elements off turns the other two off.
     */
    @Test
    void theDisplaySwitchesKeepEachOtherConsistent() {
        FormHost form = FormHost.open(FORM);
        form.set("showmaterialdetail", true);
        assertEquals("true|true|false", flags(form));
        form.set("viewsubitem", true);
        assertEquals("true|false|true", flags(form));
        form.set("showmaterialdetail", true);
        assertEquals("true|true|false", flags(form));
        form.set("showsubelement", false);
        assertEquals("false|false|false", flags(form));
    }

    /**
     * Under request "8" the cost-account picker offers only account 10, against 10 and 12 by
     * default.
     */
    @Test
    void pickersListWhatTheAccountAllows() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(10L, 12L), picked(form, "costaccount"));
        assertEquals(List.of(30L, 31L), picked(form, "costcenter"));
        assertEquals(List.of(2L, 3L), picked(form, "period"));
        assertEquals(List.of(500L, 502L, 600L, 601L), picked(form, "products"));
        assertEquals(List.of(70L), picked(form, "costtype"));
        RequestContext.set("8", 100L);
        assertEquals(List.of(10L), picked(FormHost.open(FORM), "costaccount"));
    }

    /**
     * form.f7 gives null for a picker that stays shut, and each refusal adds one tip. The
     * cost-account picker itself still opens.
     */
    @Test
    void pickersThatNeedACostAccountStayShutWithATip() {
        FormHost form = FormHost.open(FORM);
        form.set("costaccount", null);
        for (String key : new String[]{"costcenter", "period", "products", "costtype"}) {
            assertNull(form.f7(key), key);
        }
        assertEquals(List.of(NO_ACCOUNT, NO_ACCOUNT, NO_ACCOUNT, NO_ACCOUNT), form.tips());
        assertEquals(List.of(10L, 12L), picked(form, "costaccount"));
    }

    @Test
    void filterSummaryTellsWhenSubItemDataIsShown() {
        FormHost form = query(Map.of());
        assertFalse(form.filterText().contains("显示分项数据"));
        form.set("viewsubitem", true);
        form.query();
        assertTrue(form.filterText().endsWith("; 显示分项数据：是"));
    }

    /**
     * The first query lacks a cost type and the second lacks a period. Each is refused with null
     * and its own tip, and no log entry is written.
     */
    @Test
    void queryIsRefusedWithoutCostAccountPeriodOrCostType() {
        FormHost form = FormHost.open(FORM);
        assertNull(form.query());
        form.set("costtype", 70L);
        form.set("period", null);
        assertNull(form.query());
        assertEquals(List.of("有必填内容未填写。", "有必填内容未填写。"), form.tips());
        assertEquals(List.of(), form.logEntries());
    }

    /**
     * With the cost account cleared, the export check no longer refuses, even under request "8".
     */
    @Test
    void exportNeedsThePermissionItemOnTheAccountsOrg() {
        assertTrue(FormHost.open(FORM).op("exportexcel"));
        RequestContext.set("8", 100L);
        FormHost form = FormHost.open(FORM);
        assertFalse(form.op("exportexcel"));
        assertFalse(form.op("syncexportexcel"));
        assertTrue(form.op("refresh"));
        assertEquals(List.of("无引出权限，请联系管理员。", "无引出权限，请联系管理员。"), form.errors());
        form.set("costaccount", null);
        assertTrue(form.op("exportexcel"));
    }

    /**
     * With currency cleared the entrycurrency cell is blank. With cost center 31 only product 502
     * remains. Product 500 in period 3 gives no rows at all.
     */
    @Test
    void queryComparesEachProductsUnitCostWithItsLatestStandardInTheCurrency() {
        FormHost form = query(Map.of());
        assertEquals(List.of("500|55|58|-3|1", "502|50|45|5|1"), rows(form, AMOUNTS + ",entrycurrency"));
        form.set("currency", null);
        form.set("costcenter", 31L);
        form.query();
        assertEquals(List.of("502|50|45|5|"), rows(form, AMOUNTS + ",entrycurrency"));
        form.set("costcenter", null);
        form.set("products", new Object[]{500L});
        form.set("period", 3L);
        form.query();
        assertEquals(List.of(), rows(form, AMOUNTS));
    }

    /**
     * In the first row, matqtydiff 2.2 = (2.1 − 2) × 22 and matamtdiff −4.2 = (20 − 22) × 2.1.
     * They add up to alldiff −2 = 42 − 44, and convamt 42 = 2.1 × 20. Rows after the first in each
     * product run show a blank product.
     */
    @Test
    void materialDetailComparesUseAndPricePerProductUnit() {
        FormHost form = query(Map.of("showmaterialdetail", true));
        assertEquals(List.of(
                "500|1|11|600|42|20|2.1|42|40|22|2|44|2.2|-4.2|-2",
                "|1|11|601|20|5|1|5|20|5|1|5|0|0|0",
                "|2|12||0|0|0|8|0|0|0|9|0|-1|-1",
                "502|1|11|600|6|20|1.5|30|6|20|1.5|30|0|0|0",
                "|2|12||0|0|0|20|0|0|0|15|0|5|5"), rows(form, MATERIAL));
    }

    /**
     * Product 500's element-2 sub-items 12 and 13 hold 3 + 5 = 8 actual and 0 + 9 = 9 compared,
     * which are the line's amounts in the material-detail test. Element 1's 47 is 42 + 5 from the
     * same rows.
     */
    @Test
    void subItemsReplaceTheirLinesElementAndSubElementOnBothSides() {
        FormHost form = query(Map.of("viewsubitem", true));
        assertEquals(List.of("500|1|11|47|49|-2", "|2|12|3|0|3", "|2|13|5|9|-4", "502|1|11|30|30|0", "|2|13|20|15|5"),
                rows(form, "product,element,subelement,convamtshow,cmpconvamtshow,alldiffshow"));
        // A line's two sub-items each count with their own amount; not shown, the line counts once.
        form.set("period", 1L);
        form.query();
        // The two sub-items add up to the single line's amount: 0.6 + 0.4 = 1.
        assertEquals(List.of("500|1|11|0", "|2|13|0.6", "|2|14|0.4"), rows(form, "product,element,subelement,convamtshow"));
        form.set("viewsubitem", false);
        form.query();
        assertEquals(List.of("500|1|11|0", "|2|12|1"), rows(form, "product,element,subelement,convamtshow"));
    }

    /**
     * Product is blank after its first row and cost object after its own first row, while name and
     * bill columns repeat. baseunit comes back as basedata, read by number.
     */
    @Test
    void costObjectRowsMergeTheRepeatedProductAndCostObject() {
        FormHost form = query(Map.of("showcostobject", true, "showsubelement", true));
        assertEquals(List.of("500|40|Pump order|MO-40|1|1|45|49|-4", "||Pump order|MO-40|1|2|10|9|1",
                        "|41|Pump order 2|MO-41|2|1|49|49|0", "||Pump order 2|MO-41|2|2|6|9|-3", "502|42|Valve order|MO-42|1|1|30|30|0",
                        "||Valve order|MO-42|1|2|20|15|5"),
                rows(form, "product,costobject,costobjectname,srcbillnumber,srcbillrow,element,convamtshow,cmpconvamtshow,alldiffshow"));
        assertEquals("pcs", ((DynamicObject) form.rows().get(0).get("baseunit")).getString("number"));
    }

    /**
     * "STD-A, PLAN" gives standard 53 for product 500. "STD-B" and cost type 71 give no standard
     * for 502, so its difference is its whole 50.
     */
    @Test
    void namedCalcRecordsOrAnotherCostTypeGiveTheStandard() {
        FormHost form = query(Map.of());
        form.set("calcrecord", "STD-A, PLAN");
        form.query();
        assertEquals(List.of("500|55|53|2", "502|50|45|5"), rows(form, AMOUNTS));
        form.set("calcrecord", "STD-B");
        form.query();
        assertEquals(List.of("500|55|58|-3", "502|50|0|50"), rows(form, AMOUNTS));
        form.set("calcrecord", null);
        form.set("costtype", 71L);
        form.query();
        assertEquals(List.of("500|55|60|-5", "502|50|0|50"), rows(form, AMOUNTS));
    }

    /**
     * Each query adds an entry. The second entry's values, in the map's own order, are the
     * operation, description, form, org 100 and user 7.
     */
    @Test
    void eachQueryWritesItsLogEntry() {
        FormHost form = query(Map.of());
        form.query();
        assertEquals(2, form.logEntries().size());
        assertEquals(Arrays.asList("查询", "产品实际/标准成本对比分析", FORM, 100L, 7L),
                List.copyOf(form.logEntries().get(1).values()));
    }

    /**
     * By default every detail column is hidden. With cost object and material detail on, only the
     * three summary "show" columns stay hidden, and the list view is refreshed.
     */
    @Test
    void theSwitchesHideTheColumnsTheyDoNotShow() {
        FormHost form = query(Map.of());
        assertEquals(List.of("costobject", "costobjectname", "srcbillnumber", "srcbillrow", "element", "elementname",
                "subelement", "subelementname", "submaterial", "submaterialname", "matmodelnum", "matbaseunit", "matauxpty",
                "matversion", "comuse", "price", "convqty", "convamt", "cmpcomuse", "cmpprice", "cmpconvqty", "cmpconvamt",
                "matqtydiff", "matamtdiff", "alldiff"), hidden(form));
        form.set("showcostobject", true);
        form.set("showmaterialdetail", true);
        form.query();
        assertEquals(List.of("convamtshow", "cmpconvamtshow", "alldiffshow"), hidden(form));
        assertTrue(form.updatedViews().contains("reportlistap"));
    }

    /**
     * A click without a cost type gives a tip and opens nothing. The modal dialog gets the cost
     * type and product ids and returns under action "calcrecord". A btnok result joins its content
     * lines with commas, a btncancel result changes nothing, and a plain string is taken as it is.
     */
    @Test
    void calcRecordDialogOpensForTheCostTypeAndWritesBackWhatWasConfirmed() {
        FormHost form = FormHost.open(FORM);
        form.click("calcrecord");
        assertEquals(List.of("请选择“成本类型”。"), form.tips());
        assertEquals(List.of(), form.shownForms());
        form.set("costtype", 70L);
        form.set("products", new Object[]{500L, 502L});
        form.click("calcrecord");
        FormShowParameter shown = form.shownForms().get(0);
        assertEquals("cad_stdcalcrecord_text|Modal|calcrecord|{costTypeId=70, materialIds=[500, 502]}",
                shown.getFormId() + "|" + shown.getOpenStyle().getShowType() + "|" + shown.getCloseCallBack().getActionId()
                        + "|" + shown.getCustomParams());
        form.returnData("calcrecord", Map.of("operateType", "btnok", "content", "STD-A\nSTD-B"));
        assertEquals("STD-A,STD-B", form.value("calcrecord"));
        form.returnData("calcrecord", Map.of("operateType", "btncancel", "content", "PLAN"));
        assertEquals("STD-A,STD-B", form.value("calcrecord"));
        form.returnData("calcrecord", "PLAN");
        assertEquals("PLAN", form.value("calcrecord"));
    }

    /** Opens the form, sets the standard cost type and the given values, and queries. */
    private static FormHost query(Map<String, Object> values) {
        FormHost form = FormHost.open(FORM);
        // The cost type is set first because query() refuses to run without one.
        form.set("costtype", 70L);
        // Map.of has no fixed iteration order, so the given keys are set in no particular order.
        values.forEach(form::set);
        form.query();
        return form;
    }

    private static String flags(FormHost form) {
        return form.value("showsubelement") + "|" + form.value("showmaterialdetail") + "|" + form.value("viewsubitem");
    }

    private static List<Long> picked(FormHost form, String key) {
        // Throws on a picker that stays shut, since form.f7 then gives null.
        return form.f7(key).stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    private static String ids(FormHost form, String... keys) {
        // A blank field gives an empty cell, so "||" means three blanks.
        return Arrays.stream(keys).map(key -> cell(form.value(key))).collect(Collectors.joining("|"));
    }

    private static List<String> rows(FormHost form, String columns) {
        // Splits columns on commas, whereas CalcResultRptTest's rows splits on "|".
        return form.rows().stream().map(row -> Arrays.stream(columns.split(","))
                .map(column -> cell(row.get(column))).collect(Collectors.joining("|"))).collect(Collectors.toList());
    }

    private static String cell(Object value) {
        if (value instanceof DynamicObject d) {
            // A multi-basedata row prints the id of the basedata in its fbasedataid.
            return cell(d.containsProperty("fbasedataid") ? d.getDynamicObject("fbasedataid").getPkValue() : d.getPkValue());
        }
        if (value instanceof Collection<?> c) {
            return c.stream().map(ProCostCmpAnalRptTest::cell).collect(Collectors.joining(","));
        }
        if (value instanceof BigDecimal b) {
            // Zero prints "0" at any scale. Other decimals drop trailing zeros in plain notation,
            // so 2.10 prints "2.1" and 50.00 prints "50" rather than "5E+1".
            return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
