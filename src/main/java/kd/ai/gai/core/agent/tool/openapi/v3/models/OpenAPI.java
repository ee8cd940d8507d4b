/*
 * Holds a parsed API document in one form for both OpenAPI 3 and converted Swagger 2.0: version
 * string, info, server list, and paths and components kept as raw JSON to be walked later. Servers
 * has no setter, so entries are added to the list that getServers returns.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * OpenAPI 文档：版本、info、服务地址、paths 与 components
 */
public class OpenAPI {

    private String openapi;
    private Info info;
    private List<Server> servers = new ArrayList<>();
    /**
     * Empty by default, but setPaths may store null when the source has no paths;
     * checkOpenAPIProtocols rejects that case.
     */
    private JSONObject paths = new JSONObject();
    private JSONObject components = new JSONObject();

    public String getOpenapi() {
        return openapi;
    }

    public void setOpenapi(String openapi) {
        this.openapi = openapi;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public List<Server> getServers() {
        return servers;
    }

    public JSONObject getPaths() {
        return paths;
    }

    public void setPaths(JSONObject paths) {
        this.paths = paths;
    }

    public JSONObject getComponents() {
        return components;
    }

    public void setComponents(JSONObject components) {
        this.components = components;
    }
}
