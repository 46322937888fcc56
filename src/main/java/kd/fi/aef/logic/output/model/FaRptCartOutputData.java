/*
 * What the fixed-asset card list report unit leaves for its descriptor: the descriptor rows, the
 * last report file's upload item, the operation flag and the report's name.
 */
package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.aef.logic.model.FileUploadItem;

public class FaRptCartOutputData {

    private List<Map<String, String>> xmlInfos = new ArrayList<>();
    private FileUploadItem fileUploadItem;
    private String flag;
    private String desc;

    public List<Map<String, String>> getXmlInfos() {
        return xmlInfos;
    }

    public void setXmlInfos(List<Map<String, String>> xmlInfos) {
        this.xmlInfos = xmlInfos;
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
