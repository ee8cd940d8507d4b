/*
 * Set-variable node holding its assignment rows in order as a List named setParamMap, which is
 * null until set.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 设置变量节点：各行赋值。
 */
public class SetVariableAction extends Action {
    private List<SetVarMapper> setParamMap;

    public List<SetVarMapper> getSetParamMap() {
        return setParamMap;
    }

    public void setSetParamMap(List<SetVarMapper> setParamMap) {
        this.setParamMap = setParamMap;
    }
}
