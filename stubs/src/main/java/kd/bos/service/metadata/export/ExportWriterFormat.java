/*
 * Stand-in for the host class kd.bos.service.metadata.export.ExportWriterFormat: the layout of an Excel export of
 * one entity (or entry): its name and display name, the field keys in column order, each field's description map,
 * the extra columns a field spreads over (flexColumn with their display names and descriptions), the first column
 * and the formats of the entries below it.
 */
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Meta;

public class ExportWriterFormat {

    public String name;
    public String displayName;
    public String fileName;
    public int col;
    public final List<String> fields = new ArrayList<>();
    public final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    public final Map<String, List<String>> flexColumn = new LinkedHashMap<>();
    public final Map<String, List<String>> flexColumnDisplay = new LinkedHashMap<>();
    public final Map<String, List<String>> flexColumnDesc = new LinkedHashMap<>();
    public final List<ExportWriterFormat> next = new ArrayList<>();

    public ExportWriterFormat() {
    }

    /** The format of an entity (or form) starting at a column; its display name is the entity's. */
    public ExportWriterFormat(String name, String fileName, int col) {
        this.name = name;
        this.fileName = fileName;
        this.col = col;
        this.displayName = Meta.exists(name) ? Meta.type(name).getDisplayName().toString() : name;
    }

    /** The format is complete: the entries' formats start after this one's columns. Returns this format. */
    public ExportWriterFormat ready(ExportWriterFormat parent) {
        int end = col + width();
        for (ExportWriterFormat sub : next) {
            sub.col = end;
            sub.ready(this);
            end += sub.width();
        }
        return this;
    }

    /** The number of columns of this format's own fields. */
    private int width() {
        int n = 0;
        for (String f : fields) {
            List<String> flex = flexColumn.get(f);
            n += flex == null ? 1 : flex.size();
        }
        return n;
    }
}
