package kd.fi.pa.common.util;

import kd.bos.entity.MainEntityType;

/**
 * What {@link EntityTreeUtil#getEntityFieldNodes} reads: the entity, whether entry fields are
 * listed, the expression kind and an optional property class that fields must be instances of.
 */
public class EntityFieldTreeOption {

    /**
     * This must be set: getEntityFieldNodes reads its name and properties with no null check.
     */
    private MainEntityType entityType;

    /**
     * False by default, which leaves each entry and its fields out of the tree.
     */
    private boolean readEntryEntity;

    /**
     * Condition is the only kind. It adds ".number" and ".name" nodes under base data fields.
     */
    private ExpressionType exprType = ExpressionType.Condition;

    /**
     * Null lists every field.
     */
    private Class<?> fieldType;

    /**
     * Gives an option with all defaults. The entity type still has to be set.
     */
    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }
}
