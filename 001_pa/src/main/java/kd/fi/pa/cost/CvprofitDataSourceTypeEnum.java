/*
 * Maps the data source type codes "1" and "2" to MODEL and FIXED and back again.
 */
package kd.fi.pa.cost;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.pa.enums.ICodeEnum;

public  enum CvprofitDataSourceTypeEnum implements ICodeEnum {
    MODEL("1"),FIXED("2");
    public final static String fieldname="datasourcetype";
    private final String code;
    CvprofitDataSourceTypeEnum(String code) {
        this.code=code;
    }
    /**
     * Exact match on the code string; anything else, including null or " 1", throws KDBizException
     * rather than returning null.
     */
    public static CvprofitDataSourceTypeEnum getEnum(String code){
        for(CvprofitDataSourceTypeEnum value:values()){
            if(value.getCode().equals(code)){
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("数据源类型未定义。","CvprofitDataSourceTypeEnum_0","fi-pa-common"));
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getDesc() {
        // There is no localised label, so the description is the raw code, for example "2" for
        // FIXED.
        return this.code;
    }
}
