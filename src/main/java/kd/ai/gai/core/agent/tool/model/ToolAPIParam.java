/*
 * Describes one tool parameter as a recursive tree: an array parameter points to its element
 * description through items, and an object parameter maps property names to further descriptions,
 * each of which may nest again.
 */
package kd.ai.gai.core.agent.tool.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 工具接口的一个参数：类型、说明、传入方法，数组的元素与对象的属性
 */
public class ToolAPIParam {

    private String type;
    private String desc;
    private String paramWay;
    private ToolAPIParam items;
    private Map<String, ToolAPIParam> properties;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getParamWay() {
        return paramWay;
    }

    public void setParamWay(String paramWay) {
        this.paramWay = paramWay;
    }

    public ToolAPIParam getItems() {
        return items;
    }

    public void setItems(ToolAPIParam items) {
        this.items = items;
    }

    public Map<String, ToolAPIParam> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, ToolAPIParam> properties) {
        this.properties = properties;
    }

    /**
     * Creates an ordered map on first use so properties().put works on a fresh instance;
     * getProperties returns null until something is set.
     */
    public Map<String, ToolAPIParam> properties() {
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        return properties;
    }
}
