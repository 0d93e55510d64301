/* Stand-in for the host interface kd.bos.entity.property.IFieldHandle: a field that can put a value into an object. */
package kd.bos.entity.property;

import kd.bos.entity.datamodel.IDataModel;

public interface IFieldHandle {

    /** Puts the value (converted as the field stores it) into the object. */
    void setFieldValue(IDataModel model, Object dataEntity, Object value);
}
