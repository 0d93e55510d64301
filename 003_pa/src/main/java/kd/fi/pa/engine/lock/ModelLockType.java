package kd.fi.pa.engine.lock;

/**
 * Scope of a model task lock: the whole analysis model, or only some orgs in one period.
 */
public enum ModelLockType {
    MODEL,
    /**
     * MODEL has no org or period scope; ORG_PERIOD limits it.
     */
    ORG_PERIOD
}
