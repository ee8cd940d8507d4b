/*
 * Takes part in two flow operations for LLM nodes. Before a template is applied, it replaces each
 * LLM action's model number with what GaiFieldTypeInitUtils.getDefaultLLMService returns for the
 * current value, then appends any collected validation entries to the template. When a flow save
 * transaction begins, it records the prompt records that the flow's LLM nodes point to as
 * references from gai_process. valid checks one LLM action and returns a localized message, or
 * null when the action passes.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.service.RefrenceRelationService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowSaveListener;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 提示词模版侦听器实现
 *
 */
public class ListenerImpl4Prompt implements IFlowTemplateListener, IFlowSaveListener {

    @Override
    public void beforeApplyTemplate(FlowOperationManager flowOperationManager, FlowTemplate flowTemplate) {
        List<LLMAction> llmActions = flowOperationManager.getNodeActions(ProcessNodeType.Llm);
        List<Map<String, String>> validateContentMapList = Lists.newArrayListWithExpectedSize(llmActions.size());
        llmActions.forEach(llmAction -> {

            String llmServiceNumber = llmAction.getLlm();
            llmAction.setLlm((GaiFieldTypeInitUtils.getDefaultLLMService(llmServiceNumber)));

            String validMessage = "";
            if (StringUtils.isNotBlank(validMessage)) {
                Map<String, String> validateContentMap = Maps.newHashMapWithExpectedSize(3);
                validateContentMap.put("nodeId", String.valueOf(llmAction.getId()));
                validateContentMap.put("validMessage", validMessage);
                validateContentMap.put("status", "error");
                validateContentMapList.add(validateContentMap);
            }
        });
        // Entries already on the template are kept and these are appended after them, and only
        // when the template has no list does the list built here become its list.
        List<Map<String, String>> validateContents = flowTemplate.getValidateContents();
        if (validateContents == null) {
            flowTemplate.setValidateContents(validateContentMapList);
        } else {
            validateContents.addAll(validateContentMapList);
        }
    }

    public String valid(LLMAction llmAction) {
        int promptType = llmAction.getPromptType();
        // For a custom prompt, only a prompt id and a user input mapper are required, and the
        // model check below is skipped. Every other prompt type needs only a non-empty model
        // number, and a prompt id of 0 counts as none selected.
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            long llmPromptId = llmAction.getLlmPromptId();
            if (llmPromptId == 0) {
                // loadKDString takes the default text, a resource key and the project name, so the
                // Chinese text is only the fallback for the key.
                return ResManager.loadKDString("提示词不能为空。",
                        "GaiProcessPromptSetPlugin_1000", "ai-gai-plugin");
            }

            VarMapper userInputMapper = llmAction.getUserInputMapper();
            if (userInputMapper == null) {
                return ResManager.loadKDString("用户输入来源不能为空。",
                        "GaiProcessPromptSetPlugin_1", "ai-gai-plugin");
            }
            return null;
        }
        String llm = llmAction.getLlm();
        if (StringUtils.isEmpty(llm)) {
            return ResManager.loadKDString("语言模型不能为空。",
                    "GaiProcessPromptSetPlugin_2", "ai-gai-plugin");
        }

        return null;
    }


    @Override
    public void beginFlowSaveTransaction(FlowOperationManager flowOperationManager, OperateOption saveOption) {
        Set<Long> prompt_ids = new HashSet<>(1);
        List<LLMAction> llmActionList = flowOperationManager.getNodeActions(ProcessNodeType.Llm);
        for (LLMAction llmAction : llmActionList) {
            // Only positive prompt ids are collected, and the set drops repeats when several LLM
            // nodes share one prompt.
            if (llmAction.getLlmPromptId() > 0) {
                prompt_ids.add(llmAction.getLlmPromptId());
            }
        }
        // The relation is saved even when the set is empty, as for a flow with no LLM nodes, and
        // the referencing side is the flow's id under gai_process.
        SaveRefrenceParam aikm_knl_manager = new SaveRefrenceParam("gai_prompt", prompt_ids, "gai_process",
                flowOperationManager.getFlow().getId());
        RefrenceRelationService.saveRelation(aikm_knl_manager);
    }
}
