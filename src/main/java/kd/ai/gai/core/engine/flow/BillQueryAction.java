/*
 * Stores a bill query node's settings as strings, including the permission flag, which is text
 * rather than a boolean and is never parsed here.
 */
package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 单据查询节点：业务对象（billId，实体编码）、查询字段的元数据、固定过滤条件和是否按用户权限查询（"true"/"false"）。
 */
public class BillQueryAction extends Action {
    private String billId;
    private String metaData;
    private String filter;
    private String permission;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Returns the same value as getPermission; it is excluded from serialization so only
     * getPermission supplies the JSON property.
     */
    @JSONField(serialize = false)
    public String isPermission() {
        return permission;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
