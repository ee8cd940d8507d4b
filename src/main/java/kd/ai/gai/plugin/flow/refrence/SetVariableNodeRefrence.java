/*
 * Builds the validation message for a set-variable node by walking its list of assignments and
 * checking both the source and target parameter path of each one. All text accumulates in one
 * StringBuilder, and the assignment's position in the list is passed along with it.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.dataentity.resource.ResManager;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 设置变量节点的引用关系
 *
 */
public class SetVariableNodeRefrence extends AbstractNodeRefrence {
    /**
     * Always returns an empty list, whatever the config.
     */
    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        return Collections.emptyList();
    }

    @Override
    protected String getParamValidateMsgNewUniversal(Action action) {
        StringBuilder sb = new StringBuilder();
        // Any other action type skips the loop and yields an empty string.
        if (action instanceof SetVariableAction) {
            List<SetVarMapper> setParamMap = ((SetVariableAction) action).getSetParamMap();
            if (setParamMap == null || setParamMap.isEmpty()) {
                return "";
            }
            // The lambda cannot change a local int, so the AtomicInteger holds the assignment
            // index: 0 for the first mapper, 1 for the second, and so on.
            AtomicInteger i = new AtomicInteger();
            setParamMap.forEach(setVarMapper -> {
                NodeParamPath inParamPath = setVarMapper.getInParamPath();
                NodeParamPath outParamPath = setVarMapper.getOutParamPath();
                String groupName = ResManager.loadKDString("赋值", "SetVariableNodeRefrence_803_1", "ai-gai-plugin");
                // Both paths must be non-null and have numeric node ids, because Integer.parseInt
                // throws NumberFormatException on anything else. Both checks for one assignment
                // share the same index, read before the increment.
                appendValidateMsg(groupName, Integer.parseInt(inParamPath.getNodeId()),
                        inParamPath.getOutputParamName(), sb, i.get(), inParamPath);
                appendValidateMsg(groupName, Integer.parseInt(outParamPath.getNodeId()),
                        outParamPath.getOutputParamName(), sb, i.get(), outParamPath);
                i.getAndIncrement();
            });
        }
        return sb.toString();
    }
}
