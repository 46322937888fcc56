/*
 * The print template that applies to one bill: the template id and the print type.
 */
package kd.fi.aef.entity;

public class PrintIdandType {

    private final String printId;
    private final int printType;

    public PrintIdandType(String printId, int printType) {
        this.printId = printId;
        this.printType = printType;
    }

    public String getPrintId() {
        return printId;
    }

    public int getPrintType() {
        return printType;
    }
}
