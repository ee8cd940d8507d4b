/*
 * Lists the ways a tool authenticates, each with the lowercase code stored in its configuration
 * and returned by getType.
 */
package kd.ai.gai.core.agent.tool.model;

/**
 * 工具的授权方式（config_tag 的 authtype）
 */
public enum AuthType {
    NO_AUTH("noauth"),
    OAUTH("oauth"),
    SERVICE("service"),
    COSMIC_ACCESS_TOKEN("cosmic_access_token");

    private final String type;

    AuthType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
