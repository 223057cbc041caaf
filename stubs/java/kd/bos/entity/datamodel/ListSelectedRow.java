// Stand-in for the platform's kd.bos.entity.datamodel.ListSelectedRow.
package kd.bos.entity.datamodel;

/** One row picked in a list. */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String billNo;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public String toString() {
        return billNo == null ? String.valueOf(primaryKeyValue) : primaryKeyValue + " " + billNo;
    }
}
