/*
 * Validates a bill natural-language query node by checking only the session-variable settings of
 * its chat-history config, through the shared session helper.
 */
package kd.ai.gai.plugin.flow.refrence;

import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.LLMUserChatHistoryConfig;
import kd.ai.gai.core.flow.SessionVariableHelper;

public class QueryEntityNodeRefrence extends AbstractNodeRefrence {

    @Override
    public String validateInRefrenceParams() {
        BillNLQueryAction action = (BillNLQueryAction) getNode();
        LLMUserChatHistoryConfig llmUserChatHistory = action.getLLMUserChatHistory();
        // When there is no chat-history config, there is nothing to check, and an empty string is
        // returned.
        if (llmUserChatHistory != null) {
            return SessionVariableHelper.getSessionVariableValidateInfo(this.getModelService().getFlow(),
                    llmUserChatHistory.getOpenUserChatHistory(),
                    llmUserChatHistory.getContextSource(),
                    llmUserChatHistory.getSessionVariableName());
        }
        return "";
    }
}
