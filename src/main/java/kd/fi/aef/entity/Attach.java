/*
 * An attachment of a bill as the FPY units upload it: the bill it belongs to, its name and
 * extension, the file-service url and its size (0 when the file service does not know it).
 */
package kd.fi.aef.entity;

public class Attach {

    private String billId;
    private String billType;
    private String extName;
    private String fileName;
    private String url;
    private long fileSize;

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setExtName(String extName) {
        this.extName = extName;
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

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
