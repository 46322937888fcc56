/*
 * What the ledger units (general and subsidiary) leave for their descriptor: the book, period and
 * institution values, account names and numbers by id, one descriptor row per archived account,
 * the names of the descriptor, the last file's upload item and the operation flag.
 */
package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.aef.logic.model.FileUploadItem;

/**
 * Scalar fields start null and are replaced by their setters; the two account maps and the
 * descriptor rows are created empty once and are final, so producers fill them through their
 * getters and a reader never gets null for them.
 */
public class SubledgerOutputData {

    private String institutionIssuesNo;
    private String institutionIssuesName;
    private String periodName;
    private String periodNumber;
    private String accountBookNo;
    private String accountBookName;
    /**
     * Both maps are keyed by account id; putting the same id twice keeps only the later value, so
     * each account has one name and one number.
     */
    private final Map<Long, String> accountIdAndName = new HashMap<>();
    private final Map<Long, String> accountIdAndNumber = new HashMap<>();
    /**
     * Each element is one descriptor row of string key/value pairs; the ArrayList keeps insertion
     * order, so rows come out in the order the accounts were added.
     */
    private final List<Map<String, String>> xmlInfos = new ArrayList<>();
    private String billName;
    private String xmlDesc;
    private String xmlFileDesc;
    /**
     * Holds a single item; each set replaces the one before, so after a run only the last file set
     * remains.
     */
    private FileUploadItem fileUploadItem;
    private String flag;

    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public void setInstitutionIssuesNo(String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
    }

    public String getInstitutionIssuesName() {
        return institutionIssuesName;
    }

    public void setInstitutionIssuesName(String institutionIssuesName) {
        this.institutionIssuesName = institutionIssuesName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(String accountBookNo) {
        this.accountBookNo = accountBookNo;
    }

    public String getAccountBookName() {
        return accountBookName;
    }

    public void setAccountBookName(String accountBookName) {
        this.accountBookName = accountBookName;
    }

    /**
     * Returns the live map, not a copy; there is no setter, so entries are put straight into the
     * result.
     */
    public Map<Long, String> getAccountIdAndName() {
        return accountIdAndName;
    }

    public Map<Long, String> getAccountIdAndNumber() {
        return accountIdAndNumber;
    }

    /**
     * Returns the live list: adding to the result is the only way rows get in.
     */
    public List<Map<String, String>> getXmlInfos() {
        return xmlInfos;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getXmlDesc() {
        return xmlDesc;
    }

    public void setXmlDesc(String xmlDesc) {
        this.xmlDesc = xmlDesc;
    }

    public String getXmlFileDesc() {
        return xmlFileDesc;
    }

    public void setXmlFileDesc(String xmlFileDesc) {
        this.xmlFileDesc = xmlFileDesc;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
