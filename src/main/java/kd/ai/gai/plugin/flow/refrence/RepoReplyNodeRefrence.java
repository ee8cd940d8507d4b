/*
 * Exposes a knowledge-base reply node's output variables as referenceable parameters. Validation
 * runs the inherited input-reference check first. The session-variable settings in the node's
 * reply config are checked only when that first check passes.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

public class RepoReplyNodeRefrence extends AbstractNodeRefrence {

    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {

        Node node = getNode();
        RepoReplyAction action = (RepoReplyAction) node;
        List<Var> varList = action.getOutputVarList();
        return varTransferToParam(node,varList);
    }

    @Override
    public String validateInRefrenceParams() {
        // This order means at most one kind of problem is reported: any input-reference message is
        // returned on its own.
        String inputParamValidateMsg = super.validateInRefrenceParams();
        if(!inputParamValidateMsg.isEmpty()){
            return inputParamValidateMsg;
        }
        RepoReplyAction action = (RepoReplyAction) getNode();
        RepoReplyConfig repoReplyConfig = action.getRepoReplyConfig();
        // A node without a reply config skips the session check and returns an empty string.
        if (repoReplyConfig != null ) {
            return SessionVariableHelper.getSessionVariableValidateInfo(this.getModelService().getFlow(),
                    repoReplyConfig.isEnableChatMsg(),
                    repoReplyConfig.getContextSource(),
                    repoReplyConfig.getSessionVariableName());
        }
        return "";
    }
}
