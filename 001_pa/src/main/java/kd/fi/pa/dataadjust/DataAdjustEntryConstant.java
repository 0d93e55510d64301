package kd.fi.pa.dataadjust;

/**
 * 调整前/后数据实体的公共字段: each row holds one field value of one adjusted detail row.
 */
public class DataAdjustEntryConstant {

    /**
     * 单据id, 汇总行id, 明细行id, 行号, 字段标识, 字段类型, 字段值 (the primary key is not included)
     */
    private static final String[] ALL_FIELDS = {"billid", "entryid", "detailid", "seq", "fieldkey", "fieldtype", "fieldvalue"};

    /**
     * The fields as a comma-separated select list.
     */
    public static String getAllFields() {
        // This gives billid,entryid,detailid,seq,fieldkey,fieldtype,fieldvalue, with no spaces, in
        // array order.
        return String.join(",", ALL_FIELDS);
    }
}
