/*
 * Fixed vocabularies for agent tools: tool type codes with display names, where a tool came from,
 * the request body media types, and a sample tool API definition. The sample uses the same JSON
 * keys that OpenAPIUtils reads from a tool's apiList entries (name, method, location, inputParams
 * with type, desc and paramWay). ToolType lookups are the only logic here; the other enums only
 * carry strings.
 */
package kd.ai.gai.core.agent.tool;

/**
 * 工具常量：工具类型、工具来源、请求体类型、API 示例
 */
public class ToolConstant {

    /**
     * API 示例（工具 API 示例页展示）
     */
    public static final String GAI_TOOL_API_EXAMPLE_STR = "{\"name\":\"查询天气\",\"description\":\"按城市查询当天天气\","
            + "\"method\":\"GET\",\"location\":\"/weather\",\"inputParams\":{\"city\":{\"type\":\"string\",\"desc\":\"城市名称\","
            + "\"paramWay\":\"query\"}},\"outputParams\":{\"temperature\":{\"type\":\"number\",\"desc\":\"温度\"},"
            + "\"weather\":{\"type\":\"string\",\"desc\":\"天气\"}}}";

    /**
     * 工具类型：编码与名称（编辑页的工具类型字段显示名称）
     */
    public enum ToolType {
        RESTFUL_API("restful_api", "RESTful API"),
        COSMIC_ACTION("cosmic_action", "自定义操作"),
        MCP_TOOL("mcp_tool", "外部MCP"),
        INTERNAL_MCP("internal_mcp", "系统OpenAPI"),
        THIRD_OPENAPI("third_openapi", "OPEN API"),
        AGENT_PRESET("agent_preset", "预置工具");

        /**
         * type is the stored code that fromType matches; typeName is the label shown to users.
         */
        private final String type;
        private final String typeName;

        ToolType(String type, String typeName) {
            this.type = type;
            this.typeName = typeName;
        }

        public String getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * 编码对应的名称，未知编码为 null
         */
        public static String getName(String type) {
            // Delegates to fromType, so the match ignores case: both MCP_TOOL and mcp_tool give
            // the name of the MCP_TOOL constant.
            ToolType t = fromType(type);
            return t == null ? null : t.typeName;
        }

        /**
         * 按编码取类型，编码不区分大小写；未知编码返回 null
         */
        public static ToolType fromType(String type) {
            for (ToolType t : values()) {
                // equalsIgnoreCase is called on the constant's code, so a null argument matches
                // nothing and ends in null instead of throwing.
                if (t.type.equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * 工具来源：自定义、预置
     */
    public enum ToolSource {
        CUSTOMIZE("customize", "自定义"),
        KINGDEE("kingdee", "系统预置");

        private final String source;
        private final String name;

        ToolSource(String source, String name) {
            this.source = source;
            this.name = name;
        }

        public String getSource() {
            return source;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 请求体类型
     */
    public enum ContentType {
        APPLICATION_JSON("application/json"),
        APPLICATION_XML("application/xml"),
        X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded"),
        MULTIPART_FORM_DATA("multipart/form-data");

        /**
         * The media type text, e.g. APPLICATION_JSON gives application/json, the same default
         * OpenAPIUtils uses when no content type is set.
         */
        private final String type;

        ContentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
