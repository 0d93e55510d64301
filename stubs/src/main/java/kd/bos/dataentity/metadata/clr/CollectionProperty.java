/* Stand-in for the host class kd.bos.dataentity.metadata.clr.CollectionProperty: a collection property of a plain Java entity (the stand-in's entities are all dynamic, so none is built). */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.ICollectionProperty;

public abstract class CollectionProperty implements ICollectionProperty {
}
