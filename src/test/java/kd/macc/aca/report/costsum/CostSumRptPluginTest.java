/*
 * Drives the horizontal cost-sum query form "aca_costsumquerynew" through FormHost against a JSON
 * fixture that is reloaded before each test. The tests cover its common filter grid, opening
 * defaults, picker lists, cascading resets, query validation, the CostSumParam passed to the
 * query, export permission and query logging. Every test starts from a freshly opened form, so
 * values set in one test never reach another. Tips, errors and log entries build up on the host
 * and are compared as ordered lists, so the order of calls inside a test matters. The param helper
 * reads the custom parameter that the most recent query stored.
 */
package kd.macc.aca.report.costsum;

import static kd.macc.aca.report.ReportTests.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

class CostSumRptPluginTest {

    /**
     * NO_ORG is the tip a picker gives while the org is empty, and PERIOD_ORDER is the tip for an
     * end period before the start period.
     */
    private static final String NO_ORG = "请先选择核算组织。";
    private static final String PERIOD_ORDER = "结束期间要大于等于开始期间。";
    /**
     * Id the fixture makes the default material group standard; the defaults test and the picker
     * test compare against it.
     */
    private static final long DEFAULT_STD = 730148448254487552L;

    private FormHost form;

    @BeforeEach
    void open() {
        DataStore.load("src/test/resources/aca_costsumquerynew.json");
        form = FormHost.open("aca_costsumquerynew");
    }

    @Test
    void theCommonFilterGridKeepsFiveFieldsAndItsPickersFollowTheOrg() {
        FilterGrid grid = form.view().getControl("commonfs");
        // The grid must keep exactly these five columns in this order, compared by their fieldName
        // entries.
        assertEquals(List.of("costcenter.number", "costobject.number", "material.number", "matversion.number", "auxpty.number"),
                grid.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList()));
        assertEquals(List.of(30L, 31L), ids(form.f7("costcenter.number")));
        assertEquals(List.of(40L, 42L), ids(form.f7("costobject.number")));
        // Clearing the org widens both pickers: with org 100 they leave out 32 and 43, and with no
        // org they list every record.
        form.set("org", null);
        assertEquals(List.of(30L, 31L, 32L), ids(form.f7("costcenter.number")));
        assertEquals(List.of(40L, 42L, 43L), ids(form.f7("costobject.number")));
    }

    @Test
    void openingDefaultsTheOrgItsAccountCurrentPeriodAndCurrency() {
        // Expected defaults in order: org 100, its account 10, start and end both on the current
        // period 2, currency 5, then the default standard.
        assertEquals(List.of(100L, 10L, 2L, 2L, 5L, DEFAULT_STD), ids(List.of(form.value("org"), form.value("costaccount"),
                form.value("startperiod"), form.value("endperiod"), form.value("currency"), form.value("materialgrpstd"))));
        // With request context entry "7" set to 400L, a newly opened form gets no default org.
        RequestContext.set("7", 400L);
        assertNull(FormHost.open("aca_costsumquerynew").value("org"));
    }

    @Test
    void openingWithCustParamTakesItsOrgAndAccountAndSearches() {
        // The custparam JSON overrides the default org and account, and the periods then follow
        // account 12 (1 and 1). Opening this way also runs one query, which gives one row and one
        // log entry.
        FormHost opened = FormHost.open("aca_costsumquerynew", Map.of("custparam", "{\"orgId\":300,\"costAccountId\":12}"));
        assertEquals(List.of(300L, 12L, 1L, 1L), ids(List.of(opened.value("org"), opened.value("costaccount"),
                opened.value("startperiod"), opened.value("endperiod"))));
        assertEquals(1, opened.rows().size());
        assertEquals(1, opened.logEntries().size());
        // No material was picked on open, so the param carries an empty material list rather than
        // every material.
        assertEquals(List.of(), param(opened).getMaterialIds());
    }

    @Test
    void pickersStayShutWithATipUntilTheFieldTheyNeedIsSet() {
        form.set("org", null);
        // Each of these pickers returns null once the org is cleared, and each refusal adds a tip.
        for (String key : new String[]{"costaccount", "mulcostcenter", "mulcostobject", "materialgrpstd", "mulmaterialgroup",
                "mulmaterial", "submaterialf", "startperiod", "endperiod"}) {
            assertNull(form.f7(key), key);
        }
        // With the standard cleared, the group picker stays shut even though the org checks have
        // already been made.
        form.set("materialgrpstd", null);
        assertNull(form.f7("mulmaterialgroup"));
        // Tips follow call order: the first seven pickers need the org, the start period asks for
        // the cost account, the end period asks for the start period, and the group picker asks
        // for the standard.
        assertEquals(List.of(NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG, NO_ORG, "请先选择成本账簿。", "请先选择开始期间。",
                "请先选择物料分类标准。"), form.tips());
    }

    @Test
    void pickersListWhatTheOrgAccountPeriodsAndStandardAllow() {
        assertEquals(List.of(100L, 101L, 300L), ids(form.f7("org")));
        assertEquals(List.of(10L, 11L), ids(form.f7("costaccount")));
        assertEquals(List.of(30L, 31L), ids(form.f7("mulcostcenter")));
        // Picking cost center 31 narrows the cost object picker to objects under it, which is only
        // 42.
        form.set("mulcostcenter", new Object[]{31L});
        assertEquals(List.of(42L), ids(form.f7("mulcostobject")));
        assertEquals(List.of(2L, 3L), ids(form.f7("startperiod")));
        // With start period 3, the end picker drops the earlier period 2.
        form.set("startperiod", 3L);
        assertEquals(List.of(3L), ids(form.f7("endperiod")));
        assertEquals(List.of(DEFAULT_STD, 501L), ids(form.f7("materialgrpstd")));
        assertEquals(List.of(513L), ids(form.f7("mulmaterialgroup")));
        // The group picker receives the filter org as useOrgs and the current standard as
        // groupStandard.
        assertEquals(Map.of("useOrgs", List.of(100L), "groupStandard", DEFAULT_STD), form.lastPicker().getCustomParams());
        assertEquals(List.of(500L, 501L, 502L), ids(form.f7("mulmaterial")));
        form.set("materialgrpstd", 501L);
        form.set("mulmaterialgroup", new Object[]{511L});
        // Under standard 501 with group 511 picked, the material picker narrows to 500 and 501.
        assertEquals(List.of(500L, 501L), ids(form.f7("mulmaterial")));
        // The sub-material picker ignores the group and still lists all three materials.
        assertEquals(List.of(500L, 501L, 502L), ids(form.f7("submaterialf")));
        form.set("materialgrpstd", null);
        // Clearing the standard removes the group restriction from the material picker.
        assertEquals(List.of(500L, 501L, 502L), ids(form.f7("mulmaterial")));
    }

    @Test
    void changesResetWhatDependsOnThem() {
        form.set("mulcostcenter", new Object[]{30L});
        form.set("mulcostobject", new Object[]{40L});
        // Switching to org 300 loads its account 12 and period 1, empties the currency, and clears
        // the cost centers and objects picked under org 100.
        form.set("org", 300L);
        assertEquals(List.of(12L, 1L, 1L), ids(List.of(form.value("costaccount"), form.value("startperiod"), form.value("endperiod"))));
        assertNull(form.value("currency"));
        assertEquals(List.of(), ids(form.value("mulcostcenter")));
        assertEquals(List.of(), ids(form.value("mulcostobject")));
        form.set("costaccount", 10L);
        // Setting account 10 again restores periods 2 and 2 and currency 5.
        assertEquals(List.of(2L, 2L, 5L), ids(List.of(form.value("startperiod"), form.value("endperiod"), form.value("currency"))));
        form.set("startperiod", 3L);
        // Moving the start past the end pulls the end up to the start, 3.
        assertEquals(List.of(3L), ids(form.value("endperiod")));
        form.set("endperiod", 2L);
        // An end before the start is kept as entered but raises the order tip; the query check
        // later refuses it.
        assertEquals(List.of(2L), ids(form.value("endperiod")));
        assertEquals(List.of(PERIOD_ORDER), form.tips());
        form.set("materialgrpstd", 501L);
        form.set("mulmaterialgroup", new Object[]{511L});
        form.set("mulmaterial", new Object[]{500L});
        form.set("mulmaterialgroup", new Object[]{512L});
        // Changing the group clears the materials that were picked under the previous group.
        assertEquals(List.of(), ids(form.value("mulmaterial")));
        form.set("materialgrpstd", DEFAULT_STD);
        // Changing the standard clears the groups picked under the old one.
        assertEquals(List.of(), ids(form.value("mulmaterialgroup")));
    }

    @Test
    void queryRefusesMissingFieldsAndAnEndBeforeTheStart() {
        form.set("materialgrpstd", null);
        assertNull(form.query());
        form.set("materialgrpstd", 501L);
        form.set("startperiod", 3L);
        form.set("endperiod", 2L);
        assertNull(form.query());
        // The first tip comes from the empty standard. The order tip appears twice: once when the
        // end is set and again when the query rejects the range.
        assertEquals(List.of("有必填内容未填写。", PERIOD_ORDER, PERIOD_ORDER), form.tips());
    }

    @Test
    void aGoodQueryHandsItsParamToTheQuery() {
        form.set("startperiod", 1L);
        form.set("endperiod", 3L);
        form.set("mulcostcenter", new Object[]{30L, 31L});
        form.set("mulcostobject", new Object[]{40L});
        form.set("materialgrpstd", 501L);
        form.set("mulmaterialgroup", new Object[]{511L});
        form.set("mulmaterial", new Object[]{502L});
        form.set("submaterialf", new Object[]{501L});
        form.set("reportcontent", "B");
        assertEquals(1, form.query().size());
        CostSumParam p = param(form);
        assertEquals(List.of(100L, 10L, 5L, 501L), List.of(p.getOrgId(), p.getCostAccountId(), p.getCurrencyId(), p.getMaterialGrpStdId()));
        // The period range 1 to 3 is expanded into every period id between start and end.
        assertEquals(List.of(1L, 2L, 3L), p.getPeriodIds());
        // With group 511 set, the param's materials are that group's 500 and 501, not the picked
        // 502.
        assertEquals(List.of(List.of(30L, 31L), List.of(40L), List.of(511L), List.of(500L, 501L), List.of(501L)), List.of(
                p.getCostCenterId(), p.getCostObjectIds(), p.getMulMaterialGroupId(), p.getMaterialIds(), p.getSubMaterialIds()));
        assertEquals("B", p.getReportContent());
        // With showcount untouched, the param carries 50.
        assertEquals(50, p.getShowCount());
        form.set("mulmaterialgroup", null);
        form.set("mulmaterial", new Object[]{502L});
        form.set("showcount", 20);
        form.query();
        // With no group, the param holds exactly the picked material.
        assertEquals(List.of(502L), param(form).getMaterialIds());
        assertEquals(20, param(form).getShowCount());
        form.set("mulmaterial", null);
        form.query();
        // With neither group nor material picked, the param lists every material the picker
        // offers.
        assertEquals(List.of(500L, 501L, 502L), param(form).getMaterialIds());
    }

    @Test
    void exportNeedsThePermissionOnTheOrgAndEachQueryIsLogged() {
        assertTrue(form.op("exportexcel"));
        form.set("org", 101L);
        // Org 101 lacks the export permission, so the sync export is refused and the error below
        // is raised.
        assertFalse(form.op("syncexportexcel"));
        assertEquals(List.of("无“成本计算单（横表）”的“引出”权限，请联系管理员。"), form.errors());
        form.set("org", 100L);
        form.query();
        // Log values in order are the operation, the report title, "aca_prosumcostquery" (not the
        // opened form key), the org and 7L. Index 0 is this query, because the export ops before
        // it write no log.
        assertEquals(List.of("查询", "成本计算单（横向）查询", "aca_prosumcostquery", 100L, 7L),
                List.copyOf(form.logEntries().get(0).values()));
    }

    /**
     * Reads the param the last query stored under CostSumParam's class name, so it shows only the
     * most recent query.
     */
    private static CostSumParam param(FormHost host) {
        return (CostSumParam) host.lastQueryParam().getCustomParam().get(CostSumParam.class.getName());
    }
}
