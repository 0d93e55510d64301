/*
 * Stand-in for the host class kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters
 * held in process, set through kd.bos.host.Host ("params" of a data file: {"<app>": {"<key>": value}}).
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    /** Sets an application parameter (used by the start). */
    public static void setParameter(String appId, String key, Object value) {
        PARAMS.computeIfAbsent(appId, a -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return PARAMS.getOrDefault(param.getAppId(), new HashMap<>()).get(key);
    }

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, Object> all = PARAMS.getOrDefault(param.getAppId(), new HashMap<>());
        Map<String, String> values = new HashMap<>();
        for (String key : param.getKeys()) {
            if (all.get(key) != null) {
                values.put(key, String.valueOf(all.get(key)));
            }
        }
        return values;
    }
}
