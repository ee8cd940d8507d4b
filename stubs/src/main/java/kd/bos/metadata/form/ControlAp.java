// Host platform stand-in: the metadata of a control, built at run time; createControl() gives its
// client metadata (its properties and, for containers, its items).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private Style style;
    private String backColor;
    private String foreColor;
    private LocaleString height;
    private LocaleString width;
    private String radius;
    private String operationKey;
    private final List<ControlAp> items = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public String getRadius() { return radius; }
    public void setRadius(String radius) { this.radius = radius; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }

    public List<ControlAp> getItems() {
        return items;
    }

    /** The client metadata of the control: its set properties, its type and its items. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>(JSON.parseObject(JSON.toJSONString(this)));
        map.put("type", getClass().getSimpleName());
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }

    /** The control that the form shows for this metadata. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
