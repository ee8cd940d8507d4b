/*
 * Holds a plugin action node's settings: a numeric actionId plus strings for service name, action,
 * operation type and two app fields. Only getters and setters, with 0 and null defaults.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 自定义操作（插件）节点：操作定义 gai_operation 的 id。
 */
public class JavaPluginAction extends Action {
    /**
     * A long, unlike the int actionId in ActionBaseInfo; 0 until set.
     */
    private long actionId;
    private String serviceName;
    private String action;
    private String operationType;
    private String appId;
    /**
     * Kept beside appId as a separate string; the class never links or checks the two.
     */
    private String app;

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
}
