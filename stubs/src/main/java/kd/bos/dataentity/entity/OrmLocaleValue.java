/* Stand-in for the host class kd.bos.dataentity.entity.OrmLocaleValue: the value of a multi-language field; one text serves every language. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The text in a language. */
    public String get(String lang) {
        return getLocaleValue();
    }
}
