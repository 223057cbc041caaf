/*
 * Rewrites each row's matresource name and number columns according to its data type and deal
 * type, and blanks some figures on detail rows. Rows of type finalResult, and detail rows with
 * deal type "2", take the product name and number. Other detail rows take the material name and
 * number when submaterial is set, and their ending and completed quantity and amount are set to
 * null. Rows of any other data type pass through unchanged.
 */
package kd.macc.aca.report.realtime;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RealTimeEndDealFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        // The output keeps the source layout, so every field read or written by index must already
        // exist in the source rows.
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX rowx) {
        // Field indexes are looked up again for each row.
        int dealTypeIndex = getSourceRowMeta().getFieldIndex("dealtype");
        int submaterialIndex = getSourceRowMeta().getFieldIndex("submaterial");
        int matresourceIndex = getSourceRowMeta().getFieldIndex("matresource");
        int matresourcenumberIndex = getSourceRowMeta().getFieldIndex("matresourcenumber");
        int datatypeIndex = getSourceRowMeta().getFieldIndex("datatype");
        int productnameIndex = getSourceRowMeta().getFieldIndex("productname");
        int productnumberIndex = getSourceRowMeta().getFieldIndex("productnumber");
        int pdendqtyIndex = getSourceRowMeta().getFieldIndex("pdendqty");
        int pdendamountIndex = getSourceRowMeta().getFieldIndex("pdendamount");
        int currcomqtyIndex = getSourceRowMeta().getFieldIndex("currcomqty");
        int currcomamountIndex = getSourceRowMeta().getFieldIndex("currcomamount");
        
        Long submaterial = rowx.getLong(submaterialIndex);
        String dealType = rowx.getString(dealTypeIndex);
        String dataType = rowx.getString(datatypeIndex);
        // Any data type other than detail or finalResult falls through with the row unchanged.
        if("detail".equals(dataType)) {
	        if("2".equals(dealType)) {
	        	rowx.set(matresourceIndex, rowx.getString(productnameIndex));
		        rowx.set(matresourcenumberIndex, rowx.getString(productnumberIndex));
	        }else {
	        	// If submaterial is empty according to CadEmptyUtils, the matresource columns keep
	        	// their incoming values, but the figures below are still cleared.
	        	if(!CadEmptyUtils.isEmpty(submaterial)) {  // 原材料
	        		int matnameIndex = getSourceRowMeta().getFieldIndex("matname");
	        		rowx.set(matresourceIndex, rowx.getString(matnameIndex));
	        		int matnumberIndex = getSourceRowMeta().getFieldIndex("matnumber");
	        		rowx.set(matresourcenumberIndex, rowx.getString(matnumberIndex));
	        	}
	        	
	        	// 明细行的期末及本期完工数据置空
	        	rowx.set(pdendqtyIndex, null);
	        	rowx.set(pdendamountIndex, null);
	        	rowx.set(currcomqtyIndex, null);
	        	rowx.set(currcomamountIndex, null);
	        	
	        }
        }else if("finalResult".equals(dataType)){
        	rowx.set(matresourceIndex, rowx.getString(productnameIndex));
	        rowx.set(matresourcenumberIndex, rowx.getString(productnumberIndex));
        }
		// Returns the same row object, now changed in place.
		return rowx;
	}
    


}
