package kd.tdc.talp.formplugin.formservice;

/**
 * 批量出入池单终止，与单人出入池单相同
 */
public class BTerminationBillService extends TerminationBillService {
}
