/* Stand-in for the host form engine's operation status of a bill page. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
