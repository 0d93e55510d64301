/*
 * Flags whether sharing spans multiple organizations: "0" for no and "1" for yes.
 */
package kd.fi.pa.enums;

public enum MultiOrgShareEnum {
    NO("0"),
    YES("1");

    final String code;

    MultiOrgShareEnum(String code){
        this.code = code;
    }

    public String getCode(){
        return code;
    }

    /**
     * Exact match; any other code, null included, returns null.
     */
    public static MultiOrgShareEnum getEnum(String code){
        MultiOrgShareEnum[] values = MultiOrgShareEnum.values();
        for(MultiOrgShareEnum multiOrgShare:values) {
            if (multiOrgShare.getCode().equals(code)){
                return multiOrgShare;
            }
        }
        return null;
    }
}
