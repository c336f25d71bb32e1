/* Stand-in for the host's description of a list's operation column. */
package kd.bos.list.column;

public final class ListOperationColumnDesc {
}
