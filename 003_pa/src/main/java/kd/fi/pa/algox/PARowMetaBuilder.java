/*
 * Holds a fixed RowMeta and builds PARowXProcessor instances over RowX rows that follow it. A
 * processor can wrap a given row, a copy of one, an empty row sized to the field count, or a row
 * whose values are pulled by field name from another processor. The schema is never changed in
 * place: addFields and delFields each return a new builder over a new RowMeta, and this one stays
 * as it was.
 */
package kd.fi.pa.algox;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PARowMetaBuilder implements Serializable {
    private static final long serialVersionUID = -9219565611824040739L;
    private final RowMeta rowMeta;

    public PARowMetaBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    // region create
    public PARowXProcessor create(RowX rowX) {
        return new PARowXProcessor(rowMeta, rowX);
    }

    /**
     * The processor works on the copy, so its updates leave the caller's RowX untouched.
     */
    public PARowXProcessor createCopy(RowX rowX) {
        return this.create(rowX.copy());
    }

    public PARowXProcessor createNew() {
        int count = rowMeta.getFieldCount();
        return this.create(new RowX(count));
    }

    /**
     * Fills each target field by name from the source. A target field the source lacks gets null,
     * because PARowXProcessor.getValue returns null for unknown names. Example: target [a, c] and
     * source [a, b] give [source a, null].
     */
    public PARowXProcessor createConversion(PARowXProcessor sourcePARowXProcessor) {
        Field[] targetFields = rowMeta.getFields();
        int length = targetFields.length;
        Object[] targetFieldValues = new Object[length];
        for (int i = 0; i < length; i++) {
            Field targetField = targetFields[i];
            String targetFieldName = targetField.getName();
            Object sourceValue = sourcePARowXProcessor.getValue(targetFieldName);
            targetFieldValues[i] = sourceValue;
        }
        RowX targetRowX =  new RowX(targetFieldValues);

        return this.create(targetRowX);
    }
    // endregion

    // region RowMeta变更
    public PARowMetaBuilder addFields(Field... addFields) {
        // Added fields go after the existing ones, so every existing field keeps its index.
        Field[] fields = this.rowMeta.getFields();
        Field[] newFields = new Field[fields.length + addFields.length];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        System.arraycopy(addFields, 0, newFields, fields.length, addFields.length);

        RowMeta newRowMeta = new RowMeta(newFields);
        return new PARowMetaBuilder(newRowMeta);
    }

    
    public PARowMetaBuilder delFields(Field... delFields) {
        Field[] fields = this.rowMeta.getFields();
        
        // Fields are matched by name only, and the kept fields keep their order. Names in
        // delFields that are not present are ignored.
        List<Field> newFieldList = new LinkedList<>();
        for (Field field : fields) {
            boolean flag = true;
            for (Field delField : delFields) {
                if (field.getName().equals(delField.getName())) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                newFieldList.add(field);
            }
        }
        RowMeta newRowMeta = new RowMeta(newFieldList.toArray(new Field[0]));
        return new PARowMetaBuilder(newRowMeta);
    }
    // endregion

    //region getter
    public RowMeta getRowMeta() {
        return rowMeta;
    }
    //endregion
}
