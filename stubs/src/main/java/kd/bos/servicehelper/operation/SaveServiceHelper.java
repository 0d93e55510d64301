/* Stand-in for the host class kd.bos.servicehelper.operation.SaveServiceHelper: writes objects with their entries. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Orm.save(objects);
        // the saved objects, with their ids (callers read ((DynamicObject) save[0]).getLong("id"))
        return objects.clone();
    }

    public static void update(DynamicObject[] objects) {
        Orm.save(objects);
    }

    public static void update(DynamicObject object) {
        Orm.save(new DynamicObject[]{object});
    }
}
