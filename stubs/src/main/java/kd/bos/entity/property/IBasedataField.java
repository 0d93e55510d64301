/* Stand-in for the host interface kd.bos.entity.property.IBasedataField: a field that references a basedata entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IBasedataField {

    /** The referenced entity's type. */
    IDataEntityType getComplexType();
}
