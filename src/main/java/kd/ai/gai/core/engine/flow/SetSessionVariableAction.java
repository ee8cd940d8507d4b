/*
 * Set-session-variable node whose rows are kept in order as SetSessionVarMapper entries in
 * setParamMap, which is a List and is null until set.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 设置会话变量节点：各行会话变量的取值。
 */
public class SetSessionVariableAction extends Action {
    private List<SetSessionVarMapper> setParamMap;

    public List<SetSessionVarMapper> getSetParamMap() {
        return setParamMap;
    }

    public void setSetParamMap(List<SetSessionVarMapper> setParamMap) {
        this.setParamMap = setParamMap;
    }
}
