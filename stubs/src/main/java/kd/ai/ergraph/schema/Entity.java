// ER graph engine stand-in (the maker's other product): an entity of a schema and its attributes.
package kd.ai.ergraph.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Entity {
    private long id;
    private String name;
    private String title;
    private final List<Attribute> attributes = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Collection<Attribute> getAttributes() {
        return attributes;
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }
}
