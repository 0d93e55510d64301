/* Stand-in for the host class kd.bos.orm.ORM: ids, query data sets and row metadata through the ORM stand-in. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The number of rows matching the filters, or of distinct values of the field when distinct is given. */
    public int count(String algoKey, String entityName, String field, QFilter[] filters, WithDistinctable distinct) {
        java.util.Collection<Object> values = distinct == null ? new ArrayList<>() : new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : Orm.query(entityName, field + " as v", filters, null, -1)) {
            values.add(row.get("v"));
        }
        return values.size();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long genLongId(IDataEntityType type) {
        return DB.genLongId(type.getName());
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return DB.genLongIds(type.getName(), count);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** The row metadata (names and types) of a select list on an entity. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        try (DataSet empty = Orm.queryDataSet(entityName, selectFields, new QFilter[]{QFilter.of("1=0")}, null, -1)) {
            return empty.getRowMeta();
        }
    }
}
