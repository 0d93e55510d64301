/* Stand-in for the host class kd.bos.algo.datatype.LongType: the Long column type. */
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long", Types.BIGINT);
    }
}
