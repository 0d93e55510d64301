/* Stand-in for the host class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: properties in order, found by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The properties that hold rows (entries, multi-basedata), with or without those kept out of the database. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeDbIgnore) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty && (includeDbIgnore || !p.isDbIgnore())) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
