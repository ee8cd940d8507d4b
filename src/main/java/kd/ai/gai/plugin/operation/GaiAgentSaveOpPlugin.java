/*
 * Rebuilds, for each saved agent, its reference links to knowledge repositories, prompts and
 * tools. The ids in each of the three entry collections are gathered into a set and passed to
 * RefrenceRelationService.saveRelation, together with the referenced entity name, gai_agent and
 * the agent's id. There is one call for each kind, made at the start of the operation transaction.
 */
package kd.ai.gai.plugin.operation;

import java.util.HashSet;
import java.util.Set;

import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.ai.gai.core.service.RefrenceRelationService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/*
 * 智能体保存操作插件，维护智能体与知识库、提示词、工具的引用关系
 */
public class GaiAgentSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] agents = e.getDataEntities();
        for (DynamicObject agent : agents) {
            // 知识库关联关系
            DynamicObjectCollection repos = agent.getDynamicObjectCollection("gai_agent_repo");
            // A set drops a repository that is listed twice in the entries; an agent with no
            // repository rows still sends an empty set.
            Set<Long> repoIds = new HashSet<>(repos.size());
            repos.forEach(repo -> repoIds.add(repo.getLong("repo.id")));
            // Argument order is referenced entity, referenced ids, referencing entity, referencing
            // agent id; the prompt and tool calls below follow the same pattern.
            SaveRefrenceParam repoParam = new SaveRefrenceParam("aikm_knl_manager", repoIds, "gai_agent", agent.getLong("id"));
            RefrenceRelationService.saveRelation(repoParam);
            // 提示词关联关系
            DynamicObjectCollection prompts = agent.getDynamicObjectCollection("gai_agent_prompt");
            Set<Long> promptIds = new HashSet<>(prompts.size());
            prompts.forEach(prompt -> promptIds.add(prompt.getLong("prompt.id")));
            SaveRefrenceParam promptParam = new SaveRefrenceParam("gai_prompt", promptIds, "gai_agent", agent.getLong("id"));
            RefrenceRelationService.saveRelation(promptParam);
            // 工具关联关系
            DynamicObjectCollection tools = agent.getDynamicObjectCollection("gai_agent_tool");
            Set<Long> toolIds = new HashSet<>(tools.size());
            tools.forEach(tool -> toolIds.add(tool.getLong("tool.id")));
            SaveRefrenceParam toolParam = new SaveRefrenceParam("gai_tool", toolIds, "gai_agent", agent.getLong("id"));
            RefrenceRelationService.saveRelation(toolParam);
        }
    }


}
