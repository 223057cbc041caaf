/*
 * Tests the product cost behaviour analysis report form by driving it through FormHost, with the
 * fixture records reloaded from JSON before every test. Each test opens the form and sets filter
 * fields in a set order, because later fields depend on earlier ones. It then checks field values,
 * visibility, tips, picker contents, query rows, hidden columns, permissions and log entries.
 * ready() builds a shared filter that most query tests refine. rows() and line() flatten each
 * result row into one space-separated string so that a whole report can be compared as a list.
 */
package kd.macc.aca.report.cost;

import static kd.macc.aca.report.ReportTests.hidden;
import static kd.macc.aca.report.ReportTests.ids;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

class ProCostBehaviorAnalRptTest {

    /**
     * Tip each account-dependent picker raises while no cost account is set; one expected tips
     * list holds it several times.
     */
    private static final String NO_ACCOUNT = "请先选择成本账簿。";

    /**
     * Tip the group and product pickers raise while no material classification standard is set.
     */
    private static final String NO_STANDARD = "请先选择物料分类标准。";

    private static final String PERIOD_ORDER = "结束期间要大于等于开始期间。";

    @BeforeEach
    void load() {
        // Runs before every test, so each one opens the form against the same fixture records.
        DataStore.load("src/test/resources/aca_procostbehavioranal.json");
    }

    @Test
    void openingLeavesTheFiltersEmptyAndHidesTheSubItemSwitch() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        assertEquals(List.of(), ids(form.value("costaccounts")));
        assertNull(form.value("startperiod"));
        assertNull(form.value("currency"));
        assertFalse(form.isVisible("viewsubitem"));
    }

    @Test
    void subItemSwitchShowsOnlyWhenEveryAccountHasSubItems() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        form.set("costaccounts", new Object[] {60010L, 60011L});
        assertTrue(form.isVisible("viewsubitem"));
        form.set("viewsubitem", true);
        form.set("costaccounts", new Object[] {60010L, 60014L});
        assertFalse(form.isVisible("viewsubitem"));
        assertEquals(false, form.value("viewsubitem"));
    }

    @Test
    void accountsOfAnotherCurrencyOrPeriodTypeArePutBack() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        form.set("costaccounts", 60010L);
        form.set("costaccounts", new Object[] {60010L, 60012L});
        form.set("costaccounts", new Object[] {60010L, 60013L});
        assertEquals(List.of("成本账簿币别不一致，请选择相同币别的成本账簿。", "核算期间类型不一致，请选择相同核算期间类型的成本账簿。"),
                form.tips());
        assertEquals(List.of(60010L), ids(form.value("costaccounts")));
        assertEquals(List.of(60030L), ids(form.value("currency")));
    }

    @Test
    void otherAccountsResetTheDependentFieldsAndMoveThePeriodsToTheCurrentOne() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        form.set("costaccounts", 60010L);
        assertEquals(List.of(2L), ids(form.value("startperiod")));
        form.set("costcenter", 60050L);
        form.set("products", 60500L);
        form.set("costtype", 60060L);
        form.set("costaccounts", new Object[] {60010L, 60011L});
        assertEquals(List.of(60050L), ids(form.value("costcenter")));
        form.set("costaccounts", 60014L);
        assertNull(form.value("costcenter"));
        assertEquals(List.of(), ids(form.value("products")));
        assertNull(form.value("costtype"));
        assertEquals(List.of(3L), ids(form.value("startperiod")));
        assertEquals(List.of(3L), ids(form.value("endperiod")));
        assertEquals(List.of(60030L), ids(form.value("currency")));
    }

    @Test
    void anEndPeriodBeforeTheStartWarnsAndStays() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        form.set("startperiod", 3L);
        form.set("endperiod", 2L);
        assertEquals(List.of(PERIOD_ORDER), form.tips());
        assertEquals(List.of(2L), ids(form.value("endperiod")));
    }

    @Test
    void aNewStandardClearsTheGroupsAndNewGroupsClearTheProducts() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        form.set("materialgrpstd", 60200L);
        form.set("mulmaterialgroup", 60210L);
        form.set("products", 60500L);
        form.set("mulmaterialgroup", 60211L);
        assertEquals(List.of(), ids(form.value("products")));
        form.set("materialgrpstd", 60201L);
        assertEquals(List.of(), ids(form.value("mulmaterialgroup")));
    }

    @Test
    void pickersNeedTheirParentFieldsFirst() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        for (String key : new String[] {"costcenter", "startperiod", "endperiod", "products", "costtype",
                "materialgrpstd", "mulmaterialgroup"}) {
            assertNull(form.f7(key), key);
        }
        form.set("costaccounts", 60010L);
        assertNull(form.f7("products"));
        assertEquals(List.of(NO_ACCOUNT, NO_ACCOUNT, "请先选择开始期间。", NO_ACCOUNT, NO_ACCOUNT, NO_ACCOUNT,
                NO_STANDARD, NO_STANDARD), form.tips());
    }

    @Test
    void pickersListWhatTheAccountsOrgsAndStandardAllow() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        // 60011 alone offers only cost center 60051 and periods 2 and 3. Both accounts widen the
        // period list to 1, 2 and 3. The end period picker then starts at the chosen start period
        // 2.
        assertEquals(List.of(60010L, 60011L, 60012L, 60013L, 60014L), ids(form.f7("costaccounts")));
        form.set("costaccounts", 60011L);
        assertEquals(List.of(60051L), ids(form.f7("costcenter")));
        assertEquals(List.of(2L, 3L), ids(form.f7("startperiod")));
        form.set("costaccounts", new Object[] {60010L, 60011L});
        assertEquals(List.of(1L, 2L, 3L), ids(form.f7("startperiod")));
        form.set("startperiod", 2L);
        assertEquals(List.of(2L, 3L), ids(form.f7("endperiod")));
        assertEquals(List.of(60060L), ids(form.f7("costtype")));
        assertEquals(List.of(60200L, 60201L), ids(form.f7("materialgrpstd")));
        form.set("materialgrpstd", 60200L);
        assertEquals(List.of(60500L, 60501L, 60502L), ids(form.f7("products")));
        assertEquals(List.of(60210L, 60211L), ids(form.f7("mulmaterialgroup")));
        // The products picker passes the use orgs of both chosen accounts and the chosen standard
        // as custom parameters rather than as a filter click.
        assertEquals(Map.of("useOrgs", List.of(60100L, 60300L), "groupStandard", 60200L),
                form.lastPicker().getCustomParams());
        assertFalse(form.lastPicker().isF7ClickByFilter());
        form.set("mulmaterialgroup", 60211L);
        // Choosing group 60211 narrows the products to the one product in that group.
        assertEquals(List.of(60502L), ids(form.f7("products")));
    }

    @Test
    void queryRefusesMissingFieldsAndPeriodsOutOfOrder() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        form.set("costaccounts", 60010L);
        // The first refusal is for missing required fields; the second, with start period 3, is
        // for the period order. That is why exactly two tips are recorded.
        assertNull(form.query());
        form.set("materialgrpstd", 60200L);
        form.set("startperiod", 3L);
        assertNull(form.query());
        assertEquals(List.of("有必填内容未填写。", PERIOD_ORDER), form.tips());
    }

    @Test
    void exportNeedsThePermissionItemOnEveryAccountsOrg() {
        // 60010 alone allows export. Once 60011 is added, sync export is refused. Refresh is no
        // export and passes, so only one error is logged.
        FormHost form = FormHost.open("aca_procostbehavioranal");
        form.set("costaccounts", 60010L);
        assertTrue(form.op("exportexcel"));
        form.set("costaccounts", new Object[] {60010L, 60011L});
        assertFalse(form.op("syncexportexcel"));
        assertTrue(form.op("refresh"));
        assertEquals(List.of("无引出权限，请联系管理员。"), form.errors());
    }

    @Test
    void queryGivesTheStockInPerPeriodAndProductWithTheCurrencyAndLogsIt() {
        FormHost form = ready();
        // Actual price is actual cost over stock-in quantity, e.g. 65 / 10 = 6.5. The second row
        // repeats period 2 and group 60210, so those cells are null. With no cost type the
        // standard and difference cells stay null.
        assertEquals(List.of("2 60210 60500 Gear pcs 10 65 6.5 null null null null 60030",
                "null null 60501 Gear kit set 4 10 2.5 null null null null 60030",
                "3 60210 60500 Gear pcs 10 70 7 null null null null 60030",
                "3 60211 60502 Shaft pcs 20 20 1 null null null null 60030"), rows(form.query()));
        // Only the Shaft row carries a version.
        assertEquals(Arrays.asList(null, null, null, "V2"), form.rows().stream().map(r -> r.get("version")).toList());
        assertEquals(List.of("查询", "产品成本性态分析", "aca_procostbehavioranal"),
                List.copyOf(form.logEntries().get(0).values()).subList(0, 3));
    }

    @Test
    void costTypeAddsTheLatestStandardRecordOrTheNamedOne() {
        FormHost form = ready();
        form.set("costtype", 60060L);
        // Standard price is standard cost over quantity (60 / 10 = 6), diff cost is 65 - 60 = 5
        // and diff price is 6.5 - 6 = 0.5. A product with no standard record gets 0, so its whole
        // actual cost is difference.
        assertEquals(List.of("2 60210 60500 Gear pcs 10 65 6.5 60 6 5 0.5 60030",
                "null null 60501 Gear kit set 4 10 2.5 12 3 -2 -0.5 60030",
                "3 60210 60500 Gear pcs 10 70 7 60 6 10 1 60030",
                "3 60211 60502 Shaft pcs 20 20 1 0 0 20 1 60030"), rows(form.query()));
        // The named record gives period 3 Gear a standard of 55, so diff cost is 70 - 55 = 15 and
        // diff price is 15 / 10 = 1.5. The products and start period narrow the result to that one
        // row.
        form.set("calcrecord", "2026 revision");
        form.set("products", 60500L);
        form.set("startperiod", 3L);
        assertEquals(List.of("3 60210 60500 Gear pcs 10 70 7 55 5.5 15 1.5 60030"), rows(form.query()));
    }

    @Test
    void onlyMaterialTypeSumsTheProductsOfEachGroup() {
        FormHost form = ready();
        form.set("costtype", 60060L);
        form.set("onlymaterialtype", true);
        // Period 2 group 60210 sums Gear (10, 65, 60) and Gear kit (4, 10, 12) to 14, 75 and 72.
        // Prices are 75/14 = 5.3571428571 and 72/14 = 5.1428571429 at ten places. The diff price
        // 0.2142857142 equals their difference, not 3/14 rounded, which would end in 3.
        assertEquals(List.of("2 60210 null null null 14 75 5.3571428571 72 5.1428571429 3 0.2142857142 60030",
                "3 60210 null null null 10 70 7 60 6 10 1 60030",
                "3 60211 null null null 20 20 1 0 0 20 1 60030"), rows(form.query()));
    }

    @Test
    void mergeSameBlanksARepeatedPeriodGroupAndProduct() {
        FormHost form = ready();
        form.set("mulmaterialgroup", 60210L);
        // With only group 60210 chosen, the Gear kit row still blanks the period and group it
        // shares with the row above.
        assertEquals(List.of("2 60210 60500 Gear pcs 10 65 6.5 null null null null 60030",
                "null null 60501 Gear kit set 4 10 2.5 null null null null 60030",
                "3 60210 60500 Gear pcs 10 70 7 null null null null 60030"), rows(form.query()));
        // Product 60500 repeats in period 3. Its product, unit and quantity cells are null while
        // name and costs stay, and the period differs from the row above, so it is kept.
        form.set("products", 60500L);
        assertEquals(List.of("2 60210 60500 Gear pcs 10 65 6.5 null null null null 60030",
                "3 60210 null Gear null null 70 7 null null null null 60030"), rows(form.query()));
    }

    @Test
    void columnsWithoutValuesAreHidden() {
        FormHost form = ready();
        form.query();
        // Without a cost type the four standard and difference columns have no values and are
        // hidden.
        assertEquals(List.of("standardcost", "standardprice", "diffcost", "diffprice"), hidden(form));
        form.set("costtype", 60060L);
        form.set("onlymaterialtype", true);
        form.query();
        // Group-only rows have no product-level values, so the product columns hide instead. The
        // list view is refreshed for it.
        assertEquals(List.of("product", "productname", "modelnum", "auxpty", "version", "unit"), hidden(form));
        assertTrue(form.updatedViews().contains("reportlistap"));
    }

    @Test
    void filterSummaryTellsOfSubItemData() {
        FormHost form = ready();
        form.query();
        assertFalse(form.filterText().contains("显示分项数据"));
        form.set("viewsubitem", true);
        form.query();
        // The sub-item line is appended to the filter summary only when the switch is on.
        assertTrue(form.filterText().endsWith("; 显示分项数据：是"));
    }

    @Test
    void calcRecordDialogGetsTheCostTypeAndProductsAndFillsTheField() {
        FormHost form = ready();
        form.click("calcrecord");
        // Without a cost type the dialog does not open and a tip is shown instead.
        assertEquals(List.of("请选择“成本类型”。"), form.tips());
        form.set("costtype", 60060L);
        form.set("products", new Object[] {60500L, 60501L});
        form.click("calcrecord");
        FormShowParameter dialog = form.shownForms().get(0);
        assertEquals("cad_stdcalcrecord_text", dialog.getFormId());
        assertEquals(60060L, dialog.getCustomParam("costTypeId"));
        assertEquals(List.of(60500L, 60501L), dialog.getCustomParam("materialIds"));
        // On btnok the newline-separated content is stored comma-separated. A btncancel return
        // leaves the field as it was. A plain string return replaces it directly.
        form.returnData("calcrecord", Map.of("content", "2026 roll-up\n2026 revision", "operateType", "btnok"));
        assertEquals("2026 roll-up,2026 revision", form.value("calcrecord"));
        form.returnData("calcrecord", Map.of("content", "other", "operateType", "btncancel"));
        assertEquals("2026 roll-up,2026 revision", form.value("calcrecord"));
        form.returnData("calcrecord", "USD roll-up");
        assertEquals("USD roll-up", form.value("calcrecord"));
    }

    /** Two accounts of two orgs, periods 2 to 3, the "By use" standard. */
    private static FormHost ready() {
        FormHost form = FormHost.open("aca_procostbehavioranal");
        form.set("costaccounts", new Object[] {60010L, 60011L});
        // The start period is left to the accounts' default, 2 in other tests, so the range is 2
        // to 3.
        form.set("endperiod", 3L);
        form.set("materialgrpstd", 60200L);
        return form;
    }

    /**
     * Column order here fixes the order of the cells in each expected string.
     */
    private static List<String> rows(Collection<DynamicObject> rows) {
        return rows.stream().map(r -> line(r, "period", "materialgroup", "product", "productname", "unit",
                "storageqty", "actualcost", "actualprice", "standardcost", "standardprice", "diffcost", "diffprice",
                "entrycurrency")).collect(Collectors.toList());
    }

    /**
     * Referenced objects print as their primary key and null prints as "null". Decimals drop
     * trailing zeros in plain notation, so 6.50 prints as 6.5 and 60 prints as 60, not 6E+1.
     */
    private static String line(DynamicObject row, String... keys) {
        return Arrays.stream(keys).map(k -> {
            Object v = row.get(k);
            if (v instanceof DynamicObject) {
                return String.valueOf(((DynamicObject) v).getPkValue());
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
        }).collect(Collectors.joining(" "));
    }
}
