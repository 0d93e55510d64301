/*
 * Loads pa_measure records for the given ids from the business data cache and returns them as an
 * array, without the ids they were keyed by.
 */
package kd.fi.pa.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 指标辅助类，用于指标的加载
 */
public class PAMeasureHelper {

    /**
     * 	获取指标对象
     * @param measureIds  指标id
     * @return  指标单据
     */
    public static DynamicObject[] loadMeasure(Object[] measureIds) {
        Map<Object, DynamicObject> measureObj = BusinessDataServiceHelper.loadFromCache(measureIds, "pa_measure");
        return measureObj.values().toArray(new DynamicObject[measureObj.size()]);
    }

}
