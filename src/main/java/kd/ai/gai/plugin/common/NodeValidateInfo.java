/*
 * Carries one node's validation result (node id, status text, message and a showConfig flag) and
 * can convert it to a fastjson JSONObject. ValidateStatus maps its constants to the strings pass,
 * error and warning.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSONObject;

public class NodeValidateInfo {
    public int nodeId;
    public String status;
    public String validMessage;
    private boolean showConfig;

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValidMessage() {
        return validMessage;
    }

    public void setValidMessage(String validMessage) {
        this.validMessage = validMessage;
    }

    public boolean isShowConfig() {
        return showConfig;
    }

    public void setShowConfig(boolean showConfig) {
        this.showConfig = showConfig;
    }

    /**
     * Round-trips through JSON text, so the result holds the fields as plain values. showConfig is
     * included through its isShowConfig getter even though the field is private.
     */
    public JSONObject toJSONObject() {
        return JSONObject.parseObject(JSONObject.toJSONString(this));
    }


    public enum ValidateStatus {
        PASS("pass"), ERROR("error"), WARNING("warning");
        private String value;

        ValidateStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * The copy carries only nodeId, status and validMessage; its showConfig stays at the default
     * of false.
     */
    public NodeValidateInfo copy() {
        NodeValidateInfo copyValidateInfo = new NodeValidateInfo();
        copyValidateInfo.setNodeId(this.nodeId);
        copyValidateInfo.setStatus(this.status);
        copyValidateInfo.setValidMessage(this.validMessage);
        return copyValidateInfo;
    }
}
