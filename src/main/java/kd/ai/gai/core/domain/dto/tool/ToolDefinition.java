/*
 * Describes a tool's shared settings. Type, config tag and name come through setters, while
 * headers accumulate in a map created along with the object.
 */
package kd.ai.gai.core.domain.dto.tool;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;

/**
 * 工具定义：工具类型、配置（config_tag）与公共请求头
 */
public class ToolDefinition {

    private ToolConstant.ToolType type;
    private String configTag;
    private String name;
    /**
     * A LinkedHashMap, so headers keep the order they were added in, and adding a key again
     * replaces its value without moving it. The getter returns the live map, so callers can change
     * it directly.
     */
    private final Map<String, String> headerParams = new LinkedHashMap<>();

    public ToolConstant.ToolType getType() {
        return type;
    }

    public void setType(ToolConstant.ToolType type) {
        this.type = type;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public void addHeaderParam(String key, String value) {
        headerParams.put(key, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
