/* Stand-in for the host interface kd.bos.dataentity.metadata.IDataEntityType: an entity, entry or sub-entry type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    String getName();

    /** The table that stores rows of this type. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    IDataEntityType getParent();

    /** Whether rows of this type are kept out of the database. */
    boolean isDbIgnore();
}
