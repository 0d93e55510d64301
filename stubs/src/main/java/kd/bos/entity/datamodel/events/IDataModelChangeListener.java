/* Stand-in for the host interface kd.bos.entity.datamodel.events.IDataModelChangeListener: hears changes of a form's data. */
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    default void createNewData(BizDataEventArgs e) {
    }

    default void afterCreateNewData(java.util.EventObject e) {
    }

    default void afterLoadData(java.util.EventObject e) {
    }

    default void loadData(LoadDataEventArgs e) {
    }

    default void getEntityType(GetEntityTypeEventArgs e) {
    }
}
