/*
 * Parameter-config codes. getId returns the code string that identifies each setting.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 参数配置项（gai_param_config 的编码）
 */
public enum ParamConfigEnum {
    OVER_SEA_PRODUCT_ALLOW_VIEW_PRESET_DATA("over_sea_product_allow_view_preset_data"),
    /**
     * Each id is the lower-case form of its constant name.
     */
    MCP_TOOL_ENABLE("mcp_tool_enable"),
    PROMPT_OPTIMITIZE_TEMPLATE("prompt_optimitize_template");

    private final String id;

    ParamConfigEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
