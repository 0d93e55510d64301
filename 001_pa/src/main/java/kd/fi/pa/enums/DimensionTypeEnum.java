/*
 * Classifies dimensions by an int code and a coarser type, where PERIOD shares type 1 with
 * DATABASE. The two lookups differ on code 4: getEnum folds it into DATABASE, while getCode
 * returns PERIOD. Both accept an Integer or a numeric string and give NOTHING for codes they do
 * not know.
 */
package kd.fi.pa.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度类型
 */
public enum DimensionTypeEnum {
    DATABASE(1,1),
    ASSISTANTDATA(2,2),
    OTHER(3,3),
    DENUMS(6,6),
    /**
     * 期间维度
     */
    PERIOD(4,1),
    DATE(5,4),
    // 未归属任何类型
    NOTHING(0,0);

    /**
     * 代码
     */
    private final int code;

    /**
     * 分类: 1-数据库字段维度 2-辅助属性维度 3-其它维度
     */
    private final int type;

    DimensionTypeEnum(int code, int type) {
        this.code = code;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getTypeString() {
        return String.valueOf(this.type);
    }

    public int getCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(this.code);
    }

    /**
     * Null in, null out. Code 4 returns DATABASE, and an unknown number such as 7 returns NOTHING.
     */
    public static DimensionTypeEnum getEnum(Integer code){
        if(code == null){
            return null;
        }
        switch (code){
            case 1:
            case 4:
                return DATABASE;
            case 2:
                return ASSISTANTDATA;
            case 3:
                return OTHER;
            case 5:
                return DATE;
            case 6:
                return DENUMS;
            default:
                return NOTHING;
        }
    }

    /**
     * Unlike getEnum, this keeps PERIOD distinct, so each constant's own code maps back to that
     * constant.
     */
    private static DimensionTypeEnum getCode(Integer code){
        if(code == null){
            return null;
        }
        switch (code){
            case 1:
                return DATABASE;
            case 2:
                return ASSISTANTDATA;
            case 3:
                return OTHER;
            case 4:
                return PERIOD;
            case 5:
                return DATE;
            case 6:
                return DENUMS;
            default:
                return NOTHING;
        }
    }
    public static DimensionTypeEnum getEnum(String code){
        // Non-numeric or null strings give NOTHING. A digit string too large for an int, such as
        // "99999999999", still passes isNumeric and makes Integer.valueOf throw
        // NumberFormatException.
        if (!StringUtils.isNumeric(code)) {
            return NOTHING;
        }
        return getEnum(Integer.valueOf(code));
    }

    public static DimensionTypeEnum getCode(String code) {
        if (!StringUtils.isNumeric(code)) {
            return NOTHING;
        }
        return getCode(Integer.valueOf(code));
    }

    /**
     * 是否是数据库字段、辅助属性或期间维度
     */
    public static boolean isDataBaseType(DimensionTypeEnum dimType){
        return DATABASE == dimType || ASSISTANTDATA == dimType || PERIOD==dimType;
    }
}
