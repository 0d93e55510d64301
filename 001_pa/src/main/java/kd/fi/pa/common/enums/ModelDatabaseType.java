/*
 * Chooses the database a model uses, from a code or from a model record's "databasetype" field.
 * Unlike the other enums here, a lookup never throws: unknown codes fall back to DEFAULT ("faf").
 */
package kd.fi.pa.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public enum ModelDatabaseType {
    DEFAULT("faf"),
    CK("faf_ap"),
    ;

    final String code;

    ModelDatabaseType(String code) {
        this.code = code;
    }

    /**
     * The match is case-sensitive, so "FAF_AP" or null both return DEFAULT; only "faf_ap" exactly
     * gives CK.
     */
    public static ModelDatabaseType getEnum(String code) {
        for (ModelDatabaseType databaseType : values()) {
            if (databaseType.getCode().equals(code)) {
                return databaseType;
            }
        }
        return DEFAULT;
    }

    public static ModelDatabaseType getEnum(DynamicObject obj) {
        // The property check avoids reading a field the entity type does not declare; in that case
        // the empty code matches no constant and DEFAULT is returned.
        IDataEntityProperty property = obj.getDataEntityType().getProperties().get("databasetype");
        String code;
        if (property != null) {
            code = obj.getString("databasetype");
        } else {
            code = "";
        }
        for (ModelDatabaseType value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return DEFAULT;
    }

    public String getCode() {
        return code;
    }
}
