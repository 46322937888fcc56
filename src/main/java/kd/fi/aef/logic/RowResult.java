/*
 * What a logic unit returns for one row: the row's key (a bill id), whether the row was handled
 * (false marks a skipped or failed row) and the archive record it produced, if any.
 */
package kd.fi.aef.logic;

import kd.bos.dataentity.entity.DynamicObject;

public class RowResult {

    private Object currenKey;
    private boolean needHandle = true;
    private DynamicObject archiveObject;

    public Object getCurrenKey() {
        return currenKey;
    }

    public void setCurrenKey(Object currenKey) {
        this.currenKey = currenKey;
    }

    public boolean isNeedHandle() {
        return needHandle;
    }

    public void setNeedHandle(boolean needHandle) {
        this.needHandle = needHandle;
    }

    public DynamicObject getArchiveObject() {
        return archiveObject;
    }

    public void setArchiveObject(DynamicObject archiveObject) {
        this.archiveObject = archiveObject;
    }
}
