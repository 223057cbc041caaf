/*
 * Overwrites target columns with the values of their mapped source columns on each row. For each
 * name in fields, fieldToSourceMap supplies the source column name. The copy happens only when the
 * target exists, a mapping exists, and the source exists in the row metadata; otherwise that
 * target keeps its value.
 */
package kd.macc.aca.report.calc.function;

import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CommonSetMatFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Target column names, processed in list order.
     */
    private List<String> fields;
    /**
     * Maps a target column name to the source column whose value it receives. Targets without an
     * entry are skipped.
     */
    private Map<String,String> fieldToSourceMap ;
    public CommonSetMatFunction(List<String> fields, Map<String, String> fieldToSourceMap) {
        this.fields = fields;
        this.fieldToSourceMap = fieldToSourceMap;
    }
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        for (String key : fields) {
            int index = sourceRowMeta.getFieldIndex(key, false);
            if (index < 0) {
                continue;
            }
            //然后通过key获取原始字段名
            String sourceKey = fieldToSourceMap.get(key);
            if (sourceKey == null) {
                continue;
            }

            // If a source is itself an earlier target, it supplies the value already copied into
            // it during this same call, because the list is processed in order.
            int sindex = sourceRowMeta.getFieldIndex(sourceKey, false);
            if (sindex < 0) {
                continue;
            }
            //给目标字段赋值为原始字段的值
            row.set(index, row.get(sindex));
        }
        return row;
    }
}
