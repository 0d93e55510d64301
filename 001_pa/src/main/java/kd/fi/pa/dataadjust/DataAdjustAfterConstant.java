package kd.fi.pa.dataadjust;

/**
 * 调整后数据常量
 */
public class DataAdjustAfterConstant extends DataAdjustEntryConstant {
    //实体标识：pa_dataadjust_after
    public static final String EntityId = "pa_dataadjust_after";
}
