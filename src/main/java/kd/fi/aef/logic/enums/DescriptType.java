/*
 * The kinds of descriptor file a document-server handler builds: business bills, ledgers (general
 * and subsidiary) and the fixed-asset card list report.
 */
package kd.fi.aef.logic.enums;

public enum DescriptType {
    COMMON_BILL,
    SUBSIDIARY_LEDGER,
    FA_RPT_CARD
}
