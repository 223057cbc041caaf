// Stand-in for the platform's kd.bos.context.RequestContext.
package kd.bos.context;

/** One context for the process; the data file's "context" sets it. */
public final class RequestContext {
    /**
     * A single instance shared by all threads, where the platform keeps a separate context for
     * each thread.
     */
    private static final RequestContext INSTANCE = new RequestContext();

    private volatile String userId = "0";
    private volatile long orgId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return INSTANCE;
    }

    public static RequestContext getOrCreate() {
        return INSTANCE;
    }

    public static void set(String userId, long orgId) {
        INSTANCE.userId = userId;
        INSTANCE.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        try {
            return Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public long getOrgId() {
        return orgId;
    }
}
