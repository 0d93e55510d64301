/*
 * Helpers shared by derivation processors: one decides whether a dimension value counts as empty
 * for its data type, the other unwraps a multi-language base-data value to its current-locale
 * text.
 */
package kd.fi.pa.engine.executor.derivation;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.OrmLocaleValue;

public abstract class AbstractDerivationProcessor implements DerivationProcessor {

    private static final long serialVersionUID = -3920107145188972131L;

    /**
     * A null value or null type is empty; string types are empty for "" or a single space, long
     * and integer types when the value parses to zero (e.g. "0" with LongType). Any other type is
     * never empty. Non-numeric text with a numeric type throws NumberFormatException.
     */
    protected boolean dimValueIsEmpty(Object dimValue, DataType dimDataType) {
        if (dimValue == null || dimDataType == null) {
            return true;
        }
        boolean emptyValueFlag = false;
        if (dimDataType instanceof StringType) {
            emptyValueFlag = " ".equals(dimValue) || "".equals(dimValue);
        }
        if (dimDataType instanceof LongType) {
            emptyValueFlag = 0L == Long.parseLong(dimValue.toString());
        }
        if (dimDataType instanceof IntegerType) {
            emptyValueFlag = 0 == Integer.parseInt(dimValue.toString());
        }
        return emptyValueFlag;
    }

    public Object parseBaseDataValue(Object baseDataVaue) {
        if (baseDataVaue == null) {
            return baseDataVaue;
        }
        // 基础资料字段类型为多语言文本时，取当前语言的值
        if (baseDataVaue instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) baseDataVaue).getLocaleValue();
        }
        return baseDataVaue;
    }
}
