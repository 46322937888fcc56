/*
 * What the business-bill unit leaves for its descriptor: the loaded bills, their attachments, the
 * generated files (file name -> source name, bill id -> file), image numbers, dirty source bills
 * and the last bill's upload item.
 */
package kd.fi.aef.logic.output.model;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRow;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * A plain holder: every field starts null and each setter keeps the caller's reference as given,
 * so a collection read through a getter is the same object the producer set, and changes to it are
 * seen on both sides.
 */
public class CommonBillOutputData {

    private List<Bill> billList;
    private Map<Long, List<Attach>> attachMap;
    /**
     * Keyed by Long like attachMap; each value lists the BFRow entries kept for that key, and a
     * second put for the same key replaces the earlier list.
     */
    private Map<Long, List<BFRow>> dirtSourceBills;
    /**
     * Keys are typed Object, so a lookup must use the same key type that was stored: a Long and a
     * String with the same digits are different keys.
     */
    private Map<Object, FileDesc> billFileMap;
    private Map<String, Object> imageMap;
    /**
     * Holds a single item; each call to the setter replaces the previous one, so only the last
     * item set remains.
     */
    private FileUploadItem fileUploadItem;

    public List<Bill> getBillList() {
        return billList;
    }

    public void setBillList(List<Bill> billList) {
        this.billList = billList;
    }

    public Map<Long, List<Attach>> getAttachMap() {
        return attachMap;
    }

    public void setAttachMap(Map<Long, List<Attach>> attachMap) {
        this.attachMap = attachMap;
    }

    public Map<Long, List<BFRow>> getDirtSourceBills() {
        return dirtSourceBills;
    }

    public void setDirtSourceBills(Map<Long, List<BFRow>> dirtSourceBills) {
        this.dirtSourceBills = dirtSourceBills;
    }

    public Map<Object, FileDesc> getBillFileMap() {
        return billFileMap;
    }

    public void setBillFileMap(Map<Object, FileDesc> billFileMap) {
        this.billFileMap = billFileMap;
    }

    public Map<String, Object> getImageMap() {
        return imageMap;
    }

    public void setImageMap(Map<String, Object> imageMap) {
        this.imageMap = imageMap;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }
}
