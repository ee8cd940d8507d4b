/*
 * Old-mode outputs of a message node, built from its variable list and converted into reference
 * params.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 回复消息节点：旧版下可引用它显示的各行内容。
 */
public class MessageNodeRefrence extends AbstractNodeRefrence {
    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        // The cast assumes the node is a MessageAction; any other node type throws
        // ClassCastException.
        return varTransferToParam(getNode(), ((MessageAction) getNode()).getVarList());
    }
}
