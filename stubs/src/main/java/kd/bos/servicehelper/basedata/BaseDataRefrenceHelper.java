/*
 * Stand-in for the host class kd.bos.servicehelper.basedata.BaseDataRefrenceHelper: where a basedata object is used.
 * Every entity in the metadata (list and report forms aside) is searched for stored rows whose reference field
 * (head, entry or multi-basedata) holds the object's id.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Meta;
import kd.bos.host.Orm;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityNumber, Object pk) {
        return !getAllRefs(entityNumber, pk).isEmpty();
    }

    /** One key per entity field that holds the object's id in at least one stored row. */
    public static List<BaseDataRefenceKey> getAllRefs(String entityNumber, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String number : Meta.numbers()) {
            JSONObject def = Meta.def(number);
            if (def == null || def.getString("entity") != null && !number.equals(def.getString("entity"))
                    || "list".equals(def.getString("type")) || "report".equals(def.getString("type"))) {
                continue;
            }
            MainEntityType type = Meta.type(number);
            for (IDataEntityProperty p : type.getAllFields().values()) {
                String table;
                String column;
                if (p instanceof BasedataProp && entityNumber.equals(((BasedataProp) p).getBaseEntityId())) {
                    table = p.getParent().getAlias();
                    column = p.getAlias();
                } else if (p instanceof MulBasedataProp && entityNumber.equals(((MulBasedataProp) p).getBaseEntityId())) {
                    table = ((MulBasedataProp) p).getItemType().getAlias();
                    column = "fbasedataid";
                } else {
                    continue;
                }
                String sql = "SELECT 1 FROM " + table + " WHERE " + column + " = ? LIMIT 1";
                if (!Orm.rows(sql, Collections.singletonList(pk), null).isEmpty()) {
                    refs.add(new BaseDataRefenceKey(number, p.getName()));
                }
            }
        }
        return refs;
    }
}
