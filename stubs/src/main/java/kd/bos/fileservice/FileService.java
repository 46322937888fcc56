/*
 * Stand-in for the host platform: a file service keeping files by path ("/print/x.pdf") in a
 * local folder (EntityStore.setFileRoot). Reading accepts a stored path or the real path that
 * getFileServiceExt().getRealPath gave.
 */
package kd.bos.fileservice;

import kd.bos.stub.store.EntityStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {

    private final FileServiceExt ext = new FileServiceExt();

    FileService() {
    }

    public InputStream getInputStream(String path) throws IOException {
        Path file = EntityStore.file(path);
        if (!Files.isRegularFile(file)) {
            throw new FileNotFoundException(path);
        }
        return Files.newInputStream(file);
    }

    public boolean exists(String path) {
        return Files.isRegularFile(EntityStore.file(path));
    }

    /** Size in bytes, 0 when the file is missing. */
    public long getSize(String path) {
        try {
            return exists(path) ? Files.size(EntityStore.file(path)) : 0L;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}
