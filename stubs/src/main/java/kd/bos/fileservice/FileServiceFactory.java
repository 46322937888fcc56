/*
 * Stand-in for the host platform: gives the attachment file service (files in the store's
 * file folder).
 */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService SERVICE = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }
}
