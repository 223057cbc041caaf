/*
 * Drops rows whose current input and current completed quantity and amount are all null or zero.
 * Every other row in each group is passed on unchanged, with the source layout.
 */
package kd.macc.aca.report.realtime;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class RealTimeFilterFunction extends GroupReduceFunction {

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// 本期投入与本期完工的数量、金额都为空或0时，不显示
		
		Iterator<RowX> iterator = rows.iterator();
		while(iterator.hasNext()) {
			RowX row = iterator.next();
			// The four field indexes are looked up again for every row.
			BigDecimal pdcurrqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdcurrqty"));
			BigDecimal pdcurramount = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdcurramount"));
			BigDecimal currcomqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("currcomqty"));
			BigDecimal currcomamount = row.getBigDecimal(sourceRowMeta.getFieldIndex("currcomamount"));
			// A row is kept if any of the four values is non-zero. For example, pdcurrqty 0,
			// pdcurramount null and currcomqty 3 keeps the row.
			if(isEmpty(pdcurrqty) && isEmpty(pdcurramount) && isEmpty(currcomqty) && isEmpty(currcomamount) ) {
				continue;
			}
			collector.collect(row);
		}
		
	}
	
	private boolean isEmpty(BigDecimal value) {
		// compareTo ignores scale, so 0.00 counts as zero here, whereas BigDecimal.equals would
		// treat it as different from ZERO.
		if(value == null || BigDecimal.ZERO.compareTo(value) == 0 ) {
			return true;
		}
		return false;
	}

}
