/*
 * Wraps the platform code-rule service: generateNumber builds a number from the rule found for an
 * entity, data object and org, or returns the caller's default, and getAllCodeRuleByEntity lists
 * every rule of an entity.
 */
package kd.fi.pa.arrange.helper;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    public static String generateNumber(String entityId,
                                        DynamicObject dataInfo,
                                        String orgID,
                                        String defaultVal) {
        String number;
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(entityId, dataInfo, orgID);
        if (codeRuleInfo != null) {
            // The return value is not used; the number is read from codeRuleInfo right after this
            // call.
            CodeRuleServiceHelper.getNumber(codeRuleInfo, dataInfo);
            number = codeRuleInfo.getNumber();
        } else {
            number = defaultVal;
        }
        return number;
    }

    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityID) {
        return new CodeRuleServiceHelper().getAllCodeRuleByEntity(entityID);
    }
}
