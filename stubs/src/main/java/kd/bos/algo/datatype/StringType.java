/* Stand-in for the host class kd.bos.algo.datatype.StringType: the String column type. */
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String", Types.VARCHAR);
    }
}
