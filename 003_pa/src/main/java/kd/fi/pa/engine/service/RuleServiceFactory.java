/*
 * Hands out IRule implementations by fully qualified class name. Each instance is created
 * reflectively on first request and cached in a static concurrent map, keyed by the current
 * account id with the class name appended. Each public getter only supplies one class name, so
 * later callers in the same account get the cached instance from any thread.
 */
package kd.fi.pa.engine.service;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.pa.engine.model.IRule;

public class RuleServiceFactory {
    /**
     * The key has no separator, for example account A1 and AdjustRule give
     * "A1kd.fi.pa.engine.model.AdjustRule". Entries are never removed.
     */
    private static final ConcurrentHashMap<String, IRule> ruleServiceMap = new ConcurrentHashMap<String, IRule>();

    private RuleServiceFactory() {

    }

    public static IRule getAllocationRule() {
        String className = "kd.fi.pa.engine.model.AllocationRule";
        return getIRuleServiceByClassName(className);
    }

    public static IRule getDerivationRule() {
        String className = "kd.fi.pa.engine.model.DerivationRule";
        return getIRuleServiceByClassName(className);
    }

    public static IRule getGenerateRule() {
        String className = "kd.fi.pa.engine.model.GenerateRule";
        return getIRuleServiceByClassName(className);
    }

    public static IRule getValidateRule() {
        String className = "kd.fi.pa.engine.model.ValidateRule";
        return getIRuleServiceByClassName(className);
    }

    public static IRule getAdjustRule() {
        String className = "kd.fi.pa.engine.model.AdjustRule";
        return getIRuleServiceByClassName(className);
    }

    public static IRule getWriteOffRuleOnce() {
        String className = "kd.fi.pa.engine.model.OnceWriteOffRule";
        return getIRuleServiceByClassName(className);
    }

    public static IRule getBatchWriteOffRule() {
        String className = "kd.fi.pa.engine.model.BatchWriteOffRule";
        return getIRuleServiceByClassName(className);
    }

    public static IRule getAmortizeRule() {
        String className = "kd.fi.pa.engine.model.AmortizeRule";
        return getIRuleServiceByClassName(className);
    }

    // Rule instances are cached per account, keyed by account id plus class name
    private static IRule getIRuleServiceByClassName(String className) {
        // The account comes from the request context's account and tenant, so the same rule class
        // gets a separate instance per account.
        String centerId = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId()).getAccountId();
        // The get and the later put are separate steps, so two threads that both miss can each
        // build an instance; the last put stays in the map.
        IRule iRule = ruleServiceMap.get(centerId + className);
        if (iRule != null) {
            return iRule;
        } else {
            try {
                Class<?> clazz = Class.forName(className);
                // newInstance needs an accessible no-argument constructor, and the cast requires
                // the class to implement IRule.
                IRule instance = (IRule) clazz.newInstance();
                ruleServiceMap.put(centerId + className, instance);
                return instance;
            } catch (Exception e) {
                // A missing class, a failed construction or a failed cast is wrapped in a
                // KDBizException carrying this factory's error code.
                throw new KDBizException(e, new ErrorCode("fi.pa.engine.service.RuleServiceFactory","get rule service error"));
            }
        }
    }

}
