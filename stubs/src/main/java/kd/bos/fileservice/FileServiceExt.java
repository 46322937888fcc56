/*
 * Stand-in for the host platform: the local side of the file service.
 */
package kd.bos.fileservice;

import kd.bos.stub.store.EntityStore;

public class FileServiceExt {

    FileServiceExt() {
    }

    /** The absolute local path of a stored file. */
    public String getRealPath(String path) {
        return EntityStore.file(path).toString();
    }
}
