/*
 * Drives the horizontal product unit cost comparison form through a FormHost over data reloaded
 * before every test. The tests check defaults and the two layouts, product mode and material type
 * mode. They check the cascades between org, book, periods, standard, groups and the sub-element
 * and material detail switches, and what each picker lists or asks for. Query validation is
 * covered, along with the column group built per product or per group from unit use, unit cost and
 * their compare-period twins. Export permission and logging are covered too. shown, ids, groups
 * and rows turn values, picker lists, column groups and rows into strings through Display.
 */
package kd.macc.aca.report.cost;

import static kd.macc.aca.report.ReportTests.hidden;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.host.DataStore;
import kd.bos.host.Display;
import kd.bos.host.FormHost;

class ProUnitCostComRptTest {

    /**
     * Form key passed to FormHost.open and checked in the query log entry.
     */
    private static final String FORM = "aca_prounitcostcomquery";

    @BeforeEach
    void load() {
        DataStore.load("src/test/resources/aca_prounitcostcomquery.json");
    }

    @Test
    void openingDefaultsOrgCostAccountPeriodsCurrencyAndSwitches() {
        FormHost form = FormHost.open(FORM);
        // Periods show as bracketed lists because base and compare period can hold several values.
        // The three switches open as false, level as 1 and show count as 50.
        assertEquals("90100 U100 Org U|90010 CA90 Unit cost book|[2 2026-02 2026-02]|[2 2026-02 2026-02]|90030 CNY Renminbi"
                + "|false|false|false|1|50", shown(form, "org", "costaccount", "baseperiod", "cmpperiod", "currency",
                "isshowsubelement", "isshowmaterialdetail", "onlymaterialtype", "level", "showcount"));
    }

    @Test
    void openingOnAnOrgWithoutCostAccountSetsTheProductModeLayout() {
        // Org 90110 has no cost account, so book and currency are empty and the period list is
        // empty. The form falls back to product mode with sub-elements disabled.
        RequestContext.set("7", 90110L);
        FormHost form = FormHost.open(FORM);
        assertEquals("90110 V110 Org V||[]||1", shown(form, "org", "costaccount", "baseperiod", "currency", "level"));
        assertFalse(form.isEnabled("subelements"));
        assertFalse(form.isVisible("level") || form.isVisible("materialgroup"));
        assertTrue(form.isVisible("products") && form.isVisible("mulmaterialgroup"));
    }

    @Test
    void orgAndCostAccountChangesResetWhatDependsOnThem() {
        FormHost form = FormHost.open(FORM);
        form.set("costcenter", 90040L);
        form.set("level", 3);
        form.set("showcount", 5);
        // Changing the org clears book, cost center, currency, periods and products, and puts
        // level and show count back to 1 and 50 although they were set to 3 and 5.
        form.set("org", 90110L);
        assertEquals("|||[]|[]|[]|1|50", shown(form, "costaccount", "costcenter", "currency", "baseperiod", "cmpperiod",
                "products", "level", "showcount"));
        // Returning to org 90100 brings back its book and the compare period 2.
        form.set("org", 90100L);
        assertEquals("90010 CA90 Unit cost book|[2 2026-02 2026-02]", shown(form, "costaccount", "cmpperiod"));
        // Clearing the book empties both period lists and the currency.
        form.set("costaccount", null);
        assertEquals("[]|[]|", shown(form, "baseperiod", "cmpperiod", "currency"));
    }

    @Test
    void standardGroupsAndDetailSwitchesCascade() {
        FormHost form = FormHost.open(FORM);
        form.set("materialgrpstd", 90050L);
        form.set("mulmaterialgroup", new Object[]{90061L});
        form.set("products", new Object[]{90501L});
        // Changing the groups clears the products, and clearing the standard clears both the
        // multi-group and the single-group field.
        form.set("mulmaterialgroup", new Object[]{90062L});
        assertEquals("[]", shown(form, "products"));
        form.set("materialgroup", 90063L);
        form.set("materialgrpstd", null);
        assertEquals("[]|", shown(form, "mulmaterialgroup", "materialgroup"));

        // Material detail switches sub-elements on and enables the sub-element list. Switching
        // sub-elements off turns detail off, clears the chosen sub-elements and disables the list.
        form.set("isshowmaterialdetail", true);
        assertEquals("true", shown(form, "isshowsubelement"));
        assertTrue(form.isEnabled("subelements"));
        form.set("subelements", new Object[]{90090L});
        form.set("isshowsubelement", false);
        assertEquals("false|[]", shown(form, "isshowmaterialdetail", "subelements"));
        assertFalse(form.isEnabled("subelements"));
    }

    @Test
    void typeModeSwitchesFieldsAndCarriesTheGroupOver() {
        FormHost form = FormHost.open(FORM);
        form.set("materialgrpstd", 90050L);
        form.set("mulmaterialgroup", new Object[]{90061L});
        // Entering type mode copies the single chosen group into the single-group field and shows
        // level and group in place of products and groups.
        form.set("onlymaterialtype", true);
        assertEquals("90061 G11 Small pumps", shown(form, "materialgroup"));
        assertTrue(form.isVisible("level") && form.isVisible("materialgroup"));
        assertFalse(form.isVisible("products") || form.isVisible("mulmaterialgroup"));
        form.set("level", 4);
        // Leaving type mode keeps 90061 in the group list, clears the single group and resets
        // level 4 to 1.
        form.set("onlymaterialtype", false);
        assertEquals("[90061 G11 Small pumps]||1", shown(form, "mulmaterialgroup", "materialgroup", "level"));
        assertTrue(form.isVisible("products"));
        // Two chosen groups cannot be carried into the single field, so entering type mode clears
        // both.
        form.set("mulmaterialgroup", new Object[]{90061L, 90062L});
        form.set("onlymaterialtype", true);
        assertEquals("[]|", shown(form, "mulmaterialgroup", "materialgroup"));
    }

    @Test
    void pickersListWhatTheirFiltersAllowAndAskForWhatIsMissing() {
        FormHost form = FormHost.open(FORM);
        assertEquals("[90100; 90110]", ids(form.f7("org")));
        assertEquals("[90010]", ids(form.f7("costaccount")));
        assertEquals("[90040]", ids(form.f7("costcenter")));
        assertEquals("[1; 2]", ids(form.f7("baseperiod")));
        assertEquals("[1; 2]", ids(form.f7("cmpperiod")));
        assertEquals("[90050]", ids(form.f7("materialgrpstd")));
        // Product and group pickers stay shut until a standard is chosen, which gives the first
        // two tips.
        assertNull(form.f7("products"));
        assertNull(form.f7("mulmaterialgroup"));
        assertEquals("[90090; 90091; 90092]", ids(form.f7("subelements")));
        form.set("elements", new Object[]{90081L});
        // Choosing element 90081 narrows the sub-element picker to 90092.
        assertEquals("[90092]", ids(form.f7("subelements")));
        form.set("materialgrpstd", 90050L);
        assertEquals("[90501; 90502; 90503]", ids(form.f7("products")));
        assertEquals("[90060; 90061; 90062; 90063]", ids(form.f7("materialgroup")));
        // lastPicker is the single-group picker; it carries the org and standard as custom
        // parameters and is not opened by filter.
        assertEquals(Map.of("useOrgs", List.of(90100L), "groupStandard", 90050L), form.lastPicker().getCustomParams());
        assertFalse(form.lastPicker().isF7ClickByFilter());
        form.set("mulmaterialgroup", new Object[]{90062L});
        assertEquals("[90502]", ids(form.f7("products")));
        form.set("costaccount", null);
        assertNull(form.f7("baseperiod"));
        form.set("org", null);
        assertNull(form.f7("costaccount"));
        assertEquals(List.of("请先选择物料分类标准。", "请先选择物料分类标准。", "请先选择成本账簿。", "请先选择核算组织。"),
                form.tips());
    }

    @Test
    void queryIsRefusedWithoutRequiredValuesTooManyProductsOrABadLevel() {
        FormHost form = FormHost.open(FORM);
        // Three refusals add one tip each: missing required values, then two products against a
        // show count of 1, then level 21 outside 1 to 20.
        assertNull(form.query());
        form.set("materialgrpstd", 90050L);
        form.set("showcount", 1);
        form.set("products", new Object[]{90501L, 90502L});
        assertNull(form.query());
        form.set("onlymaterialtype", true);
        form.set("level", 21);
        assertNull(form.query());
        assertEquals(List.of("有必填内容未填写。", "产品选择数量不能超过展示数量。", "分类级次超出数值范围：0<级次≤20。"), form.tips());
    }

    @Test
    void queryShowsOneColumnGroupPerChosenProductWithUnitUseAndCost() {
        FormHost form = comparing();
        // The groups come out as 90501 then 90502 although they were chosen the other way round.
        // The column at index 12 is 90501's group of quantity, compare quantity, cost and compare
        // cost.
        form.set("products", new Object[]{90502L, 90501L});
        form.query();
        assertEquals("p90501 P01/Small pump|p90502 P02/Large pump", groups(form));
        assertEquals("[countp90501:qty unit=hidebaseunit width=150px, cmpcountp90501:qty unit=hidebaseunit width=150px,"
                + " costp90501:price currency=subcurrency width=150px, cmpcostp90501:price currency=subcurrency width=150px]",
                ((ReportColumnGroup) form.columns().get(12)).getChildren().toString());
        // Empty cells print as nothing, so 90502's compare columns leave double spaces in the E01
        // and E02 rows.
        assertEquals(List.of("E01 CNY 1.9 2.5 21.3 25 5  52 ", "E02 CNY 0 0 4 3 0  8 "),
                rows(form, "elemumber", "subcurrency", "countp90501", "cmpcountp90501", "costp90501", "cmpcostp90501",
                        "countp90502", "cmpcountp90502", "costp90502", "cmpcostp90502"));
    }

    @Test
    void withoutProductsTheGroupsProductsWithCompletedCostAreCompared() {
        FormHost form = comparing();
        // Without chosen products, the compared products come from groups 90062 and 90063. A show
        // count of 1 keeps only the first of them.
        form.set("mulmaterialgroup", new Object[]{90062L, 90063L});
        form.query();
        assertEquals("p90502 P02/Large pump|p90503 P03/Valve body", groups(form));
        form.set("showcount", 1);
        form.query();
        assertEquals("p90502 P02/Large pump", groups(form));
    }

    @Test
    void typeModeComparesTheGroupsAtTheLevelUnderTheChosenGroup() {
        FormHost form = comparing();
        // Type mode with no single group compares the level-1 groups 90060 and 90063. Choosing
        // 90060 at level 2 compares its child groups instead.
        form.set("onlymaterialtype", true);
        form.query();
        assertEquals("g90060 G1/Pumps|g90063 G2/Valves", groups(form));
        assertEquals(List.of("E01 2.52 2.5 27.44 25", "E02 0 0 4.8 3"),
                rows(form, "elemumber", "countg90060", "cmpcountg90060", "costg90060", "cmpcostg90060"));
        form.set("materialgroup", 90060L);
        form.set("level", 2);
        form.query();
        assertEquals("g90061 G11/Small pumps|g90062 G12/Large pumps", groups(form));
    }

    @Test
    void chosenElementsKeepTheCompletedQuantities() {
        FormHost form = comparing();
        form.set("elements", new Object[]{90081L});
        form.set("products", new Object[]{90501L});
        form.query();
        // Element 90081 leaves only row E02, and its costs 4 and 3 equal those of the unfiltered
        // query.
        assertEquals(List.of("E02 4 3"), rows(form, "elemumber", "costp90501", "cmpcostp90501"));
    }

    @Test
    void detailSwitchesShowMergedSubElementAndMaterialRowsWithTheirUnits() {
        FormHost form = comparing();
        form.set("isshowsubelement", true);
        form.query();
        // With sub-elements alone, all material columns are hidden and a repeated element prints
        // blank on the second sub-element row.
        assertEquals(List.of("material", "materialname", "modelnum", "modelunit", "convsubmatver", "convsubauxpty",
                "hidebaseunit", "subcurrency"), hidden(form));
        assertEquals(List.of("E01 SE01 Main material", " SE02 Auxiliary material", "E02 SE03 Wages"),
                rows(form, "elemumber", "subelement", "subelementname"));
        form.set("isshowmaterialdetail", true);
        form.set("products", new Object[]{90501L, 90503L});
        form.query();
        // With material detail on, only unit and currency stay hidden and each material gets its
        // own row under its sub-element.
        assertEquals(List.of("hidebaseunit", "subcurrency"), hidden(form));
        assertEquals(List.of("E01 SE01 R01 Steel sheet 2mm Kilogram   kg 1.5 2 0 0",
                        "  R02 Copper wire 0.5mm Metre V3 Red m 0 0 1 12",
                        " SE02 R02 Copper wire 0.5mm Metre   m 0.4 0.5 0 0", "E02 SE03        0 0 0 5"),
                rows(form, "elemumber", "subelement", "material", "materialname", "modelnum", "modelunit", "convsubmatver", "convsubauxpty",
                        "hidebaseunit", "countp90501", "cmpcountp90501", "countp90503", "costp90503"));
        form.set("isshowsubelement", false);
        form.query();
        // Sub-elements off also hides the sub-element columns, on top of the columns hidden in
        // plain mode.
        assertEquals(List.of("subelement", "subelementname", "material", "materialname", "modelnum", "modelunit",
                "convsubmatver", "convsubauxpty", "hidebaseunit", "subcurrency"), hidden(form));
    }

    @Test
    void exportNeedsThePermissionItemOnTheOrg() {
        FormHost form = FormHost.open(FORM);
        // Export passes on 90100; on 90110 the synchronous export is refused with exactly one
        // error.
        assertTrue(form.op("exportexcel"));
        form.set("org", 90110L);
        assertFalse(form.op("syncexportexcel"));
        assertEquals(List.of("无“产品单位成本对比表（横向）”的“引出”权限，请联系管理员。"), form.errors());
    }

    @Test
    void eachQueryWritesItsLogEntry() {
        FormHost form = comparing();
        form.query();
        // A query writes operation, form caption, form key, org 90100 and 7 as its first log
        // entry.
        assertEquals(List.of("查询", "产品单位成本对比表（横向）", FORM, 90100L, 7L),
                List.copyOf(form.logEntries().get(0).values()));
    }

    /** The form on its defaults, compared with period 1, under the classification standard. */
    private static FormHost comparing() {
        FormHost form = FormHost.open(FORM);
        // Compare period 1 against the default base period 2, and standard 90050 opens the product
        // and group pickers.
        form.set("cmpperiod", new Object[]{1L});
        form.set("materialgrpstd", 90050L);
        return form;
    }

    private static String shown(FormHost form, String... keys) {
        // Display.value renders each key's value, joined by "|", so an empty field leaves an empty
        // segment.
        return Stream.of(keys).map(k -> Display.value(form.value(k))).collect(Collectors.joining("|"));
    }

    private static String ids(List<DynamicObject> list) {
        // Primary keys joined by "; " inside brackets, in picker order.
        return list.stream().map(d -> String.valueOf(d.getPkValue())).collect(Collectors.joining("; ", "[", "]"));
    }

    private static String groups(FormHost form) {
        // Only column groups are listed, each as its field key and caption.
        return form.columns().stream().filter(c -> c instanceof ReportColumnGroup).map(c -> (ReportColumnGroup) c)
                .map(g -> g.getFieldKey() + " " + g.getCaption()).collect(Collectors.joining("|"));
    }

    private static List<String> rows(FormHost form, String... keys) {
        // Each row's cells are rendered by Display.cell and joined by single spaces, so blank
        // cells show as runs of spaces.
        return form.rows().stream()
                .map(r -> Stream.of(keys).map(k -> Display.cell(r.get(k))).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }
}
