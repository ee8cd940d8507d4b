/*
 * Old-mode outputs of a knowledge-base retrieval node, built from its output variables and
 * converted into reference params.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 知识库检索节点：旧版下可引用检索结果的输出变量。
 */
public class RepoNodeRefrence extends AbstractNodeRefrence {
    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        // The cast assumes the node is a RepoAction; any other node type throws
        // ClassCastException.
        return varTransferToParam(getNode(), ((RepoAction) getNode()).getOutputVarList());
    }
}
