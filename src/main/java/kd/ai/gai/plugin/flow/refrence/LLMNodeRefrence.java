/*
 * Supplies the referenceable outputs of an LLM node and checks that its input references still
 * resolve. Outputs come from the `out_var_configs` rows of a cached prompt record when the node
 * uses a custom prompt, and from the prompt template's output variables otherwise. Validation
 * follows one of two paths, selected by the property-param-mode flag. The old path inspects the
 * user-input and repository mappers, or the list of input mappers. The new path joins the
 * universal check, a user-input-name check and a session-variable check. Every path returns the
 * joined messages, and an empty string means nothing was found.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LLMUserChatHistoryConfig;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.config.helper.FlowConfigEntityHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LLMNodeRefrence extends AbstractNodeRefrence {

    private static final String ENTITY_GAI_PROMPT = "gai_prompt";
    private static final String KEY_ENTRY_ENTITY_OUT_VAR_CONFIG = "out_var_configs";


    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {

        Node node = getNode();
        LLMAction llmAction = (LLMAction) node;

        // The prompt type decides where the outputs come from: the custom prompt code reads a
        // stored prompt record, and any other code reads the action's template content.
        int promptType = llmAction.getPromptType();

        List<RefrenceParam> refrenceParamList;

        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            long actionId = ((LLMAction) node).getLlmPromptId();
            // A prompt id of zero or less means no prompt record was chosen, so there is nothing
            // to reference.
            if (actionId <= 0) {
                return Collections.emptyList();
            }
            DynamicObject serviceInfo = BusinessDataServiceHelper.loadSingleFromCache(actionId, ENTITY_GAI_PROMPT);
            // A prompt missing from the cache, or one without output variable rows, gives an empty
            // list.
            DynamicObjectCollection outVarConfig = serviceInfo == null ? null : serviceInfo.getDynamicObjectCollection(KEY_ENTRY_ENTITY_OUT_VAR_CONFIG);
            if (outVarConfig == null) {
                return Collections.emptyList();
            }
            refrenceParamList = new ArrayList<>(outVarConfig.size());
            for (DynamicObject var : outVarConfig) {
                String name = var.getString("out_var");
                // Only rows with a non-empty `out_var` become parameters, and they carry no type.
                if (StringUtils.isNotEmpty(name)) {
                    refrenceParamList.add(RefrenceParam.create(node, name));
                }
            }
        } else {
            // Any non-custom prompt type is handled here, on the assumption that the template
            // content and its output list are present.
            List<Var> outputVarList = llmAction.getPromptTemplateContent().getOutputVarList();
            refrenceParamList = varTransferToParam(node,outputVarList);
        }
        return refrenceParamList;
    }

    @Override
    public String validateInRefrenceParams() {
        LLMAction action = (LLMAction) getNode();

        // The flag is read on every call, so switching the mode takes effect on the next
        // validation.
        boolean enablePropertyParamMode = FlowConfigEntityHelper.isPropertyParamMode();

        return enablePropertyParamMode ? getParamValidateMsgOld(action) : getParamValidateMsgNew(action);
    }

    /**
     * Returns newline-separated localized messages, or an empty string when every reference
     * resolves. With a custom prompt, only the user-input mapper and the repository mapper are
     * checked, and each may be null. With any other prompt, each mapper in the input list is
     * checked by index through `appendValidateMsg`.
     */
    public String getParamValidateMsgOld(LLMAction llmAction) {
        VarMapper varMapper = llmAction.getUserInputMapper();
        VarMapper varRepoMapper = llmAction.getRepoMapper();
        List<VarMapper> varMapperList = llmAction.getInParamMap();
        int promptType = llmAction.getPromptType();
        StringBuilder sb = new StringBuilder();
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            if (varMapper != null) {

                RefrenceParamValidateResult result = validateRefrenceParam(varMapper.getOutNodeId(), varMapper.getOutVarName());

                // Fallback text built from the raw node id and variable name. It is the only text
                // available when the source node is gone, because no resolved parameter exists
                // then.
                String sRefrenceValue = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());

                String sRefrenceDisplayName = sRefrenceValue;

                // When the node still exists, the resolved parameter's value and display name
                // replace the raw text. The display name is used in the messages for missing
                // parameters and non-parent nodes.
                if(result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS){
                    sRefrenceValue = result.getRefrenceParam().getParamValue();
                    sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
                }


                // Statuses not named here add nothing, so a resolved reference leaves the builder
                // unchanged.
                switch (result.getStatus()) {
                    case NODE_NOTEXISTS: {
                        sb.append(String.format(ResManager.loadKDString("用户输入来源(%s)对应的节点已被删除。", "LLMNodeRefrence_15173735", "ai-gai-plugin", new Object[0]), sRefrenceValue));
                        sb.append("\n");
                        break;
                    }
                    case PARAM_NOTEXISTS:{
                        sb.append(String.format(ResManager.loadKDString("用户输入来源(%s)不存在。", "LLMNodeRefrence_15173736", "ai-gai-plugin", new Object[0]), sRefrenceDisplayName));
                        sb.append("\n");
                        break;
                    }
                    case NODE_NOTPARENT:{
                        sb.append(String.format(ResManager.loadKDString("用户输入来源(%s)对应的节点不是父节点。", "LLMNodeRefrence_15173737", "ai-gai-plugin", new Object[0]), sRefrenceDisplayName));
                        sb.append("\n");
                        break;
                    }
                    default:
                        break;
                }
            }


            // The repository mapper is checked in the same way as the user-input mapper, and its
            // messages follow any user-input messages.
            if (varRepoMapper != null) {

                RefrenceParamValidateResult result = validateRefrenceParam(varRepoMapper.getOutNodeId(), varRepoMapper.getOutVarName());

                String sRefrenceValue = RefrenceParam.getParamValue(varRepoMapper.getOutNodeId(), varRepoMapper.getOutVarName());

                String sRefrenceDisplayName = sRefrenceValue;

                if(result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS){
                    sRefrenceValue = result.getRefrenceParam().getParamValue();
                    sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
                }


                switch (result.getStatus()) {
                    case NODE_NOTEXISTS: {
                        sb.append(String.format(ResManager.loadKDString("动态知识库(%s)对应的节点已被删除。", "LLMNodeRefrence_15173738", "ai-gai-plugin", new Object[0]), sRefrenceValue));
                        sb.append("\n");
                        break;
                    }
                    case PARAM_NOTEXISTS:{
                        sb.append(String.format(ResManager.loadKDString("动态知识库(%s)不存在。", "LLMNodeRefrence_15173739", "ai-gai-plugin", new Object[0]), sRefrenceDisplayName));
                        sb.append("\n");
                        break;
                    }
                    case NODE_NOTPARENT:{
                        sb.append(String.format(ResManager.loadKDString("动态知识库(%s)对应的节点不是父节点。", "LLMNodeRefrence_15173740", "ai-gai-plugin", new Object[0]), sRefrenceDisplayName));
                        sb.append("\n");
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            // A null or empty input mapper list returns an empty string straight away.
            if (varMapperList == null || varMapperList.isEmpty()) {
                return sb.toString();
            }
            // The index is passed along so that each message can identify which input failed.
            for (int i = 0; i < varMapperList.size(); i++) {
                VarMapper varMapperItem = varMapperList.get(i);

                int nodeId = varMapperItem.getOutNodeId();
                String paramName = varMapperItem.getOutVarName();
                appendValidateMsg(ResManager.loadKDString("输入", "LLMNodeRefrence_15173741", "ai-gai-plugin", new Object[0]), nodeId, paramName, sb, i);
            }
        }
        return sb.toString();
    }

    /**
     * The three messages are joined with no separator, in a fixed order: universal, user-input
     * name, session.
     */
    public String getParamValidateMsgNew(LLMAction llmAction) {
        return getParamValidateMsgNewUniversal(llmAction)
                + getUserInputNameValidateMsg(llmAction)
                + getSessionParamValidatorMsg(llmAction);
    }

    /**
     * A node without a chat-history config gives no session message. Otherwise the flow and that
     * config's open flag, context source and session variable name are passed to the helper.
     */
    private String getSessionParamValidatorMsg(LLMAction llmAction) {
        LLMUserChatHistoryConfig llmUserChatHistory = llmAction.getLLMUserChatHistory();
        if (llmUserChatHistory != null) {
            return SessionVariableHelper.getSessionVariableValidateInfo(this.getModelService().getFlow(),
                    llmUserChatHistory.getOpenUserChatHistory(),
                    llmUserChatHistory.getContextSource(),
                    llmUserChatHistory.getSessionVariableName());
        }
        return "";
    }

    private String getUserInputNameValidateMsg(LLMAction llmAction) {
        // Template prompts have no user-input source to check. The codes are compared with equals
        // here, not with ==.
        if(PromptTemplateType.TEMPLATE_PROMPT.getCode().equals(llmAction.getPromptType())) {
            return "";
        }
        // The user-input source is looked up as the `userInputMapper` parameter in
        // `DEFAULT_GROUP`. If it is absent, or is a literal value rather than a reference, nothing
        // is reported.
        Optional<ParamDefinition> userInputName = llmAction.getParamByName("DEFAULT_GROUP", "userInputMapper");
        if (!userInputName.isPresent()) {
            return "";
        }
        ParamDefinition paramDefinition = userInputName.get();
        if (!paramDefinition.isReference()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        appendValidateMsg(ResManager.loadKDString("用户输入来源", "LLMNodeRefrence_3", "ai-gai-plugin", new Object[0]),
                paramDefinition.getReferencePath(), sb);

        return sb.toString();
    }
}
