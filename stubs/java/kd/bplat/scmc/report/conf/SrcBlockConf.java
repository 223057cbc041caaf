// Stand-in for the platform's kd.bplat.scmc.report.conf.SrcBlockConf: a source block, an entity and the path of each column in it.
package kd.bplat.scmc.report.conf;

import java.util.Map;

public class SrcBlockConf {
    private final String entity;
    private final Map<String, String> cols;

    public SrcBlockConf(String entity, Map<String, String> cols) {
        this.entity = entity;
        this.cols = cols;
    }

    public String getEntity() {
        return entity;
    }

    /** Column -> its path in the entity; a shown column the block lacks is queried as null. */
    public Map<String, String> getCols() {
        return cols;
    }
}
