/* Stand-in for the host class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty: a plain-value property. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
}
