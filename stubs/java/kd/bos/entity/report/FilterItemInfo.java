// Stand-in for the platform's kd.bos.entity.report.FilterItemInfo.
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private final Object value;
    private final String compareType;

    FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }
}
