/*
 * Describes one variable in the older property-mode flow: a name, a type and a description, plus a
 * value for variables entered by hand. The no-argument constructor and setters let JSON binding
 * create it.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 旧版（属性模式）的变量：名称、类型、说明；手工输入的变量还带值。
 */
public class Var {
    private String name;
    private String type;
    private String desc;
    private boolean input;
    private String value;

    public Var() {
    }

    /**
     * Leaves input false and value null, which marks a variable that is not entered by hand.
     */
    public Var(String name, String type, String desc) {
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    /**
     * Delegates the first three fields to the three-argument constructor, so both constructors set
     * name, type and desc the same way.
     */
    public Var(String name, String type, String desc, boolean input, String value) {
        this(name, type, desc);
        this.input = input;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
