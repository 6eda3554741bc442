// Stand-in for the platform's request context, written from its callers: one fixed tenant, account, user and organisation.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public long getCurrUserId() {
        return 1L;
    }

    public long getOrgId() {
        return 100000L;
    }
}
