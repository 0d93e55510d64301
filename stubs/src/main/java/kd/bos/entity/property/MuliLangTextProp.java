/* Stand-in for the host class kd.bos.entity.property.MuliLangTextProp: multi-language text; its value is an OrmLocaleValue, stored as one string. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        propertyType = OrmLocaleValue.class;
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue("");
    }
}
