/*
 * Turns either a loaded DynamicObject or a Long id into the matching wrapper. An id is loaded from
 * the cache for the given entity, and any other argument, null included, raises KDBizException.
 */
package kd.fi.pa.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.mservice.system.AnalysisModel;
import kd.fi.pa.mservice.system.Dimension;

public class BusinessDynamicFactory {

    public static DynamicObject loadDynamicObject(Object object, String entityName) {
        if (object instanceof DynamicObject) {
            return (DynamicObject) object;
        } else if (object instanceof Long) {
            return BusinessDataServiceHelper.loadSingleFromCache(object, entityName);
        }
        throw new KDBizException("create BusinessDynamicObject fail. entityName is " + entityName);
    }

    /**
     * Accepts the same inputs as loadDynamicObject and wraps the pa_analysismodel record.
     */
    public static AnalysisModel createModel(Object object) {
        DynamicObject dynamic = loadDynamicObject(object, "pa_analysismodel");
        return new AnalysisModel(dynamic);
    }

    public static Dimension createDimension(Object object) {
        DynamicObject dynamic = loadDynamicObject(object, "pa_dimension");
        return new Dimension(dynamic);
    }
}
