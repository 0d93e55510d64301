/*
 * Rewrites a QFilter tree so every property name carries an f prefix, and can render the result as
 * an SQL string.
 */
package kd.fi.pa.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * QFilter帮助类
 *
 */
public final class QFilterHelper {


    /**
     * Model中的字段信息，转为表中字段
     * @param ormQFilter 字段
     * @return 在表中的字段
     */
    public static QFilter toSqlQFilter(QFilter ormQFilter) {
        // Null in gives null out, which toSql turns into an empty string.
        if (ormQFilter == null) {
            return null;
        }
        /**
         * ruleStepId = 1，变为pa_xxx_t中的field 即fruleStepId = 1
         */
        QFilter sqlQFilter = new QFilter("f" + ormQFilter.getProperty(), ormQFilter.getCP(), ormQFilter.getValue());
        // Each nested filter is converted recursively and joined with and or or as in the source.
        // For example, a=1 and b=2 becomes fa=1 and fb=2.
        List<QFilter.QFilterNest> nestList = ormQFilter.getNests(false);

        if (nestList != null) {
            for (QFilter.QFilterNest nest : nestList) {
                QFilter filter = nest.getFilter();
                if (nest.isAnd()) {
                    sqlQFilter.and(toSqlQFilter(filter));
                } else {
                    sqlQFilter.or(toSqlQFilter(filter));
                }
            }
        }
        return sqlQFilter;
    }

    public static String toSql(QFilter ormQFilter) {
        QFilter sqlQFilter = toSqlQFilter(ormQFilter);
        if(sqlQFilter == null) {
            return "";
        }
        return sqlQFilter.toString();
    }

}
