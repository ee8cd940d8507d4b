/*
 * Holds title and description from a document's info object; OpenAPIUtils creates it only when
 * that object exists, so OpenAPI.getInfo may be null.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * OpenAPI 文档的 info：标题与描述
 */
public class Info {

    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
