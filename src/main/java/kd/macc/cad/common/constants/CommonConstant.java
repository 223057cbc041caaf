package kd.macc.cad.common.constants;

/**
 * Constants shared by the cost reports.
 */
public class CommonConstant {

    /**
     * The id of the cost type of actual costing (app "aca"). The standard-cost comparison reports
     * (ProCostCmpAnalRptPlugin, ProCostBehaviorAnalRptPlugin) leave it out of their cost-type
     * pickers, which list the standard cost types to compare the actual cost with. A reserved id:
     * the data file gives the actual-cost cost type this id.
     */
    public static final Long ACA_COST_TYPE_ID = 1000L;
}
