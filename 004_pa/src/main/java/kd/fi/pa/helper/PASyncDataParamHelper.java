package kd.fi.pa.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 同步数据参数（pa_syncdataparam）查询
 */
public class PASyncDataParamHelper {

    private PASyncDataParamHelper() {
    }

    /**
     * Enabled parameters of the given operation (ExecuteOperationEnum code), keyed by id. With an
     * id only that parameter is looked at; with null every enabled parameter of the operation is
     * returned. The map may be changed by the caller.
     */
    public static Map<Object, DynamicObject> querySyncDataParam(Long id, String operation) {
        // Only enabled parameters count; a disabled one is not returned even when asked for by id.
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("operation", "=", operation));
        if (id != null) {
            filter.and(new QFilter("id", "=", id));
        }
        // Only the map is copied, keeping the loaded order; the DynamicObjects in it are the same
        // objects as in the loaded result.
        return new LinkedHashMap<>(BusinessDataServiceHelper.loadFromCache("pa_syncdataparam", new QFilter[]{filter}));
    }
}
