/* Stand-in for the host interface kd.bos.dataentity.metadata.IComplexProperty: a property holding a referenced object. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
