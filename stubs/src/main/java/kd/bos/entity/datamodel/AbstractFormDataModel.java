/*
 * Stand-in for the host class kd.bos.entity.datamodel.AbstractFormDataModel: the working data model of an open form.
 * It holds one DynamicObject of the form's entity (new or loaded), a current row per entry, and tells its change
 * listeners (the form's plug-ins) about changed fields and added or deleted rows, except between beginInit and endInit.
 * A field key may name a head field or a field of any entry or sub-entry; a row index addresses the entry's rows
 * (a sub-entry's rows under its parent entry's current row, or under parentRow). A number set on a text or combo
 * field is kept as its text.
 */
package kd.bos.entity.datamodel;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Ids;

public class AbstractFormDataModel implements IDataModel {

    protected MainEntityType type;
    protected DynamicObject dataEntity;
    protected final List<IDataModelChangeListener> listeners = new ArrayList<>();
    protected final Map<String, Integer> currentRows = new HashMap<>();
    protected int initDepth;
    protected boolean dataChanged;
    protected boolean dataLoaded;
    private Object form;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    // ------------------------------------------------------------ data

    @Override
    public void createNewData() {
        BizDataEventArgs e = new BizDataEventArgs(this);
        for (IDataModelChangeListener l : listeners) {
            l.createNewData(e);
        }
        dataEntity = e.getDataEntity() instanceof DynamicObject ? (DynamicObject) e.getDataEntity() : new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            for (int i = p instanceof EntryProp ? kd.bos.host.Meta.defaultRows(type.getName(), p.getName()) : 0; i > 0; i--) {
                dataEntity.getDynamicObjectCollection(p.getName()).addNew();
            }
        }
        currentRows.clear();
        dataLoaded = true;
        dataChanged = false;
        // Defaults the plug-ins set on the new data raise no change events (as between beginInit and endInit).
        beginInit();
        try {
            for (IDataModelChangeListener l : listeners) {
                l.afterCreateNewData(new EventObject(this));
            }
        } finally {
            endInit();
        }
    }

    @Override
    public void load(Object pk) {
        DynamicObject[] found = kd.bos.host.Orm.load(type, new Object[]{pk});
        if (found.length == 0) {
            throw new IllegalStateException("No " + type.getName() + " with id " + pk);
        }
        DynamicObject loaded = found[0];
        LoadDataEventArgs e = new LoadDataEventArgs(this, loaded);
        for (IDataModelChangeListener l : listeners) {
            l.loadData(e);
        }
        if (!e.isCancel()) {
            dataEntity = e.getDataEntity() instanceof DynamicObject ? (DynamicObject) e.getDataEntity() : loaded;
        }
        currentRows.clear();
        dataLoaded = true;
        dataChanged = false;
        for (IDataModelChangeListener l : listeners) {
            l.afterLoadData(new EventObject(form != null ? form : this));
        }
    }

    /** The form showing this data: it loads the data, so it is the source of afterLoadData. */
    public void setForm(Object form) {
        this.form = form;
    }

    /** Replaces the data object (e.g. after it was saved) without events. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    private boolean firing() {
        return initDepth == 0;
    }

    @Override
    public void updateCache() {
        // the data lives in this object; nothing is cached apart
    }

    // ------------------------------------------------------------ properties and rows

    /** The entity (head, entry or sub-entry type) that holds a field ("x_id" is the id of the reference x). */
    protected EntityType owner(String key) {
        if (key.endsWith("_id") && findOwner(key) == null) {
            key = key.substring(0, key.length() - 3);
        }
        EntityType t = findOwner(key);
        if (t == null) {
            throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        }
        return t;
    }

    private EntityType findOwner(String key) {
        if (type.getProperty(key) != null) {
            return type;
        }
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getProperty(key) != null) {
                return t;
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    private EntryProp findEntryProp(String entryKey) {
        if (type.findProperty(entryKey) instanceof EntryProp) {
            return (EntryProp) type.findProperty(entryKey);
        }
        throw new IllegalArgumentException("No entry " + entryKey + " in " + type.getName());
    }

    /** The rows of an entry: of the head, or of the parent entry's row (its current row when parentRow < 0). */
    protected DynamicObjectCollection rows(String entryKey, int parentRow) {
        EntityType entry = type.getAllEntities().get(entryKey);
        if (entry == null) {
            throw new IllegalArgumentException("No entry " + entryKey + " in " + type.getName());
        }
        if (entry instanceof SubEntryType) {
            String parentKey = entry.getParent().getName();
            int pr = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parentKey);
            DynamicObjectCollection parents = rows(parentKey, -1);
            if (pr < 0 || pr >= parents.size()) {
                return new DynamicObjectCollection(entry, null);
            }
            return parents.get(pr).getDynamicObjectCollection(entryKey);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The object that holds a field at a row: the head, or the entry row (current row when row < 0). */
    protected DynamicObject holder(String key, int row, int parentRow) {
        EntityType owner = owner(key);
        if (owner == type) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(owner.getName(), parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(owner.getName());
        if (r < 0 || r >= rows.size()) {
            return null;
        }
        return rows.get(r);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        // a row index below 0 names no row of an entry (getValue(key) is the one that reads the current row)
        return row < 0 && owner(key) != type ? null : getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        if (type.getProperty(key) == null && type.getAllEntities().containsKey(key)) {
            return rows(key, parentRow);
        }
        DynamicObject holder = holder(key, row, parentRow);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        if (key.endsWith("_id") && findOwner(key) == null) {
            key = key.substring(0, key.length() - 3);
        }
        EntityType owner = owner(key);
        DynamicObject holder = holder(key, row, parentRow);
        if (holder == null) {
            throw new IllegalArgumentException("No row " + row + " of " + owner.getName() + " for field " + key);
        }
        IDataEntityProperty p = owner.getProperty(key);
        Object old = holder.get(key);
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection items = holder.getDynamicObjectCollection(key);
            DynamicObjectCollection before = new DynamicObjectCollection(items.getDynamicObjectType(), null, items);
            items.clear();
            for (Object v : asList(value)) {
                // an item row of another multi-reference (e.g. copied from another object) gives its referenced id
                boolean item = v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid");
                items.addNew().set("fbasedataid", item ? ((DynamicObject) v).getRefId("fbasedataid")
                        : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            old = before;
        } else {
            if (value != null && !(value instanceof String) && p.getPropertyType() == String.class) {
                // a text or combo field keeps the text of the value it is given
                value = value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : value.toString();
            }
            if (p instanceof kd.bos.entity.property.DateTimeProp && "".equals(value)) {
                value = null; // an empty text clears a date field
            }
            Object oldId = p instanceof BasedataProp ? holder.getRefId(key) : old;
            Object newId = p instanceof BasedataProp && value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (p instanceof BasedataProp && (newId instanceof Number && ((Number) newId).longValue() == 0L || "".equals(newId))) {
                value = null;
                newId = null;
            }
            if (Objects.equals(oldId, newId) && !(p instanceof BasedataProp && value instanceof DynamicObject && old != value)) {
                return;
            }
            if (firing()) {
                PropertyChangedArgs e = changeArgs(p, owner, row, parentRow, holder, old, value);
                for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                    l.beforePropertyChanged(e);
                }
            }
            holder.set(key, value);
            if (p instanceof BasedataProp) {
                kd.bos.host.Meta.fillRefProps(holder, key);
            }
        }
        dataChanged = true;
        if (firing()) {
            PropertyChangedArgs e = changeArgs(p, owner, row, parentRow, holder, old, holder.get(key));
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(e);
            }
        }
    }

    private PropertyChangedArgs changeArgs(IDataEntityProperty p, EntityType owner, int row, int parentRow, DynamicObject holder, Object old, Object value) {
        int r = owner == type ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(owner.getName());
        int pr = owner instanceof SubEntryType ? (parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(owner.getParent().getName())) : -1;
        return new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(r, pr, holder, old, value)});
    }

    @Override
    public void setValue(IDataEntityProperty property, DynamicObject row, Object value) {
        String key = property.getName();
        if (row == dataEntity) {
            setValue(key, value);
            return;
        }
        EntityType owner = owner(key);
        if (owner instanceof SubEntryType) {
            DynamicObjectCollection parents = rows(owner.getParent().getName(), -1);
            for (int p = 0; p < parents.size(); p++) {
                int r = parents.get(p).getDynamicObjectCollection(owner.getName()).indexOf(row);
                if (r >= 0) {
                    setValue(key, value, r, p);
                    return;
                }
            }
        } else {
            int r = rows(owner.getName(), -1).indexOf(row);
            if (r >= 0) {
                setValue(key, value, r);
                return;
            }
        }
        throw new IllegalArgumentException("The object is not a row of " + owner.getName());
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value instanceof String && !((String) value).isEmpty()) {
            for (String s : ((String) value).split(",")) {
                list.add(Long.valueOf(s.trim()));
            }
        } else if (value != null && !(value instanceof String)) {
            list.add(value);
        }
        return list;
    }

    // ------------------------------------------------------------ entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entryKey, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return rows.subList(Math.max(0, start), Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r == null) {
            return rows(entryKey, -1).isEmpty() ? -1 : 0;
        }
        return r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insert(entryKey, -1, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return insert(entryKey, -1, row);
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return insert(entryKey, row, null);
    }

    private int insert(String entryKey, int at, DynamicObject given) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        DynamicObject row = given != null ? given : new DynamicObject((DynamicObjectType) type.getAllEntities().get(entryKey));
        if (row.getDynamicObjectType().getPrimaryKey() != null && row.getLong(row.getDynamicObjectType().getPrimaryKey().getName()) == 0L) {
            // a new row gets its id at once, as the platform gives new entry rows
            row.set(row.getDynamicObjectType().getPrimaryKey().getName(), Ids.next());
        }
        int index = at < 0 || at > rows.size() ? rows.size() : at;
        if (index == rows.size()) {
            rows.add(row);
        } else {
            rows.add(index, row);
            renumber(rows);
        }
        currentRows.put(entryKey, index);
        dataChanged = true;
        fireAdded(entryKey, new int[]{index});
        return index;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private void fireAdded(String entryKey, int[] indexes) {
        if (!firing()) {
            return;
        }
        DynamicObjectCollection rows = rows(entryKey, -1);
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(findEntryProp(entryKey), added);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(e);
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        DynamicObjectType itemType = (DynamicObjectType) type.getAllEntities().get(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(itemType));
            indexes[i] = rows.size() - 1;
        }
        if (count > 0) {
            currentRows.put(entryKey, indexes[count - 1]);
            dataChanged = true;
            fireAdded(entryKey, indexes);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        DynamicObjectType itemType = (DynamicObjectType) type.getAllEntities().get(entryKey);
        int[] indexes = new int[values.getCount()];
        for (int i = 0; i < values.getCount(); i++) {
            DynamicObject row = new DynamicObject(itemType);
            values.getRow(i).forEach(row::set);
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        if (indexes.length > 0) {
            dataChanged = true;
            fireAdded(entryKey, indexes);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        dataChanged = true;
        if (firing()) {
            AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(findEntryProp(entryKey), rowIndexes);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(e);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        currentRows.put(entryKey, -1);
        dataChanged = true;
        if (firing()) {
            AfterDeleteEntryEventArgs e = new AfterDeleteEntryEventArgs(findEntryProp(entryKey));
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteEntry(e);
            }
        }
    }
}
