/*
 * Checks that each source referenced by a set-session-variable node still resolves. It walks the
 * node's mappers in order, validates each mapper's source node id and output parameter name, and
 * returns the localized message for the first one that fails. An empty string means every source
 * resolved, or there was nothing to check.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.SetSessionVarMapper;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;

public class SetSessionNodeRefrence extends AbstractNodeRefrence {

    @Override
    public String validateInRefrenceParams() {

        Node node = getNode();

        // Nodes of any other type are not checked and give an empty string.
        if (!(node instanceof SetSessionVariableAction)) {
            return "";
        }

        SetSessionVariableAction action = (SetSessionVariableAction) node;
        List<SetSessionVarMapper> setSessionVarMappers = action.getSetParamMap();

        // A null or empty mapper list also gives an empty string.
        if (CollectionUtils.isEmpty(setSessionVarMappers)) {
            return "";
        }

        for (SetSessionVarMapper setSessionVarMapper : setSessionVarMappers) {

            NodeParamPath nodeParamPath = setSessionVarMapper.getInParamPath();

            // The action's name fills the first placeholder of every message, so all the messages
            // for one node share that name.
            String groupName = action.getName();
            String paramName = nodeParamPath.getOutputParamName();

            // The node id is stored as a string and must parse as an int, or `Integer.parseInt`
            // throws NumberFormatException.
            RefrenceParamValidateResult result = validateRefrenceParam(Integer.parseInt(nodeParamPath.getNodeId()), nodeParamPath.getOutputParamName());
            StringBuilder validateMsg = new StringBuilder();

            switch (result.getStatus()) {
                case NODE_NOTEXISTS: {
                    validateMsg.append(String.format(ResManager.loadKDString("变量设置(%1$s)的来源(%2$s)对应的节点已被删除。",
                            "SetSessionNodeRefrence_0", "ai-gai-plugin", new Object[0]), groupName, paramName));
                    validateMsg.append("\n");
                    break;
                }
                case PARAM_NOTEXISTS: {
                    validateMsg.append(String.format(ResManager.loadKDString("变量设置(%1$s)的来源(%2$s)不存在。",
                            "SetSessionNodeRefrence_1", "ai-gai-plugin", new Object[0]), groupName, paramName));
                    validateMsg.append("\n");
                    break;
                }
                case NODE_NOTPARENT: {
                    validateMsg.append(String.format(ResManager.loadKDString("变量设置(%1$s)的来源(%2$s)对应的节点不是父节点。",
                            "SetSessionNodeRefrence_2", "ai-gai-plugin", new Object[0]), groupName, paramName));
                    validateMsg.append("\n");
                    break;
                }
                default:
                    break;
            }

            // The loop stops at the first failing mapper, so with two broken sources only the
            // earlier one is reported.
            if (validateMsg.length() > 0) {
                return validateMsg.toString();
            }

        }


        return "";
    }
}
