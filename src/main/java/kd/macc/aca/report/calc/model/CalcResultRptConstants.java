/*
 * Shared column-name lists and field mappings for the calculation result report. The static block
 * fills the two maps once at class load, sending material and sub-material display columns to the
 * same three mat_ source columns.
 */
package kd.macc.aca.report.calc.model;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CalcResultRptConstants
{
  public static final List<String> ELEMENT_FIELDS = Arrays.asList(new String[] { "element", "subelement" });

  /**
   * In the sum-row sort, shown keys listed here are not ordered by their own value; costcenter is
   * still ordered by its costcenternumo column.
   */
  public static final List<String> ADD_NUM_FIELDS = Arrays.asList(new String[] { "costcenter", "material", "costobject", "productgroup", "submaterial", "element", "subelement" });

  public static final List<String> SUBITEM_FIELDS = Arrays.asList(new String[] { "element", "elementnumber", "subelement", "subelementnumber", "pdstartamount", "startadjamt", "pdcurramount", "pdsumamount", "yearpdsumamount", "pdendamount", "endadjamt", "currcomamount", "totalcomamount", "yeartotalcomamount" });

  public static final List<String> MAT_RELA_FIELDS = Arrays.asList(new String[] { "materialnumber", "modelnum", "unit" });
  public static final List<String> SUBMAT_RELA_FIELDS = Arrays.asList(new String[] { "submaterialnumber", "submatmodelnum", "submatunit" });
  public static final List<String> MAT_FIELDS = Arrays.asList(new String[] { "mat_number", "mat_modelnum", "mat_baseunit" });

  /**
   * Mutable maps that start empty and are filled by the static block below.
   */
  public static final Map<String, String> MAT_TOSOURCEFIELD_MAP = Maps.newHashMapWithExpectedSize(10);
  public static final Map<String, String> SUBMAT_TOSOURCEFIELD_MAP = Maps.newHashMapWithExpectedSize(10);

  public static final List<String> QTY_FIELDS = Arrays.asList(new String[] { "pdstartqty", "startadjqty", "pdcurrqty", "pdsumqty", "yearpdsumqty", "pdendqty", "endadjqty", "currcomqty", "totalcomqty", "yeartotalcomqty" });

  static
  {
    MAT_TOSOURCEFIELD_MAP.put("materialnumber", "mat_number");
    MAT_TOSOURCEFIELD_MAP.put("modelnum", "mat_modelnum");
    MAT_TOSOURCEFIELD_MAP.put("unit", "mat_baseunit");

    // Same source columns as the material map, keyed by the sub-material column names instead.
    SUBMAT_TOSOURCEFIELD_MAP.put("submaterialnumber", "mat_number");
    SUBMAT_TOSOURCEFIELD_MAP.put("submatmodelnum", "mat_modelnum");
    SUBMAT_TOSOURCEFIELD_MAP.put("submatunit", "mat_baseunit");
  }
}
