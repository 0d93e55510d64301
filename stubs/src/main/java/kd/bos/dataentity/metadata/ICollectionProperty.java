/* Stand-in for the host interface kd.bos.dataentity.metadata.ICollectionProperty: a property holding rows (entry, multi-basedata). */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
