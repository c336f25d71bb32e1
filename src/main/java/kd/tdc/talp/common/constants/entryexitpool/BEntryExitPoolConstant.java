package kd.tdc.talp.common.constants.entryexitpool;

/**
 * 批量出入池单常量
 */
public interface BEntryExitPoolConstant {
}
