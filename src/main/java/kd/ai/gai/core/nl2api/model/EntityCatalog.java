/*
 * A mutable node of the entity catalog tree: it points to its parent through parentid and to its
 * child nodes through children, and it can carry an Entity. Every setter stores the given value as
 * it is.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * 实体目录的节点：全部、业务云、应用或实体。
 */
public class EntityCatalog {
    private String id;
    private String parentid;
    private String text;
    private String xtype;
    private Entity entity;
    /**
     * The setter keeps the caller's list itself, not a copy. The field stays null until it is set.
     */
    private List<EntityCatalog> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getXtype() {
        return xtype;
    }

    public void setXtype(String xtype) {
        this.xtype = xtype;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public List<EntityCatalog> getChildren() {
        return children;
    }

    public void setChildren(List<EntityCatalog> children) {
        this.children = children;
    }

    /**
     * 节点在目录树上的标识，即节点 id。
     */
    public String getKey() {
        // Returns the id, so a node's key and its id are always the same value.
        return id;
    }
}
