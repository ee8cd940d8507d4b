package kd.ai.gai.core.flow;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.bos.dataentity.resource.ResManager;

/**
 * 以会话变量为对话历史来源时的检查。会话变量定义在开始节点的 "session" 分组中。
 */
public class SessionVariableHelper {
    private static final String SESSION_GROUP = "session";

    public static String getSessionVariableValidateInfo(Flow flow, boolean enable, String contextSource, String sessionVariableName) {
        return getSessionVariableValidateInfo(flow, enable, LLMContextSource.getByCode(contextSource), sessionVariableName);
    }

    /**
     * 带入历史且来源是会话变量时，会话变量必须选定且仍在任务流中；否则返回提示，通过时返回 ""。
     */
    public static String getSessionVariableValidateInfo(Flow flow, boolean enable, LLMContextSource contextSource, String sessionVariableName) {
        if (!enable || contextSource != LLMContextSource.session_variable_history) {
            return "";
        }
        if (sessionVariableName == null || sessionVariableName.trim().isEmpty()) {
            return ResManager.loadKDString("请选择作为对话历史的会话变量。", "SessionVariableHelper_0", "ai-gai-core") + "\n";
        }
        if (flow.getStart() == null || !flow.getStart().getParamByName(SESSION_GROUP, sessionVariableName).isPresent()) {
            return ResManager.loadKDString("会话变量(%s)不存在。", "SessionVariableHelper_1", "ai-gai-core", sessionVariableName) + "\n";
        }
        return "";
    }
}
