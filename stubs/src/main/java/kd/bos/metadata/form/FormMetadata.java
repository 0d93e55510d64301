/* Stand-in for the host class kd.bos.metadata.form.FormMetadata: a form's designer metadata; its entity is read on demand. */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {

    private final String entityId;
    private EntityMetadata entityMetadata;

    public FormMetadata(String id, String entityId) {
        this.id = id;
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public EntityMetadata getEntityMetadata() {
        if (entityMetadata == null) {
            entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        }
        return entityMetadata;
    }
}
