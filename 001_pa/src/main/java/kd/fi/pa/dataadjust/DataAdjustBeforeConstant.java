package kd.fi.pa.dataadjust;

/**
 * 调整前数据实体常量
 */
public class DataAdjustBeforeConstant extends DataAdjustEntryConstant {
    //实体标识：pa_dataadjust_before
    public static final String EntityId = "pa_dataadjust_before";
}
