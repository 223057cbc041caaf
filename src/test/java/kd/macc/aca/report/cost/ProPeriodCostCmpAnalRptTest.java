/*
 * Tests the product period cost comparison report form, which compares unit costs of a current and
 * a compared period. Before each test the fixture is reloaded and a fresh form is opened into the
 * shared form field. Tests set filters in dependency order (org, cost account, standard, groups,
 * products) and check defaults, cascading resets, switch interplay, pickers, tips, permissions,
 * query rows, columns and the log. forPeriods3And2() fixes account 70010 and standard 70040, which
 * yields periods 3 and 2. rows() and shownColumns() each run a fresh query before reading it.
 */
package kd.macc.aca.report.cost;

import static kd.macc.aca.report.ReportTests.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.macc.aca.report.ReportTests;

class ProPeriodCostCmpAnalRptTest {

    private static final String NO_ORG = "请先选择核算组织。";
    private static final String NO_STD = "请先选择物料分类标准。";

    /**
     * Reassigned before every test, so no form state carries over between tests.
     */
    private FormHost form;

    @BeforeEach
    void open() {
        DataStore.load("src/test/resources/aca_properiodcostcmpanal.json");
        form = FormHost.open("aca_properiodcostcmpanal");
    }

    @Test
    void openingDefaultsOrgCostAccountBothPeriodsAndCurrency() {
        // The defaults are org 100, account 10, current period 2, compared period 1 and currency
        // 70030. They are read as ids, with null kept as null.
        assertEquals(List.of(100L, 10L, 2L, 1L, 70030L),
                Stream.of("org", "costaccount", "curperiod", "cmpperiod", "currency").map(k -> id(form.value(k))).toList());
        assertFalse(form.isVisible("viewsubitem"));
    }

    @Test
    void subItemSwitchShowsOnlyForAnAccountKeptBySubItem() {
        form.set("costaccount", 70010L);
        assertTrue(form.isVisible("viewsubitem"));
        form.set("viewsubitem", true);
        form.set("costaccount", 10L);
        assertFalse(form.isVisible("viewsubitem"));
        assertEquals(false, form.value("viewsubitem"));
    }

    @Test
    void orgAndCostAccountChangesResetWhatDependsOnThem() {
        form.set("costcenter", 30L);
        form.set("products", new Object[]{70100L});
        // Org 300 brings account 12 and current period 1 but no compared period or currency. The
        // cost center and products chosen under the old org are cleared.
        form.set("org", 300L);
        assertEquals(List.of(12L, 1L), List.of(id(form.value("costaccount")), id(form.value("curperiod"))));
        assertNull(form.value("cmpperiod"));
        assertNull(form.value("currency"));
        assertNull(form.value("costcenter"));
        assertEquals(0, ((Collection<?>) form.value("products")).size());
        form.set("org", 100L);
        form.set("costaccount", 70010L);
        // Account 70010 moves the current period to 3 and the compared period to 2. Clearing the
        // account clears the current period and currency.
        assertEquals(List.of(3L, 2L), List.of(id(form.value("curperiod")), id(form.value("cmpperiod"))));
        form.set("costaccount", null);
        assertNull(form.value("curperiod"));
        assertNull(form.value("currency"));
    }

    @Test
    void detailSwitchesKeepEachOtherConsistent() {
        form.set("ismaterialdetail", true);
        assertEquals(true, form.value("iselementdetail"));
        form.set("viewsubitem", true);
        assertEquals(false, form.value("ismaterialdetail"));
        form.set("iselementdetail", false);
        assertEquals(false, form.value("viewsubitem"));
        form.set("ismaterialdetail", true);
        form.set("onlymaterialtype", true);
        assertEquals(false, form.value("ismaterialdetail"));
        assertFalse(form.isEnabled("ismaterialdetail"));
        form.set("onlymaterialtype", false);
        assertTrue(form.isEnabled("ismaterialdetail"));
    }

    @Test
    void standardAndGroupChangesClearTheChoicesBelowThem() {
        form.set("materialgrpstd", 70040L);
        form.set("products", new Object[]{70100L});
        form.set("mulmaterialgroup", new Object[]{70041L});
        // New groups clear the products. Clearing the standard clears the groups.
        assertEquals(0, ((Collection<?>) form.value("products")).size());
        form.set("materialgrpstd", null);
        assertEquals(0, ((Collection<?>) form.value("mulmaterialgroup")).size());
    }

    @Test
    void pickersListWhatTheirFiltersAllowAndNeedOrgAccountAndStandard() {
        // The opening defaults include an org and account but no standard, so these two pickers
        // fail first, with the first two tips.
        assertNull(form.f7("products"));
        assertNull(form.f7("mulmaterialgroup"));
        assertEquals(List.of(100L, 300L, 70500L), ids(form.f7("org")));
        assertEquals(List.of(30L, 31L), ids(form.f7("costcenter")));
        assertEquals(List.of(10L, 70010L), ids(form.f7("costaccount")));
        form.set("costaccount", 70010L);
        assertEquals(List.of(2L, 3L), ids(form.f7("cmpperiod")));
        assertEquals(List.of(70040L), ids(form.f7("materialgrpstd")));
        form.set("materialgrpstd", 70040L);
        assertEquals(List.of(70041L, 70042L), ids(form.f7("mulmaterialgroup")));
        assertEquals(List.of(70100L, 70101L, 70104L), ids(form.f7("products")));
        form.set("mulmaterialgroup", new Object[]{70042L});
        // Group 70042 narrows the products to 70101.
        assertEquals(List.of(70101L), ids(form.f7("products")));
        form.set("costaccount", null);
        assertNull(form.f7("curperiod"));
        form.set("org", null);
        for (String key : new String[]{"costcenter", "costaccount", "cmpperiod", "products", "materialgrpstd", "mulmaterialgroup"}) {
            assertNull(form.f7(key), key);
        }
        // The tips in order are: two standard tips, the current period needing an account, then a
        // tip for each of the six org-dependent pickers after the org is cleared.
        assertEquals(List.of(NO_STD, NO_STD, "请先选择成本账簿。", NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG), form.tips());
    }

    @Test
    void filterSummaryTellsWhenSubItemDataIsShown() {
        forPeriods3And2();
        form.query();
        assertFalse(form.filterText().contains("显示分项数据"));
        form.set("viewsubitem", true);
        form.query();
        assertTrue(form.filterText().endsWith("; 显示分项数据：是"));
    }

    @Test
    void queryIsRefusedWithoutAStandard() {
        // The opening defaults lack a standard, so the query is refused with the required-field
        // tip.
        assertNull(form.query());
        assertEquals(List.of("有必填内容未填写。"), form.tips());
    }

    @Test
    void exportNeedsThePermissionItemOnTheOrg() {
        // Org 100 grants export but org 70500 does not. Both export kinds are refused and log one
        // error each. Print is no export and passes.
        assertTrue(form.op("exportexcel"));
        form.set("org", 70500L);
        assertFalse(form.op("exportexcel"));
        assertFalse(form.op("syncexportexcel"));
        assertTrue(form.op("print"));
        assertEquals(List.of("无引出权限，请联系管理员。", "无引出权限，请联系管理员。"), form.errors());
    }

    @Test
    void productRowsCompareUnitCostsOfBothPeriodsWithTheCurrencyAndMergeRepeatedGroups() {
        forPeriods3And2();
        // The Screw pump row shares the Gear pump group, so its group cell is empty. It has no
        // compared value, so that cell is empty too.
        assertEquals(List.of("G-PUMP|P70100|Gear pump|pcs|||18|15|CNY", "|P70104|Screw pump|pcs|||6||CNY",
                "G-VALVE|P70101|Ball valve|pcs|Red|V1|8|8|CNY"),
                rows("materialgroup", "product", "productname", "unit", "auxpty", "version", "curcomunitcostview",
                        "cmpcomunitcostview", "entrycurrency"));
    }

    @Test
    void elementAndMaterialRowsSplitTheUnitCost() {
        forPeriods3And2();
        form.set("iselementdetail", true);
        // Element rows split each product's unit cost. Gear pump 13 + 5 = 18 now and 11 + 4 = 15
        // before, the same as its product row.
        assertEquals(List.of("Gear pump|E01|SE01|13|11", "Gear pump|E02|SE02|5|4", "Screw pump|E01|SE01|6|",
                "Ball valve|E01|SE01|6|5", "Ball valve|E02|SE02|2|3"),
                rows("productname", "element", "subelement", "curcomunitcostview", "cmpcomunitcostview"));
        form.set("ismaterialdetail", true);
        // Material rows use quantity times price, e.g. 2 × 5 = 10 and 1 × 3 = 3, adding up to the
        // E01 cost 13. Element E02 has no material rows, so only its unit cost is filled.
        assertEquals(List.of("Gear pump|E01|R70102|kg|2|5|10|2|4|8", "Gear pump|E01|R70103|pcs|1|3|3|1|3|3",
                "Gear pump|E02|||||5|||4", "Screw pump|E01|R70102|kg|1|6|6|||", "Ball valve|E01|R70102|kg|1|6|6|1|5|5",
                "Ball valve|E02|||||2|||3"),
                rows("productname", "element", "material", "matunit", "curcomuse", "curprice", "curcomunitcost",
                        "cmpcomuse", "cmpprice", "cmpcomunitcost"));
    }

    @Test
    void materialGroupRowsSumTheirProductsAndChosenGroupsLimitTheRows() {
        forPeriods3And2();
        form.set("onlymaterialtype", true);
        // Group rows leave the product cell empty. Choosing a group limits the rows to that group.
        assertEquals(List.of("G-PUMP||12|15", "G-VALVE||8|8"), rows("materialgroup", "product", "curcomunitcostview", "cmpcomunitcostview"));
        form.set("mulmaterialgroup", new Object[]{70042L});
        assertEquals(List.of("G-VALVE||8|8"), rows("materialgroup", "product", "curcomunitcostview", "cmpcomunitcostview"));
    }

    @Test
    void productsAndCostCenterNarrowTheCalcResults() {
        forPeriods3And2();
        // Choosing products keeps only their rows. Cost center 31 leaves only 70101.
        form.set("products", new Object[]{70100L, 70101L});
        assertEquals(List.of("P70100|18|15", "P70101|8|8"), rows("product", "curcomunitcostview", "cmpcomunitcostview"));
        form.set("costcenter", 31L);
        assertEquals(List.of("P70101|8|8"), rows("product", "curcomunitcostview", "cmpcomunitcostview"));
    }

    @Test
    void subItemDataReplacesTheSubElementOfItsEntries() {
        forPeriods3And2();
        form.set("viewsubitem", true);
        // Gear pump's E02 entry shows sub-item SE02-1. Ball valve's E02 entry keeps SE02, because
        // the sub-item applies only where it exists.
        assertEquals(List.of("P70100|E01|SE01|Raw material|13|11", "|E02|SE02-1|Assembly wages|5|4",
                "P70104|E01|SE01|Raw material|6|", "P70101|E01|SE01|Raw material|6|5", "|E02|SE02|Wages|2|3"),
                rows("product", "element", "subelement", "subelementname", "curcomunitcostview", "cmpcomunitcostview"));
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        forPeriods3And2();
        form.query();
        // The log holds operation, report name and form id, then org 100 and 7.
        assertEquals(List.of("查询", "产品期间成本对比分析", "aca_properiodcostcmpanal", 100L, 7L),
                List.copyOf(form.logEntries().get(0).values()));
    }

    @Test
    void columnsHideByTheDetailSwitches() {
        forPeriods3And2();
        // Product rows show the product columns and the two view cost columns.
        assertEquals(List.of("materialgroup", "product", "productname", "modelnum", "unit", "auxpty", "version",
                "curcomunitcostview", "cmpcomunitcostview", "entrycurrency"), shownColumns());
        form.set("iselementdetail", true);
        form.set("onlymaterialtype", true);
        assertEquals(List.of("materialgroup", "element", "elementname", "subelement", "subelementname",
                "curcomunitcostview", "cmpcomunitcostview", "entrycurrency"), shownColumns());
        form.set("onlymaterialtype", false);
        // Material detail swaps the view cost columns for quantity, price and cost columns of each
        // period.
        form.set("ismaterialdetail", true);
        List<String> shown = shownColumns();
        assertTrue(shown.containsAll(List.of("product", "material", "curcomuse", "cmpprice", "cmpcomunitcost")));
        assertFalse(shown.contains("curcomunitcostview") || shown.contains("cmpcomunitcostview"));
    }

    private void forPeriods3And2() {
        // Account 70010 makes the current period 3 and the compared period 2, as one of the
        // earlier tests shows.
        form.set("costaccount", 70010L);
        form.set("materialgrpstd", 70040L);
    }

    /** The rows of a query as the cells of these columns (merged cells empty), "|" separated. */
    private List<String> rows(String... keys) {
        return ReportTests.rows(form.query(), keys);
    }

    private List<String> shownColumns() {
        form.query();
        // Only leaf columns not marked hidden are kept, in form order.
        return form.leafColumns().stream().filter(c -> !c.isHide()).map(c -> c.getFieldKey()).toList();
    }

    private static Long id(Object value) {
        // Null is returned as null; otherwise the reference is read as a DynamicObject id.
        return value == null ? null : ((DynamicObject) value).getLong("id");
    }
}
