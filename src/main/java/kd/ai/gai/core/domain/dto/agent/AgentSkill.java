/*
 * One skill row. All three constructors share the four-argument base, then add a type, a type name
 * and either an operation name or a file count, depending on the kind of skill.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体编辑面板中的一项技能：工具（带操作）、任务流、提示词或知识库（带文件数）。
 */
public class AgentSkill {
    private String id;
    private String name;
    private String number;
    private String description;
    private String type;
    private String typeName;
    /**
     * Set only by the constructor whose last parameter is a String; the other two leave it null.
     */
    private String operationName;
    /**
     * Set only by the int constructor; the others leave it 0, so a 0 on its own does not show
     * which constructor built the object.
     */
    private int fileCount;

    public AgentSkill(String id, String name, String number, String description) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.description = description;
    }

    public AgentSkill(String id, String name, String number, String description, String type, String typeName,
            String operationName) {
        this(id, name, number, description);
        this.type = type;
        this.typeName = typeName;
        this.operationName = operationName;
    }

    /**
     * Differs from the previous constructor only in the type of the last parameter, int versus
     * String, and that is how the compiler chooses between them. A literal null can only go to the
     * String version.
     */
    public AgentSkill(String id, String name, String number, String description, String type, String typeName, int fileCount) {
        this(id, name, number, description);
        this.type = type;
        this.typeName = typeName;
        this.fileCount = fileCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getOperationName() {
        return operationName;
    }

    public int getFileCount() {
        return fileCount;
    }
}
