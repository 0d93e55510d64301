/* Stand-in for the host class kd.bos.data.BusinessDataWriter: writes objects through the ORM stand-in. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Orm;

public class BusinessDataWriter {

    /**
     * Ignores type, which the host's writer uses to map the rows.
     */
    public static Object[] save(IDataEntityType type, Object[] objects) {
        DynamicObject[] rows = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            rows[i] = (DynamicObject) objects[i];
        }
        Orm.save(rows);
        Object[] pks = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            pks[i] = rows[i].getPkValue();
        }
        return pks;
    }

    public static void update(IDataEntityType type, Object[] objects) {
        save(type, objects);
    }
}
