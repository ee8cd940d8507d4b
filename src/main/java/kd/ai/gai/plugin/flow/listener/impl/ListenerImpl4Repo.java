/*
 * Takes part in the same two flow operations for knowledge-base nodes. Before a template is
 * applied, each repo action's rerank model number is replaced with what getDefaultRerankService
 * returns for it, which needs every repo action to have a retrieval config. At the start of a save
 * transaction, it gathers the knowledge-base manager ids used by repo nodes and by the process's
 * qa_repo rows and saves them as references from the flow. valid checks one repo action and
 * returns the localized message of the first rule it breaks, or null.
 */
package kd.ai.gai.plugin.flow.listener.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.service.RefrenceRelationService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowSaveListener;
import kd.ai.gai.plugin.flow.listener.IFlowTemplateListener;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 知识库模版侦听器实现
 *
 */
public class ListenerImpl4Repo implements IFlowTemplateListener, IFlowSaveListener {

    @Override
    public void beforeApplyTemplate(FlowOperationManager flowOperationManager, FlowTemplate flowTemplate) {
        List<RepoAction> repoActionList = flowOperationManager.getNodeActions(ProcessNodeType.Repo);
        List<Map<String, String>> validateContentMapList = Lists.newArrayListWithExpectedSize(repoActionList.size());
        repoActionList.forEach(repoAction -> {
            String rerankModelNumber = repoAction.getRetrievalConfig().getRerankModelNumber();
            repoAction.getRetrievalConfig().setRerankModelNumber(GaiFieldTypeInitUtils.getDefaultRerankService(rerankModelNumber));

            String validMessage = "";
            if (StringUtils.isNotBlank(validMessage)) {
                Map<String, String> validateContentMap = Maps.newHashMapWithExpectedSize(3);
                validateContentMap.put("nodeId", String.valueOf(repoAction.getId()));
                validateContentMap.put("validMessage", validMessage);
                validateContentMap.put("status", "error");
                validateContentMapList.add(validateContentMap);
            }
        });
        // Existing validation entries on the template are kept and these are appended, and a
        // missing list is replaced by the one built here.
        List<Map<String, String>> validateContents = flowTemplate.getValidateContents();
        if (validateContents == null) {
            flowTemplate.setValidateContents(validateContentMapList);
        } else {
            validateContents.addAll(validateContentMapList);
        }
    }

    public String valid(RepoAction repoAction) {
        String repoType = repoAction.getRepoType();
        // A universal repo must name at least one knowledge base, either through its id list or
        // through its repo configs.
        if (StringUtils.equals(repoType, "universal")) {
            List<String> universalIdList = repoAction.getUniversalIdList();
            List<UniversalRepoConfig> repoConfigs = repoAction.getUniversalRepoConfigs();
            if (CollectionUtils.isEmpty(universalIdList) && (repoConfigs == null || repoConfigs.isEmpty())) {
                return ResManager.loadKDString("请选择通用知识库。",
                        "GaiProcessRepoSetPlugin_5", "ai-gai-plugin");
            }
        }

        // For universal and dynamic_universal repos, enabling reranking requires a non-blank
        // rerank model number, while other repo types skip this rule.
        if(StringUtils.equals(repoType, "universal") || StringUtils.equals(repoType, "dynamic_universal")){
            RetrievalConfig retrievalConfig = repoAction.getRetrievalConfig();
            Boolean reRank = retrievalConfig.isReRank();
            String rerankModelNumber = retrievalConfig.getRerankModelNumber();
            if(reRank && StringUtils.isBlank(rerankModelNumber)){
                return ResManager.loadKDString("请配置重排序模型。",
                        "GaiProcessRepoSetPlugin_9", "ai-gai-plugin");
            }
        }

        // Every repo type then needs at least one input variable, and each variable needs a name,
        // a type and a description. Variables are checked in order, and the first gap found is the
        // one reported.
        List<Var> varList = repoAction.getVarList();
        if (varList == null || varList.isEmpty()) {
            return ResManager.loadKDString("请配置输入参数。",
                    "GaiProcessRepoSetPlugin_11", "ai-gai-plugin");
        }

        for (Var var : varList) {
            String name = var.getName();
            if (StringUtils.isBlank(name)) {
                return ResManager.loadKDString("请配置输入参数名。",
                        "GaiProcessRepoSetPlugin_12", "ai-gai-plugin");
            }
            String type = var.getType();

            if (StringUtils.isBlank(type)) {
                return ResManager.loadKDString("请配置输入参数类型。",
                        "GaiProcessRepoSetPlugin_13", "ai-gai-plugin");
            }

            String desc = var.getDesc();
            if (StringUtils.isBlank(desc)) {
                return ResManager.loadKDString("请配置输入参数说明。",
                        "GaiProcessRepoSetPlugin_14", "ai-gai-plugin");
            }
        }
        return null;
    }


    @Override
    public void beginFlowSaveTransaction(FlowOperationManager flowOperationManager, OperateOption saveOption) {
        List<RepoAction> repoActionList = flowOperationManager.getNodeActions(ProcessNodeType.Repo);
        Set<Long> aikm_knl_manager_ids = new HashSet<>(1);
        repoActionList.forEach(repoAction -> {
            List<String> universalIdList = repoAction.getUniversalIdList();
            List<UniversalRepoConfig> repoConfigs = repoAction.getUniversalRepoConfigs();
            // When an action has repo configs, their kmManagerId values are used and its universal
            // id list is ignored. Only without configs are the id strings parsed to longs, and a
            // non-numeric string throws NumberFormatException. The shared set merges ids across
            // actions, so configs with 5 and 7 plus another action's list ["7","9"] give {5, 7,
            // 9}.
            if(repoConfigs != null && !repoConfigs.isEmpty()){
                Set<Long> universalRepoIds = repoConfigs.stream()
                        .map(UniversalRepoConfig::getKmManagerId).collect(Collectors.toSet());
                aikm_knl_manager_ids.addAll(universalRepoIds);
            } else if (universalIdList != null && !universalIdList.isEmpty()) {
                aikm_knl_manager_ids.addAll(universalIdList.stream().map(Long::parseLong).collect(Collectors.toSet()));
            }
        });

        DynamicObject process = flowOperationManager.getProcess();
        DynamicObjectCollection qa_repos = process.getDynamicObjectCollection("qa_repo");
        qa_repos.forEach(qa_repo -> {
            // Each qa_repo entry row adds to the same set the id of the object stored at that
            // row's property index 1.
            aikm_knl_manager_ids.add(((DynamicObject) qa_repo.get(1)).getLong("id"));
        });
        // The set is saved as aikm_knl_manager references from the flow id under gai_process, even
        // when it is empty.
        SaveRefrenceParam aikm_knl_manager = new SaveRefrenceParam("aikm_knl_manager", aikm_knl_manager_ids, "gai_process",
                flowOperationManager.getFlow().getId());
        RefrenceRelationService.saveRelation(aikm_knl_manager);
    }
}
