/*
 * One file upload of the logic units: the FPY upload item with the constructors the units use.
 */
package kd.fi.aef.logic.model;

import kd.fi.aef.entity.FpyUploadItem;

public class FileUploadItem extends FpyUploadItem {

    public FileUploadItem(String archivesCode, String orgNo, String orgName, String period, String batchCode,
            int businessType, String fileName, String url) {
        super(archivesCode, orgNo, orgName, period, batchCode, businessType, fileName, url);
    }

    public FileUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period,
            String batchCode, int businessType, String fileName, String url, String institutionIssuesNo,
            String institutionIssuesName) {
        super(archivesCode, accountBookNo, accountBookName, period, batchCode, businessType, fileName, url,
                institutionIssuesNo, institutionIssuesName);
    }
}
