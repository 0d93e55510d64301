package kd.fi.pa.export.excel;

import java.io.Serializable;
import java.util.Locale;

/**
 * An uploaded Excel file: a temporary upload (read through the temp file cache) or a stored
 * attachment (read through the attachment file service).
 */
public class ImportFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;

    private final String name;

    private final boolean temp;

    private ImportFile(String url, String name, boolean temp) {
        this.url = url;
        this.name = name;
        this.temp = temp;
    }

    /**
     * A stored attachment has no separate name, so getFileType always reads the extension from the
     * url.
     */
    public static ImportFile createAttachmentFile(String url) {
        return new ImportFile(url, null, false);
    }

    public static ImportFile createTempAttachmentFile(String url, String name) {
        return new ImportFile(url, name, true);
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public boolean isTemp() {
        return temp;
    }

    /**
     * The lower-case extension with its dot, e.g. ".xlsx", taken from the file name or else from
     * the url (without its query string); "" when there is none.
     */
    public String getFileType() {
        String path = name != null && !name.isEmpty() ? name : url;
        if (path == null) {
            return "";
        }
        // The query is cut first, so "file?x=a.b" gives "" and not ".b".
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so "dir.v2/file" gives "".
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot).toLowerCase(Locale.ROOT);
    }
}
