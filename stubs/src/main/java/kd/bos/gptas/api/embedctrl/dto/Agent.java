// Host platform stand-in: an agent an embedded AI control offers: its id and kind.
package kd.bos.gptas.api.embedctrl.dto;

public class Agent {
    public enum Type {
        AGENT, PROCESS
    }

    private final String id;
    private final Type type;

    public Agent(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
