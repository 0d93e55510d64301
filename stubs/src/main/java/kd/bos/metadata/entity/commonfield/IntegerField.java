/* Stand-in for the host class kd.bos.metadata.entity.commonfield.IntegerField: a whole-number field. */
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends DecimalField {

    public IntegerField() {
        setScale(0);
    }
}
