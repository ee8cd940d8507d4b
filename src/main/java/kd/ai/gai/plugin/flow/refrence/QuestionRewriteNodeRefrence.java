/*
 * Validates a question-rewrite node by passing its history-rewrite flag, context source and
 * session variable name to the shared session-variable check, and returns whatever message that
 * check produces.
 */
package kd.ai.gai.plugin.flow.refrence;

import kd.ai.gai.core.engine.flow.QuestionRewriteAction;
import kd.ai.gai.core.flow.SessionVariableHelper;

public class QuestionRewriteNodeRefrence extends AbstractNodeRefrence{


    @Override
    public String validateInRefrenceParams() {
        QuestionRewriteAction action = (QuestionRewriteAction)getNode();
        return SessionVariableHelper.getSessionVariableValidateInfo(this.getModelService().getFlow(),
                action.isHistoryRewrite(),
                action.getContextSource(),
                action.getSessionVariableName());
    }
}
