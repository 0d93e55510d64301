/*
 * Maps the string dimension-type codes "0" to "6" to constants one to one; unlike
 * DimensionTypeEnum.getEnum, code "4" resolves to PERIOD.
 */
package kd.fi.pa.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 维度类型
 */
public enum PADimensionTypeEnum {
    DATABASE("1"),
    ASSISTANTDATA("2"),
    OTHER("3"),
    PERIOD("4"),
    DATE("5"),
    DENUMS("6"),
    UNDEFINED("0");

    private String code;

    PADimensionTypeEnum(String code){
        this.code=code;
    }
    /**
     * Unknown or null codes throw KDBizException with a localized message instead of returning
     * UNDEFINED.
     */
    public static PADimensionTypeEnum getEnum(String code){
        for(PADimensionTypeEnum value:values()){
            if (value.getCode().equals(code)){
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("维度类型未定义。", "PADimensionTypeEnum_0", "fi-pa-common"));
    }

    /**
     * 是否是数据库字段、辅助属性或期间维度
     */
    public boolean isDataBaseType(){
        // Checks the same three types as DimensionTypeEnum.isDataBaseType, but as an instance
        // method.
        return DATABASE==this || ASSISTANTDATA==this || PERIOD==this;
    }

    public String getCode() {
        return code;
    }
}
