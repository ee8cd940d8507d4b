/*
 * Drives a chat form that turns user input into one streamed model call and shows the output in
 * the "gai_optimization_stream" custom control. Before binding, it sets the slide environment and
 * fills the control with initial data for a new chat session; after binding, it registers a client
 * callback, and when the client fires it, startOptimizePrompt reads the input and model settings
 * from the form's show parameters, builds a one-off Prompt and passes it to the handler pipeline
 * under the session's cached context. Custom events from the control then confirm, cancel or
 * report errors.
 */
package kd.ai.gai.plugin.prompt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Simple Chat 简单对话
 */
public class SimpleChatPlugin extends AbstractGaiAssistantPlugin {
    private static final Log log = LogFactory.getLog(SimpleChatPlugin.class);
    /**
     * Key of the custom control that receives the initial data, the streamed output through the
     * callback message and the waiting-done data on failure; the other methods write the same key
     * as a literal.
     */
    private static final String GAI_OPTIMIZATION_STREAM = "gai_optimization_stream";
    private static final String START_OPTIMIZE_PROMPT_CALL_BACK = "startOptimizePrompt";

    public void initialize() {
    }

    /**
     * Runs before binding so that the session context and the control's initial data exist before
     * afterBindData schedules generation.
     */
    public void beforeBindData(EventObject e) {
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        formShowParameter.setCustomParam("slideEnv", SLIDEENV.SIMPLE_CHAT);
        this.assistantInit(formView, AssistantService.DEFAULT_ASSISTANT_ID);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The name must match the check in clientCallBack; 1000 is the platform's timing argument
        // for the callback.
        this.getView().addClientCallBack("startOptimizePrompt", 1000);
    }

    public void clientCallBack(ClientCallBackEvent e) {
        // Any other callback name is ignored.
        if (e.getName().equals("startOptimizePrompt")) {
            this.startOptimizePrompt();
        }

    }

    /**
     * Reads the custom parameters, resolves the service and model, builds the prompt and sends it;
     * a send failure is reported and closed out on the control, while a missing service throws out
     * of the callback.
     */
    private void startOptimizePrompt() {
        String chatSessionId = this.getChatSessionId();
        FlowCacheData.clearCache(chatSessionId, "flowCancelled");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String userInput = (String) fsp.getCustomParam("userInput");
        String serviceNumber = (String) fsp.getCustomParam("serviceNumber");
        String strLlmStyle = (String) fsp.getCustomParam("model_style");
        // A missing or empty model_style falls back to the balanced style.
        if (StringUtils.isEmpty(strLlmStyle)) {
            strLlmStyle = LlmStyle.BALANCE.getValue();
        }

        String customStyle = (String) fsp.getCustomParam("customstyle");
        boolean isJsonAnalysis = false;
        // When absent the flag stays false; when present it must be a Boolean, or the cast throws
        // ClassCastException.
        if (fsp.getCustomParam("out_json_analysis") != null) {
            isJsonAnalysis = (Boolean) fsp.getCustomParam("out_json_analysis");
        }

        // A null or empty service map skips the whole call and ends in the KDBizException below.
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service != null && !service.isEmpty()) {
            String llmNumber = (String) service.get("llm");
            // An empty llm entry means the service number itself is parsed as the model number.
            if (StringUtils.isEmpty(llmNumber)) {
                llmNumber = serviceNumber;
            }

            LLM llm = LLM.parse(llmNumber);
            LlmStyle llmStyle = LlmStyle.parse(strLlmStyle);
            // No variables and no knowledge repository ids are sent with this prompt.
            Map<String, String> variableMap = new HashMap(0);
            List<Long> repoIds = new ArrayList(0);
            Prompt prompt = new Prompt();
            prompt.setId(2002989110637102080L);
            prompt.setLlm(llm);
            prompt.setServiceNumber(serviceNumber);
            prompt.setLlmStyle(llmStyle);
            prompt.setCustomStyle(customStyle);
            prompt.setRemembercount(0);
            prompt.setRepoIds(repoIds);
            String outmessage = ResManager.loadKDString("默认输出", "SimpleChatPlugin_0", "ai-gai-plugin", new Object[0]);
            // The single output variable "prompt_output" is typed STRING and carries the
            // JSON-analysis flag read above.
            prompt.setPromptOutVarList(Collections.singletonList(new PromptOutVar("prompt_output", outmessage, OutFieldType.STRING.getType(), isJsonAnalysis)));

            // On failure, a KDBizException shows the message of its error code and any other
            // exception shows its own message; in both cases the stream control then gets
            // waiting-done data so the session is closed out.
            try {
                this.sendAsync(chatSessionId, userInput, prompt, true, variableMap);
            } catch (Exception ex) {
                log.error("GaiSimpleChat错误", ex);
                if (ex instanceof KDBizException) {
                    String message = ((KDBizException) ex).getErrorCode().getMessage();
                    this.getView().showErrorNotification(message);
                } else {
                    this.getView().showErrorNotification(ex.getMessage());
                }

                this.waitDoneWithError(chatSessionId);
            }

        } else {
            // Not caught here, so it leaves clientCallBack as a business error.
            String msg = ResManager.loadKDString("语言模型对应的算法服务不存在。", "SimpleChatPlugin_1", "ai-gai-plugin", new Object[0]);
            throw new KDBizException(msg);
        }
    }

    /**
     * Wraps the prompt in an LLMMessage whose callback message targets the stream control for this
     * session with output parsing on, then runs it through HandlerFactory with the context cached
     * for the session.
     */
    private void sendAsync(String chatSessionId, String input, Prompt prompt, boolean stream, Map<String, String> varParams) {
        PromptTestCallbackMessage callbackMessage = new PromptTestCallbackMessage(GAI_OPTIMIZATION_STREAM);
        callbackMessage.setChatSessionId(chatSessionId);
        callbackMessage.setParseOutput(true);
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(input);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(stream);
        llmMessage.setParamMap(varParams);
        HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), llmMessage);
    }

    /**
     * The event name must be a RequestActionType constant, or valueOf throws
     * IllegalArgumentException, and the arguments are parsed as JSON before any branch. Confirm
     * returns the parsed object to the parent form and closes, cancel only closes, error shows the
     * "desc" field, and other types go to the parent class.
     */
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);
        JSONObject requestData = JSON.parseObject(eventArgs);
        if (requestActionType == RequestActionType.confirm) {
            this.getView().returnDataToParent(requestData);
            this.getView().close();
        } else if (requestActionType == RequestActionType.cancel) {
            this.getView().close();
        } else if (requestActionType == RequestActionType.error) {
            this.getView().showErrorNotification(requestData.getString("desc"));
        } else {
            super.customEvent(e);
        }

    }

    /**
     * Builds waiting-done data from the session's cached context and pushes it into the stream
     * control.
     */
    private void waitDoneWithError(String chatSessionId) {
        Context context = FlowCacheData.getContext(chatSessionId);
        Map<String, Object> data = ResultVoHelper.buildWaitingDone(chatSessionId, context);
        CustomControl customControl = (CustomControl) this.getControl("gai_optimization_stream");
        customControl.setData(data);
    }

    /**
     * Creates a root page context in the slide with no skill for the given assistant and sends its
     * chat session id to the control as initial configuration.
     */
    private void assistantInit(IFormView formView, Long assId) {
        RootPageIdContext rootPageIdContext = GaiUtils.newContextInSlideWithNoSkill(formView, null, assId);
        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        gaiInitConfig.setChatSessionId(rootPageIdContext.getChatSessionId());
        CustomControl customControl = (CustomControl) this.getControl("gai_optimization_stream");
        Map<String, Object> data = ResultVoHelper.buildInitial(gaiInitConfig);
        customControl.setData(data);
    }
}
