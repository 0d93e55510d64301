/*
 * Stand-in for the list plug-in of the other application's form faf_generatedataview (a view of generated data).
 * The list of billFormId shows every column of either the rows cached under the custom parameter "dataId" (the
 * output of a try run) or the entity's rows matching the show parameter's filters, at most "limitNum" of them.
 */
package kd.bos.host.service;

import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.AlgoSupport;
import kd.bos.host.Orm;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class GenerateDataViewListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        ListView list = (ListView) getView();
        ListShowParameter p = list.getFormShowParameter();
        Object dataId = p.getCustomParam("dataId");
        if (dataId != null) {
            Tuple2<RowMeta, List<Object[]>> cached = AlgoSupport.getCached(dataId.toString());
            DynamicObjectType type = new DynamicObjectType("generatedata");
            for (Field f : cached == null ? new Field[0] : cached.t1.getFields()) {
                DynamicSimpleProperty prop = new DynamicSimpleProperty();
                prop.setName(f.getName());
                prop.setPropertyType(Object.class);
                type.addProperty(prop);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            for (Object[] values : cached == null ? List.<Object[]>of() : cached.t2) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 0; i < values.length; i++) {
                    row.set(i, values[i]);
                }
                rows.add(row);
            }
            list.setListData(rows);
            return;
        }
        StringJoiner fields = new StringJoiner(",");
        for (IDataEntityProperty prop : list.getEntityType().getProperties()) {
            if (!(prop instanceof ICollectionProperty)) {
                fields.add(prop.getName());
            }
        }
        Object limit = p.getCustomParam("limitNum");
        list.setListData(Orm.query(list.getBillFormId(), fields.toString(), p.getListFilterParameter().getQFilters().toArray(new QFilter[0]),
                null, limit == null ? -1 : ((Number) limit).intValue()));
    }
}
