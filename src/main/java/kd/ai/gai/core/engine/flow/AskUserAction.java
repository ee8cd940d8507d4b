/*
 * Settings for a node that puts a question to the user: the answer kind, the option source,
 * whether multiple selection or free input is allowed, and an sseAutoClose flag. Only getters and
 * setters, with every field null or false by default.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 提问用户节点：用户回答后的输出变量。
 */
public class AskUserAction extends Action {
    /**
     * Separate from the output parameter group in Action; getOutputParams reads params and never
     * this list.
     */
    private List<Var> outputVarList;
    private String askUserType;
    private String optionSource;
    private boolean allowMultiSelect;
    private boolean allowUserInput;
    private boolean sseAutoClose;

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public String getAskUserType() {
        return askUserType;
    }

    public void setAskUserType(String askUserType) {
        this.askUserType = askUserType;
    }

    public String getOptionSource() {
        return optionSource;
    }

    public void setOptionSource(String optionSource) {
        this.optionSource = optionSource;
    }

    public boolean isAllowMultiSelect() {
        return allowMultiSelect;
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
    }

    public boolean isAllowUserInput() {
        return allowUserInput;
    }

    public void setAllowUserInput(boolean allowUserInput) {
        this.allowUserInput = allowUserInput;
    }

    public boolean isSseAutoClose() {
        return sseAutoClose;
    }

    public void setSseAutoClose(boolean sseAutoClose) {
        this.sseAutoClose = sseAutoClose;
    }
}
