/*
 * Describes one generated file of an archive run: its name, where it lies, its extension and
 * size (path and size may be unknown, i.e. null).
 */
package kd.fi.aef.entity;

public class FileDesc {

    private final String fileName;
    private final String filePath;
    private final String ext;
    private final Long size;

    public FileDesc(String fileName, String filePath, String ext, Long size) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.ext = ext;
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }
}
