/* Stand-in for the host class kd.bos.entity.EntityMetadataProvider: finds entity metadata by its id. */
package kd.bos.entity;

import kd.bos.metadata.dao.MetadataDao;

public class EntityMetadataProvider {

    public String getEntityNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }
}
