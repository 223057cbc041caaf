// Stand-in for the platform's kd.bplat.scmc.report.conf.BigTableColConf: one key column of a report's big table.
package kd.bplat.scmc.report.conf;

public class BigTableColConf {
    private final String col;

    public BigTableColConf(String col) {
        this.col = col;
    }

    public String getCol() {
        return col;
    }
}
