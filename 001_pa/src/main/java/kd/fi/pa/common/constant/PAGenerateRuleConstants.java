/*
 * Holds string constants only, grouped as configuration kinds, control and button keys, field
 * keys, two run-status codes, action values, return keys and a form id. As compile-time constants
 * they are copied into each class that uses them, so changing a value also means recompiling those
 * classes.
 */
package kd.fi.pa.common.constant;

public class PAGenerateRuleConstants {

    public static final String CONF_PLUGIN        = "plugin";
    public static final String CONF_FUNCTION      = "func";

    public static final String AP_MODEL_FILTER = "modelfiletap";
    public static final String AP_RULE_SCRIPT  = "rulescriptap";

    public static final String BTN_RUN = "btnrun";
    // filter字段常量
    public static final String COLUM_ANALYSISSYSTEM = "analysissystem";
    public static final String COLUM_ANALYSISMODEL = "analysismodel";
    public static final String COLUM_MODEL_FILTER = "modelfilter_tag";
    public static final String COLUM_SCRIPT_CONTEXT = "script_context_tag";
    public static final String COLUM_ENTITY = "entryentity";
    public static final String COLUM_DATASOURCE= "datasource";
    public static final String COLUM_DATAFIELDNAME = "datafieldname";
    public static final String COLUM_DATAFIELD = "datafield_tag";
    public static final String COLUM_CONDITIONDESC = "conditiondesc";
    public static final String COLUM_CONDITIONJSON_TAG = "conditionjson_tag";

    public static final String COLUM_RUN_HASH = "runhash";
    public static final String COLUM_RUN_STATUS = "runstatus";
    public static final String COLUM_CROSSORG = "crossorg";

    // 常量
    public static final String RUN_STATUS_TO_RUN = "A";
    /**
     * Run status is stored as a one-letter code, "A" for to-run and "B" for success, so code that
     * compares statuses must use these exact letters.
     */
    public static final String RUN_STATUS_SUCCESS = "B";


    public static final String ACTION_LAST        = "last";
    public static final String ACTION_OK          = "ok";

    public static final String RETURN_ACTION      = "action";
    public static final String RETURN_NUMBER      = "number";
    public static final String RETURN_FIELD       = "field";

   public static final String  FORM_PA_GENERATETRY = "pa_generatetry";


}
