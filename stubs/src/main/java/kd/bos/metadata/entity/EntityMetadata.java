/* Stand-in for the host class kd.bos.metadata.entity.EntityMetadata: an entity's designer metadata, its fields as items, built from its type. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    /** The fields of the entity and of its entries (an entry field's parent id is the entry's name). */
    public EntityMetadata(MainEntityType type) {
        this.id = type.getName();
        for (EntityType entity : type.getAllEntities().values()) {
            for (IDataEntityProperty p : entity.getFields().values()) {
                Field<?> field = p == entity.getPrimaryKey() || "seq".equals(p.getName()) ? null : field(p);
                if (field != null) {
                    field.setId(entity == type ? p.getName() : entity.getName() + "." + p.getName());
                    field.setKey(p.getName());
                    field.setName(p.getDisplayName());
                    field.setParentId(entity.getName());
                    field.setEntityMetadata(this);
                    items.add(field);
                }
            }
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    private static Field<?> field(IDataEntityProperty p) {
        Field<?> f;
        if (p instanceof AssistantProp) {
            AssistantField a = new AssistantField();
            a.setBaseEntityId(((AssistantProp) p).getBaseEntityId());
            a.setAsstTypeId(((AssistantProp) p).getAsstTypeId());
            f = a;
        } else if (p instanceof BasedataProp) {
            BasedataField b = new BasedataField();
            b.setBaseEntityId(((BasedataProp) p).getBaseEntityId());
            f = b;
        } else if (p instanceof ComboProp) {
            ComboField c = new ComboField();
            List<ComboItem> items = new ArrayList<>();
            for (ValueMapItem item : ((ComboProp) p).getComboItems()) {
                items.add(new ComboItem(items.size(), item.getName(), item.getValue()));
            }
            c.setItems(items);
            f = c;
        } else if (p instanceof TextProp) {
            f = new TextField();
        } else if (p instanceof DateProp) {
            f = new DateField();
        } else if (p instanceof DateTimeProp) {
            f = new DateTimeField();
        } else if (p instanceof IntegerProp) {
            f = new IntegerField();
        } else if (p instanceof LongProp || p instanceof BigIntProp) {
            f = new BigIntField();
        } else if (p instanceof DecimalProp) {
            f = new DecimalField();
        } else {
            return null;
        }
        if (p instanceof FieldProp) {
            f.setMustInput(((FieldProp) p).isMustInput());
        } else if (p instanceof BasedataProp) {
            f.setMustInput(((BasedataProp) p).isMustInput());
        }
        f.setFieldName(p.getAlias());
        return f;
    }
}
