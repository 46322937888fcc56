/*
 * One record chosen for archiving (bill, voucher or fixed-asset card) as a provider loads it: ids,
 * number, organisation, book, period, date and the archive attribute values by key. A missing
 * period id is kept as 0.
 */
package kd.fi.aef.logic.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain mutable bean for one record a provider loads for archiving. The provider fills it
 * through the setters. ArchiveRecordUtils then reads the id, number, org and period number to
 * build the archive record, and the FPY document handler reads the id, number and attribute map to
 * build descriptor rows.
 */
public class Bill {

    /**
     * The key every later lookup uses: the handler matches it against the context's ids still to
     * archive and uses it to look up the bill's file, attachments, image numbers and changed
     * source bills.
     */
    private Long billId;
    private String billNo;
    private Long orgId;
    private String orgNo;
    private String orgName;
    private String bookNumber;
    private String bookName;
    private Long bookTypeId;
    private String institutionIssuesNo;
    private String institutionIssuesName;
    /**
     * Starts at 0 rather than null, so a bill whose period is never set reads the same as one set
     * to null.
     */
    private Long periodId = 0L;
    /**
     * When non-empty, this becomes the record's filing period. When null or empty,
     * ArchiveRecordUtils falls back to the bill date in short form.
     */
    private String periodNumber;
    private Date date;
    private String desc;
    /**
     * Archive attribute values, each written as one descriptor column. The handler writes a null
     * value as "" and any other value through String.valueOf, so a value of 12 becomes "12".
     */
    private Map<String, Object> field2ValueMap = new HashMap<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNo() {
        return orgNo;
    }

    public void setOrgNo(String orgNo) {
        this.orgNo = orgNo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public void setInstitutionIssuesNo(String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
    }

    public void setInstitutionIssuesName(String institutionIssuesName) {
        this.institutionIssuesName = institutionIssuesName;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        // A row without a period gives 0, which the card loader reads as "no period".
        this.periodId = periodId == null ? 0L : periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, Object> getField2ValueMap() {
        return field2ValueMap;
    }

    /**
     * Replaces the map instead of copying into it. The handler iterates the map directly, so a map
     * must be passed rather than null.
     */
    public void setField2ValueMap(Map<String, Object> field2ValueMap) {
        this.field2ValueMap = field2ValueMap;
    }
}
