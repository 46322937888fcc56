/*
 * One entry of the archive scheme's print-template list (JSON {"templateNumber":..,"printType":..}).
 */
package kd.fi.aef.entity;

/**
 * Mutable bean filled through its setters from a scheme list entry; printType stays 0 when a
 * parsed entry omits it.
 */
public class PrintTemplate {

    private String templateNumber;
    private int printType;

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }
}
