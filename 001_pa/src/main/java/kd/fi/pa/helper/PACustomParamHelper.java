/*
 * Reads the pa application's custom parameters from the platform's cached parameter store and
 * turns them into typed values with fallbacks. The string reader does the lookup for every other
 * reader. The int reader passes it the default as text, parses the result and falls back to the
 * default when parsing fails or the value is out of range. The named getters only fix a key, a
 * default and an inclusive range. getSyncDataOrgSize reads a parameter of the faf application
 * directly and applies its own fallback of 5000.
 */
package kd.fi.pa.helper;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 数据指标自定义参数辅助类
 */
public final class PACustomParamHelper {
    /**
     * Parse failures are logged here instead of thrown, so callers of the int readers always get a
     * number.
     */
    private static final Log logger = LogFactory.getLog(PACustomParamHelper.class);
    /**
     * Application number that getAppId resolves through the metadata cache into the id that
     * parameter lookups require.
     */
    private static final String APP_ID = "pa";

    /**
     * 规则执行组织录入校验值
     */
    public static final String KEY_RULEEXECORGCOUNTLIMIT = "ruleexecorgcountlimit"; //规则执行组织录入上限设置
    public static final String KEY_TAGSUMMARYDETAILCOUNTLIMIT = "tagsummarydetailcountlimit";
    public static final String KEY_MAXORGINPUTCOUNT = "maxorginputcount";

    /**
     * clickhouse是否使用读文件方式输出
     */
    public static final String KEY_CK_USE_FILE_OUTPUT = "ck_use_file_output";

    /**
     * 私有构造函数。
     */
    private PACustomParamHelper() {
    }

    /**
     * Every parameter lookup in this class goes through this, so each call reads the pa
     * application's info from the metadata cache.
     */
    private static String getAppId() {
        return AppMetadataCache.getAppInfo(APP_ID).getId();
    }

    /**
     * An unset or empty parameter comes back as an empty string rather than null.
     */
    public static String getCustomParam(String key) {
        return getCustomParam(key, "");
    }

    public static String getCustomParam(String key, String defaultValue) {
        AppCustomParam appCustomParam = new AppCustomParam(getAppId(), Collections.singleton(key));
        String value = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam).get(key);
        // isEmpty covers both a key missing from the returned map (null) and a stored empty
        // string, so both fall back to defaultValue.
        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Bounds are inclusive. For example, ruleexecorgcountlimit stored as "0" parses to 0, which is
     * below minValue 1, so 5000 is returned. Stored as "abc", parseInt throws, the error is logged
     * and 5000 is returned as well.
     */
    public static int getCustomParam(String key, int defaultValue, int minValue, int maxValue) {
        // Passing the default as text means an unset key parses straight back to defaultValue.
        String value = getCustomParam(key, String.valueOf(defaultValue));
        try {
            int intValue = Integer.parseInt(value);
            return intValue < minValue || intValue > maxValue ? defaultValue : intValue;
        } catch (Exception e) {
            logger.error("[FI-PA] parse " + key + " error", e);
            return defaultValue;
        }
    }

    /**
     * 规则执行组织录入上限设置
     */
    public static int getRuleExecOrgCountLimit() {
        return getCustomParam(KEY_RULEEXECORGCOUNTLIMIT, 5000, 1, 100000);
    }

    public static int getTagSummaryDetailCountLimit() {
        return getCustomParam(KEY_TAGSUMMARYDETAILCOUNTLIMIT, 100000, 1, 500000);
    }

    public static int getMaxOrgInputCount() {
        return getCustomParam(KEY_MAXORGINPUTCOUNT, 4, 1, 20);
    }

    /**
     * Returns a constant false; KEY_CK_USE_FILE_OUTPUT is not read here.
     */
    public static boolean isCkUseFileOutput() {
        return false;
    }

    public static int getSyncDataOrgSize() {

        try {
            AppInfo faf = AppMetadataCache.getAppInfo("faf");
            AppCustomParam appCustomParam = new AppCustomParam(faf.getId(), Stream.of("syncdata_orgsize").collect(Collectors.toSet()));
            Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
            // getOrDefault only covers an absent key. A stored empty string reaches parseInt,
            // throws, and ends in the catch, which returns 5000.
            String sizeStr = customParameterFromCache.getOrDefault("syncdata_orgsize", "5000");
            int size = Integer.parseInt(sizeStr);

            // Accepts 1 to 100000. A value of 0, a negative value or 100001 yields 5000.
            if(0<size && size<=100000){
                return size;
            }else{
                return 5000;
            }

        } catch (Exception ex) {
            logger.error("pa.exeption", ex);
            return 5000;
        }
    }
}
