/* Stand-in for the host class kd.bos.metadata.entity.commonfield.TextField: a text field with its length limits. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {

    private Integer maxLength;
    private Integer minLength;

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public TextProp createDynamicProperty() {
        return fill(new TextProp());
    }
}
