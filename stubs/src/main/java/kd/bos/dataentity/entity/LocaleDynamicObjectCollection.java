/*
 * Stand-in for the host class kd.bos.dataentity.entity.LocaleDynamicObjectCollection: the texts of a multi-language
 * field, one row per language ("localeid" and the field's own name hold the language and the text).
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    /** The rows of a field's text; the stand-in keeps one text, so that is one row in the current language. */
    public LocaleDynamicObjectCollection(String field, Object text) {
        super(rowType(field), null);
        if (text != null) {
            DynamicObject row = addNew();
            row.set("localeid", Lang.get().name());
            row.set(field, text instanceof LocaleString ? ((LocaleString) text).getLocaleValue() : text.toString());
        }
    }

    private static DynamicObjectType rowType(String field) {
        DynamicObjectType type = new DynamicObjectType(field + "_l");
        for (String name : new String[]{"localeid", field}) {
            TextProp p = new TextProp();
            p.setName(name);
            type.addProperty(p);
        }
        return type;
    }
}
