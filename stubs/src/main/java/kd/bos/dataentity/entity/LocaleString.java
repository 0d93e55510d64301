/* Stand-in for the host class kd.bos.dataentity.entity.LocaleString: multi-language text, kept here as one string. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /** Text in one language; the stand-in keeps one text for every language. */
    public LocaleString(String lang, String value) {
        this.value = value;
    }

    /** A LocaleString with the texts of another. */
    public static LocaleString fromMap(LocaleString values) {
        return new LocaleString(values == null ? null : values.getLocaleValue());
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
