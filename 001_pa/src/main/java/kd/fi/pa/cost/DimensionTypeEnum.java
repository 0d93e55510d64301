/*
 * Maps dimension type codes to constants, and decides through eqScene whether a code or a
 * dimension record falls in the same case as a constant.
 */
package kd.fi.pa.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.pa.enums.ICodeEnum;

public  enum DimensionTypeEnum implements ICodeEnum {
    DATABASE("1"),ASSISTANTDATA("2"),OTHER("3"),PERIOD("4"),DATE("5"),DENUMS("6"),UNDEFINED("0");
    public final static String fieldname = "dimensiontype";

    private final String code;
    DimensionTypeEnum(String code) {
        this.code=code;
    }
    /**
     * UNDEFINED is a real entry, so "0" resolves to it; only codes outside "0" to "6" throw.
     */
    public static DimensionTypeEnum getEnum(String code){
        for(DimensionTypeEnum value:values()){
            if(value.getCode().equals(code)){
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("维度类型未定义。","DimensionTypeEnum_0","fi-pa-common"));
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getDesc() {
        return this.code;
    }

    // base data and period dimensions are treated as the same scene
    public boolean eqScene(Object code){
        // For DATABASE or PERIOD, a code matching either of them passes; every other constant
        // falls back to ICodeEnum's own eq.
        if(DATABASE.eq(this)||PERIOD.eq(this)){
            return DATABASE.eq(code)||PERIOD.eq(code);
        }
        return ICodeEnum.super.eq(code);
    }
    /**
     * Reads the record's dimensiontype string and applies the code check; a null record throws
     * NullPointerException.
     */
    public boolean eqScene(DynamicObject dimension){
        String dimensionType=dimension.getString("dimensiontype");
        return eqScene(dimensionType);
    }
}
