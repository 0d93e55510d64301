/*
 * Stand-in for the host class kd.bos.metadata.dao.MetadataDao: designer metadata, built from the stand-in's metadata
 * definitions (kd.bos.host.Meta). A form's or entity's metadata id is its number.
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Meta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static boolean checkNumber(String number) {
        return Meta.exists(number);
    }

    /** The id of the form or entity with this number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    /** The number of the form or entity with this id, or null when there is none. */
    public static String getNumberById(String id) {
        return Meta.exists(id) ? id : null;
    }

    /** The metadata of a form (FormMetadata) or an entity (EntityMetadata) as it runs. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        JSONObject def = Meta.def(id);
        if (def == null) {
            throw new IllegalArgumentException("No metadata " + id);
        }
        if (category == MetaCategory.Form) {
            String entity = def.getString("entity");
            return new FormMetadata(id, entity == null ? id : entity);
        }
        return new EntityMetadata(Meta.type(id));
    }
}
