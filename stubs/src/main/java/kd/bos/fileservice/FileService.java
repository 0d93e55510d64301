/* Stand-in for the host class kd.bos.fileservice.FileService: files kept in memory under their path. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores a file (what a user's upload does) and returns its path. */
    public String upload(String path, InputStream in) {
        try {
            files.put(path, in.readAllBytes());
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            throw new IllegalArgumentException("No file " + path);
        }
        return new ByteArrayInputStream(bytes);
    }
}
