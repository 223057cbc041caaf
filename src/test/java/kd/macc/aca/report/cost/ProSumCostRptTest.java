/*
 * Drives the product cost summary query form through a FormHost over data reloaded before every
 * test. The tests check defaults on opening, and how org, book, periods, material group standard,
 * groups, level and element level cascade into one another. They also check what each picker lists
 * or refuses, how a query is validated, and the element columns and rows it builds. Export
 * permission and query logging are covered too. Most tests start from open(), which replaces the
 * default standard with 60; the group and product expectations rely on that standard. valueIds and
 * columns flatten field values and the first column group into lists and strings, and ids and rows
 * come from the shared ReportTests helpers.
 */
package kd.macc.aca.report.cost;

import static kd.macc.aca.report.ReportTests.ids;
import static kd.macc.aca.report.ReportTests.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

class ProSumCostRptTest {

    /**
     * Form key used by every FormHost.open call here, and checked again as the third value of a
     * query log entry.
     */
    private static final String FORM = "aca_prosumcostquery";
    /**
     * Tip expected once for each org-dependent picker that is refused while the org is empty, so
     * it appears five times in one test.
     */
    private static final String NO_ORG = "请先选择核算组织。";

    /**
     * Reloading before each test means fields, tips and log entries changed by one test start
     * again from the same data set.
     */
    @BeforeEach
    void load() {
        DataStore.load("src/test/resources/aca_prosumcostquery.json");
    }

    @Test
    void openingDefaultsOrgBookPeriodsCurrencyAndTheSubItemSwitch() {
        FormHost form = FormHost.open(FORM);
        // valueIds keeps the key order, so the six ids line up with the six keys. The default
        // standard is 730148448254487552, not the 60 that open() sets.
        assertEquals(List.of(100L, 10L, 2L, 2L, 1L, 730148448254487552L),
                valueIds(form, "org", "costaccount", "startperiod", "endperiod", "currency", "materialgrpstd"));
        // Under the default standard the product picker also lists 84, which it leaves out once
        // standard 60 is chosen.
        assertEquals(List.of(80L, 81L, 82L, 84L), ids(form.f7("products")));
        assertEquals("A", form.value("elementlevel"));
        assertTrue(form.isVisible("viewsubitem"));
        // Reopening with the context value 400 gives no org, so book, start period and currency
        // are empty too and the sub-item switch is hidden.
        RequestContext.set("7", 400L);
        form = FormHost.open(FORM);
        // valueIds skips empty fields, so an empty list means none of the four keys holds a value.
        assertEquals(List.of(), valueIds(form, "org", "costaccount", "startperiod", "currency"));
        assertFalse(form.isVisible("viewsubitem"));
    }

    @Test
    void changingTheOrgClearsWhatDependsOnItAndTakesItsBook() {
        FormHost form = open();
        form.set("mulcostcenter", new Object[]{30L});
        form.set("mulmaterialgroup", new Object[]{72L});
        form.set("products", new Object[]{82L});
        form.set("viewsubitem", true);
        // Of the eight keys only four hold a value after the switch to org 300: the org, book 12
        // and two ids of 1. Cost centers, groups and products come back empty.
        form.set("org", 300L);
        assertEquals(List.of(300L, 12L, 1L, 1L), valueIds(form, "org", "mulcostcenter", "costaccount", "startperiod", "endperiod",
                "currency", "mulmaterialgroup", "products"));
        // The sub-item switch is reset to false as well as hidden, so an earlier true does not
        // carry over to an org where it is unavailable.
        assertEquals(false, form.value("viewsubitem"));
        assertFalse(form.isVisible("viewsubitem"));
    }

    @Test
    void changingTheBookTakesItsCurrentPeriodAndCurrency() {
        FormHost form = open();
        form.set("costaccount", 11L);
        // Three keys yield two ids, so under book 11 one of the three is left empty. Going back to
        // book 10 restores the 2, 2, 1 seen on opening.
        assertEquals(List.of(3L, 3L), valueIds(form, "startperiod", "endperiod", "currency"));
        form.set("costaccount", 10L);
        assertEquals(List.of(2L, 2L, 1L), valueIds(form, "startperiod", "endperiod", "currency"));
    }

    @Test
    void aLaterStartPeriodMovesTheEndAndAnEarlierEndOnlyTips() {
        FormHost form = open();
        // Start 3 lies after the default end 2, so the end is pushed to 3. Setting the end back to
        // 1 is kept as entered and only adds the end-before-start tip.
        form.set("startperiod", 3L);
        assertEquals(List.of(3L), valueIds(form, "endperiod"));
        form.set("endperiod", 1L);
        assertEquals(List.of(1L), valueIds(form, "endperiod"));
        assertEquals(List.of("结束期间要大于等于开始期间。"), form.tips());
    }

    @Test
    void standardGroupsAndLevelCascade() {
        FormHost form = open();
        form.set("mulmaterialgroup", new Object[]{72L});
        form.set("products", new Object[]{82L});
        form.set("level", 1L);
        // Choosing two groups clears the product chosen under one group, resets level from 1 to 0
        // and disables it. A later try to set level 2 is refused with a tip and level stays 0.
        form.set("mulmaterialgroup", new Object[]{70L, 72L});
        assertEquals(List.of(), valueIds(form, "products"));
        assertEquals(0, form.value("level"));
        assertFalse(form.isEnabled("level"));
        form.set("level", 2L);
        assertEquals(0, form.value("level"));
        assertEquals(List.of("物料分类多选时，不允许录入分类级次。"), form.tips());
        // Going back to a single group enables level again, and changing the standard clears the
        // chosen groups.
        form.set("mulmaterialgroup", new Object[]{72L});
        assertTrue(form.isEnabled("level"));
        form.set("materialgrpstd", 730148448254487552L);
        assertEquals(List.of(), valueIds(form, "mulmaterialgroup"));
    }

    @Test
    void theElementLevelSwapsAndClearsTheElementLists() {
        FormHost form = open();
        form.set("elements", new Object[]{101L});
        // Switching the element level clears the list of the level being left and swaps which of
        // the two lists is visible; switching back does the same in reverse.
        form.set("elementlevel", "B");
        assertEquals(List.of(), valueIds(form, "elements"));
        assertFalse(form.isVisible("elements"));
        assertTrue(form.isVisible("subelements"));
        form.set("subelements", new Object[]{111L});
        form.set("elementlevel", "A");
        assertEquals(List.of(), valueIds(form, "subelements"));
        assertTrue(form.isVisible("elements"));
        assertFalse(form.isVisible("subelements"));
    }

    @Test
    void pickersListOnlyWhatTheirFiltersAllow() {
        FormHost form = open();
        assertEquals(List.of(100L, 300L, 500L), ids(form.f7("org")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        assertEquals(List.of(30L, 32L), ids(form.f7("costcenter")));
        assertEquals(List.of(30L, 32L), ids(form.f7("mulcostcenter")));
        // The start picker lists all three periods, while the end picker starts at the chosen
        // start period 2.
        assertEquals(List.of(1L, 2L, 3L), ids(form.f7("startperiod")));
        assertEquals(List.of(2L, 3L), ids(form.f7("endperiod")));
        assertEquals(List.of(730148448254487552L, 60L), ids(form.f7("materialgrpstd")));
        assertEquals(List.of(70L, 71L, 72L), ids(form.f7("mulmaterialgroup")));
        // lastPicker is the group picker opened just before; it carries the org ids and the
        // standard 60 as custom parameters.
        assertEquals(List.of(100L), form.lastPicker().getCustomParam("useOrgs"));
        assertEquals(60L, form.lastPicker().getCustomParam("groupStandard"));
        assertEquals(List.of(80L, 81L, 82L), ids(form.f7("products")));
        // Group 72 narrows the products to 82. Changing the standard clears the groups, so the
        // picker lists all four again, and with no standard it still lists all four.
        form.set("mulmaterialgroup", new Object[]{72L});
        assertEquals(List.of(82L), ids(form.f7("products")));
        form.set("materialgrpstd", 730148448254487552L);
        assertEquals(List.of(80L, 81L, 82L, 84L), ids(form.f7("products")));
        form.set("materialgrpstd", null);
        assertEquals(List.of(80L, 81L, 82L, 84L), ids(form.f7("products")));
    }

    @Test
    void pickersThatNeedAnEarlierFieldStayShutWithATip() {
        FormHost form = open();
        // Each cleared field shuts the picker that needs it. Tips are appended in refusal order:
        // one each for start period, book and standard, then one NO_ORG per key in the loop.
        form.set("startperiod", null);
        assertNull(form.f7("endperiod"));
        form.set("costaccount", null);
        assertNull(form.f7("startperiod"));
        form.set("materialgrpstd", null);
        assertNull(form.f7("mulmaterialgroup"));
        form.set("org", null);
        for (String key : new String[]{"costaccount", "costcenter", "mulcostcenter", "materialgrpstd", "products"}) {
            assertNull(form.f7(key), key);
        }
        assertEquals(List.of("请先选择开始期间。", "请先选择成本账簿。", "请先选择物料分类标准。", NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG),
                form.tips());
    }

    @Test
    void queryRefusesMissingRequiredFieldsAndAnEndBeforeTheStart() {
        // Opened without open(), so clearing the default standard leaves a required field empty.
        // With end 1 before start 2 the tip appears twice: once when the end is set and once when
        // the query is refused.
        FormHost form = FormHost.open(FORM);
        form.set("materialgrpstd", null);
        assertNull(form.query());
        form.set("materialgrpstd", 60L);
        form.set("endperiod", 1L);
        assertNull(form.query());
        assertEquals(List.of("有必填内容未填写。", "结束期间要大于等于开始期间。", "结束期间要大于等于开始期间。"), form.tips());
        form.set("endperiod", 3L);
        assertEquals(3, form.query().size());
    }

    @Test
    void queryGivesOneColumnPerElementWithAmountsUnderTheContentCaption() {
        FormHost form = open();
        // The column group is captioned with the report content, and each child's field key is
        // "range" plus the element id. Only the first row shows P2, because repeated periods are
        // blanked.
        form.query();
        assertEquals("本期完工: range101 01/Mat, range102 02/Lab", columns(form));
        assertEquals(List.of("P2|G11|M80|Pump|PCS|P-1|||100|50", "|G1|M81|Screw|||Blue|V2|0|25", "|G2|M82|Valve|||||40|0"),
                rows(form, "period", "materialgroup", "material", "productname", "unit", "modelnum", "auxpty", "matversion",
                        "range101", "range102"));
        // Choosing element 102 leaves only its column in the group.
        form.set("elements", new Object[]{102L});
        form.query();
        assertEquals("本期完工: range102 02/Lab", columns(form));
    }

    @Test
    void eachReportContentSumsItsOwnAmountAndLeavesEmptyColumnsOut() {
        FormHost form = open();
        form.set("products", new Object[]{81L});
        String[] captions = {"本期完工", "期初在产品", "期初在产品调整", "本期投入", "累计投入", "本年累计投入", "期末在产品", "期末在产品调整", "累计完工"};
        String[] amounts = {"25", "1", "2", "3", "4", "5", "6", "7", "8"};
        for (int i = 0; i < captions.length; i++) {
            form.set("reportcontent", String.valueOf((char) ('A' + i)));
            form.query();
            assertEquals(captions[i] + ": range102 02/Lab", columns(form));
            assertEquals(List.of("M81|" + amounts[i]), rows(form, "material", "range102"));
        }
        // With products cleared and content still "I", only range102 appears, so element 101 has
        // no amount under that content and its column is left out.
        form.set("products", null);
        form.query();
        assertEquals("累计完工: range102 02/Lab", columns(form));
    }

    @Test
    void subItemsTakeThePlaceOfTheirElementWithTheirOwnAmount() {
        FormHost form = open();
        // With sub-items on, range104 sits between 101 and 102. M80 shows 0 under 101 and 60 under
        // 104, where it showed 100 under 101 with sub-items off.
        form.set("viewsubitem", true);
        form.query();
        assertEquals("本期完工: range101 01/Mat, range104 0101/Special, range102 02/Lab", columns(form));
        assertEquals(List.of("M80|0|60|50", "M81|0|0|25", "M82|40|0|0"), rows(form, "material", "range101", "range104", "range102"));
        // At element level B the same amounts move to the level-B columns 111, 115 and 113.
        // Turning sub-items off puts M80's 100 back under 111.
        form.set("elementlevel", "B");
        form.query();
        assertEquals("本期完工: range111 0101/Raw, range115 010101/Special raw, range113 0201/Wages", columns(form));
        assertEquals(List.of("M80|0|60|50", "M81|0|0|25", "M82|40|0|0"), rows(form, "material", "range111", "range115", "range113"));
        form.set("viewsubitem", false);
        form.query();
        assertEquals(List.of("M80|100|50", "M81|0|25", "M82|40|0"), rows(form, "material", "range111", "range113"));
    }

    @Test
    void onlyMaterialTypeSumsPerGroupDownToTheLevelAndHidesTheProductColumns() {
        FormHost form = open();
        // Summing by level-1 group: G1 takes M80 and M81, giving 100 + 0 = 100 and 50 + 25 = 75.
        // G2 takes M82, giving 40 and 0.
        form.set("onlymaterialtype", true);
        form.set("level", 1L);
        form.query();
        assertEquals(List.of("P2|G1||100|75", "|G2||40|0"), rows(form, "period", "materialgroup", "material", "range101", "range102"));
        assertEquals(List.of("material", "productname", "unit", "modelnum", "auxpty", "matversion"),
                form.leafColumns().stream().filter(ReportColumn::isHide).map(ReportColumn::getFieldKey).collect(Collectors.toList()));
        // At level 0 with group 70 chosen, rows are per group: G1 holds M81's 0 and 25, and G11
        // holds M80's 100 and 50.
        form.set("level", 0L);
        form.set("mulmaterialgroup", new Object[]{70L});
        form.query();
        assertEquals(List.of("P2|G1|0|25", "|G11|100|50"), rows(form, "period", "materialgroup", "range101", "range102"));
        form.set("onlymaterialtype", false);
        form.query();
        // Leaving type mode brings every hidden product column back.
        assertTrue(form.leafColumns().stream().noneMatch(ReportColumn::isHide));
    }

    @Test
    void amountsAreInTheChosenCurrency() {
        FormHost form = open();
        form.query();
        // Each row's entrycurrency holds the chosen currency id 1, and range101 is an amount
        // column bound to that field.
        assertEquals(List.of("1", "1", "1"), rows(form, "entrycurrency"));
        assertEquals("range101:amount currency=entrycurrency width=100px", form.column("range101").toString());
    }

    @Test
    void theFilterSummaryTellsWhenSubItemsAreShown() {
        FormHost form = open();
        form.query();
        // The sub-item phrase is absent while the switch is off, and it ends the summary once the
        // switch is on.
        assertFalse(form.filterText().contains("显示分项数据"));
        form.set("viewsubitem", true);
        form.query();
        assertTrue(form.filterText().endsWith("; 显示分项数据：是"));
    }

    @Test
    void exportNeedsThePermissionItemOnTheOrg() {
        FormHost form = open();
        // Org 500 lacks the export permission, so both export operations are refused with one
        // error each, while refresh still runs; that makes two errors.
        assertTrue(form.op("exportexcel"));
        form.set("org", 500L);
        assertFalse(form.op("exportexcel"));
        assertFalse(form.op("syncexportexcel"));
        assertTrue(form.op("refresh"));
        assertEquals(2, form.errors().size());
        assertEquals("无“产品成本汇总表（横向）查询”的“引出”权限，请联系管理员。", form.errors().get(0));
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        FormHost form = open();
        // Two queries give two log entries. The values are operation, form caption, form key, org
        // 100 and 7, in that order.
        form.query();
        form.query();
        assertEquals(2, form.logEntries().size());
        assertEquals(Arrays.asList("查询", "产品成本汇总表（横向）查询", FORM, 100L, 7L), List.copyOf(form.logEntries().get(1).values()));
    }

    @Test
    void repeatedPeriodsAndProductsShowOnce() {
        FormHost form = open();
        // Starting from period 1 adds a P1 row for M80. Its P2 row then blanks the repeated
        // material, while the product name is still shown.
        form.set("startperiod", 1L);
        form.query();
        assertEquals(List.of("P1|M80|Pump", "P2||Pump", "|M81|Screw", "|M82|Valve"), rows(form, "period", "material", "productname"));
    }

    /** The form opened with the standard chosen. */
    private static FormHost open() {
        FormHost form = FormHost.open(FORM);
        // Standard 60 replaces the default so that the group picker and product filter work
        // against the groups 70 to 72.
        form.set("materialgrpstd", 60L);
        return form;
    }

    private static String columns(FormHost form) {
        // Only the first column group is described; fixed columns are skipped, and null comes back
        // when the query built no group.
        for (AbstractReportColumn c : form.columns()) {
            if (c instanceof ReportColumnGroup g) {
                return g.getCaption() + ": " + g.getChildren().stream().map(x -> x.getFieldKey() + " " + x.getCaption())
                        .collect(Collectors.joining(", "));
            }
        }
        return null;
    }

    /** The ids the fields hold, in order (nothing for an empty field). */
    private static List<Long> valueIds(FormHost form, String... keys) {
        // form::value reads each key in order, and ids then drops empty values.
        return ids(Arrays.stream(keys).map(form::value).toArray());
    }
}
