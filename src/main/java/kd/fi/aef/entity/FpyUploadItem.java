/*
 * One file upload to the archive server: the archive, book, period and batch it belongs to, the
 * business type, the file name and content (base64 and MD5), and for the descriptor the bill-id
 * map. Units reuse one item and change only the fields that differ between uploads.
 */
package kd.fi.aef.entity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Map;

import kd.fi.aef.common.util.FpyOperateUtil;

/**
 * Mutable holder that FpyOperateUtil.toJson reads field by field; url is kept here but is not put
 * into the request body.
 */
public class FpyUploadItem {

    private String archivesCode;
    private String accountBookNo;
    private String accountBookName;
    private String period;
    private String batchCode;
    private int businessType;
    private String fileName;
    /**
     * Where the content was read from; not sent to the server.
     */
    private String url;
    private String institutionIssuesNo;
    private String institutionIssuesName;
    /**
     * setFileBytes fills this and fileMD5 from one array, while the two separate setters each
     * change only their own field.
     */
    private String filebase64;
    private String fileMD5;
    /**
     * Sent as-is under billidsMap; stays null unless set.
     */
    private Map<String, String> billidsMap;
    private String billType;
    private Long billId;

    /**
     * Leaves every reference field null and businessType 0.
     */
    public FpyUploadItem() {
    }

    public FpyUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period,
            String batchCode, int businessType, String fileName, String url) {
        this.archivesCode = archivesCode;
        this.accountBookNo = accountBookNo;
        this.accountBookName = accountBookName;
        this.period = period;
        this.batchCode = batchCode;
        this.businessType = businessType;
        this.fileName = fileName;
        this.url = url;
    }

    public FpyUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period,
            String batchCode, int businessType, String fileName, String url, String institutionIssuesNo,
            String institutionIssuesName) {
        // Chains to the eight-argument constructor; the institution fields stay null when that
        // constructor is used directly.
        this(archivesCode, accountBookNo, accountBookName, period, batchCode, businessType, fileName, url);
        this.institutionIssuesNo = institutionIssuesNo;
        this.institutionIssuesName = institutionIssuesName;
    }

    /**
     * Sets the content and, from the same bytes, its base64 form and MD5.
     */
    public void setFileBytes(byte[] fileBytes) {
        // Encoded before hashing; a null array throws NullPointerException here, before either
        // field changes.
        this.filebase64 = Base64.getEncoder().encodeToString(fileBytes);
        try {
            this.fileMD5 = FpyOperateUtil.fileMD5(fileBytes);
        } catch (IOException e) {
            // fileMD5 declares IOException only for a missing MD5 algorithm; it is rethrown
            // unchecked so this setter needs no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public String getArchivesCode() {
        return archivesCode;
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

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public int getBusinessType() {
        return businessType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public String getInstitutionIssuesName() {
        return institutionIssuesName;
    }

    public String getFilebase64() {
        return filebase64;
    }

    public void setFilebase64(String filebase64) {
        // Changes only the base64 text; fileMD5 keeps its old value.
        this.filebase64 = filebase64;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        // Changes only the hash; filebase64 keeps its old value.
        this.fileMD5 = fileMD5;
    }

    public Map<String, String> getBillidsMap() {
        return billidsMap;
    }

    public void setBillidsMap(Map<String, String> billidsMap) {
        this.billidsMap = billidsMap;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }
}
