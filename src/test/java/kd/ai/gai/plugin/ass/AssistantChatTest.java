/*
 * Drives the assistant chat through a Host command runner: data lines create records,
 * open/page/link/click/set steer forms, and "event gpt_gai <name> <json>" sends one chat event
 * whose printed output the assertions search. Flows are stored as Base64 of the JSON constants
 * below, and the ids asserted follow the order in which a test creates records, starting at
 * 3000100001. openAssistant creates an assistant, one flow and the skill binding, opens the bill
 * from the list and starts a session, and most tests build on it and on chat. A test that goes to
 * another page returns with "page gai_gpt_assistant_config" before its next chat event.
 */
package kd.ai.gai.plugin.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;

import standin.Host;

/** Chats with an assistant (the assistant bill's chat, the H5 page): skills, history, agreements, pages, Word export. */
class AssistantChatTest {
    /**
     * A STRING parameter whose value is read from another node's output; the format arguments are
     * the parameter name, the source node id and that node's output parameter name.
     */
    private static final String REF = "{\"name\":\"%s\",\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"%s\",\"outputParamName\":\"%s\"}}";
    /** Start -> LLM (prompt "问：" + the user input) -> End. */
    private static final String LLM_FLOW = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\",\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":"
            + "{\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},\"askUserOutput\":{\"name\":\"askUserOutput\",\"type\":\"STRING\"}}}},"
            + "\"actions\":[{\"id\":2,\"type\":\"3\",\"llm\":\"m\",\"transferInList\":[10],\"transferOutList\":[11],\"promptTemplateContent\":{\"userPrompt\":\"问：{{q}}{{o}}\"},"
            + "\"params\":{\"INPUT_GROUP\":{\"q\":" + String.format(REF, "q", "0", "system.user_input") + ",\"o\":" + String.format(REF, "o", "0", "askUserOutput")
            + "},\"OUTPUT_GROUP\":{\"prompt_output\":{\"name\":\"prompt_output\",\"type\":\"STRING\"}}}}],"
            + "\"end\":{\"id\":1,\"type\":\"2\",\"transferInList\":[11],\"params\":{\"OUTPUT_GROUP\":{\"answer\":" + String.format(REF, "answer", "2", "prompt_output") + "}}},"
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";
    /** Start -> custom operation (another app's form action standin.PageFormAction "refresh", x = the user input) -> End (answer = its params). */
    private static final String FORWARD_FLOW = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\",\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":"
            + "{\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"}}}},\"actions\":[{\"id\":2,\"type\":\"4\",\"serviceName\":\"standin.PageFormAction\","
            + "\"action\":\"refresh\",\"transferInList\":[10],\"transferOutList\":[11],\"params\":{\"INPUT_GROUP\":{\"x\":" + String.format(REF, "x", "0", "system.user_input")
            + "},\"OUTPUT_GROUP\":{\"params\":{\"name\":\"params\",\"type\":\"STRING\"}}}}],"
            + "\"end\":{\"id\":1,\"type\":\"2\",\"transferInList\":[11],\"params\":{\"OUTPUT_GROUP\":{\"answer\":" + String.format(REF, "answer", "2", "params") + "}}},"
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh Host from this
     * field.
     */
    private final Host host = new Host();

    /** Assistant 3000100001 with the task flow 3000100002 (number p1) as its skill; its bill opened from the list. */
    private String openAssistant(String type) {
        // These three records get the ids 3000100001 (assistant), 3000100002 (flow) and 3000100003
        // (skill row), so the skill row links the first two by id.
        host.runAll("data gai_gpt_assistant_config number=a1 name=助手 picture=x.png type=" + type + "\n"
                + "data gai_process number=p1 name=问答 flow=" + Base64.getEncoder().encodeToString(LLM_FLOW.getBytes(StandardCharsets.UTF_8)) + "\n"
                + "data gai_skill assistant=long:3000100001 skillid=long:3000100002 skilltype=PROCESS order=int:0");
        // Opens the list with the list plugin gai_list_tool, then clicks the name link of row 0 so
        // the assistant's bill opens.
        host.run("open gai_gpt_assistant_config type=list listform=gai_list_tool");
        host.run("link name 0");
        // The output of newChat is returned so callers can read the new session id from it.
        return chat("newChat", "{}");
    }

    /**
     * Every chat call goes to the gpt_gai control of the page that is current in the host, so the
     * page must be switched back after a step opens another one.
     */
    private String chat(String event, String args) {
        return host.run("event gpt_gai " + event + " " + args);
    }

    /**
     * Takes the first "chatSessionId" value made of word characters, and fails the test with the
     * whole output as message when none is present.
     */
    private static String sessionId(String out) {
        Matcher m = Pattern.compile("\"chatSessionId\":\"(\\w+)\"").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void chatRunsTheSkillOnlyLicensedSkillsAreListed() {
        openAssistant("B");
        // initial hands the page a session id; getSkillList comes back with an empty processList
        // here even though p1 is bound to the assistant.
        String out = chat("initial", "{}");
        assertTrue(out.contains("\"type\":\"initial\",\"data\":{\"chatSessionId\":\""), out);
        assertTrue(chat("getSkillList", "{}").contains("gpt_gai.data = {\"actionList\":[{\"type\":\"processList\",\"data\":[]}]"));
        // With LLM_FLOW the answer is the rendered prompt: "问：" plus q = "你好" plus the empty
        // askUserOutput, and finish is true, so a single streamChat message ends the round.
        out = chat("chat", "{\"input\":\"你好\",\"skillId\":\"3000100002\",\"skillType\":\"PROCESS\"}");
        assertTrue(out.contains("\"type\":\"streamChat\",\"data\":{") && out.contains("\"flowId\":\"3000100002\",\"message\":\"问：你好\",\"finish\":true"), out);
        // A skill can also be chosen by the flow's number instead of skillId and skillType.
        assertTrue(chat("chat", "{\"input\":\"订单\",\"processNumber\":\"p1\"}").contains("\"message\":\"问：订单\""));
        // With no stream running, stopStream prints nothing.
        assertEquals("", chat("stopStream", "{}"));
        // Skill id 9 is not bound to the assistant, and the chat replies with waitingDone instead
        // of a streamChat answer.
        out = chat("chat", "{\"input\":\"x\",\"skillId\":\"9\",\"skillType\":\"PROCESS\"}");
        assertTrue(out.contains("\"type\":\"waitingDone\""), out);
    }

    /** The skill's custom operation adds a client action on the chat's business page (here the assistant's own page): forwarded, replayed, then the flow goes on. */
    @Test
    void pageActionOfARoundIsForwardedAndReplayedAlone() {
        // The last command registers a showTip action on the assistant's page before any chat, so
        // the asserts below show that a round forwards only the action its own flow added.
        host.runAll("data gai_gpt_assistant_config number=a1 name=助手 picture=x.png type=B\n"
                + "data gai_process number=p1 name=刷新 flow=" + Base64.getEncoder().encodeToString(FORWARD_FLOW.getBytes(StandardCharsets.UTF_8)) + "\n"
                + "data gai_skill assistant=long:3000100001 skillid=long:3000100002 skilltype=PROCESS order=int:0\n"
                + "open gai_gpt_assistant_config pk=long:3000100001\nevent gpt_gai newChat {}\naction standin.PageFormAction showTip x=old");
        // The forward event carries the placeholders @{actionKey} and @{forwardMsgKey} as written
        // here, not keys read from the previous output.
        String forward = "event gpt_gai forward {\"type\":\"javaAction\",\"actionKey\":\"@{actionKey}\",\"forwardMsgKey\":\"@{forwardMsgKey}\"}";
        // Two rounds in one session: the second must forward just its own refresh action, not the
        // first round's one again.
        for (String input : new String[] {"你好", "再见"}) {
            String out = chat("chat", "{\"input\":\"" + input + "\",\"skillId\":\"3000100002\",\"skillType\":\"PROCESS\"}");
            assertTrue(out.contains("\"type\":\"forward\",\"data\":{\"type\":\"javaAction\"") && !out.contains("streamChat"), out);
            out = host.run(forward);
            // The action list must hold exactly one refresh action with x equal to this round's
            // input, and the flow must then go on to End, whose answer is the operation's params
            // as a JSON string.
            assertTrue(out.contains("客户端动作: sendDynamicFormAction {\"pageId\":\"page1\",\"actions\":[{\"p\":[{\"x\":\"" + input + "\"}],\"a\":\"refresh\"}]}")
                    && out.contains("\"message\":\"{\\\"x\\\":\\\"" + input + "\\\"}\",\"finish\":true"), out);
        }
    }

    /** The skill asks the user; stopped while it waits, the next message of the session runs the flow again. */
    @Test
    void aStoppedAskIsFollowedByANewRound() {
        // Replacing the custom-operation attributes with type 7 turns node 2 into a node that asks
        // the user; its input x still refers to the user input, so the question equals the input.
        String ask = FORWARD_FLOW.replace("\"type\":\"4\",\"serviceName\":\"standin.PageFormAction\",\"action\":\"refresh\"", "\"type\":\"7\"");
        host.runAll("data gai_gpt_assistant_config number=a1 name=助手 picture=x.png type=B\n"
                + "data gai_process number=p1 name=提问 flow=" + Base64.getEncoder().encodeToString(ask.getBytes(StandardCharsets.UTF_8)) + "\n"
                + "data gai_skill assistant=long:3000100001 skillid=long:3000100002 skilltype=PROCESS order=int:0\n"
                + "open gai_gpt_assistant_config pk=long:3000100001\nevent gpt_gai newChat {}");
        // The first round is stopped while it waits for an answer, so "再见" is not taken as the
        // answer: it starts a new round and is asked again as its own question.
        for (String input : new String[] {"你好", "再见"}) {
            String out = chat("chat", "{\"input\":\"" + input + "\",\"skillId\":\"3000100002\",\"skillType\":\"PROCESS\"}");
            assertTrue(out.contains("\"type\":\"askUser\"") && out.contains("\"question\":\"" + input + "\""), out);
            assertEquals("", chat("stopStream", "{}"));
        }
    }

    @Test
    void chatIsKeptAsASessionWithItsMessages() {
        // The session from newChat is listed once a chat has run in it, and the first message,
        // "你好", becomes its name.
        String sid = sessionId(openAssistant("B"));
        chat("chat", "{\"input\":\"你好\",\"skillId\":\"3000100002\",\"skillType\":\"PROCESS\"}");
        String info = chat("getChatInfoList", "{}");
        assertTrue(info.contains("\"list\":[{\"chatSessionId\":\"" + sid + "\",\"createTime\":") && info.contains("\"id\":3000100004,\"name\":\"你好\"}]"), info);
        // Items are listed newest first: the assistant's answer "问：你好" comes before the user's
        // "你好".
        String out = chat("getChatItemList", "{}");
        assertTrue(out.contains("\"list\":[{\"content\":\"问：你好\",") && out.contains("\"type\":\"assistant\"},{\"content\":\"你好\","), out);
        // The run is logged with its session, input, flow, the llm step's output, and the model
        // name with the token count the host reports.
        out = host.run("query gai_log");
        assertTrue(out.contains("chatsessionid=" + sid) && out.contains("traceinput=你好") && out.contains("process=3000100002")
                && out.contains("steptype=llm, stepoutput_tag=问：你好") && out.contains("modelname=m, totaltoken=8"), out);
    }

    @Test
    void historyIsPagedRenamedDeletedAndRated() {
        String sid = sessionId(openAssistant("B"));
        // openAssistant's session has no chat, so it isn't stored and these records take the next
        // ids: s1 is 3000100004, s2 is 3000100005 and the message 3000100006.
        host.runAll("data gai_chat_session chatsessionid=s1 name=旧对话 assistantid=long:3000100001 userid=long:1\n"
                + "data gai_chat_session chatsessionid=s2 name=另一 assistantid=long:3000100001 userid=long:1\n"
                + "data gai_chat_message chatsessionid=s1 type=user content=你好");
        // With pageSize 1 the newest session, s2, is the only one returned and hasMore is true
        // because s1 is left.
        assertTrue(chat("getChatInfoList", "{\"pageSize\":1}").contains("{\"hasMore\":true,\"list\":[{\"chatSessionId\":\"s2\",\"id\":3000100005,\"name\":\"另一\"}]}"));
        // Renames s1 (3000100004) and deletes s2 (3000100005), so only s1 under its new name
        // remains in the list.
        chat("renameChat", "{\"sessionId\":\"3000100004\",\"title\":\"新名\"}");
        assertTrue(chat("deleteChat", "{\"sessionId\":\"3000100005\"}").contains("\"type\":\"deleteChat\""));
        assertTrue(chat("getChatInfoList", "{}").contains("\"list\":[{\"chatSessionId\":\"s1\",\"id\":3000100004,\"name\":\"新名\"}]"));
        // 256 characters are one over the 255 allowed for feedback content, so the save is refused
        // with an error.
        assertTrue(chat("saveMsgFeedback", "{\"content\":\"" + "长".repeat(256) + "\"}").contains("错误: 内容长度不允许超过255。"));
        assertTrue(chat("saveMsgFeedback", "{\"content\":\"不错\"}").contains("\"type\":\"saveMsgFeedback\",\"data\":{\"content\":\"不错\""));
        // Feedback is stored with the current session id and the assistant id.
        assertTrue(host.run("query gai_chat_msg_feedback").contains("chatsessionid=" + sid + ", assistantid=3000100001, content=不错"));
        // s1 is a session of an earlier run: its context is rebuilt from the stored session
        String items = chat("getChatItemList", "{\"id\":\"s1\"}");
        assertTrue(items.contains("\"content\":\"你好\""), items);
        // User 2 gets nothing for user 1's session s1, and the rename and delete below leave s1 as
        // it was: still named 新名 and still enabled.
        host.run("user 2");
        assertEquals("", chat("getChatItemList", "{\"id\":\"s1\"}"));
        chat("renameChat", "{\"sessionId\":\"3000100004\",\"title\":\"他名\"}");
        chat("deleteChat", "{\"sessionId\":\"3000100004\"}");
        assertTrue(host.run("query gai_chat_session").contains("chatsessionid=s1, name=新名, enable=1"));
    }

    @Test
    void agreementsAndAboutOpenOverTheChat() {
        openAssistant("B");
        // The about page shows this record's version, 6.0.1, as V6.0.1.
        host.run("data bas_industry_version productnumber=cosmic_ai version=6.0.1 upgradetime=2026-01-01");
        assertTrue(chat("showTenantAgreement", "{}").contains("打开 gai_privacy_agreement [page2] Modal VIEW {\"agreementType\":\"tenantAgreement\"}"));
        // The agreement opened as a modal became the current page; switch back so the next event
        // reaches the chat.
        host.run("page gai_gpt_assistant_config");
        assertTrue(chat("showAboutCosmic", "{}").contains("gai_about_cosmic.version = V6.0.1"));
        host.run("page gai_gpt_assistant_config");
        // isMobile true opens the mobile agreement form, whose suffix is _m.
        assertTrue(chat("showAgreement", "{\"isMobile\":true}").contains("打开 gai_privacy_agreement_m"));
        // Closing the agreement page with userAgree makes the chat send a userAgree action with
        // true and the session id.
        String out = host.run("return userAgree");
        assertTrue(out.contains("gpt_gai.data = {\"actionList\":[{\"type\":\"userAgree\",\"data\":{\"chatSessionId\":") && out.contains("\"userAgree\":true"), out);
    }

    @Test
    void privacyPolicyIsSignedOnThePlatformsPage() {
        // The property is global to the JVM and is cleared in finally so other tests run without
        // platform signing.
        System.setProperty("privacy.platform.sign", "true");
        try {
            openAssistant("B");
            String out = chat("showAgreement", "{}");
            // With platform signing on, showAgreement reports userAgree false and opens the
            // platform's sign page as a modal.
            assertTrue(out.contains("\"userAgree\":false") && out.contains("打开 bos_privacy_sign [page2] Modal"), out);
            out = host.run("click btnok");
            // Confirming the sign page makes the chat show its icon, reports userAgree true and
            // stores the agreement for user 1.
            assertTrue(out.contains("\"showIcon\":true") && out.contains("\"userAgree\":true"), out);
            assertTrue(host.run("query gai_user_agreement").contains("user=#1, isagree=true"));
            // Once signed, showAgreement no longer opens the sign page.
            assertTrue(!chat("showAgreement", "{}").contains("bos_privacy_sign"));
            out = host.run("open gai_privacy_agreement agreementType=userAgreement");
            // Opened by itself, the user agreement can only be closed: btnok is hidden.
            assertTrue(out.contains("btnclose.visible = true") && out.contains("btnok.visible = false"), out);
        } finally {
            System.clearProperty("privacy.platform.sign");
        }
    }

    @Test
    void chatOpensPagesFilesAndTools() {
        String sid = sessionId(openAssistant("B"));
        // The method names the notification kind, here a success notification with the given
        // message.
        assertTrue(chat("showNotification", "{\"method\":\"showSuccessNotification\",\"msg\":\"好了\"}").contains("成功: 好了"));
        // Without billFormId the event answers with the error code gai.input.notEmpty instead of
        // opening a page.
        assertTrue(chat("showBillForm", "{\"appId\":\"ai\"}").contains("{\"code\":\"gai.input.notEmpty\",\"msg\":\"输入参数不能为空。\""));
        assertTrue(chat("showBillForm", "{\"appId\":\"ai\",\"billFormId\":\"gai_process\",\"billPkId\":\"3000100002\"}").contains("打开 gai_process [page2] MainNewTabPage VIEW pk=3000100002"));
        host.run("page gai_gpt_assistant_config");
        assertTrue(chat("openWorkFlow", "{\"appNumber\":\"ai\",\"caption\":\"流程\"}").contains("打开应用 ai"));
        host.run("page gai_gpt_assistant_config");
        assertTrue(chat("saveFile", "{\"name\":\"a.txt\",\"fileUrl\":\"/x/a.txt\"}").contains("\"type\":\"saveFileResult\",\"data\":{"));
        // openAudio echoes its arguments back to the page together with the session id.
        String out = chat("openAudio", "{\"audioModelId\":\"7\",\"timestamp\":\"1\"}");
        assertTrue(out.contains("{\"type\":\"openAudio\",\"data\":{\"audioModelId\":\"7\",\"timestamp\":\"1\"}}],") && out.contains(sid), out);
    }

    /** A report agent made through its form: the built-in style unless the user set one, here heading 2's size. */
    @Test
    void reportIsExportedToWordWithTheAgentsStyle() throws IOException {
        sessionId(openAssistant("B"));
        // The report agent is saved with heading 2 set to size 20 and a header text, then the chat
        // page is made current again.
        host.runAll("open gai_agent_report_gen\nset name 报告\nset number r1\nset heading2fontsize 20\nset headertext 页眉\nop save\npage gai_gpt_assistant_config");
        // The new agent's id is used as an AGENT skill so the later Word export uses this agent's
        // style.
        chat("chat", "{\"input\":\"写周报\",\"skillId\":\"3000100006\",\"skillType\":\"AGENT\"}");
        String out = chat("generateWord", "{\"content\":\"# 标题\\n## 小节\\n正文\"}");
        assertTrue(out.contains("下载: http://127.0.0.1:8080/ierp/tempfile/download.do") && out.contains("{\"success\":true,\"message\":\"\"}"), out);
        // The download URL runs from "http" up to the end of its output line.
        String url = out.substring(out.indexOf("http"), out.indexOf("\n", out.indexOf("http")));
        try (XWPFDocument doc = new XWPFDocument(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            List<XWPFParagraph> paragraphs = doc.getParagraphs();
            // The markdown "# 标题", "## 小节" and "正文" become the first three paragraphs; only
            // heading 2 takes the agent's 20, while heading 1 keeps 16 and body text 10.5, all in
            // Microsoft YaHei.
            assertEquals("Microsoft YaHei 16.0 / 20.0 / 10.5", paragraphs.get(0).getRuns().get(0).getFontFamily() + " "
                    + paragraphs.get(0).getRuns().get(0).getFontSizeAsDouble() + " / " + paragraphs.get(1).getRuns().get(0).getFontSizeAsDouble()
                    + " / " + paragraphs.get(2).getRuns().get(0).getFontSizeAsDouble());
        }
    }

    @Test
    void h5PageChecksTheAssistantAndSendsGuestsToLogin() {
        // a2 (3000100001) is disabled and a3 (3000100002) is of type B, so both must be refused by
        // the H5 page.
        host.run("data gai_gpt_assistant_config number=a2 name=停用 type=C enable=0");
        host.run("data gai_gpt_assistant_config number=a3 name=侧边栏 type=B");
        assertTrue(host.run("open gai_h5_assistant_chat").contains("错误: 助手信息有误。"));
        assertTrue(host.run("open gai_h5_assistant_chat assistant=3000100001").contains("错误: 助手未启用。"));
        assertTrue(host.run("open gai_h5_assistant_chat assistant=3000100002").contains("错误: 助手未发布至H5。"));
        // No chat page opened, so the event has no control to reach and prints nothing.
        assertEquals("", host.run("event gpt_gai getSkillList {}"));
        host.run("data gai_gpt_assistant_config number=a4 name=网页 type=C");
        // The string "true" arrives in the initial data as the boolean true.
        String out = host.run("open gai_h5_assistant_chat assistant=3000100003 defaultIframeInput=\"true\"");
        assertTrue(out.contains("gpt_gai.data = {\"actionList\":[{\"type\":\"initial\",\"data\":{\"assistantId\":\"3000100003\"") && out.contains("\"defaultIframeInput\":true"), out);
        assertTrue(host.run("event gpt_gai initial {}").contains("\"type\":\"initial\",\"data\":{\"chatSessionId\""));
        // From the H5 page a list opens in a new browser page.
        assertTrue(host.run("event gpt_gai showBillForm {\"billFormId\":\"gai_gpt_assistant_config\",\"type\":\"list\"}").contains("打开 gai_gpt_assistant_config(列表) [page5] NewBrowserPage"));
        // As user 0 with userId=guest the page doesn't open the chat; it sends the browser to the
        // login page with the H5 chat URL for assistant 3000100003, URL-encoded, as redirect.
        host.run("user 0");
        out = host.run("open gai_h5_assistant_chat assistant=3000100003 userId=guest");
        assertTrue(out.contains("客户端动作: openUrl {\"openStyle\":\"0\",\"url\":\"http://127.0.0.1:8080/ierp/login.html?redirect=http%3A%2F%2F127.0.0.1%3A8080%2Fierp%2Fai%2Fh5%2Fchat.do%3F%26assistant%3D3000100003\"}"), out);
    }

    @Test
    void faultReportOutlineIsSentAsAChat() {
        String sid = sessionId(openAssistant("B"));
        // The form opens as a child of the assistant bill with the session and skill it must
        // answer in.
        host.run("open gai_fault_report_askuser parent=gai_gpt_assistant_config userInput=故障报告 skillId=3000100002 chatSessionId=" + sid);
        host.run("set cartype 轿车");
        host.run("set code1 true");
        host.run("set code3 true");
        // The checked fault codes are joined with commas under the car type in the outline's first
        // section, and the outline JSON is sent as the chat input, so LLM_FLOW answers it after
        // "问：".
        String out = host.run("click btnok");
        assertTrue(out.contains("问：{\\\"children\\\":[{\\\"title\\\":\\\"一、故障描述\\\",\\\"content\\\":\\\"车型：轿车\\\\n故障代码：BMS_a151,BMS_a153\\\"}"), out);
    }

    @Test
    void homePageAgreementLeavesAPageWithoutLicenceWithoutSidebar() {
        host.run("open gai_home");
        // An assistant bill opened from gai_home doesn't show the chat icon.
        assertTrue(host.run("open gai_gpt_assistant_config parent=gai_home").contains("\"showIcon\":false"));
        host.run("page gai_services_arrangement");
        // Returning tenantAgree closes the services page without sending any data to a chat
        // control.
        String out = host.run("return tenantAgree");
        assertTrue(out.contains("关闭 gai_services_arrangement") && !out.contains("gpt_gai.data"), out);
    }
}
