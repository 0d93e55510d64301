/* Stand-in for the host class kd.bos.algo.DataType: the type of a data set column, tied to a JDBC type. */
package kd.bos.algo;

import java.io.Serializable;
import java.sql.Types;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;

public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new LongType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType StringType = new StringType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new DataType("Timestamp", Types.TIMESTAMP) { };
    public static final DataType BooleanType = new DataType("Boolean", Types.BOOLEAN) { };
    public static final DataType NullType = new DataType("Null", Types.NULL) { };
    public static final DataType AnyType = new DataType("Any", Types.JAVA_OBJECT) { };
    public static final DataType UnknownType = new DataType("Unknown", Types.OTHER) { };

    private final String name;
    private final int sqlType;

    protected DataType(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    /** The java.sql.Types code of this type. */
    public int getSqlType() {
        return sqlType;
    }

    /** Whether a value of the given type can be stored in a column of this type. */
    public boolean acceptsType(DataType type) {
        if (this == type || this == AnyType) {
            return true;
        }
        if (this == LongType) {
            return type == IntegerType;
        }
        if (this == BigDecimalType) {
            return type == LongType || type == IntegerType;
        }
        return this == DateType && type == TimestampType;
    }

    /** The column type for a java.sql.Types code. */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return BigDecimalType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME:
                return TimestampType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.NULL:
                return NullType;
            default:
                return StringType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
