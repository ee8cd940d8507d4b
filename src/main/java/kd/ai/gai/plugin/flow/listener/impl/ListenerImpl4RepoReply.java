/*
 * Before a flow template is applied, walks every RepoReply node action from the flow operation
 * manager and replaces its configured LLM service number with the value
 * GaiFieldTypeInitUtils.getDefaultLLMService returns for it. It also builds a list of error
 * entries keyed by node id and merges that list into the template's validate contents. valid
 * checks a single action and returns a localized prompt when no language model is chosen, or null
 * otherwise.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class ListenerImpl4RepoReply implements IFlowTemplateListener {

    @Override
    public void beforeApplyTemplate(FlowOperationManager flowOperationManager, FlowTemplate flowTemplate) {
        List<RepoReplyAction> repoReplyActionList = flowOperationManager.getNodeActions(ProcessNodeType.RepoReply);
        // Presized to the number of RepoReply actions, the most entries the loop can add.
        List<Map<String, String>> validateContentMapList = Lists.newArrayListWithExpectedSize(repoReplyActionList.size());
        repoReplyActionList.forEach(repoReplyAction -> {
            String llmServiceNumber = repoReplyAction.getRepoReplyConfig().getLlm();
            // The current number goes in and the returned value replaces it on the action's config
            // object, so any later getLlm call reads the resolved value.
            repoReplyAction.getRepoReplyConfig().setLlm(GaiFieldTypeInitUtils.getDefaultLLMService(llmServiceNumber));
            String validMessage = "";
            // 下面是将节点信息按格式存入连线校验的结果集中，传送到引导页面中
            if (StringUtils.isNotBlank(validMessage)) {
                // Each entry has three keys: nodeId as decimal text, validMessage, and status
                // fixed to error.
                Map<String, String> validateContentMap = Maps.newHashMapWithExpectedSize(3);
                validateContentMap.put("nodeId", String.valueOf(repoReplyAction.getId()));
                validateContentMap.put("validMessage", validMessage);
                validateContentMap.put("status", "error");
                validateContentMapList.add(validateContentMap);
            }
        });

        List<Map<String, String>> validateContents = flowTemplate.getValidateContents();
        // A template with no list yet takes this list as its own; otherwise the entries are
        // appended, keeping whatever entries it already holds.
        if (validateContents == null) {
            flowTemplate.setValidateContents(validateContentMapList);
        } else {
            validateContents.addAll(validateContentMapList);
        }
    }

    public String valid(RepoReplyAction repoReplyAction) {
        // 选择语言模型
        String llm = repoReplyAction.getRepoReplyConfig().getLlm();
        // A null or blank model yields the localized message; any non-blank value passes and the
        // method returns null.
        if (StringUtils.isBlank(llm)) {
            return ResManager.loadKDString("请选择语言模型。", "RepoReplyFlowConfigPlugin_2", "ai-gai-plugin");
        }
        return null;
    }
}
