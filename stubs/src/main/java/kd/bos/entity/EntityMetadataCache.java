/* Stand-in for the host class kd.bos.entity.EntityMetadataCache: entity types from the metadata loader. */
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.type(entityNumber);
    }
}
