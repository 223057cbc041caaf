// Stand-in for the platform's kd.bplat.scmc.report.conf.ReportConf: a report's handler, key and quantity columns and source blocks.
package kd.bplat.scmc.report.conf;

import java.util.List;
import java.util.Map;

public class ReportConf {
    private final String handler;
    private final List<BigTableColConf> bigTableColConf;
    private final Map<String, String> qtyCols;
    private final List<SrcBlockConf> blocks;

    public ReportConf(String handler, List<BigTableColConf> bigTableColConf, Map<String, String> qtyCols,
                      List<SrcBlockConf> blocks) {
        this.handler = handler;
        this.bigTableColConf = bigTableColConf;
        this.qtyCols = qtyCols;
        this.blocks = blocks;
    }

    /** The IReportDataHandle class name. */
    public String getHandler() {
        return handler;
    }

    /** The key columns in configured order. */
    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

    /** The quantity columns in configured order, each with its column type (qty, amount, price, ...). */
    public Map<String, String> getQtyCols() {
        return qtyCols;
    }

    public List<SrcBlockConf> getBlocks() {
        return blocks;
    }
}
