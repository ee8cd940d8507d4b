/*
 * Supplies the start node's referable parameters in both modes. The old list is built from fixed
 * system parameter names. The new list extends the base class's list with the start action's
 * system, session and global parameter groups, filtered by the config.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 开始节点：旧版（属性模式）下可引用系统参数（用户输入、会话 id、使用环境，需要时还有对话历史）。
 */
public class StartNodeRefrence extends AbstractNodeRefrence {
    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        List<RefrenceParam> list = new ArrayList<>();
        // The old list always puts the user input first, whatever isAddUserInput says. Chat
        // history follows only when the config asks for it, then the session id and the
        // environment.
        list.add(RefrenceParam.create(getNode(), "system.user_input"));
        if (config.isAddChatHistory()) {
            list.add(RefrenceParam.create(getNode(), "system.chat_history"));
        }
        list.add(RefrenceParam.create(getNode(), "system.chat_sessionid"));
        list.add(RefrenceParam.create(getNode(), "system.chat_environment"));
        return list;
    }

    /**
     * The start's inputs and its system params (group "system"; the user input and the chat history
     * only where the config adds them), then the flow's session and global variables (groups "session"
     * and "global" of the start): the picker shows these under one "任务流变量" card.
     */
    @Override
    public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
        List<RefrenceParam> list = new ArrayList<>(super.getOutParamsNew(config));
        // A node that is not an Action keeps only the base list, because parameter groups are read
        // from Action.
        if (getNode() instanceof Action) {
            for (ParamDefinition param : ((Action) getNode()).getParamByGroup("system")) {
                String name = param == null ? null : param.getName();
                // A system param is dropped when its name is null, or when it is the user input or
                // chat history and the config turns that one off; e.g. with addUserInput false,
                // system.user_input is skipped.
                if (name != null && !("system.user_input".equals(name) && !config.isAddUserInput())
                        && !("system.chat_history".equals(name) && !config.isAddChatHistory())) {
                    list.add(createReferenceParam(param));
                }
            }
            for (String group : new String[] {"session", "global"}) {
                for (ParamDefinition param : ((Action) getNode()).getParamByGroup(group)) {
                    // Session and global params also need a non-empty name, and each one is tagged
                    // with the name of its group.
                    if (param != null && param.getName() != null && !param.getName().isEmpty()) {
                        RefrenceParam referenceParam = createReferenceParam(param);
                        referenceParam.setParamGroup(group);
                        list.add(referenceParam);
                    }
                }
            }
        }
        return list;
    }
}
