// Host platform stand-in: what an embedded AI control offers: its agents (with an icon and a name)
// or an assistant, how it mounts, and a preset question.
package kd.bos.gptas.api.embedctrl.dto.user;

import java.util.List;

import kd.bos.gptas.api.embedctrl.dto.Agent;

public class AgentParameter {
    private List<Agent> agents;
    private String icon;
    private String name;
    private Long assistantId;
    private MountingMethod mountingMethod;
    private String fastQuestion;

    public AgentParameter(List<Agent> agents, String icon, String name) {
        this.agents = agents;
        this.icon = icon;
        this.name = name;
    }

    public AgentParameter(Long assistantId) {
        this.assistantId = assistantId;
    }

    public List<Agent> getAgents() {
        return agents;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public MountingMethod getMountingMethod() {
        return mountingMethod;
    }

    public void setMountingMethod(MountingMethod mountingMethod) {
        this.mountingMethod = mountingMethod;
    }

    public String getFastQuestion() {
        return fastQuestion;
    }

    public void setFastQuestion(String fastQuestion) {
        this.fastQuestion = fastQuestion;
    }
}
