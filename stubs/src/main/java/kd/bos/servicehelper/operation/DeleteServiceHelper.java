/* Stand-in for the host class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes objects with their entries. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, Orm.queryPrimaryKeys(entityName, filters, null, -1).toArray());
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        Orm.delete(type.getName(), pks);
    }
}
