/*
 * Describes one parameter a flow node offers for reference: it pairs a node id and name with a
 * parameter name and derives a machine value nodeId#paramName and a display label
 * nodeName.paramName. The create factories build an instance from a Node and replace the label of
 * four system parameters with localized text, optionally adding an image key. paramType and
 * paramGroup are set separately, and getCombineValueForGroup turns the node id and group into one
 * key.
 */
package kd.ai.gai.plugin.flow.model;

import kd.ai.gai.core.engine.flow.Node;
import kd.bos.dataentity.resource.ResManager;

public class RefrenceParam {
    public static final String SEPERATOR = "#";
    public static final String NAME_SEPERATOR = ".";
    private int nodeId;
    private String nodeName;
    private String paramName;
    private String paramType;
    private String paramValue;
    private String paramDisplayName;
    private String paramImageKey;
    /**
     * Starts as default; the groups global and session get special handling in
     * getCombineValueForGroup.
     */
    private String paramGroup = "default";

    /**
     * For JSON: the reference picker keeps the params in its page cache.
     */
    private RefrenceParam() {
    }

    public RefrenceParam(int nodeId, String nodeName, String paramName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.paramName = paramName;
        // Worked example: nodeId 3, nodeName LLM and paramName output give paramValue 3#output and
        // paramDisplayName LLM.output.
        this.paramValue = getParamValue(nodeId, paramName);
        this.paramDisplayName = getParamDisplayName(nodeName, paramName);
    }

    public static RefrenceParam create(Node node, String paramName) {
        RefrenceParam param = new RefrenceParam(node.getId(), node.getName(), paramName);
        // Matching is exact and case-sensitive; any other name keeps the nodeName.paramName label
        // from the constructor, and a null paramName throws NullPointerException at the switch.
        switch (paramName) {
            case "system.chat_sessionid":
                param.setParamDisplayName(getSystemChatsessionDesc());
                break;
            case "system.chat_history":
                param.setParamDisplayName(getSystemChathistoryDesc());
                break;
            case "system.user_input":
                param.setParamDisplayName(getSystemUserinputDesc());
                break;
            case "system.chat_environment":
                param.setParamDisplayName(getSystemEnvironmentDesc());
                break;
            default:
                break;
        }
        return param;
    }

    public static RefrenceParam create(Node node, String paramName, String paramImageKey) {
        RefrenceParam refrenceParam = create(node, paramName);
        // Set after create, so a system label override is kept and only the image key is added.
        refrenceParam.paramImageKey = paramImageKey;
        return refrenceParam;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getParamDisplayName() {
        return paramDisplayName;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public void setParamDisplayName(String paramDisplayName) {
        this.paramDisplayName = paramDisplayName;
    }

    public String getParamImageKey() {
        return paramImageKey;
    }

    public static String getParamValue(int nodeId, String paramName) {
        // %s prints the int in decimal, so this gives the same text as the String overload when
        // that string holds the same digits.
        return String.format("%s%s%s", nodeId, SEPERATOR, paramName);
    }

    public static String getParamValue(String nodeId, String paramName) {
        return String.format("%s%s%s", nodeId, SEPERATOR, paramName);
    }

    public static String getParamDisplayName(String nodeName, String paramName) {
        return String.format("%s%s%s", nodeName, NAME_SEPERATOR, paramName);
    }

    public static String getSystemUserinputDesc() {
        // Each description is loaded through ResManager under its own resource key, so the label
        // follows the current language.
        return ResManager.loadKDString("用户输入", "RefrenceParam_0", "ai-gai-plugin");
    }

    public static String getSystemChathistoryDesc() {
        return ResManager.loadKDString("用户对话历史", "RefrenceParam_1", "ai-gai-plugin");
    }

    public static String getSystemChatsessionDesc() {
        return ResManager.loadKDString("会话ID", "AbstractGaiProcessSetPlugin_2", "ai-gai-plugin");
    }

    public static String getSystemEnvironmentDesc() {
        return ResManager.loadKDString("使用环境", "AbstractGaiProcessSetPlugin_4", "ai-gai-plugin");
    }

    public String getParamGroup() {
        return paramGroup;
    }

    public void setParamGroup(String paramGroup) {
        this.paramGroup = paramGroup;
    }

    /**
     * Changes only nodeId; paramValue and paramDisplayName keep what the constructor built, so
     * they must be set too if they are to match.
     */
    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    /**
     * Overwrites the derived value directly; nothing checks it against nodeId and paramName.
     */
    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public void setParamImageKey(String paramImageKey) {
        this.paramImageKey = paramImageKey;
    }

    public String getCombineValueForGroup() {
        // Node id 0 with group global or session yields the bare group name, so all such params
        // share one key; every other case prefixes the id, e.g. nodeId 5 with default gives
        // 5#default and nodeId 0 with default gives 0#default.
        if (nodeId == 0 && ("global".equals(paramGroup) || "session".equals(paramGroup))) {
            return paramGroup;
        }
        return nodeId + SEPERATOR + paramGroup;
    }

}
