/* Stand-in for the host class kd.bos.algo.datatype.DateType: the Date column type. */
package kd.bos.algo.datatype;

import java.sql.Types;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date", Types.DATE);
    }
}
