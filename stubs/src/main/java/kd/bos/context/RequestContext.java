/* Stand-in for the host class kd.bos.context.RequestContext: the current user, org and tenant of a request, set by the start (kd.bos.host.Host). */
package kd.bos.context;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static RequestContext global = new RequestContext();

    private long currUserId;
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx == null ? global : ctx;
    }

    /** Makes this context the one every thread sees unless it set its own. */
    public static void setGlobal(RequestContext ctx) {
        global = ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }
}
