/* Stand-in for the host class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers "<entity>-<yyyyMMdd>-<0001>", counted per entity and day in process. */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        String prefix = entityNumber + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int n = COUNTERS.computeIfAbsent(prefix, p -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%04d", prefix, n);
    }

    /** The code rule that numbers this entity's data; no code rules are configured in the stand-in. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
        return null;
    }

    /** The code rules of an entity; none are configured in the stand-in. */
    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
        return new ArrayList<>();
    }

    /** Gives the next number of the rule's entity and keeps it on the rule. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject dataObject) {
        rule.setNumber(getNumber(rule.getBizObjectId(), dataObject, null));
        return rule.getNumber();
    }
}
