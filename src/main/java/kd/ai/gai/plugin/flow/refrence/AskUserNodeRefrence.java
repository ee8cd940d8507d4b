/*
 * Old-mode outputs of an ask-user node, built by converting its output variables into reference
 * params.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 提问用户节点：旧版下可引用用户回答的输出变量。
 */
public class AskUserNodeRefrence extends AbstractNodeRefrence {
    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        // The cast assumes the node is an AskUserAction; any other node type throws
        // ClassCastException.
        return varTransferToParam(getNode(), ((AskUserAction) getNode()).getOutputVarList());
    }
}
