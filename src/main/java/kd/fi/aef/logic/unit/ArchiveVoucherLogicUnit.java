/*
 * The voucher logic unit, named only as a parameter type of DataProvider.initProvider.
 */
package kd.fi.aef.logic.unit;

public class ArchiveVoucherLogicUnit {
}
