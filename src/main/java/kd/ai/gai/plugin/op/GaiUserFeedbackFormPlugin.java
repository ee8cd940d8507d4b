/*
 * Backs the detail page of a feedback record by feeding the "aigpthistory" custom control with the
 * chat history behind that record. After data binding, the session id and chat trace id stored on
 * the record are combined with the assistant and user ids of the user message for that trace, and
 * the result is sent to the control as its initial payload. From then on the control calls back
 * through customEvent, where the event name selects between loading another page of messages and
 * previewing a file. Only the paging branch sends data back to the control.
 */
package kd.ai.gai.plugin.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiHistoryInitConfig;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.file.FilePreview;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Description: 单据详情页
 */
public class GaiUserFeedbackFormPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(GaiUserFeedbackFormPlugin.class);

	/**
	 * Key of the custom control; it is used both to look the control up and to accept only that
	 * control's events in customEvent.
	 */
	private static final String AI_GPT_HISTORY = "aigpthistory";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 获取当前单据数据
		DynamicObject feedbackDo = this.getModel().getDataEntity();

		String chatSessionId = feedbackDo.getString("chatsessionid");//历史对话的session id

		String chatTraceId = feedbackDo.getString("chattraceid");//traceId

		// The assistant id and user id for the history config are read from the user-type message
		// recorded under this chat trace.
		Message userMessage = MessageService.getAgentMessage(chatTraceId, ChatMessageTypeEnum.USER);
		GaiHistoryInitConfig gaiHistoryInitConfig = new GaiHistoryInitConfig(chatSessionId, chatTraceId, userMessage.getAssistantId(), userMessage.getUserId());

		Map<String, Object> resultMap = ResultVoHelper.buildInitial(gaiHistoryInitConfig);

		CustomControl ctrl = (CustomControl) this.getControl(AI_GPT_HISTORY);

		ctrl.setData(resultMap);
	}

	/**
	 * 自定义事件处理方法
	 * <p>
	 * A|aigpthistory监听事件aigpthistory：客户端的customEvent事件参数
	 *
	 * @param e
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		String eventArgs = e.getEventArgs();
		String eventName = e.getEventName();

		log.info("key:{} eventArgs:{} eventName:{}", key, eventArgs, eventName);

		if (key.equals(AI_GPT_HISTORY)) {
			CustomControl customControl = (CustomControl) this.getControl(AI_GPT_HISTORY);
			Map<String, Object> resultMap = new HashMap<>();

			// valueOf throws IllegalArgumentException when the client's event name matches no
			// constant, so names must match exactly.
			RequestActionType requestActionType = RequestActionType.valueOf(eventName);

			JSONObject requestData = JSON.parseObject(eventArgs);
			// In the request JSON, "id" carries the chat session id used for paging.
			String chatSessionId = requestData.getString("id");

			//获取对话历史的消息分页数据（下滑到下一页时触发）
			if (requestActionType == RequestActionType.getChatItemList) {
				PageQuery pageQuery = parsePageQuery(requestData);
				PageResult<ChatMessageDTO> chatMessagePage = ChatService.getChatMessagePage(chatSessionId, pageQuery);
				resultMap = ResultVoHelper.buildCustomCtrlResult(ResultActionType.getChatItemList, chatMessagePage);
			}

			//预览文件
			if (requestActionType == RequestActionType.preview) {
				// The whole request JSON, rendered back to text, is re-read as a context item that
				// describes the file to preview.
				ContextData.Item item = JSON.parseObject(String.valueOf(requestData), ContextData.Item.class);
				FilePreview filePreview = new FilePreview(item, this.getView());
				filePreview.preview();
			}

			// 将数据发送给AiGptHistory控件
			if (!resultMap.isEmpty()) {
				customControl.setData(resultMap);
			}
		}
	}

	private PageQuery parsePageQuery(JSONObject requestData) {
		PageQuery pageQuery = new PageQuery();
		// lastId may arrive as a number or a string, and appending "" turns either into text
		// before parsing. For example, 42 or "42" both give 42L, and a missing value gives 0.
		long lastId = Long.parseLong(requestData.getOrDefault("lastId", "0") + "");
		// When the client sends no pageSize, pages hold 20 messages.
		int pageSize = (int) requestData.getOrDefault("pageSize", 20);
		String searchKey = requestData.getString("searchKey");

		pageQuery.setPageSize(pageSize);
		pageQuery.setSearchKey(searchKey);
		pageQuery.setLasId(lastId);
		return pageQuery;
	}
}
