/*
 * Handles form operations and custom events for a bill page that hosts embedded agent chat
 * controls. afterDoOperation maps button operation keys to actions. Most of them build an
 * AgentParameter and a ShowStyle from the app config stored under EMBEDDING_BILL_TEST and show
 * them through the shared EmbeddedControlService. Others pass sidebar or bill-agent requests to
 * the GaiService business service. customEvent takes the events the controls raise (new chat,
 * chat, stop, button cards, apply and copy), sends them on to the same service, reads page fields
 * through getPageData and writes generated text back into the model. Text for apply and copy is
 * read from the static distributed cache, keyed by chat trace id and page id.
 */
package kd.ai.gai.test.embedctrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.gptas.api.embedctrl.EmbeddedControlService;
import kd.bos.gptas.api.embedctrl.EmbeddedCustomEventArgs;
import kd.bos.gptas.api.embedctrl.EmbeddedCustomEventExecutor;
import kd.bos.gptas.api.embedctrl.dto.Agent;
import kd.bos.gptas.api.embedctrl.dto.ShowStyle;
import kd.bos.gptas.api.embedctrl.dto.card.ButtonItem;
import kd.bos.gptas.api.embedctrl.dto.user.AgentParameter;
import kd.bos.gptas.api.embedctrl.dto.user.MountingMethod;
import kd.bos.gptas.embctrl.AbstractEmbeddedPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class GaiCustomCtrlPlugin extends AbstractEmbeddedPlugin {

    /**
     * Key of the app config entry that every config lookup in this class reads; the JSON under it
     * holds the jd, pandian, embed, showsidebar, chatData, agentMenu and agentData sections.
     */
    public static final String EMBEDDING_BILL_TEST = "embedding_bill_test";

    /**
     * Shared distributed cache built with a high-availability policy. This class only reads from
     * it, in doOk and doCopy, using the key "promptContent" + chatTraceId + pageId.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));;

    private static final Log log = LogFactory.getLog(GaiCustomCtrlPlugin.class);


    /**
     * One service instance for the whole class, used to show, chat, stop, close and send messages
     * for every embedded control.
     */
    private static final EmbeddedControlService embeddedControlService = EmbeddedControlService.create();


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    /**
     * Runs after a toolbar operation finishes and dispatches on its operate key. Any key not
     * listed falls to default and does nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The three doshow keys share one path: the key picks the control and container keys, the
        // mounting method and the preset question.
        switch (operateKey) {
            case "doshow":
            case "doshow2":
            case "doshow3":
                String cck = "";
                String ck= "";
                // Only "doshow" targets customcontrolap inside flexpanelap4; "doshow2" and
                // "doshow3" both target customcontrolap1 inside flexpanelap41.
                if (operateKey.equals("doshow")) {
                    ck="customcontrolap";
                    cck= "flexpanelap4";
                } else {
                    ck="customcontrolap1";
                    cck= "flexpanelap41";
                }


                // Each element of the "jd" array must be an object with an "agent" id and a "type"
                // that names an Agent.Type constant exactly, because Enum.valueOf throws on any
                // other name.
                JSONObject embeddingBillTest = N2aParamConfig.getAppConfigInfo(EMBEDDING_BILL_TEST);
                JSONArray jd = embeddingBillTest.getJSONArray("jd");
                List<Agent> agents = new ArrayList<>();
                for (Object o : jd) {
                    JSONObject object = (JSONObject)o;
                    Long agentId = object.getLong("agent");
                    String type = object.getString("type");
                    Agent agent = new Agent(String.valueOf(agentId), Agent.Type.valueOf(type));
                    agents.add(agent);
                }
                // The icon URL is built from getHostUrl, which ends in a slash, so the relative
                // image path can be appended directly; the title text comes from a resource
                // string.
                AgentParameter agentParameter = new AgentParameter(agents, getHostUrl()+"kingdee/gai/images/pc/icon/Cosmic_48_48.png", ResManager.loadKDString("苍穹", "GaiCustomCtrlPlugin_0", "ai_gai_plugin"));
                agentParameter.setMountingMethod(MountingMethod.floatAboveTheContainer);
                // Binds the agent to control key ck inside container cck; the false flag is the
                // opposite of the true passed in the doemb case.
                ShowStyle showStyle = new ShowStyle(ck, cck, false, null);

                String input="";
                if (operateKey.equals("doshow")) {
                    input = ResManager.loadKDString("请帮我根据单据信息生成岗位JD", "GaiCustomCtrlPlugin_1", "ai-gai-plugin");
                } else {
                    input = ResManager.loadKDString("请根据岗位JD生成单据", "GaiCustomCtrlPlugin_2", "ai-gai-plugin");
                }
                // Overrides the float mounting set a few lines above, so only "doshow" opens as a
                // small popup and the other two keys float above the container.
                if (operateKey.equals("doshow")) {
                    agentParameter.setMountingMethod(MountingMethod.smallPopupWindow);
                }


                // The preset question is attached only when the required fields pass the check. If
                // checkPageData throws, for example on a non-string field value, the exception is
                // swallowed and the flag stays false, so the agent opens with no preset question.
                boolean checkPageData = false;
                try {
                    checkPageData = checkPageData(operateKey);
                } catch (Exception e) {


                }
                agentParameter.setFastQuestion(checkPageData?input:null);

                embeddedControlService.show(this.getView(), agentParameter, showStyle);
                break;

            case "showmsg":
                this.getView().showMessage("this is a message");
                break;
            case "showerror":
                final Object xxxx = this.getModel().getValue("xxxx");
                break;
            case "showsidebar":
                // Resolved through getRootPageId's fallback chain, because the sidebar request is
                // addressed to the root page, not to this form.
                String rootPageId = getRootPageId(this.getView());
                String pageId = this.getView().getPageId();

                JSONObject embeddingBillTest1 = N2aParamConfig.getAppConfigInfo(EMBEDDING_BILL_TEST);
                JSONObject showsidebar = embeddingBillTest1.getJSONObject("showsidebar");
                // If the config has no "showsidebar" object, a default is built that starts a
                // fixed process, switches the side, passes this form's pageId as a start parameter
                // and disables user input.
                if (showsidebar==null||showsidebar.isEmpty()) {
                    showsidebar = new JSONObject();
                    showsidebar.put("selectedProcessId", "2174944896837293056");
                    showsidebar.put("switchSide", true);
                    JSONObject startParams = new JSONObject();
                    startParams.put("pageId", pageId);
                    showsidebar.put("startParams", startParams);
                    showsidebar.put("userInput", ResManager.loadKDString("你好", "GaiCustomCtrlPlugin_21", "ai-gai-plugin"));
                    showsidebar.put("enableInput", false);
                }

                // The default chat data sends the greeting message at once, with empty start
                // parameters.
                JSONObject chatData = embeddingBillTest1.getJSONObject("chatData");
                if (chatData==null||chatData.isEmpty()) {
                    chatData = new JSONObject();
                    chatData.put("selectedProcessId", "2174944896837293056");
                    HashMap<String, String> params = new HashMap<>();
                    chatData.put("startParams", params);
                    chatData.put("userInput", ResManager.loadKDString("你好", "GaiCustomCtrlPlugin_21", "ai-gai-plugin"));
                    chatData.put("sendMsg", true);
                    chatData.put("fontEndTriggerChat", 2);
                }

                // Both JSON objects are serialized to strings before the remote business call,
                // which receives the root page id and these two payloads in that order.
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "showSideBar", new Object[]{rootPageId, showsidebar.toJSONString(), chatData.toJSONString()});
                break;
            case "showform":
                //打开智能体表单 要指定pageId
                FormShowParameter showParameter = new FormShowParameter();
                //表单标识
                showParameter.setFormId("embed_test_bill");
                //打开界面风格
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                //给界面指定宽度
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("500px");
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                // The target view comes from the custom parameter "cccpageId" of this form's show
                // parameter, so the new modal opens in that page's session view, not in this one.
                String pageId1 = (String)this.getView().getFormShowParameter().getCustomParam("cccpageId");
                IFormView view = SessionManager.getCurrent().getView(pageId1);
                // showForm must run before getActionResult, because the show-form action is only
                // queued on that view and has to be read back to be pushed.
                view.showForm(showParameter);
                List<Object> actionResult = view.getActionResult();

                // Wraps the queued actions as a sendDynamicFormAction command addressed to
                // pageId1. The client receives a one-element list of such commands.
                Map<String, Object> arg = new HashMap<>(3);

                //pageId
                arg.put("pageId", pageId1);
                //actions;
                arg.put("actions", actionResult);

                Map<String, Object> commandMain = new HashMap<>();
                //sendDynamicFormAction;
                commandMain.put("a", "sendDynamicFormAction");
                commandMain.put("p", Collections.singletonList(arg));

                // Pushes the command to the root page of the target view. Circular reference
                // detection is disabled so the same objects are written out in full, not as
                // fastjson references.
                PushMessage message = new PushMessage(PushMessageRange.RootPage, view.getMainView().getPageId(),
                        JSON.toJSONString(Collections.singleton(commandMain), SerializerFeature.DisableCircularReferenceDetect));
                PushServiceHelper.push(message);
                break;
            case "dopandian":
                String ck2= "customcontrolap1";
                String sk2= "tbmain";

                // Agents come from the "pandian" config array instead of "jd"; see getAgents.
                List<Agent> agents2 = this.getAgents();

                AgentParameter agentParameter2 = new AgentParameter(agents2, getHostUrl()+"kingdee/gai/images/pc/icon/Cosmic_48_48.png", ResManager.loadKDString("苍穹", "GaiCustomCtrlPlugin_0", "ai-gai-plugin"));
                agentParameter2.setMountingMethod(MountingMethod.floatAboveTheContainer);
                // Places customcontrolap1 inside the main toolbar container "tbmain" with a fixed
                // height of 540.
                ShowStyle showStyle2 = new ShowStyle(ck2, sk2, false, null);
                showStyle2.setHeight(540);

                embeddedControlService.show(this.getView(), agentParameter2, showStyle2);
                break;
            case "doemb":

                String ck1 = "customcontrolap1";
                String sk1 = "flexpanelap5";
                // The "embed" section must exist and hold an "assistant" id; this path uses the
                // single-id AgentParameter constructor and embeds the control inside flexpanelap5.
                final JSONObject embeddingBillTest2 = N2aParamConfig.getAppConfigInfo(EMBEDDING_BILL_TEST);
                JSONObject embed = embeddingBillTest2.getJSONObject("embed");
                AgentParameter agentParameter1 = new AgentParameter(embed.getLong("assistant"));
                agentParameter1.setMountingMethod(MountingMethod.embeddedToTheContainer);
                ShowStyle showStyle1 = new ShowStyle(ck1, sk1, true, null);
                embeddedControlService.show(this.getView(), agentParameter1, showStyle1);
                break;
            case "showbillformagent":
                JSONObject embeddingBillTest3 = N2aParamConfig.getAppConfigInfo(EMBEDDING_BILL_TEST);
                JSONObject menuData = embeddingBillTest3.getJSONObject("agentMenu");
                // The default menu data points at a fixed app, a fixed bill form and a fixed
                // record id when the config has no "agentMenu" object.
                if (menuData==null||menuData.isEmpty()) {

                    String appId = "4XKUAC+BW6/2";
                    String billFormId = "gai_n2a_param_config";
                    menuData = new JSONObject();
                    menuData.put("appId", appId);
                    menuData.put("billFormId", billFormId);
                    menuData.put("billPkId", "2345712490316319744");
                }


                // Same default pattern as chatData, except the greeting is not sent automatically.
                JSONObject agentData = embeddingBillTest3.getJSONObject("agentData");
                if(agentData==null||agentData.isEmpty()){
                    agentData = new JSONObject();
                    agentData.put("selectedProcessId","2174944896837293056");
                    agentData.put("startParams", new HashMap<>());
                    agentData.put("userInput", ResManager.loadKDString("你好", "GaiCustomCtrlPlugin_21", "ai-gai-plugin"));
                    agentData.put("sendMsg", false);
                }

                String pageId2 = this.getView().getPageId();
                // Unlike showsidebar, this case takes the root page straight from getMainView and
                // does not use getRootPageId's fallbacks.
                String rootPageId2 = this.getView().getMainView().getPageId();

                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "showBillFormAgent", new Object[]{pageId2, rootPageId2, menuData.toJSONString(), agentData.toJSONString()});
                break;
            default:

                break;
        }
    }


    /**
     * Finds the page id to address root-level requests to. It tries, in order, the main view's
     * page id, the show parameter's root page id, the parent page id and finally this view's own
     * page id, so it never returns null unless the last one is null.
     */
    private static String getRootPageId(IFormView thisView) {
        IFormView iFormView = thisView.getMainView();
        if (iFormView != null) {
            return iFormView.getPageId();
        }
        String rootPageId = thisView.getFormShowParameter().getRootPageId();
        if (StringUtils.isNotEmpty(rootPageId)) {
            return rootPageId;
        }
        String pageId = thisView.getFormShowParameter().getParentPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            return pageId;
        }
        return thisView.getPageId();
    }

    /**
     * 校验当前操作所需的必填字段是否已填写
     */
    private boolean checkPageData(String operateKey) {

        // Checks the fields one at a time and stops at the first empty one, so only one error
        // notification is shown per call. The (String) casts assume text fields; recruitnum and
        // workaddrs are only checked for null.
        if (operateKey.equals("doshow")) {
            Object name = this.getModel().getValue("name");
            Object recruitnum = this.getModel().getValue("recruitnum");
            Object workaddrs = this.getModel().getValue("workaddrs");
            Object education = this.getModel().getValue("education");
            if (name == null || kd.bos.dataentity.utils.StringUtils.isEmpty((String)name)) {
                this.getView().showErrorNotification(ResManager.loadKDString("必填字段未填写，请填写【招聘职位名称】", "GaiCustomCtrlPlugin_3", "ai-gai-plugin"));
                return false;
            }
            if (recruitnum == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("必填字段未填写，请填写【招聘人数】", "GaiCustomCtrlPlugin_4", "ai-gai-plugin"));
                return false;
            }
            if (workaddrs == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("必填字段未填写，请填写【工作地】", "GaiCustomCtrlPlugin_5", "ai-gai-plugin"));
                return false;
            }
            if (education == null || kd.bos.dataentity.utils.StringUtils.isEmpty((String)education)) {
                this.getView().showErrorNotification(ResManager.loadKDString("必填字段未填写，请填写【学历】", "GaiCustomCtrlPlugin_6", "ai-gai-plugin"));
                return false;
            }

        } else {
            Object information = this.getModel().getValue("information");
            Object posrespon = this.getModel().getValue("posrespon");
            Object anoposrequirement = this.getModel().getValue("anoposrequirement");
            if (information == null || kd.bos.dataentity.utils.StringUtils.isEmpty((String)information)) {
                this.getView().showErrorNotification(ResManager.loadKDString("必填字段未填写，请填写【招聘信息】", "GaiCustomCtrlPlugin_7", "ai-gai-plugin"));
                return false;
            }
            if (posrespon == null || kd.bos.dataentity.utils.StringUtils.isEmpty((String)posrespon)) {
                this.getView().showErrorNotification(ResManager.loadKDString("必填字段未填写，请填写【工作职责】", "GaiCustomCtrlPlugin_8", "ai-gai-plugin"));
                return false;
            }
            if (anoposrequirement == null || kd.bos.dataentity.utils.StringUtils.isEmpty((String)anoposrequirement)) {
                this.getView().showErrorNotification(ResManager.loadKDString("必填字段未填写，请填写【任职要求】", "GaiCustomCtrlPlugin_9", "ai-gai-plugin"));
                return false;
            }
        }

        return true;
    }

    private static String getHostUrl() {
        final String domainContextUrl = UrlService.getDomainContextUrl();
        if (domainContextUrl.endsWith("/")) {
            return domainContextUrl;
        }
        return domainContextUrl + "/";
    }

    /**
     * Receives events raised by the embedded controls; e.getKey() is the control key, which picks
     * the target field set for chat and doOk.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        final String eventArgs = e.getEventArgs();
        // fastjson returns null for null input, so most cases check request for null before
        // reading it.
        JSONObject request = JSON.parseObject(eventArgs);
        switch (name) {
            case "newChat":
                embeddedControlService.newChat(this.getView(),e.getKey(),request);
                break;
            case "chat":
                //获取页面数据
                if (request != null) {
                    // The current field values for this control are sent as the JSON string
                    // "pageContent" together with this page's id, so the agent can answer from the
                    // bill's data.
                    JSONObject pageContent = getPageData(e.getKey());

                    String chatSessionId = request.getString("id");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("pageContent", pageContent.toJSONString());
                    params.put("pageId", this.getView().getPageId());
                    try {
                        // Failures of the chat call are logged at info level and not rethrown, so
                        // the event ends normally.
                        embeddedControlService.chat(chatSessionId, request.getLong("skillId"), request.getString("input"),params);
                        int i=0;
                    } catch (Exception ex) {
                        //业务异常
                        log.info("调用 出现异常：{}", ex.getMessage());
                    }
                }
                break;
            case "stopStream":
                if (request != null) {
                    // Stopping a stream needs the session id, the task id and the flow id taken
                    // from the request.
                    embeddedControlService.stop(request.getString("id"), request.getString("taskId"), request.getString("flowId"));
                }
                break;
            case "getButtonCard":
                if (request != null) {

                    String chatTraceId = request.getString("chatTraceId");
                    // Every card gets an OK button and a COPY button; their clicks come back as
                    // the doOk and doCopy events handled below.
                    ButtonItem okBtn = new ButtonItem(ButtonItem.ButtonType.OK);
                    okBtn.setLabel(ResManager.loadKDString("确认应用", "GaiCustomCtrlPlugin_10", "ai-gai-plugin"));
                    ButtonItem copyBtn = new ButtonItem(ButtonItem.ButtonType.COPY);
                    List<ButtonItem> cardItems = new ArrayList<>(2);
                    cardItems.add(okBtn);
                    cardItems.add(copyBtn);

                    // Only customcontrolap1 gets a third ghost button whose action id
                    // "conformPanDian" is handled as its own event further down.
                    if (e.getKey().equals("customcontrolap1")) {
                        ButtonItem buttonItem = new ButtonItem();
                        buttonItem.setType(ButtonItem.Type.GHOST);
                        buttonItem.setLabel(ResManager.loadKDString("确认盘点", "GaiCustomCtrlPlugin_11", "ai-gai-plugin"));
                        buttonItem.setActionId("conformPanDian");
                        cardItems.add(buttonItem);
                    }

// 使用 cardItems 发送卡片消息
                    embeddedControlService.sendButtonCard(request.getString("id"), chatTraceId, cardItems);
                }
                break;
            case "doOk":
                if (request != null) {
                    String chatTraceId = request.getString("chatTraceId");


                    // Reads the generated text stored for this trace and page. If nothing is
                    // cached, the case does nothing: no field is changed and the control stays
                    // open.
                    String data = (String)cache.get("promptContent" + chatTraceId + this.getView().getPageId());
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(data)) {

                        // 将生成的内容解析后填入单据字段
                        if (e.getKey().equals("customcontrolap")) {
                            // For customcontrolap the text is parsed as a job description. The
                            // title and job info are joined with a newline into "information", and
                            // duties and requirements fill the other two text fields.
                            JobDescriptionParser.JobDescription jobDescription = JobDescriptionParser.parseJobDescription(data);
                            String duties = jobDescription.getDuties();
                            String requirements = jobDescription.getRequirements();
                            this.getModel().setValue("information", jobDescription.getTitle() + "\n" + jobDescription.getJobInfo());
                            this.getModel().setValue("posrespon", duties);
                            this.getModel().setValue("anoposrequirement", requirements);
                        } else {
                            // For other controls the text is parsed as a table into field-key to
                            // value pairs. The three JD text fields are skipped so applying never
                            // overwrites them.
                            final Map<String, String> stringMap = TableParser.parseTableToJson(data);
                            List<String> keys = new ArrayList<>();
                            keys.add("information");
                            keys.add("posrespon");
                            keys.add("anoposrequirement");
                            for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                                if(keys.contains(entry.getKey())) {
                                    continue;
                                }
                                // "arrivaltime" is parsed as yyyy-MM-dd and stored as a Date. If
                                // parsing fails, the error is logged and the loop falls through to
                                // store the raw string.
                                if (entry.getKey().equals("arrivaltime")) {
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                    try {
                                        Date parse = formatter.parse(entry.getValue());
                                        this.getModel().setValue(entry.getKey(), parse);
                                        continue;
                                    } catch (ParseException ex) {
                                        log.error(ex);
                                    }
                                }
                                this.getModel().setValue(entry.getKey(), entry.getValue());
                            }
                        }
                        //更新到前端来
                        this.getView().updateView();

                        embeddedControlService.close(this.getView(), e.getKey());

                    }

                }
                break;
            case "doCopy":
                if (request != null) {
                    String chatTraceId = request.getString("chatTraceId");
                    // Copies the same cached text that doOk would apply, by queuing a client
                    // action through copy.
                    String data = (String)cache.get("promptContent" + chatTraceId + this.getView().getPageId());
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(data)) {

                        copy(data, this.getView());
                    }
                }
                break;
            case "showSideBar":

                break;
            case "conformPanDian":
                // Sends a message to the session first, then a card with a single "queryPanDian"
                // button for the same trace.
                embeddedControlService.sendMessage(request.getString("id"), "xxxxxx", "", false, true, 0);

                String chatTraceId1 = request.getString("chatTraceId");
                List<ButtonItem> cardItems = new ArrayList<>(2);
                ButtonItem buttonItem = new ButtonItem();
                buttonItem.setType(ButtonItem.Type.GHOST);
                buttonItem.setLabel(ResManager.loadKDString("查看盘点", "GaiCustomCtrlPlugin_12", "ai-gai-plugin"));
                buttonItem.setActionId("queryPanDian");
                cardItems.add(buttonItem);
                embeddedControlService.sendButtonCard(request.getString("id"), chatTraceId1, cardItems);

                break;
            case "queryPanDian":
                // Answers the queryPanDian button with an iframe message; see sendIframe.
                sendIframe(request.getString("id"), request.getString("chatTraceId"));
                break;
            default:
                // 其他事件交给嵌入控件的通用事件处理
                EmbeddedCustomEventArgs embeddedCustomEventArgs = new EmbeddedCustomEventArgs(this.getView(), e.getKey(), e.getEventName(), e.getEventArgs());
                EmbeddedCustomEventExecutor.execute(embeddedCustomEventArgs);
                break;

        }
    }

    /**
     * Builds a "multiMsg" payload whose message list has one iframe entry pointing at the domain
     * context URL. It copies the session's current taskId from the chat context and tags the
     * payload with the trace id before sending it to the session.
     */
    private void sendIframe(String chatSessionId, String chatTraceId) {
        final Map<String, Object> chatContext = embeddedControlService.getChatContext(chatSessionId);
        JSONObject object = new JSONObject();
        JSONObject value = new JSONObject();
        value.put("type", "iframe");
        value.put("value", UrlService.getDomainContextUrl());
        object.put("type", "multiMsg");
        JSONObject data = new JSONObject();
        data.put("id", chatSessionId);
        data.put("msgList", Collections.singletonList(value));
        data.put("taskId", chatContext.get("taskId"));
        data.put("chatTraceId", chatTraceId);
        object.put("data", data);



        embeddedControlService.sendMultiMsg(chatSessionId, object.toJSONString());
    }

    /**
     * Collects the field values for the control identified by key. customcontrolap1 gets the three
     * JD text fields; any other key gets the eleven bill fields. Values are put as the model
     * returns them, so empty fields appear as null.
     */
    private JSONObject getPageData(String key) {
        JSONObject object = new JSONObject();
        if (key.equals("customcontrolap1")) {
            Object information = this.getModel().getValue("information");
            object.put("information", information);
            Object posrespon = this.getModel().getValue("posrespon");
            object.put("posrespon", posrespon);
            Object anoposrequirement = this.getModel().getValue("anoposrequirement");
            object.put("anoposrequirement", anoposrequirement);
            return object;
        }



        Object recruscene = this.getModel().getValue("recruscene");
        object.put("recruscene", recruscene);

        Object name = this.getModel().getValue("name");
        object.put("name", name);

        Object recruitnum = this.getModel().getValue("recruitnum");
        object.put("recruitnum", recruitnum);

        Object arrivaltime = this.getModel().getValue("arrivaltime");
        object.put("arrivaltime", arrivaltime);

        Object workaddrs = this.getModel().getValue("workaddrs");
        object.put("workaddrs", workaddrs);

        Object jobseq = this.getModel().getValue("jobseq");
        object.put("jobseq", jobseq);

        Object lowjobgrade = this.getModel().getValue("lowjobgrade");
        object.put("lowjobgrade", lowjobgrade);

        Object lowjoblevel = this.getModel().getValue("lowjoblevel");
        object.put("lowjoblevel", lowjoblevel);

        Object education = this.getModel().getValue("education");
        object.put("education", education);

        Object agedown = this.getModel().getValue("agedown");
        object.put("agedown", agedown);

        Object workexpdown = this.getModel().getValue("workexpdown");
        object.put("workexpdown", workexpdown);

        return object;
    }

    /**
     * Queues a client-side "copyLocal" action on the given view carrying the content and the
     * view's page id; the client performs the copy when it processes the queued actions.
     */
    public static void copy(String content, IFormView View) {

        IClientViewProxy proxy = View.getService(IClientViewProxy.class);
        Map<String, String> data = new HashMap<>(16);
        data.put("content", content);
        Map<String, Object> params = new HashMap<>(16);
        params.put("pageId", View.getPageId());
        params.put("data", data);
        // 执行复制操作
        proxy.addAction("copyLocal", params);
    }


    /**
     * Builds the agent list from the "pandian" config array. Each entry needs an "agent" id and a
     * "type" matching an Agent.Type constant name, or valueOf throws.
     */
    private List<Agent> getAgents() {

        JSONObject embeddingBillTest = N2aParamConfig.getAppConfigInfo(EMBEDDING_BILL_TEST);
        JSONArray jd = embeddingBillTest.getJSONArray("pandian");
        List<Agent> agents = new ArrayList<>();
        for (Object o : jd) {
            JSONObject object = (JSONObject)o;
            Long agentId = object.getLong("agent");
            String type = object.getString("type");
            Agent agent = new Agent(String.valueOf(agentId), Agent.Type.valueOf(type));
            agents.add(agent);
        }
        return agents;
    }
}
