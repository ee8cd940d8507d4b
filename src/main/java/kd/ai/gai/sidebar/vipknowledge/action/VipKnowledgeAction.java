/*
 * Answers a sidebar chat question from a cloud knowledge service and streams the reply into the
 * chat. On askKdKnowledge, invokeAction first makes sure a chat context exists and checks tenant
 * agreement and cloud-account binding. It then trades the session for an auth code, builds the
 * request body and starts an SSE request whose listener pushes each event's text and source links
 * to the chat. The calling thread then spins until the listener's onComplete sets the shared
 * complete flag or three minutes pass; each failed precondition pushes a message and returns at
 * once, skipping that wait.
 */
package kd.ai.gai.sidebar.vipknowledge.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.sse.client.SSEClient;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.ProductUtil;
import kd.ai.gai.sidebar.vipknowledge.utils.PushMessageUtils;
import kd.ai.gai.vipknowledge.cloud.CloudPlatFormAuth;
import kd.ai.gai.vipknowledge.cloud.CloudPlatformResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class VipKnowledgeAction implements IGPTFormAction {
    private static final Log logger = LogFactory.getLog(VipKnowledgeAction.class);
    private static final String OPENAPI_COSMIC_GPT_PROMPT_CALL = "/openapi/cosmic/gpt/prompt-call";
    private static final String URL_PARAM_AUTH_CODE = "?auth_code=";

    private static String getBIND_MSG() {
        return ResManager.loadKDString("**服务提示：当前账号尚未绑定金蝶AI账号**\n\n\n为遵守国家关于个人信息保护的相关法规，并确保您可以顺利使用金蝶官方提供的各类云服务，现需要您注册并绑定金蝶AI账号\n\n绑定流程：\n1.选择入口，进入绑定页面\n\n- 入口1：点击产品内【售后在线咨询服务】\n\n- 入口2：点击右上角头像 →【设置】→【第三方账号】→【绑定账号】\n\n\n2.授权绑定\n  在弹窗中勾选同意隐私协议，点击【绑定云账号】\n\n3.填写信息并完成绑定\n  输入您的手机号码或邮箱，获取验证码后完成授权绑定。\n\n**感谢您的配合，绑定操作仅需1分钟，立即开启完整云服务体验！**", "VipKnowledgeAction_15173928", "ai-gai-plugin", new Object[0]);
    }

    private static String getCONNECT_MSG() {
        return ResManager.loadKDString("当前访问人数较多，请稍等片刻。", "VipKnowledgeAction_15173929", "ai-gai-plugin", new Object[0]);
    }

    /**
     * Written by the listener's onComplete and read by the polling loop in invokeAction. volatile
     * makes a write from the callback's thread visible to that loop. Nothing sets it back to
     * false.
     */
    private volatile boolean complete = false;

    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> customParams) {
        if ("askKdKnowledge".equals(action)) {
            JSONObject appConfig = N2aParamConfig.getAppConfigInfo();

            String chatSessionId = customParams.get("chatSessionId");
            // Looks up the cached flow context for the session. When none is cached, a new one is
            // created for the page's view with the default assistant and then read back from the
            // cache.
            Context context = FlowCacheData.getContext(chatSessionId);
            if (context == null) {
                GaiUtils.newContextInSlide(SessionManager.getCurrent().getView(pageId), chatSessionId, AssistantService.DEFAULT_ASSISTANT_ID);
                context = FlowCacheData.getContext(chatSessionId);
            }
            // Checks run in order: tenant service agreement, then cloud account binding, then auth
            // code retrieval. The first failure pushes its message to the chat and returns an
            // empty map.
            if (!GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId())) {
                PushMessageUtils.pushErrorMessage(context, "ai.gai.50003", ResManager.loadKDString("未签署苍穹大模型服务协议，请联系管理员进行签署。", "VipKnowledgeAction_3", "ai-gai-plugin", new Object[0]));
                return Collections.emptyMap();
            }
            if (!CloudPlatFormAuth.hasCloudUserRelation()) {
                // The binding guide goes out as a regular message with the end flag true and index
                // 0, not through pushErrorMessage.
                PushMessageUtils.pushMessage(context, getBIND_MSG(), null, false, true, 0);
                return Collections.emptyMap();
            }

            // Exchanges the current identity for a code, using the configured target and the chat
            // session id.
            CloudPlatformResult cloudPlatformResult = CloudPlatFormAuth.identity2codeByCloudPlatform(appConfig.getString("target"), chatSessionId);
            if (!cloudPlatformResult.isSuccess()) {
                PushMessageUtils.pushErrorMessage(context, "CloudPlatFormAuth", cloudPlatformResult.getMessage());
                return Collections.emptyMap();
            }

            Object data = cloudPlatformResult.getData();
            // The result data is parsed as JSON. Its code field is sent as the auth_code query
            // parameter and is also passed in a single-entry map to getHeader to build the request
            // headers.
            JSONObject object = JSON.parseObject(data.toString());
            TreeMap<String, String> params = new TreeMap<>();
            params.put("auth_code", object.getString("code"));

            JSONObject body = buildBody(customParams, appConfig, context);
            // For knowledgeUrl k and code c, the endpoint becomes
            // k/openapi/cosmic/gpt/prompt-call?auth_code=c.
            SSEClient.SSEConfig config = new SSEClient.SSEConfig().endpoint(appConfig.getString("knowledgeUrl") + OPENAPI_COSMIC_GPT_PROMPT_CALL + URL_PARAM_AUTH_CODE +
                            object.getString("code"))
                    .requestBody(body.toJSONString())
                    .headers(CloudPlatFormAuth.getHeader(appConfig, params));
            logger.info(config.toString());
            // Results arrive only through the listener, which is why the method afterwards waits
            // on complete.
            SSEClient client = new SSEClient(config, buildSSEEventListener(context), context);
            client.request();
        }
        // 等待流式响应结束，最长等待3分钟
        long time = System.currentTimeMillis();
        // Ends only when onComplete sets complete or markCompleteAfterTimeout sees more than 3
        // minutes since time. The loop has no pause between checks.
        do {
            markCompleteAfterTimeout(time);
        } while (!complete);
        return Collections.emptyMap();
    }

    /**
     * Sets complete once more than 180000 ms (3 × 60 × 1000) have passed since time; a gap of
     * exactly 180000 ms does not yet trip it.
     */
    private void markCompleteAfterTimeout(long time) {
        long now = System.currentTimeMillis();
        if (now - time > 3 * 60 * 1000) {
            complete = true;
        }
    }

    /**
     * The body carries the user question, a productId looked up in appConfig by the product type's
     * name, the license serial and instance codes, and the context's DeepSeek switch.
     */
    private static JSONObject buildBody(Map<String, String> customParams, JSONObject appConfig, Context context) {
        JSONObject body = new JSONObject();
        body.put("question", customParams.get("userInput"));
        Map<String, String> licenseInfo = LicenseServiceHelper.getProductInfo();
        ProductUtil.ProductType productType = ProductUtil.getProductType();
        body.put("productId", appConfig.getString(productType.getName()));
        body.put("productSN", licenseInfo.get("productNo"));
        body.put("productInstanceId", licenseInfo.get("prodInstCode"));
        body.put("enableDeepseek", context.isEnableDeepSeek());

        // A blank license version falls back to 7.0, so the localized template yields <type
        // desc>|7.0|侧边栏|智能助手.
        String productVersion = StringUtils.isBlank(licenseInfo.get("productversion")) ? "7.0" : licenseInfo.get("productversion");
        String channelLevel = ResManager.loadKDString("%1$s|%2$s|侧边栏|智能助手", "VipKnowledgeAction_2", "ai-gai-plugin", new Object[]{productType.getDesc(), productVersion});
        body.put("channel_level", channelLevel);
        return body;
    }

    /**
     * The callbacks close over the chat context. onEvent forwards each streamed chunk, onError
     * pushes the busy notice and logs the throwable, and onComplete releases the waiting loop in
     * invokeAction.
     */
    private SSEClient.SSEEventListener buildSSEEventListener(Context context) {
        return new SSEClient.SSEEventListener() {
            public void onEvent(String data, int index) {
                JSONObject dataObj = JSON.parseObject(data);
                VipKnowledgeAction.logger.info("sse data:{}", dataObj);
                VipKnowledgeAction.logger.info("sse index:{}", index);
                String message = dataObj.getString("message");
                boolean isThink = dataObj.getBooleanValue("isThink");
                boolean end = dataObj.getBooleanValue("answerEnd");
                // isThink and answerEnd read as false when the event lacks them.
                PushMessageUtils.pushMessage(context, message, dataObj.getString("questionId"), isThink, end, index);
                // Sources are pushed on every event that carries them, separately from the message
                // text.
                sendSource(dataObj.getJSONArray("source"));
            }

            public void onError(Throwable t) {
                PushMessageUtils.pushErrorMessage(context, "connect_99", VipKnowledgeAction.getCONNECT_MSG());
                VipKnowledgeAction.logger.warn(t);
            }

            public void onComplete() {
                VipKnowledgeAction.this.complete = true;
            }

            private void sendSource(JSONArray source) {
                if (source == null || source.isEmpty()) {
                    return;
                }
                List<ContextData.Item> items = new ArrayList<>(source.size());
                for (int i = 0; i < source.size(); i++) {
                    JSONObject jsonObject = source.getJSONObject(i);
                    String title = jsonObject.getString("title");
                    String url = jsonObject.getString("url");
                    // order serves both as the item's order and, as a string, as its file id; for
                    // example, order 2 gives fileId "2".
                    int order = jsonObject.getInteger("order");
                    ContextData.Item item = new ContextData.Item();
                    item.setName(title);
                    item.setContent(buildContent(url));
                    item.setOrder(order);
                    item.setType(AttType.document);
                    item.setFileId(jsonObject.getInteger("order") + "");
                    item.setPreviewByCosmic(false);
                    items.add(item);
                }
                // All items go out together as one ContextData titled 参考文件 at the bottom of the
                // chat, keyed by session, task and flow id.
                ContextData contextData = new ContextData(context.getChatSessionId(), context.getTaskId(), context.getFlowId() + "", ResManager.loadKDString("参考文件", "VipKnowledgeAction_15173930", "ai-gai-plugin", new Object[0]), items);
                PushMessageUtils.pushChatBottom(context, contextData);
            }

            // Appends method=autoJump with the right separator: a/doc becomes
            // a/doc?method=autoJump, and a/doc?id=5 becomes a/doc?id=5&method=autoJump.
            private String buildContent(String url) {
                String s = addParams(url);
                return s + "method=autoJump";
            }

            private String addParams(String s) {
                if (s.contains("?")) {
                    return s + "&";
                }
                return s + "?";
            }
        };
    }
}
