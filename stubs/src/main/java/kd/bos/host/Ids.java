/* Stand-in host: ids for new rows, from one H2 sequence; like the platform's, they lie past the int range. */
package kd.bos.host;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class Ids {

    private static boolean created;

    private Ids() {
    }

    public static synchronized long next() {
        try (Statement st = Database.connection().createStatement()) {
            if (!created) {
                st.execute("CREATE SEQUENCE IF NOT EXISTS host_ids START WITH 10000000000");
                created = true;
            }
            try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR host_ids")) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
