/* Stand-in for the host class kd.bos.cache.TempFileCache: temporary files kept in memory under a URL. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes and returns the URL to read them back. */
    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        return saveAsUrl(fileName, in, timeoutSeconds);
    }

    /**
     * Ignores timeoutSeconds, so bytes never expire, unlike the host; the returned "URL" is only a
     * map key, not a web address.
     */
    private String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            String url = "tempfile/" + UUID.randomUUID() + "/" + fileName;
            files.put(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsFullUrl(String fileName, byte[] bytes, int timeoutSeconds) {
        return saveAsUrl(fileName, new ByteArrayInputStream(bytes), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        if (bytes == null) {
            throw new IllegalArgumentException("No temporary file " + url);
        }
        return new ByteArrayInputStream(bytes);
    }
}
