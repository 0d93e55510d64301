/* Stand-in for the host class kd.bos.db.DBRoute: a database route; every route is the one H2 database. */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
