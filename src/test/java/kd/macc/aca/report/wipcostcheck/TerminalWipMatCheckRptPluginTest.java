/*
 * Drives the WIP material count allocation report "aca_terminalwipmatrpt" with a form opened on
 * freshly loaded data before each test. The tests cover defaults that depend on the login org or
 * on org and cost account passed in, picker contents and their per-field tips, and the check-bill
 * picker whose picked ids feed later queries. They also cover a first query that runs on caller
 * entry ids alone, the validation order of the filters, hiding of an allocation column when its
 * check type is absent, and row layout with subtotals, totals and merge-same. The helper filter
 * reads the four leading filters as one id list.
 */
package kd.macc.aca.report.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.macc.aca.report.ReportTests.ids;
import static kd.macc.aca.report.ReportTests.rows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;

class TerminalWipMatCheckRptPluginTest {

    /**
     * Form id opened in every test and passed to the check-bill picker as "formBill".
     */
    private static final String FORM = "aca_terminalwipmatrpt";
    /**
     * Used both as the picker's close-callback action id and as the key under which picked rows
     * are returned.
     */
    private static final String ACTION = "terminalwipmatcheck";

    /**
     * Opened anew in open(), so each test starts under login org 100 with its defaults.
     */
    private FormHost form;

    @BeforeEach
    void open() {
        DataStore.load("src/test/resources/aca_terminalwipmatrpt.json");
        form = FormHost.open(FORM);
    }

    @Test
    void openingDefaultsAPermittedLoginOrgItsCostAccountCurrencyAndPeriod() {
        assertEquals(List.of(100L, 10L, 1L, 2L), filter(form));
        // Login org 500 gets no default at all, so even the org is empty.
        RequestContext.set("7", 500L);
        assertEquals(List.of(), filter(FormHost.open(FORM)));
        RequestContext.set("7", 300L);
        // Login org 300 defaults book 12, currency 1 and period 1.
        assertEquals(List.of(300L, 12L, 1L, 1L), filter(FormHost.open(FORM)));
    }

    @Test
    void openingWithOrgAndCostAccountPassedInKeepsThem() {
        FormHost called = FormHost.open(FORM, Map.of("org", 100L, "costaccount", 11L));
        // Book 11 from the caller is kept and brings period 3 in place of 2.
        assertEquals(List.of(100L, 11L, 2L, 3L), filter(called));
    }

    @Test
    void pickersListOnlyWhatTheirFiltersAllow() {
        assertEquals(List.of(100L, 300L, 600L), ids(form.f7("accountorg")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        // Book 10 offers periods 2 and 3 only.
        assertEquals(List.of(2L, 3L), ids(form.f7("period")));
        assertEquals(List.of(30L, 31L), ids(form.f7("costcenter")));
        assertEquals(List.of(500L), ids(form.f7("materials")));
        assertEquals(List.of(40L, 41L), ids(form.f7("costobjectf")));
        form.set("costcenter", new Object[]{31L});
        assertEquals(List.of(41L), ids(form.f7("costobjectf")));
    }

    @Test
    void pickersThatNeedTheOrgOrCostAccountStayShutWithATip() {
        form.set("costaccount", null);
        assertNull(form.f7("period"));
        form.set("accountorg", null);
        for (String key : new String[]{"costaccount", "period", "costcenter", "materials", "costobjectf"}) {
            assertNull(form.f7(key), key);
        }
        // Each refusal has its own wording: the period refuses first for the cleared book, then
        // each of the five pickers in turn once the org is empty.
        assertEquals(List.of("请先选择成本账簿。", "请先填写核算组织。", "请先选择核算组织。", "请填写“核算组织”。", "请选择核算组织。", "请选择核算组织。"),
                form.tips());
    }

    @Test
    void changingTheOrgClearsItsChoicesAndDefaultsTheMainCostAccount() {
        form.set("costcenter", new Object[]{30L});
        form.set("materials", new Object[]{500L});
        // Org 300 clears the cost centers and materials and defaults its main book 12.
        form.set("accountorg", 300L);
        assertEquals(List.of(300L, 12L, 1L, 1L), filter(form));
        assertEquals(List.of(), ids(form.value("costcenter"), form.value("materials")));
        // Book 13 leaves currency and period empty, which later makes the query refuse for lack of
        // a currency.
        form.set("costaccount", 13L);
        assertEquals(List.of(300L, 13L), filter(form));
    }

    @Test
    void theCheckBillPickerOpensOnTheOrgAndCostAccountAndFillsTheBillNumbers() {
        form.set("costaccount", null);
        // The check-bill picker needs both org and book, and refuses with a tip while either is
        // empty.
        form.click("billno");
        assertEquals(List.of("请填写核算组织和成本账簿。"), form.tips());
        form.set("costaccount", 10L);
        form.click("billno");
        ListShowParameter shown = (ListShowParameter) form.shownForms().get(0);
        assertEquals(List.of("bos_listf7", "aca_terminalwipmatcheck", ACTION), List.of(shown.getFormId(), shown.getBillFormId(), shown.getCloseCallBack().getActionId()));
        assertTrue(shown.isMultiSelect());
        assertEquals(Map.of("formBill", FORM, "org", 100L, "costaccount", 10L), shown.getCustomParams());
        // The bill numbers of the picked rows are joined with commas.
        form.returnData(ACTION, FormHost.selectedRows("aca_terminalwipmatcheck", 60L, 61L));
        assertEquals("WMC-1,WMC-2", form.value("billno"));
        ListSelectedRowCollection longOne = FormHost.selectedRows(null, 60L);
        // A 2100-character number is cut to its first 2000 characters.
        longOne.get(0).setBillNo("B".repeat(2100));
        form.returnData(ACTION, longOne);
        assertEquals("B".repeat(2000), form.value("billno"));
    }

    @Test
    void queryPassesThePickedBillsUntilTheBillNumbersAreCleared() {
        // The picked ids belong to this form, so picks and clears on the second form never change
        // what this one sends.
        form.returnData(ACTION, FormHost.selectedRows("aca_terminalwipmatcheck", 60L, 61L));
        FormHost other = FormHost.open(FORM);
        other.returnData(ACTION, FormHost.selectedRows("aca_terminalwipmatcheck", 61L));
        form.query();
        assertArrayEquals(new Object[]{60L, 61L}, (Object[]) form.lastQueryParam().getCustomParam().get("ids"));
        other.set("billno", null);
        form.query();
        assertArrayEquals(new Object[]{60L, 61L}, (Object[]) form.lastQueryParam().getCustomParam().get("ids"));
        // Clearing this form's own bill numbers drops "ids" from the next query.
        form.set("billno", null);
        form.query();
        assertFalse(form.lastQueryParam().getCustomParam().containsKey("ids"));
    }

    @Test
    void theFirstQueryRunsOnTheCallersEntryIdsAloneThenTheFieldsCount() {
        FormHost called = FormHost.open(FORM, Map.of("entryids", List.of(1L)));
        // The first query after opening with entry ids runs even with the period empty, passes the
        // ids on, returns six rows and hides allocamount.
        called.set("period", null);
        assertEquals(6, called.query().size());
        assertEquals(List.of(1L), called.lastQueryParam().getCustomParam().get("entryids"));
        assertTrue(called.column("allocamount").isHide());
        // The second query validates the fields again and refuses for the empty period.
        assertNull(called.query());
        assertEquals(List.of("请输入“核算期间”。"), called.tips());
    }

    @Test
    void queryRefusesTheFirstEmptyOfOrgCostAccountPeriodCurrency() {
        // Each refused query gives one tip; here in turn the period is empty, book 13 has no
        // currency, the book is empty, and finally the org is empty.
        form.set("period", null);
        assertNull(form.query());
        form.set("costaccount", 13L);
        form.set("period", 3L);
        assertNull(form.query());
        form.set("costaccount", null);
        assertNull(form.query());
        form.set("accountorg", null);
        assertNull(form.query());
        assertEquals(List.of("请输入“核算期间”。", "币别为空,请检查成本账簿是否关联币别。", "成本账簿不能为空", "请输入“核算组织”。"), form.tips());
    }

    @Test
    void theAllocatedColumnOfACheckTypeThatDoesNotExistIsHidden() {
        // Period 2 shows both allocation columns, period 3 hides the quantity and period 1 hides
        // the amount.
        form.query();
        assertEquals(List.of(false, false), hidden(form));
        form.set("period", 3L);
        form.query();
        assertEquals(List.of(true, false), hidden(form));
        form.set("period", 1L);
        form.query();
        assertEquals(List.of(false, true), hidden(form));
    }

    @Test
    void rowsShowTheAllocatedValueLabelsAndTheCostObjectsMaterial() {
        List<String> rows = rows(form.query(), "periodcol", "costaccountcol", "costcenternum", "costobject", "costmaterial", "costauxpty", "allocqty", "allocamount");
        // The "小计" row in cost center CC30 sums 5 + 2 = 7, and it is followed by a further "小计"
        // row and the "合计" row.
        assertEquals(List.of("P2|CA10|CC30|CO40|500|Blue|5|", "P2|CA10|CC30|CO41|501||2|", "||小计||||7|",
                "P2|CA10|CC31|CO40|500|Blue||120", "|小计||||||", "合计|||||||"), rows);
        // Merge-same blanks a period, cost center or bill cell that repeats the row above, as for
        // CO41 under WMC-1.
        form.set("mergesame", true);
        assertEquals(List.of("P2|CC30|WMC-1|CO40", "|||CO41", "|小计||", "P2|CC31|WMC-2|CO40"),
                rows(form.query(), "periodcol", "costcenternum", "srcbillnumber", "costobject").subList(0, 4));
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        form.query();
        assertEquals(List.of("查询", "在产材料盘点分配查询", FORM, 100L, 7L), List.copyOf(form.logEntries().get(0).values()));
    }

    /**
     * Whether the allocated quantity and amount columns are hidden after the last query, in that
     * order.
     */
    private static List<Boolean> hidden(FormHost form) {
        return List.of(form.column("allocqty").isHide(), form.column("allocamount").isHide());
    }

    /**
     * Ids of the org, book, currency and period values as one list, which is empty when none is
     * set and shorter when some are empty.
     */
    private static List<Long> filter(FormHost form) {
        return ids(form.value("accountorg"), form.value("costaccount"), form.value("currency"), form.value("period"));
    }

}
