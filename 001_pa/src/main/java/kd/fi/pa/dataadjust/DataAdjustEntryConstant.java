package kd.fi.pa.dataadjust;

/**
 * Fields of the adjust bill's value records (pa_dataadjust_before / pa_dataadjust_after): one record
 * per detail row and field, keyed by bill, summary row and detail row.
 */
public class DataAdjustEntryConstant {
    // 调整单id
    public static final String Billid = "billid";
    // 汇总分录id
    public static final String Entryid = "entryid";
    // 明细行id
    public static final String Detailid = "detailid";
    // 明细行号
    public static final String Seq = "seq";
    // 字段标识
    public static final String Fieldkey = "fieldkey";
    // 字段类型
    public static final String Fieldtype = "fieldtype";
    // 字段值
    public static final String Fieldvalue = "fieldvalue";

    /**
     * The select list of every record field, comma-separated, without "id".
     */
    public static String getAllFields() {
        return String.join(",", Billid, Entryid, Detailid, Seq, Fieldkey, Fieldtype, Fieldvalue);
    }
}
