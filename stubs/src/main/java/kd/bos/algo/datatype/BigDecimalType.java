/* Stand-in for the host class kd.bos.algo.datatype.BigDecimalType: the BigDecimal column type. */
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("BigDecimal", Types.DECIMAL);
    }
}
