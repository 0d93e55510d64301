/* Stand-in for the host class kd.bos.entity.Tips: the tip shown on a field or column header (a bean the client gets). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean showTitle;
    private String link;

    public Tips(String type, LocaleString title, LocaleString content, boolean showTitle, String link) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.showTitle = showTitle;
        this.link = link;
    }

    /** "text" for plain text. */
    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getLink() {
        return link;
    }
}
