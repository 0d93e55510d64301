/*
 * Stand-in for the host class kd.bos.db.DB: runs the given SQL on the one H2 database (so SQL writes and ORM
 * reads meet) and hands out ids from one sequence. Dialect hints ("/*dialect*\/") are dropped; a statement
 * that only tunes a column store ("optimize table") has nothing to do here.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.bos.host.Ids;
import kd.bos.host.Orm;

public class DB {

    private static String plain(String sql) {
        return sql.replace("/*dialect*/", "").trim();
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String text = plain(sql);
        if (text.toLowerCase().startsWith("optimize table")) {
            return true;
        }
        Orm.execute(text, params == null ? null : Arrays.asList(params));
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.toSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Orm.execute(plain(sql), params == null ? null : Arrays.asList(params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            counts[i] = Orm.execute(plain(sql), Arrays.asList(params.get(i)));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Orm.prepare(plain(sql), params == null ? null : Arrays.asList(params)); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Orm.dataSet(plain(sql), params == null ? null : Arrays.asList(params), null);
    }

    public static long genLongId(String table) {
        return Ids.next();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Ids.next();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Ids.next();
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }

    /** Stand-in for kd.bos.db.ResultSetHandler. */
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }
}
