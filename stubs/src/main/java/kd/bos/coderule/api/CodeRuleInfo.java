// Host platform stand-in: a coding rule of an entity (the prefix its numbers start with).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entity;

    public CodeRuleInfo(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
