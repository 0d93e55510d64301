/* Stand-in for the host class kd.bos.algo.datatype.IntegerType: the Integer column type. */
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer", Types.INTEGER);
    }
}
