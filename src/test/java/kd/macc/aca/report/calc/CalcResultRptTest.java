/*
 * JUnit tests that drive the calculation result report form through FormHost against the fixture
 * DataStore loads before each test. A test sets the summary basis (showkeycols) and quantity
 * columns (showqtycols) as comma-ended key lists, plus filters and switches, then queries. It
 * compares rows printed with Display.cell and joined by "|". Other tests check picker lists,
 * defaults, tips, field visibility, column groups and captions, export permission and the log
 * entry. The query helper sets only the lists it is given before querying, so null keeps the
 * form's defaults.
 */
package kd.macc.aca.report.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.macc.aca.report.ReportTests.ids;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.DataStore;
import kd.bos.host.Display;
import kd.bos.host.FormHost;

class CalcResultRptTest {

    private static final String FORM = "aca_calcresultnew";

    /**
     * The tip that each org-dependent picker adds when no org is chosen; the shut-picker test
     * expects it six times after the cost-account tip.
     */
    private static final String NO_ORG = "请先选择核算组织。";

    /**
     * Column keys joined by "|", split by the private rows() on the regex "\\|".
     */
    private static final String SUMMARY = "period|costcenternumber|costobjectnumber|materialnumber|unit|pdstartqty|currcomqty|currcomunitcost|currcomamount";

    private static final String DETAIL = "costobjectnumber|elementnumber|subelementnumber|submaterialnumber|submatunit|currcomqty|currcomuse|currcomunitcost|currcomamount";

    /**
     * Reloads the fixture before each test, so a test that edits cad_bgparam in the store doesn't
     * affect the others.
     */
    @BeforeEach
    void load() {
        DataStore.load("src/test/resources/aca_calcresultnew.json");
    }

    /**
     * The cost-object picker narrows to 42 once cost center 31 is chosen. Product and sub-material
     * pickers list the same ids.
     */
    @Test
    void pickersListOnlyWhatTheirFiltersAllow() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(100L, 300L), ids(form.f7("org")));
        assertEquals(List.of(40L, 41L, 42L), ids(form.f7("fcostobject")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        assertEquals(List.of(1L, 2L, 3L), ids(form.f7("fperiod")));
        assertEquals(List.of(30L, 31L), ids(form.f7("fcostcenter")));
        assertEquals(List.of(500L, 501L, 502L, 100011L), ids(form.f7("fmaterial")));
        assertEquals(List.of(500L, 501L, 502L, 100011L), ids(form.f7("fsubmaterial")));
        assertEquals(List.of(200L), ids(form.f7("fmanuorg")));
        form.set("fcostcenter", new Object[]{31L});
        assertEquals(List.of(42L), ids(form.f7("fcostobject")));
    }

    /**
     * With only the cost account cleared, just the period picker shuts. With the org cleared, six
     * more shut, and their tips follow in the order the pickers are asked.
     */
    @Test
    void pickersThatNeedTheOrgOrCostAccountStayShutWithATip() {
        FormHost form = FormHost.open(FORM);
        form.set("costaccount", null);
        assertNull(form.f7("fperiod"));
        form.set("org", null);
        for (String key : new String[]{"fcostobject", "costaccount", "fcostcenter", "fmaterial", "fsubmaterial", "fmanuorg"}) {
            assertNull(form.f7(key), key);
        }
        assertEquals(List.of("请先选择成本账簿。", NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG), form.tips());
    }

    /**
     * Before any query form.rows() gives null, not an empty list. The close-status, sub-material
     * and sub-element filters stay hidden until the basis holds their keys.
     */
    @Test
    void openingFillsTheDefaultsAndShowsWhatTheyAllow() {
        FormHost form = FormHost.open(FORM);
        assertEquals(List.of(100L), ids(form.value("org")));
        assertEquals(List.of(10L), ids(form.value("costaccount")));
        assertEquals(List.of(2L), ids(form.value("fperiod")));
        assertEquals(List.of(100060L), ids(form.value("currency")));
        assertTrue(form.isVisible("viewsubitem"));
        assertTrue(form.isVisible("fmanuorg") && form.isMustInput("fmanuorg"));
        assertFalse(form.isVisible("closestatus") || form.isVisible("fsubmaterial") || form.isVisible("fsubelement"));
        assertNull(form.rows());
    }

    /**
     * custparam is JSON with orgId and costAccountId. Account 11 brings period 3, and the form
     * queries on opening: zero rows but one log entry.
     */
    @Test
    void openingWithCustParamTakesItsOrgAndBookAndQueriesAtOnce() {
        FormHost form = FormHost.open(FORM, Map.of("custparam", "{\"orgId\":100,\"costAccountId\":11}"));
        assertEquals(List.of(11L), ids(form.value("costaccount")));
        assertEquals(List.of(3L), ids(form.value("fperiod")));
        assertEquals(0, form.rows().size());
        assertEquals(1, form.logEntries().size());
    }

    /**
     * Account 11 hides the sub-item switch and turns it back off even though it was just set on.
     */
    @Test
    void subItemSwitchIsOfferedOnlyForABookKeepingSubItems() {
        FormHost form = FormHost.open(FORM);
        form.set("viewsubitem", true);
        form.set("costaccount", 11L);
        assertFalse(form.isVisible("viewsubitem"));
        assertEquals(false, form.value("viewsubitem"));
    }

    /**
     * Org 300 blanks the manufacturing org and cost object, defaults account 12 and period 1, and
     * hides, unrequires and disables the manufacturing-org filter. Returning to org 100 restores
     * it.
     */
    @Test
    void changingTheOrgOrBookResetsWhatDependsOnIt() {
        FormHost form = FormHost.open(FORM);
        form.set("fmanuorg", 200L);
        form.set("fcostobject", 40L);
        form.set("org", 300L);
        assertEquals(List.of(), ids(form.value("fmanuorg")));
        assertEquals(List.of(), ids(form.value("fcostobject")));
        assertEquals(List.of(12L), ids(form.value("costaccount")));
        assertEquals(List.of(1L), ids(form.value("fperiod")));
        assertFalse(form.isVisible("fmanuorg") || form.isMustInput("fmanuorg") || form.isEnabled("fmanuorg"));
        form.set("org", 100L);
        assertTrue(form.isVisible("fmanuorg") && form.isMustInput("fmanuorg") && form.isEnabled("fmanuorg"));
        form.set("costaccount", 11L);
        assertEquals(List.of(3L), ids(form.value("fperiod")));
    }

    /**
     * Turning sub-items on adds element and subelement to the basis and drops submaterial, with
     * one tip. A basis without them then turns sub-items off, resets close status to "S", clears
     * the sub-material filter and hides three filters, with the second tip.
     */
    @Test
    void subItemsAndTheSummaryBasisCorrectEachOther() {
        FormHost form = FormHost.open(FORM);
        form.set("showkeycols", "costobject,submaterial,closestatus,");
        assertTrue(form.isVisible("fsubmaterial") && form.isVisible("closestatus"));
        form.set("closestatus", "A");
        form.set("fsubmaterial", 100011L);
        form.set("viewsubitem", true);
        assertEquals(Set.of("costobject", "closestatus", "element", "subelement"), keys(form.value("showkeycols")));
        assertTrue(form.isVisible("fsubmaterial"));
        form.set("showkeycols", "costobject,");
        assertEquals(false, form.value("viewsubitem"));
        assertEquals("S", form.value("closestatus"));
        assertEquals(List.of(), ids(form.value("fsubmaterial")));
        assertFalse(form.isVisible("closestatus") || form.isVisible("fsubmaterial") || form.isVisible("fsubelement"));
        assertEquals(List.of("显示分项数据时，会展示子要素维度并关闭子物料明细的展示",
                "未展示子要素信息或者展示子物料明细信息，关闭显示分项数据开关。"), form.tips());
    }

    /**
     * keys compares sets, so the order the six year columns are added in doesn't matter; turning
     * viewtotal off restores the original set exactly.
     */
    @Test
    void viewtotalAddsAndRemovesTheYearColumns() {
        FormHost form = FormHost.open(FORM);
        Set<String> shown = keys(form.value("showqtycols"));
        Set<String> year = Set.of("yearpdsumqty", "yearpdsumamount", "yeartotalcomqty", "yearsumcomuse",
                "yeartotalcomunitcost", "yeartotalcomamount");
        form.set("viewtotal", true);
        Set<String> withYear = new HashSet<>(shown);
        withYear.addAll(year);
        assertEquals(withYear, keys(form.value("showqtycols")));
        form.set("viewtotal", false);
        assertEquals(shown, keys(form.value("showqtycols")));
    }

    /**
     * With sub-items and status "A" the summary ends with two entries. With status "B" it lists
     * the raw "closestatus: B" before its own entry.
     */
    @Test
    void filterSummaryTellsSubItemsAndCloseStatus() {
        FormHost form = FormHost.open(FORM);
        form.set("showkeycols", "costobject,element,subelement,closestatus,");
        form.set("viewsubitem", true);
        form.set("closestatus", "A");
        form.query();
        assertTrue(form.filterText().endsWith("; 显示分项数据：是; 关闭状态：已关闭"), form.filterText());
        form.set("viewsubitem", false);
        form.set("closestatus", "B");
        form.query();
        assertTrue(form.filterText().endsWith("closestatus: B; 关闭状态：未关闭"), form.filterText());
    }

    @Test
    void commonFilterGridKeepsOnlyTheColumnsItMayFilterOn() {
        FormHost form = FormHost.open(FORM);
        FilterGrid grid = form.view().getControl("commonfs");
        assertEquals(List.of("costobject", "material"),
                grid.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList()));
    }

    /**
     * "," splits into no keys, so the basis counts as empty and gets its own tip before the
     * required-field check.
     */
    @Test
    void queryRefusesWithoutSummaryBasisOrRequiredFields() {
        FormHost form = FormHost.open(FORM);
        form.set("showkeycols", ",");
        assertNull(form.query());
        form.set("showkeycols", "costobject,");
        form.set("currency", null);
        assertNull(form.query());
        assertEquals(List.of("请选择汇总依据。", "有必填内容未填写。"), form.tips());
    }

    /**
     * Unit cost is amount over completed quantity: 1240 / 8 = 155. The CC30 subtotal adds 1240 +
     * 40 = 1280 over 8 + 2 = 10, giving 128, and takes 10 as start quantity from the one filled
     * cell. The period row and the grand total both give 1880 / 20 = 94.
     */
    @Test
    void queryGivesCostObjectRowsWithSubtotalsAndTheGrandTotal() {
        assertEquals(List.of(
                "2026-02|CC30|CO-40|M500|PCS|10|8|155|1240",
                "2026-02|CC30|CO-41|M501|PCS||2|20|40",
                "2026-02|CC30||||10|10|128|1280",
                "2026-02|CC31|CO-42|M502|PCS|7|10|60|600",
                "2026-02|CC31||||7|10|60|600",
                "2026-02|||||17|20|94|1880",
                "|||||17|20|94|1880"), rows(query(null, null), SUMMARY));
    }

    /**
     * Element rows follow their cost object's total. The expected unit costs fit amount over the
     * row's own quantity when it has one (870 / 16 = 54.375), else over the cost object's (370 / 8
     * = 46.25). CO-40's 870 + 370 = 1240.
     */
    @Test
    void detailRowsFollowTheirCostObjectsTotalInSubElementOrder() {
        FormHost form = query("costobject,element,subelement,submaterial,", "currcomqty,currcomuse,currcomunitcost,currcomamount,");
        assertEquals(List.of(
                "CO-40|||||8|0|155|1240",
                "CO-40|E01|SE11|M503|KG|16|2|54.375|870",
                "CO-40|E02|SE21||||0|46.25|370",
                "CO-41|||||2|0|20|40",
                "CO-41|||||0|0|20|40",
                "CO-42|||||10|0|60|600",
                "CO-42|E01|SE11|M504|KG|20|2|20|400",
                "CO-42|E02|SE21||||0|13|130",
                "CO-42|E02|SE22||||0|7|70",
                "|||||20|0|94|1880",
                "|||||20|0|94|1880"), rows(form, DETAIL));
    }

    /**
     * Only CO-40 has a row for sub-material 100011, so the other cost objects drop out and every
     * total row reads 8 and 870.
     */
    @Test
    void subMaterialFilterKeepsItsRowsAndDropsCostObjectsWithoutDetail() {
        FormHost form = FormHost.open(FORM);
        form.set("showkeycols", "costobject,element,submaterial,");
        form.set("showqtycols", "currcomqty,currcomamount,");
        form.set("fsubmaterial", 100011L);
        assertEquals(List.of("CO-40||||8|870", "CO-40|E01||M503|16|870", "||||8|870", "||||8|870"),
                rows(form.query(), "costobjectnumber|elementnumber|subelementnumber|submaterialnumber|currcomqty|currcomamount"));
    }

    /**
     * With sub-elements the query gives 11 rows. With an empty quantity list only the three
     * cost-object rows come back, with no total rows.
     */
    @Test
    void unitCostAndUseColumnsLeftOutStillGiveTheRows() {
        assertEquals(List.of("CO-40|8|1240", "CO-41|2|40", "CO-42|10|600", "|20|1880", "|20|1880"),
                rows(query("costobject,", "currcomqty,currcomamount,"), "costobjectnumber|currcomqty|currcomamount"));
        assertEquals(11, query("costobject,element,subelement,", "currcomqty,currcomamount,").rows().size());
        assertEquals(List.of("CO-40", "CO-41", "CO-42"), rows(query("costobject,", ","), "costobjectnumber"));
    }

    /**
     * Picking cost object 41 still lists CO-40, and product 502 lists CO-42 alone; each ends with
     * the two total rows.
     */
    @Test
    void chosenCostObjectOrProductBringsItsWholeCalcResult() {
        FormHost form = FormHost.open(FORM);
        form.set("showkeycols", "costobject,");
        form.set("fcostobject", 41L);
        assertEquals(List.of("CO-40", "CO-41", "", ""), rows(form.query(), "costobjectnumber"));
        form.set("fcostobject", null);
        form.set("fmaterial", 502L);
        assertEquals(List.of("CO-42", "", ""), rows(form.query(), "costobjectnumber"));
    }

    /**
     * Each cost center appears twice before the totals, and the year groups follow the four period
     * groups. Setting the first cad_bgparam document's value to 0 leaves the year sum blank for
     * the cost-object row.
     */
    @Test
    void viewtotalAddsYearToDateSumsOverTheYearsPeriods() {
        FormHost form = FormHost.open(FORM);
        form.set("showkeycols", "costcenter,");
        form.set("viewtotal", true);
        assertEquals(List.of("CC30|5|15|1600", "CC30|5|15|1600", "CC31|3|9|550", "CC31|3|9|550", "|8|24|2150", "|8|24|2150"),
                rows(form.query(), "costcenternumber|pdcurrqty|yearpdsumqty|yearpdsumamount"));
        assertEquals(List.of("期初在产品", "本期投入", "本期完工", "期末在产品", "本年累计投入", "本年累计完工"), groups(form));
        DataStore.docs("cad_bgparam").get(0).put("value", 0L);
        form.set("showkeycols", "costobject,");
        assertEquals("CO-40|5|", rows(form.query(), "costobjectnumber|pdcurrqty|yearpdsumqty").get(0));
    }

    /**
     * A closed object ("A") carries its close date and an open one ("B") a blank date; each filter
     * keeps only its status plus the two total rows.
     */
    @Test
    void closeStatusFiltersTheCostObjectsAndShowsWhenTheyClosed() {
        FormHost form = FormHost.open(FORM);
        form.set("showkeycols", "costobject,closestatus,");
        String cols = "costobjectnumber|closestatus|closedate";
        assertEquals(List.of("CO-40|B|", "CO-41|B|", "CO-42|A|2026-02-27 17:30:00", "||", "||"), rows(form.query(), cols));
        form.set("closestatus", "A");
        assertEquals(List.of("CO-42|A|2026-02-27 17:30:00", "||", "||"), rows(form.query(), cols));
        form.set("closestatus", "B");
        assertEquals(List.of("CO-40|B|", "CO-41|B|", "||", "||"), rows(form.query(), cols));
    }

    /**
     * CO-40's E02 amount splits into sub-items 220 + 150 = 370. Filtering on sub-element 100035
     * keeps SE22 alone: 150 + 70 = 220 over quantity 8 + 10 = 18.
     */
    @Test
    void subItemRowsTakeTheSubItemsElementAndAmounts() {
        FormHost form = query("costobject,element,subelement,", "currcomqty,currcomamount,");
        form.set("viewsubitem", true);
        List<String> rows = rows(form.query(), "costobjectnumber|elementnumber|subelementnumber|currcomqty|currcomamount");
        assertEquals(List.of("CO-40|||8|1240", "CO-40|E01|SE11|16|870", "CO-40|E02|SE21|0|220", "CO-40|E02|SE22|0|150"), rows.subList(0, 4));
        assertEquals("|||20|1880", rows.get(rows.size() - 1));
        form.set("fsubelement", 100035L);
        assertEquals(List.of("CO-40|||8|150", "CO-40|E02|SE22|0|150", "CO-42|||10|70", "CO-42|E02|SE22||70", "|||18|220", "|||18|220"),
                rows(form.query(), "costobjectnumber|elementnumber|subelementnumber|currcomqty|currcomamount"));
    }

    /**
     * Without viewtotal there are only the four period groups. The amount column takes its
     * currency from the hidden text column, which holds 100060 on every row. Under org 300 the
     * manufacturing-org column is hidden.
     */
    @Test
    void columnsAreGroupedAndTheInnerOnesHidden() {
        FormHost form = query("manuorg,costobject,material,", null);
        assertEquals(List.of("期初在产品", "本期投入", "本期完工", "期末在产品"), groups(form));
        assertEquals("manuorg:basedata|currencyfield:text (hidden)|unit:basedata|currcomamount:amount currency=currencyfield",
                String.join("|", form.column("manuorg").toString(), form.column("currencyfield").toString(),
                        form.column("unit").toString(), form.column("currcomamount").toString()));
        String currency = form.column("currcomamount").getCurrencyField();
        assertEquals(List.of(100060L), form.rows().stream().map(r -> r.get(currency)).distinct().toList());
        assertTrue(form.column("pdstartqty").toString().contains("unit=unit"));
        form.set("org", 300L);
        form.query();
        assertTrue(form.column("manuorg").isHide());
    }

    /**
     * With mergesame, element rows after the first blank both cost-object columns but keep their
     * amounts.
     */
    @Test
    void mergeSameBlanksRepeatedValuesBeforeTheElements() {
        FormHost form = FormHost.open(FORM);
        form.set("showkeycols", "costobject,element,");
        form.set("showqtycols", "currcomamount,");
        form.set("mergesame", true);
        assertEquals(List.of("CO-40|CO-40|1240", "||870", "||370"),
                rows(form.query(), "costobjectnumber|costobject|currcomamount").subList(0, 3));
    }

    /**
     * Org 100 allows the export. Org 300 refuses it with a single error naming the report and the
     * operation.
     */
    @Test
    void exportNeedsTheExportPermissionOnTheOrg() {
        FormHost form = FormHost.open(FORM);
        assertTrue(form.op("exportexcel"));
        form.set("org", 300L);
        assertFalse(form.op("syncexportexcel"));
        assertEquals(List.of("无“成本计算单”的“导出”权限，请联系管理员。"), form.errors());
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        FormHost form = query(null, null);
        assertEquals(Arrays.asList("查询", "成本计算单查询", FORM, 100L, 7L), List.copyOf(form.logEntries().get(0).values()));
    }

    /**
     * Null keeps the form's default list for that field.
     */
    private static FormHost query(String keyCols, String qtyCols) {
        FormHost form = FormHost.open(FORM);
        if (keyCols != null) {
            form.set("showkeycols", keyCols);
        }
        if (qtyCols != null) {
            form.set("showqtycols", qtyCols);
        }
        form.query();
        return form;
    }

    private static List<String> rows(FormHost form, String cols) {
        return rows(form.rows(), cols);
    }

    private static List<String> rows(List<DynamicObject> rows, String cols) {
        return rows.stream().map(r -> Arrays.stream(cols.split("\\|")).map(c -> Display.cell(r.get(c)))
                .collect(Collectors.joining("|"))).collect(Collectors.toList());
    }

    private static List<String> groups(FormHost form) {
        // Looks only at top-level columns and returns the group captions in order.
        return form.columns().stream().filter(c -> c instanceof ReportColumnGroup)
                .map(c -> c.getCaption().toString()).collect(Collectors.toList());
    }

    private static Set<String> keys(Object value) {
        // Splits on commas and drops empty pieces, so "costobject,element," gives {costobject,
        // element} and "," gives an empty set.
        return Arrays.stream(String.valueOf(value).split(",")).filter(k -> !k.isEmpty()).collect(Collectors.toSet());
    }

}
