// Stand-in for the maker's MCP product: the MCP schema types that the tools read (tools/list result).
package kd.ai.mcp.spec;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

public class McpSchema {

    /** The result of tools/list. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ListToolsResult(List<Tool> tools) {
    }

    /** A tool of an MCP server. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Tool(String name, String description, JsonSchema inputSchema) {
    }

    /** A JSON schema: type, description, properties, array items. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record JsonSchema(String type, String description, Map<String, JsonSchema> properties, JsonSchema items, List<String> required) {
    }
}
