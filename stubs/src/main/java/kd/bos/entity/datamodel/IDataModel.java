/*
 * Stand-in for the host interface kd.bos.entity.datamodel.IDataModel: the data of one open form, one DynamicObject
 * with its entries, a current row per entry. The working model is kd.bos.entity.datamodel.AbstractFormDataModel.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    /** Sets a field of a given data object of this model (the head or one of its rows). */
    void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** A row of a sub-entry under a row of its parent entry. */
    DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow);

    /** The rows start (inclusive) to end (exclusive) of an entry. */
    DynamicObject[] getEntryEntity(String entryKey, int start, int end);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int insertEntryRow(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void createNewData();

    void load(Object pk);

    void updateCache();
}
