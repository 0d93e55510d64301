/* Stand-in for the host interface kd.bos.algo.Row: one row of a data set, read by field name or index. */
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);
}
