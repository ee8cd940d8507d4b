// Host platform stand-in: the context of the current request: one user, tenant, account and
// organisation for a run (the runner sets them), plus a global session id and a trace id.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * One static field is shared by every thread, whereas the host keeps a separate request
     * context for each thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String userName = "administrator";
    private String tenantId = "tenant_1";
    private String accountId = "1";
    private long orgId = 100000L;
    private String globalSessionId = "session_1";
    private String traceId = "trace_1";
    private Lang lang = Lang.zh_CN;
    private String clientFullContextPath = System.getProperty("gai.clientFullContextPath", "http://127.0.0.1:8080/ierp/");

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(RequestContext rc) {
        current = rc;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUid() {
        return String.valueOf(currUserId);
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
