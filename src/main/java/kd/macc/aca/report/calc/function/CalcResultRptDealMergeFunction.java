/*
 * Pairs each group's detail rows with the group's final-result row (type "finalResult") and copies
 * the final quantities into the details' "pro" reference columns. When the group holds only a
 * final result, that row is either dropped (when isFilterDetail is set) or emitted with its
 * quantities moved into the reference columns and the originals set to zero. Only rows not marked
 * as final results are emitted when details exist.
 */
package kd.macc.aca.report.calc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 用最终结果的数量给明细的参考数量赋值
 */
public class CalcResultRptDealMergeFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private List<String> qtyFields = null;
    /**
     * When true, groups that contain no detail rows produce no output at all.
     */
    private boolean isFilterDetail;

    public CalcResultRptDealMergeFunction(List<String> qtyFields, boolean isFilterDetail) {
        this.qtyFields = qtyFields;
        this.isFilterDetail = isFilterDetail;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> collectRows = Lists.newArrayList();
        RowX comRow = null;
        // 一个组按照类型区分，返回对应的明细和最终结果
        for (RowX row : iterable) {
            String type = row.getString(sourceRowMeta.getFieldIndex("type"));
            if ("finalResult".equals(type)) {
                // 最终结果
                comRow = row;
            } else {
                collectRows.add(row);
            }
        }
        // Without a final-result row, the details pass through with their reference quantities
        // unchanged.
        if (comRow != null) {
            for (RowX row : collectRows) {
                // 给明细的参考数量赋值
                setProQty(row, comRow);
            }
        }

        // This test also covers groups that have no final result, but since a group cannot be
        // empty, such a group always has details.
        if (isFilterDetail && collectRows.isEmpty()) {
            // 过滤明细时，只有最终结果的组不返回
            return;
        }

        if (collectRows.isEmpty() && comRow !=null) {
            // 没有明细时，返回最终结果本身
            setProQty(comRow,comRow);
            // 初始化为0
            clearQtyVal(comRow);
            collectRows.add(comRow);
        }

        for (RowX row : collectRows) {
            collector.collect(row);
        }
    }

    /**
     * 处理期末参考数量
     */
    private void setProQty(RowX row, RowX comRow) {
        for (String field : qtyFields) {
            String proField = "pro" + field;
            int index = sourceRowMeta.getFieldIndex(field, false);
            int sindex = sourceRowMeta.getFieldIndex(proField, false);
            if (index >= 0 && sindex >= 0) {
                // For example, a final currcomqty of 40 is written into the detail's
                // procurrcomqty. The detail's own currcomqty is left untouched.
                row.set(sindex, comRow.get(index));
            }
        }
    }

    /**
     * 将数量字段设置为0
     */
    private void clearQtyVal(RowX row) {
        for (String field : qtyFields) {
            int index = sourceRowMeta.getFieldIndex(field, false);
            if (index >= 0) {
                row.set(index, BigDecimal.ZERO);
            }
        }
    }

}
