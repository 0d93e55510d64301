/*
 * Reads parameters of the pa application from the parameter cache at root-organization level and
 * turns the raw values into typed settings with defaults. Each getter goes through getParam, which
 * builds a new AppParam from the app metadata on every call.
 */
package kd.fi.pa.helper;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {
    private static final String APP_ID = "pa";

    @Deprecated
    private static final String KEY_USE_ALGOX = "use_algox";

    private static final String KEY_RULE_STEP_SUMMARY = "use_rulesummaryswitch";

    private static final String KEY_MODELLOCKORGTHRESHOLD = "modellockorgthreshold";

    private static final String KEY_MULSENDRATE = "mulsendrate";

    public static Object getParam(String key) {
        AppParam appParam = getAppParam();
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    private static AppParam getAppParam(){
        AppInfo appInfo = AppMetadataCache.getAppInfo(APP_ID);
        String appId = appInfo.getId();
        // Parameters are scoped to the root organization; the remaining arguments are passed as
        // fixed values.
        return new AppParam(appId, "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
    }

    public static boolean getVisibleOfBusinessRuleStepItem(){
        Object param = getParam(KEY_RULE_STEP_SUMMARY);
        // 业务规则步骤项 默认不展示
        if (param == null){
            return false;
        }
        // Any non-null value must be a Boolean, since it is cast without a type check.
        return (Boolean) param;
    }

    public static int getModelLockOrgThreshold(){
        Object thresholdObject = getParam(KEY_MODELLOCKORGTHRESHOLD);
        int defaultValue = 10;
        if (thresholdObject instanceof Integer) {
            int threshold = (int) thresholdObject;
            // Missing, non-Integer, zero or negative values fall back to 10. For example, 0 or -3
            // give 10, while 25 gives 25.
            return threshold > 0 ? threshold : defaultValue;
        } else {
            return defaultValue;
        }
    }

    public static boolean getMulSendRate(){
        Object mulSendRateObject = getParam(KEY_MULSENDRATE);
        // Anything other than a Boolean, including null, is treated as false.
        if (mulSendRateObject instanceof Boolean) {
            return (boolean) mulSendRateObject;
        } else {
            return false;
        }
    }

}
