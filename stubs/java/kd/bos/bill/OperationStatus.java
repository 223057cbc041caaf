// Stand-in for the platform's kd.bos.bill.OperationStatus.
package kd.bos.bill;

public enum OperationStatus {
    EDIT
}
