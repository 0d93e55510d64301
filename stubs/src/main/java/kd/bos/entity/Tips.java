/* Stand-in for the host class kd.bos.entity.Tips: the tip shown on a field or column header; the stand-in keeps its type and title. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private String type;
    private LocaleString title;

    public Tips(String type, LocaleString title, LocaleString content, boolean showTitle, String link) {
        this.type = type;
        this.title = title;
    }

    /** "text" for plain text. */
    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }
}
