package kd.macc.aca.report.inout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.DataStore;

class InputOutputRptQueryTest {

    private static final String COLUMNS = "period,manuorg,costcenter,costobject,cobillno,productnum,startnum,"
            + "startchangenum,currentinput,currentfinish,endproductchange,pdendqty,checknum,profitnum,finadjustqty,fincheckqty";

    @BeforeEach
    void load() {
        DataStore.load("src/test/resources/inout.json");
    }

    @Test
    void twoPeriodsJoinTheFourSourcesWithSavedCheckAndOrder() throws Throwable {
        assertEquals(Arrays.asList(
                "2|200|30|41|CO-41|501|0|0|0|3|0|-3|-3|0|null|3",
                "2|200|30|40|CO-40|500|10|2|5|7|-1|10|8|-1|1|8",
                "2|201|31|42|CO-42|502|7|0|4|0|0|11|11|0|null|0",
                "1|200|30|40|CO-40|500|0|0|10|0|0|10|10|0|null|0"),
                query(null, null, 1L, 2L));
    }

    @Test
    void chosenManufacturingOrgLimitsEverySourceWithTheOpeningQuantity() throws Throwable {
        assertEquals(Arrays.asList(
                "2|200|30|41|CO-41|501|0|0|0|3|0|-3|-3|0|null|3",
                "2|200|30|40|CO-40|500|10|2|5|7|-1|10|8|-1|1|8"),
                query(200L, null, 2L));
    }

    @Test
    void chosenCostObjectBringsItsJointAndByProducts() throws Throwable {
        List<String> rows = query(null, 40L, 2L);
        assertEquals(2, rows.size());
        assertEquals("41", rows.get(0).split("\\|")[3]);
        assertEquals("40", rows.get(1).split("\\|")[3]);
    }

    @Test
    void singleFactoryOrgKeysRowsOnManuorgZeroAndIgnoresAChosenOne() throws Throwable {
        DataStore.docs("bos_org").get(0).put("enablemultifactory", false);
        assertEquals(Arrays.asList(
                "2|0|30|41|CO-41|501|0|0|0|3|0|-3|-3|0|null|3",
                "2|0|30|40|CO-40|500|10|2|5|7|-1|10|9|0|null|7",
                "2|0|31|42|CO-42|502|7|0|4|0|0|11|11|0|null|0"),
                query(200L, null, 2L));
    }

    @Test
    void noPeriodWithDatesGivesNoResult() throws Throwable {
        assertNull(new InputOutputRptQuery().query(param(null, null, 9L), null));
    }

    private List<String> query(Long manuorg, Long costObject, Long... periods) throws Throwable {
        DataSet result = new InputOutputRptQuery().query(param(manuorg, costObject, periods), null);
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            StringBuilder text = new StringBuilder();
            for (String column : COLUMNS.split(",")) {
                Object value = row.get(column);
                text.append(text.length() == 0 ? "" : "|")
                        .append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static ReportQueryParam param(Long manuorg, Long costObject, Long... periods) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", DataStore.find("bos_org", 100L), "=");
        filter.addFilterItem("costaccount", new DynamicObject(Map.of("id", 10L)), "=");
        filter.addFilterItem("manuorgf", manuorg == null ? null : DataStore.find("bos_org", manuorg), "=");
        DynamicObjectCollection periodObjects = new DynamicObjectCollection();
        for (Long period : periods) {
            periodObjects.add(DataStore.find("bd_period", period));
        }
        filter.addFilterItem("mulperiod", periodObjects, "in");
        filter.addFilterItem("costobjectf", costObject == null ? null
                : new DynamicObjectCollection(List.of(DataStore.find("cad_costobject", costObject))), "in");
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }
}
