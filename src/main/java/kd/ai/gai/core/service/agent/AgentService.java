/*
 * Runs a gai_agent record as a chat skill and serves agent listings. run loads the agent and
 * builds a language model through MindStack from the agent's model, system prompt, tools and
 * recent session history. It generates one complete reply, pushes it as a finished chunk, stores
 * it through ChatService, and records a trace whose single step holds the messages and tool
 * schemas that were sent. The paging methods fetch pageSize + 1 rows, so the extra row only
 * signals hasMore and is cut off before returning.
 */
package kd.ai.gai.core.service.agent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.util.GaiAssPictureHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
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
     * 运行智能体（技能 id 是智能体 id）：经智能体工具包，以智能体的语言模型、角色与任务设定（系统提示）、工具和会话最近
     * remembercount 轮的对话，回答用户输入（其后是消息的各输入参数）；报告生成智能体的报告生成配置记在会话中。
     * 回答 {taskId, message, finish} 推送到对话中，记为会话的消息，运行记下 trace（模型调用是它的 step），
     * 回答结束时推送消息 id 与运行 id。智能体不存在时推送错误。
     */
    public static Result run(Context context, ChatMessage message) {
        // The message's skill id is used directly as the agent's primary key.
        DynamicObject agent = BusinessDataServiceHelper.loadSingle(message.getSkillId(), "gai_agent");
        if (agent == null) {
            String error = ResManager.loadKDString("智能体不存在，请先保存智能体。", "AgentService_0", "ai-gai-core");
            // The error is both pushed to the client and returned, so the caller does not need to
            // report it again.
            PushMsgService.pushResult(context, ResultActionType.errMsg.name(), error);
            return new Result(Errors.internalError(error), null);
        }
        // For report generation agents, the linked report agent id is written into the context and
        // the context is re-cached under the session id, so later readers of the cached context
        // see it.
        if (AgentTypeEnum.REPORT_GEN.getId().equals(agent.getString("type")) && agent.getDynamicObject("reportgenagent") != null) {
            context.setReportGenAgentId((Long) agent.getDynamicObject("reportgenagent").getPkValue());
            FlowCacheData.putContext(context.getChatSessionId(), context);
        }
        // The start time is taken before the model is set up, so the trace and its step cover both
        // building the model and the call.
        long begin = System.currentTimeMillis();
        List<String> tools = new ArrayList<>();
        // Tools are passed by their number; rows with an empty tool reference are skipped.
        for (DynamicObject row : agent.getDynamicObjectCollection("gai_agent_tool")) {
            if (row.getDynamicObject("tool") != null) {
                tools.add(row.getDynamicObject("tool").getString("number"));
            }
        }
        // A missing remembercount gives 0 rounds of history, and a fractional value is truncated
        // by intValue, so 2.7 becomes 2.
        BigDecimal rounds = agent.getBigDecimal("remembercount");
        AgentBuilder<LLM> builder = MindStack.llmBuilder().model(agent.getString("llm")).system(agent.getString("roledesc_tag"))
                .memory(MessageService.history(context.getChatSessionId(), rounds == null ? 0 : rounds.intValue()));
        if (!tools.isEmpty()) {
            // The predicate accepts every tool, so all listed tools are registered; with no tools,
            // the builder gets no tools call at all.
            builder.tools(tools, tool -> true);
        }
        LLM llm = builder.build();
        String input = input(message);
        // The reply comes from a single generate call and is not streamed, so the client receives
        // the whole text at once with finish set to true.
        AIMessage reply = llm.generate(input);
        // Removing the dashes makes a 32-character hex id, which is shared by the pushed data, the
        // trace step metadata and the final stream-down push.
        String taskId = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", taskId);
        data.put("message", reply.getText());
        data.put("finish", true);
        PushMsgService.pushResult(context, ResultActionType.streamChat.name(), data);
        // The returned message id is 0 when the conversation environment is one that ChatService
        // does not record.
        long messageId = ChatService.saveChatMessage(context, reply.getText(), ChatMessageTypeEnum.ASSISTANT);

        // 模型调用的请求：答复之前的消息与注册的工具
        JSONArray sent = new JSONArray();
        // The memory snapshot taken after generation ends with the model's reply, so every entry
        // except the last one is what was sent to the model.
        List<Message> memory = AgentContext.of(llm).getMemory().getSnapshot();
        for (Message m : memory.subList(0, memory.size() - 1)) {
            JSONObject item = new JSONObject(true);
            item.put("role", m.getType().getValue());
            item.put("content", m.getText());
            sent.add(item);
        }
        JSONArray schemas = new JSONArray();
        for (ToolObject tool : AgentContext.of(llm).getToolService().getTools()) {
            // Each tool's function schema string is parsed back into JSON, so the request is
            // logged as nested objects rather than escaped strings.
            schemas.add(JSON.parseObject(tool.getToolSpec().genFunctionSchema()));
        }
        // Ordered JSON objects keep messages before tools in the logged request.
        JSONObject request = new JSONObject(true);
        request.put("messages", sent);
        request.put("tools", schemas);
        JSONObject metadata = new JSONObject();
        metadata.put("taskId", taskId);
        // The step records prompt plus completion tokens as its usage; for example, 1200 + 300
        // gives 1500.
        long runId = TraceUtil.saveTrace(context, "agent", (Long) agent.getPkValue(), input, reply.getText(), begin,
                Collections.singletonList(TraceUtil.step(Constant.StepType.GPT_GENERATION.getType(), agent.getString("llm"), request.toJSONString(),
                        reply.getText(), reply.getPromptTokens() + reply.getCompletionTokens(), begin, metadata)));
        // This push comes last, after the message and trace are stored, so both ids it carries
        // refer to saved records.
        PushMsgService.pushStreamDown(context, taskId, String.valueOf(message.getSkillId()), "", String.valueOf(messageId), String.valueOf(runId));
        return new Result(Errors.OK, data);
    }

    /**
     * 智能体的输入：用户输入，其后每个有值的输入参数一行 "参数: 值"。
     */
    private static String input(ChatMessage message) {
        // A null user input starts from an empty string, and a newline is added only once the
        // builder holds text: input "hi" with {city: Paris} gives "hi\ncity: Paris", while an
        // empty input gives "city: Paris".
        StringBuilder input = new StringBuilder(message.getUserInput() == null ? "" : message.getUserInput());
        if (message.getInParaMap() != null) {
            for (Map.Entry<String, String> param : message.getInParaMap().entrySet()) {
                // Parameters with null or empty values are left out entirely.
                if (StringUtils.isNotEmpty(param.getValue())) {
                    input.append(input.length() == 0 ? "" : "\n").append(param.getKey()).append(": ").append(param.getValue());
                }
            }
        }
        return input.toString();
    }

    /**
     * 智能体的概要：id、编码、名称与开场白。
     */
    public static AgentSample trans2AgentSample(DynamicObject agent) {
        Object pk = agent.getPkValue();
        // An unsaved agent with no primary key gets id 0.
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
        // The stored record is saved only when the helper returns a non-null address that differs
        // from the current one; the passed object itself is not changed.
        if (uploaded != null && !uploaded.equals(picture)) {
            // The agent is reloaded by primary key instead of saving the passed object, so only
            // the picture field of the stored record changes.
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
        // A lasId of 0 or less means the first page; otherwise paging continues below the smallest
        // id already shown, which works because rows are ordered by id descending.
        if (pageQuery.getLasId() > 0) {
            filters.add(new QFilter("id", "<", pageQuery.getLasId()));
        }
        if (StringUtils.isNotEmpty(pageQuery.getSearchKey())) {
            // The search term is placed into a like pattern as given, so any % or _ in it also
            // acts as a wildcard.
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
            // A null or empty id list applies no filter, so the first agents by ascending id are
            // returned.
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
