/*
 * Holds one base URL, such as one built from Swagger host and basePath.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * OpenAPI 文档的服务地址
 */
public class Server {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
