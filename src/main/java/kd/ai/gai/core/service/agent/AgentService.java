package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.util.GaiAssPictureHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.data.message.AIMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体（gai_agent）。
 */
public class AgentService {
    /**
     * 运行智能体（技能 id 是智能体 id）：角色与任务设定作为系统提示，用户输入作为提问，交给智能体的语言模型；
     * 回答 {taskId, message, finish} 推送到对话中。智能体不存在时推送错误。
     */
    public static Result run(Context context, ChatMessage message) {
        DynamicObject agent = BusinessDataServiceHelper.loadSingle(message.getSkillId(), "gai_agent");
        if (agent == null) {
            String error = ResManager.loadKDString("智能体不存在，请先保存智能体。", "AgentService_0", "ai-gai-core");
            PushMsgService.pushResult(context, ResultActionType.errMsg.name(), error);
            return new Result(Errors.internalError(error), null);
        }
        AIMessage reply = MindStack.llmBuilder().model(agent.getString("llm")).system(agent.getString("roledesc_tag")).build()
                .generate(message.getUserInput());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", UUID.randomUUID().toString().replace("-", ""));
        data.put("message", reply.getText());
        data.put("finish", true);
        PushMsgService.pushResult(context, ResultActionType.streamChat.name(), data);
        return new Result(Errors.OK, data);
    }

    /**
     * 智能体的概要：id、编码、名称与开场白。
     */
    public static AgentSample trans2AgentSample(DynamicObject agent) {
        Object pk = agent.getPkValue();
        AgentSample sample = new AgentSample(pk == null ? 0L : (Long) pk, agent.getString("number"),
                agent.getLocaleString("name") == null ? null : agent.getLocaleString("name").getLocaleValue());
        sample.setPrologue(agent.getString("prologue"));
        return sample;
    }

    /**
     * 用预置头像（平台静态资源）的智能体改用图片服务器上的地址。
     */
    public static void checkPictureIfPreset(DynamicObject agent) {
        String picture = agent.getString("picture");
        String uploaded = PictureAvatarService.uploadPresetPicture2ImageServer(picture);
        if (uploaded != null && !uploaded.equals(picture)) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(agent.getPkValue(), "gai_agent");
            stored.set("picture", uploaded);
            SaveServiceHelper.save(new DynamicObject[]{stored});
        }
    }

    /**
     * 智能体列表的一页：id 小于 lasId（为 0 时从最新开始）、名称含搜索词的，新的在前。
     */
    public static PageResult<AgentSample> getAgentSamplePage(PageQuery pageQuery) {
        List<QFilter> filters = new ArrayList<>();
        if (pageQuery.getLasId() > 0) {
            filters.add(new QFilter("id", "<", pageQuery.getLasId()));
        }
        if (StringUtils.isNotEmpty(pageQuery.getSearchKey())) {
            filters.add(new QFilter("name", "like", "%" + pageQuery.getSearchKey() + "%"));
        }
        List<AgentSample> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_agent", "id,number,name", filters.toArray(new QFilter[0]),
                "id desc", pageQuery.getPageSize() + 1)) {
            list.add(new AgentSample(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        boolean hasMore = list.size() > pageQuery.getPageSize();
        return new PageResult<>(hasMore ? list.subList(0, pageQuery.getPageSize()) : list, hasMore);
    }

    /**
     * 智能体的一页：idList 不为空时只取其中的，按 id 排，最多 pageSize 个。
     */
    public static PageResult<Agent> getAgentPage(PageQuery pageQuery) {
        List<QFilter> filters = new ArrayList<>();
        if (pageQuery.getIdList() != null && !pageQuery.getIdList().isEmpty()) {
            filters.add(new QFilter("id", "in", pageQuery.getIdList()));
        }
        List<Agent> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_agent",
                "id,number,name,picture,bgcolor,prologue,description,filetypes,isupload,maxuploadnums",
                filters.toArray(new QFilter[0]), "id", pageQuery.getPageSize() + 1)) {
            Agent agent = new Agent();
            agent.setAgentId(row.getLong("id"));
            agent.setNumber(row.getString("number"));
            agent.setName(row.getString("name"));
            agent.setPicture(assemblyPictureWebUrl(row.getString("picture")));
            agent.setBgColor(row.getString("bgcolor"));
            agent.setPrologue(row.getString("prologue"));
            agent.setDescription(row.getString("description"));
            agent.setResources(row.getString("filetypes"));
            agent.setSupport(row.getBoolean("isupload"));
            agent.setMaxNumber(row.getInt("maxuploadnums"));
            list.add(agent);
        }
        boolean hasMore = list.size() > pageQuery.getPageSize();
        return new PageResult<>(hasMore ? list.subList(0, pageQuery.getPageSize()) : list, hasMore);
    }

    /**
     * 头像的网页地址：保存的路径中的 ${host} 换成服务的地址。
     */
    public static String assemblyPictureWebUrl(String picture) {
        return GaiAssPictureHelper.replaceHost(picture);
    }
}
