/*
 * Field names of the bills that are archived.
 */
package kd.fi.aef.helper;

public class QueryFinanceBillHelper {

    /**
     * The bill-number field; every archived bill type keeps its number in billno.
     */
    public static String getBillNo(String billType) {
        return "billno";
    }
}
