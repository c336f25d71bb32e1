package kd.tdc.talp.common.constants.entryexitpool;

/**
 * 出入池单常量
 */
public interface EntryExitPoolConstant {
}
