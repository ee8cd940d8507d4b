/*
 * Lightweight agent entry. The id, number and name are fixed at construction, and the prologue is
 * added later through its setter.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体列表中的一项：id、编码、名称。
 */
public class AgentSample {
    private long id;
    private String number;
    private String name;
    /**
     * Not set by the constructor, so it stays null unless setPrologue is called.
     */
    private String prologue;

    public AgentSample(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getPrologue() {
        return prologue;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }
}
