package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 提问用户节点：用户回答后的输出变量。
 */
public class AskUserAction extends Action {
    private List<Var> outputVarList;

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
