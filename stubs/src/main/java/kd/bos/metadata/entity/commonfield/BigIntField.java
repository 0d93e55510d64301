/* Stand-in for the host class kd.bos.metadata.entity.commonfield.BigIntField: a big whole-number (long) field. */
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends IntegerField {
}
