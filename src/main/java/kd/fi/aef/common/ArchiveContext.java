/*
 * The archive context the host hands to a logic unit: the bill type and ids chosen on the archive
 * page, the organisation, period and book, the archive scheme, print settings and the archive or
 * reversal mode ("1" archive, "2" reverse). A plain bean, so JSON can build it.
 */
package kd.fi.aef.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A mutable bean with a no-argument constructor and a getter and setter for every field, so a JSON
 * binder can fill it by property name; any field the JSON leaves out keeps the initial value
 * declared below.
 */
public class ArchiveContext {

    private String billType;
    /**
     * Starts as an empty set rather than null, so a context whose JSON has no ids still yields an
     * empty set; setIds can still replace it with null.
     */
    private Set<Long> ids = new HashSet<>();
    /**
     * Also starts empty, and setNeedArchiveIds never stores null, so getNeedArchiveIds always
     * returns a non-null set.
     */
    private Set<Long> needArchiveIds = new HashSet<>();
    /**
     * The Long fields are boxed and stay null when not set, so a caller that unboxes one must
     * check it for null first.
     */
    private Long orgId;
    private Long periodId;
    private Long booktypeId;
    private Long fadepreuse;
    private String isReverse;
    private String batchcode;
    private String archivesCode;
    private String pageId;
    /**
     * A primitive, so an absent print type reads as 0, not null.
     */
    private int printType;
    private String printTemplatetag;
    private String archiverange;
    private String attachtabJson;
    private String dateField;
    /**
     * Starts empty, like ids; the setter keeps the given map itself, so later changes made through
     * the caller's reference show up here too.
     */
    private Map<String, Long> reverseBillidOrUniquekeys = new HashMap<>();
    private String reverseReason;
    private Long schemeId;
    private String applicationId;
    private String uploadWay;
    /**
     * The three flags are primitives and read as false when the JSON leaves them out.
     */
    private boolean aws;
    private boolean splitBook;
    private boolean findDirtSourceBills;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * Returns the live set, so removing ids through the returned set changes the context itself.
     */
    public Set<Long> getIds() {
        return ids;
    }

    public void setIds(Set<Long> ids) {
        // Stores the caller's set by reference, not as a copy, so the context and the caller share
        // one set; setNeedArchiveIds copies instead.
        this.ids = ids;
    }

    public Set<Long> getNeedArchiveIds() {
        return needArchiveIds;
    }

    /**
     * Copies the ids, because callers pass immutable sets and later remove ids from the result.
     */
    public void setNeedArchiveIds(Set<Long> needArchiveIds) {
        // A null argument gives a fresh empty set, so callers can remove ids from the result
        // without a null check.
        this.needArchiveIds = needArchiveIds == null ? new HashSet<>() : new HashSet<>(needArchiveIds);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getBooktypeId() {
        return booktypeId;
    }

    public void setBooktypeId(Long booktypeId) {
        this.booktypeId = booktypeId;
    }

    public Long getFadepreuse() {
        return fadepreuse;
    }

    public void setFadepreuse(Long fadepreuse) {
        this.fadepreuse = fadepreuse;
    }

    public String getIsReverse() {
        return isReverse;
    }

    public void setIsReverse(String isReverse) {
        this.isReverse = isReverse;
    }

    public String getBatchcode() {
        return batchcode;
    }

    public void setBatchcode(String batchcode) {
        this.batchcode = batchcode;
    }

    public String getArchivesCode() {
        return archivesCode;
    }

    public void setArchivesCode(String archivesCode) {
        this.archivesCode = archivesCode;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }

    public String getPrintTemplatetag() {
        return printTemplatetag;
    }

    public void setPrintTemplatetag(String printTemplatetag) {
        this.printTemplatetag = printTemplatetag;
    }

    public String getArchiverange() {
        return archiverange;
    }

    public void setArchiverange(String archiverange) {
        this.archiverange = archiverange;
    }

    public String getAttachtabJson() {
        return attachtabJson;
    }

    public void setAttachtabJson(String attachtabJson) {
        this.attachtabJson = attachtabJson;
    }

    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public Map<String, Long> getReverseBillidOrUniquekeys() {
        return reverseBillidOrUniquekeys;
    }

    public void setReverseBillidOrUniquekeys(Map<String, Long> reverseBillidOrUniquekeys) {
        // Like setIds, keeps the caller's map by reference and accepts null.
        this.reverseBillidOrUniquekeys = reverseBillidOrUniquekeys;
    }

    public String getReverseReason() {
        return reverseReason;
    }

    public void setReverseReason(String reverseReason) {
        this.reverseReason = reverseReason;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getUploadWay() {
        return uploadWay;
    }

    public void setUploadWay(String uploadWay) {
        this.uploadWay = uploadWay;
    }

    public boolean isAws() {
        return aws;
    }

    public void setAws(boolean aws) {
        this.aws = aws;
    }

    public boolean isSplitBook() {
        return splitBook;
    }

    public void setSplitBook(boolean splitBook) {
        this.splitBook = splitBook;
    }

    public boolean isFindDirtSourceBills() {
        return findDirtSourceBills;
    }

    public void setFindDirtSourceBills(boolean findDirtSourceBills) {
        this.findDirtSourceBills = findDirtSourceBills;
    }
}
