/*
 * Holds a save node's target business object, owning app, field metadata and filter as plain
 * strings, all null until set.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 单据保存节点：业务对象（bizId）、所属应用（appId）、保存字段的元数据和过滤条件。
 */
public class BillSaveAction extends Action {
    private String bizId;
    private String appId;
    /**
     * Spelled metadada, and its accessors match, so the bean property uses this spelling too.
     */
    private String metadada;
    private String filter;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMetadada() {
        return metadada;
    }

    public void setMetadada(String metadada) {
        this.metadada = metadada;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
