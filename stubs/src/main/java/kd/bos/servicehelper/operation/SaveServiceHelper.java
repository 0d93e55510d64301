/* Stand-in for the host class kd.bos.servicehelper.operation.SaveServiceHelper: writes objects with their entries. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Orm.save(objects);
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] objects) {
        Orm.save(objects);
    }

    public static void update(DynamicObject object) {
        Orm.save(new DynamicObject[]{object});
    }
}
