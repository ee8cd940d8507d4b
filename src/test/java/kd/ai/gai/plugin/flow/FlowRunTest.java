/*
 * Drives the task-flow designer page through Host commands. A flow JSON is stored as gai_process
 * 5000 and opened. The canvas, debug chat and code editor controls then receive events, and the
 * replies are checked as text. The three flows share the START and END fragments: an LLM flow, an
 * ask-user node feeding a JavaScript code node, and a loop over an array with an inner code node.
 * Tests that chat first enter debug mode (preStartFlowDebug on the canvas, then initial on the
 * chat), because chat rounds and the node-status queries need that session.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;

/** Debug runs of a task flow in the designer (gai_process): the debug chat, node status and details, the code editor. */
class FlowRunTest {
    /**
     * START ends with a comma after system.user_input, so a flow can add more start inputs and
     * then close the groups. ASK_FLOW and FORWARD_FLOW drop that comma with substring(0, length -
     * 1) and close the groups at once.
     */
    private static final String START = "\"start\":{\"id\":0,\"name\":\"开始\",\"type\":\"1\",\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":{"
            + "\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},";
    /**
     * In this format, %d is the id of the transfer into the end node, and the two %s values name
     * the node and the output that the answer references.
     */
    private static final String END = "\"end\":{\"id\":1,\"name\":\"结束\",\"type\":\"2\",\"transferInList\":[%d],\"params\":{\"OUTPUT_GROUP\":"
            + "{\"answer\":{\"name\":\"answer\",\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"%s\",\"outputParamName\":\"%s\"}}}}},";
    /** Start -> LLM (2) -> End; the start has an integer input n. */
    private static final String LLM_FLOW = "{\"paramMode\":\"VARIABLE\"," + START + "\"n\":{\"name\":\"n\",\"type\":\"INTEGER\",\"description\":\"数量\"}}}},"
            + "\"actions\":[{\"id\":2,\"name\":\"大模型\",\"type\":\"3\",\"llm\":\"m\",\"transferInList\":[10],\"transferOutList\":[11],"
            + "\"promptTemplateContent\":{\"sysPrompt\":\"你是助手\",\"userPrompt\":\"问：{{q}}\"},\"params\":{\"INPUT_GROUP\":{\"q\":" + ref("q", "0", "system.user_input")
            + "},\"OUTPUT_GROUP\":{\"prompt_output\":{\"name\":\"prompt_output\",\"type\":\"STRING\"}}}}]," + String.format(END, 11, "2", "prompt_output")
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";
    /** Start -> ask user (2, option 是) -> code (3, out = answer + "!") -> End. */
    private static final String ASK_FLOW = "{\"paramMode\":\"VARIABLE\"," + START.substring(0, START.length() - 1) + "}}},"
            + "\"actions\":[{\"id\":2,\"name\":\"提问\",\"type\":\"7\",\"transferInList\":[10],\"transferOutList\":[11],\"params\":{\"INPUT_GROUP\":{\"x\":"
            + ref("x", "0", "system.user_input") + "},\"optionParams\":{\"option\":{\"name\":\"option\",\"type\":\"STRING\",\"constantValue\":\"是\",\"source\":\"CONSTANT\"}},"
            + "\"OUTPUT_GROUP\":{\"askUser_output\":{\"name\":\"askUser_output\",\"type\":\"STRING\"}}}},"
            + "{\"id\":3,\"name\":\"代码\",\"type\":\"18\",\"language\":\"javascript\",\"code\":\"function main($input){ return {out: $input.a + '!'}; }\","
            + "\"transferInList\":[11],\"transferOutList\":[12],\"params\":{\"INPUT_GROUP\":{\"a\":" + ref("a", "2", "askUser_output")
            + "},\"OUTPUT_GROUP\":{\"out\":{\"name\":\"out\",\"type\":\"STRING\"}}}}]," + String.format(END, 12, "3", "out")
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":3},{\"id\":12,\"fromNodeId\":3,\"toNodeId\":1}],\"maxNodeId\":12}";
    /** Start (items: array) -> loop (2) over items with an inner code node (4, x * 10) -> End. */
    private static final String LOOP_FLOW = "{\"paramMode\":\"VARIABLE\"," + START + "\"items\":{\"name\":\"items\",\"type\":\"ARRAY\"}}}},"
            + "\"actions\":[{\"id\":2,\"name\":\"循环\",\"type\":\"12\",\"transferInList\":[10],\"transferOutList\":[11],\"params\":{\"LOOP_ARR_GROUP\":{\"list\":"
            + ref("list", "0", "items") + "},\"OUTPUT_GROUP\":{\"res\":" + ref("res", "4", "y") + "}}},"
            + "{\"id\":4,\"name\":\"乘十\",\"type\":\"18\",\"blockNodeId\":2,\"language\":\"javascript\",\"code\":\"function main($input){ return {y: $input.x * 10}; }\","
            + "\"params\":{\"INPUT_GROUP\":{\"x\":" + ref("x", "2", "list[index]") + "},\"OUTPUT_GROUP\":{\"y\":{\"name\":\"y\",\"type\":\"INTEGER\"}}}}],"
            + String.format(END, 11, "2", "res") + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";

    private final Host host = new Host();

    /**
     * Every reference built here is typed STRING, whatever the referenced output holds.
     */
    private static String ref(String name, String nodeId, String output) {
        return "{\"name\":\"" + name + "\",\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"" + nodeId
                + "\",\"outputParamName\":\"" + output + "\"}}";
    }

    /** The flow saved as process 5000 and opened in the designer. */
    private String open(String flowJson) {
        Flow flow = JsonUtil.fromJson(flowJson, Flow.class);
        // The id is set before encoding, so the flow stored in the record carries the same id 5000
        // as the record itself.
        flow.setId(5000L);
        host.run("data gai_process id=long:5000 number=P1 name=流程 servicedesc=说明 flow=" + JsonUtil.toBase64String(flow));
        return host.run("open gai_process pk=long:5000");
    }

    /** The designer's page: an event of the canvas, the debug chat or the code editor. */
    private String event(String control, String name, String args) {
        // Switching to gai_process before every event sends the event to the designer, even after
        // an earlier command made another page current.
        host.run("page gai_process");
        return host.run("event " + control + " " + name + " " + args);
    }

    private String chat(String name, String args) {
        return event("ai_gai_gpt_flow_debug", name, args);
    }

    private String canvas(String name, String args) {
        return event("ai_gai_gpt_flow", name, args);
    }

    /** Debug mode with a chat session. */
    private void startDebug(String flowJson) {
        // The order matters: the record must be open before the canvas enters debug mode, and the
        // chat is initialised only after that.
        open(flowJson);
        canvas("preStartFlowDebug", "\"\"");
        chat("initial", "{}");
    }

    @Test
    void enterAndLeaveDebugMode() {
        open(LLM_FLOW);
        // The toolbar's debug item answers with a preStartFlowDebug key, the same event the canvas
        // is sent below.
        assertTrue(host.run("item tbmain debug").contains("\"key\":\"preStartFlowDebug\""));
        host.run("set servicedesc 新说明");
        // An unsaved edit to servicedesc makes the designer refuse debug mode. Closing and
        // reopening the record discards the edit, so the next attempt succeeds.
        assertTrue(canvas("preStartFlowDebug", "\"\"").contains("当前任务流数据已修改，请先保存"));
        host.run("close");
        open(LLM_FLOW);
        String out = canvas("preStartFlowDebug", "\"\"");
        assertTrue(out.contains("\"debugMode\":true") && out.contains("flexchatdebug.visible = true")
                && out.contains("lblconfigtitle.text = 调试对话框") && out.contains("\"type\":\"refreshFLowConfig\""), out);
        // Leaving debug mode also reports the designer as unlocked.
        out = host.run("item tbmain quit_debug");
        assertTrue(out.contains("\"debugMode\":false") && out.contains("\"isLock\":false"), out);
    }

    @Test
    void openAndRenewTheDebugChat() {
        open(LLM_FLOW);
        canvas("preStartFlowDebug", "\"\"");
        String out = chat("initial", "{}");
        // The initial reply turns the start's extra input n into an Integer field titled with its
        // description 数量. The processInfo block carries the record's description, id and name.
        assertTrue(out.contains("\"slideEnv\":\"DEBUG_WORKFLOW\"") && out.contains("\"type\":\"initial\"")
                && out.contains("{\"data\":\"\",\"hashCode\":-672261748,\"key\":\"n\",\"title\":\"数量\",\"type\":\"Integer\"}")
                && out.contains("\"processInfo\":{\"desc\":\"说明\",\"id\":\"5000\",\"name\":\"流程\""), out);
        // The session id is captured so the test can check that newChat answers without it,
        // meaning a new session.
        String session = out.replaceAll("(?s).*\"chatSessionId\":\"(\\w+)\".*", "$1");
        out = chat("newChat", "{\"timestamp\":\"17\"}");
        assertTrue(out.contains("\"type\":\"newChat\"") && out.contains("\"timestamp\":\"17\"") && !out.contains(session), out);
        // 异常 in the reply would mark a failure, so keepAlive must answer without it.
        assertFalse(chat("keepAlive", "{}").contains("异常"));
    }

    @Test
    void debugRunAndNodeStatus() {
        startDebug(LLM_FLOW);
        // workflowInputParams mixes a value for n with a bare string entry, and the round must
        // still run. The streamed message is the userPrompt template filled with the input.
        String out = chat("chat", "{\"input\":\"你好\",\"workflowInputParams\":[{\"key\":\"n\",\"data\":5},\"skip\"]}");
        assertTrue(out.contains("\"debugStartToQueryConciseInfo\":true") && out.contains("\"isLock\":true")
                && out.contains("\"type\":\"streamChat\"") && out.contains("\"message\":\"问：你好\""), out);
        out = canvas("queryDebugConciseInfo", "{\"debugRoundId\":\"@{debugRoundId}\"}");
        // Once the round is over, all three nodes are completed, the cost is 12 tokens, and the
        // designer is unlocked with its modify button enabled again.
        assertTrue(out.contains("\"completedNodes\":[\"0\",\"1\",\"2\"]") && out.contains("\"status\":\"COMPLETED\"")
                && out.contains("\"costToken\":12") && out.contains("\"isLock\":false") && out.contains("bar_modify.enable = true"), out);
        // A query without a debugRoundId gets no reply at all.
        assertTrue(canvas("queryDebugConciseInfo", "{}").isEmpty());
    }

    @Test
    void nodeDetailsWithTheLlmLogAndOneEntryPerIteration() {
        startDebug(LLM_FLOW);
        chat("chat", "{\"input\":\"你好\"}");
        // Node 9 is not in the flow. The reply has no entry for it, while node 2's details include
        // its LLM log and token cost.
        String out = canvas("queryDebugCompleteInfo", "{\"debugRoundId\":\"@{debugRoundId}\",\"queryNodeIds\":[\"2\",\"9\"]}");
        assertTrue(out.contains("\"key\":\"LLM_LOGS\"") && out.contains("\"costToken\":\"12\"") && out.contains("你是助手")
                && out.contains("\"nodeType\":\"TABS\"") && !out.contains("\"nodeId\":\"9\""), out);
        host.run("close");
        startDebug(LOOP_FLOW);
        // The loop runs node 4 once per item, so 1, 2 and 3 become 10, 20 and 30.
        out = chat("chat", "{\"input\":\"\",\"workflowInputParams\":[{\"key\":\"items\",\"data\":[1,2,3]}]}");
        assertTrue(out.contains("\"message\":\"[10,20,30]\""), out);
        out = canvas("queryDebugConciseInfo", "{\"debugRoundId\":\"@{debugRoundId}\"}");
        assertTrue(out.contains("\"nodeIterationCounts\":{\"2\":3}"), out);
        out = canvas("queryDebugCompleteInfo", "{\"debugRoundId\":\"@{debugRoundId}\",\"queryNodeIds\":[\"2\",\"4\"]}");
        // Node 2's iteration log shows the collected res, and node 4 has per-iteration entries,
        // among them the one for the third item with x = 3.
        assertTrue(out.contains("\"key\":\"ITERATION_LOGS\"") && out.contains("\"outputData\":\"{\\\"res\\\":[10,20,30]}\"")
                && out.contains("\"nodeId\":\"4\"") && out.contains("\"inputData\":\"{\\\"x\\\":3}\""), out);
    }

    @Test
    void aFailingNodeEndsTheRoundWithItsError() {
        // The replace turns the ask node 2 into a code node that throws, so the round fails there
        // and code node 3 never runs.
        startDebug(ASK_FLOW.replace("\"type\":\"7\"", "\"type\":\"18\",\"code\":\"function main(){ throw '坏了'; }\""));
        String out = chat("chat", "{\"input\":\"你好\"}");
        assertTrue(out.contains("\"type\":\"errMsg\"") && out.contains("坏了"), out);
        out = canvas("queryDebugConciseInfo", "{\"debugRoundId\":\"@{debugRoundId}\"}");
        assertTrue(out.contains("\"errorNodes\":[\"2\"]") && out.contains("\"status\":\"ERROR\"") && out.contains("\"isLock\":false"), out);
        out = canvas("queryDebugCompleteInfo", "{\"debugRoundId\":\"@{debugRoundId}\",\"queryNodeIds\":[\"2\"]}");
        // The error text ends with the script engine's location, in <eval>.
        assertTrue(out.contains("\"error\":true") && out.contains("\"outputData\":\"坏了 in <eval>"), out);
    }

    @Test
    void answerAnAskUserCardThenStopTheNextRound() {
        startDebug(ASK_FLOW);
        // The ask card's question is the user input, passed in through x, and its only option is
        // the constant 是.
        String out = chat("chat", "{\"input\":\"继续吗\"}");
        assertTrue(out.contains("\"type\":\"askUser\"") && out.contains("\"question\":\"继续吗\",\"options\":[\"是\"]"), out);
        // Confirming resumes the round. Code node 3 appends "!" to the chosen answer, so the reply
        // message is 是!.
        out = chat("confirmCard", "{\"confirmOptions\":[\"是\"]}");
        assertTrue(out.contains("\"message\":\"是!\""), out);
        // The card has already been answered, so confirming it a second time gets no reply.
        assertTrue(chat("confirmCard", "{\"confirmOptions\":[\"是\"]}").isEmpty());
        chat("chat", "{\"input\":\"再来\"}");
        // The round 再来 is waiting at ask node 2 when it is stopped, so node 2 is reported as
        // stopped and the round's status is STOP.
        out = canvas("stopFlowDebug", "{}");
        assertTrue(out.contains("\"debugStopFlow\":true") && out.contains("\"isLock\":false"), out);
        out = canvas("queryDebugConciseInfo", "{\"debugRoundId\":\"@{debugRoundId}\"}");
        assertTrue(out.contains("\"stoppedNodes\":[\"2\"]") && out.contains("\"status\":\"STOP\""), out);
    }

    @Test
    void lockAndUnlockTheDesigner() {
        open(LLM_FLOW);
        String out = host.run("item tbmain lock");
        // Locking puts the page into VIEW status and disables the modify button. Unlocking
        // restores EDIT status.
        assertTrue(out.contains("status = VIEW") && out.contains("\"isLock\":true") && out.contains("bar_modify.enable = false"), out);
        out = host.run("item tbmain unlock");
        assertTrue(out.contains("status = EDIT") && out.contains("bar_modify.enable = true"), out);
        // No debug round is running, so checkFlowExecution answers nothing.
        assertTrue(canvas("checkFlowExecution", "{}").isEmpty());
    }

    @Test
    void openABillOrAnAppFromAChatCard() {
        startDebug(LLM_FLOW);
        String out = chat("showBillForm", "{\"appId\":\"gai\",\"billFormId\":\"gai_process\"}");
        // Without billPkId the request is refused with the notEmpty message, and no form is
        // opened.
        assertTrue(out.contains("gai.input.notEmpty") && !out.contains("打开 gai_process"), out);
        out = chat("showBillForm", "{\"appId\":\"gai\",\"billFormId\":\"gai_process\",\"billPkId\":\"5000\"}");
        // With a pk, the bill opens in view status in a new main tab.
        assertTrue(out.contains("打开 gai_process [page2] MainNewTabPage VIEW pk=5000"), out);
        host.run("close");
        // A menuId with no bill form opens the app itself.
        assertTrue(chat("showBillForm", "{\"appId\":\"gai\",\"menuId\":\"home\"}").contains("打开应用 gai"));
    }

    @Test
    void toastAndAgreementFromTheChat() {
        startDebug(LLM_FLOW);
        assertTrue(chat("showNotification", "{\"method\":\"showSuccessNotification\",\"msg\":\"好\"}").contains("成功: 好"));
        // Without a method the notification falls back to the plain tip prefix, while
        // showSuccessNotification gives the success prefix.
        assertTrue(chat("showNotification", "{\"msg\":\"注意\"}").contains("提示: 注意"));
        assertTrue(chat("showAgreement", "{}").contains("打开 gai_privacy_agreement [page2] Modal"));
        host.run("page gai_privacy_agreement");
        // Returning userAgree from the modal hands the agreement back to the designer.
        assertTrue(host.run("return \"userAgree\"").contains("\"userAgree\":true"));
        assertTrue(chat("showAgreement", "{}").contains("打开 gai_privacy_agreement"));
    }

    @Test
    void saveAndPreviewAFileOfTheChat() {
        startDebug(LLM_FLOW);
        // saveFile answers with a saveFileResult that echoes the name and holds the new file's id.
        String out = chat("saveFile", "{\"name\":\"a.txt\",\"fileType\":\"txt\",\"fileSize\":3,\"fileUrl\":\"/files/a.txt\"}");
        assertTrue(out.contains("\"type\":\"saveFileResult\"") && out.contains("\"name\":\"a.txt\""), out);
        // The greedy leading .* makes the regex take the last numeric "id" in the reply.
        String id = out.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        // A byUpload preview of that id opens the fileUrl given at save time.
        assertTrue(chat("preview", "{\"source\":\"byUpload\",\"fileId\":\"" + id + "\"}").contains("打开网址: /files/a.txt"));
    }

    /** Start -> custom operation (2, another app's form action standin.PageFormAction "refresh" with x = the user input) -> End (answer = its action). */
    private static final String FORWARD_FLOW = "{\"paramMode\":\"VARIABLE\"," + START.substring(0, START.length() - 1) + "}}},"
            + "\"actions\":[{\"id\":2,\"name\":\"刷新\",\"type\":\"4\",\"serviceName\":\"standin.PageFormAction\",\"action\":\"refresh\","
            + "\"transferInList\":[10],\"transferOutList\":[11],\"params\":{\"INPUT_GROUP\":{\"x\":" + ref("x", "0", "system.user_input")
            + "},\"OUTPUT_GROUP\":{\"action\":{\"name\":\"action\",\"type\":\"STRING\"}}}}]," + String.format(END, 11, "2", "action")
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";

    @Test
    void aPageActionOfTheRoundIsForwardedReplayedAndTheFlowGoesOn() {
        startDebug(FORWARD_FLOW);
        // The reply holds a javaAction forward descriptor with generated keys. The end answer
        // refresh has not come yet, because the flow waits for the forwarded action.
        String out = chat("chat", "{\"input\":\"你好\"}");
        Matcher forward = Pattern.compile("\\{\"type\":\"javaAction\",\"actionKey\":\"\\w+\",\"forwardMsgKey\":\"\\w+\"}").matcher(out);
        assertTrue(forward.find() && out.contains("\"type\":\"forward\"") && !out.contains("\"message\":\"refresh\""), out);
        // Sending the descriptor back replays the action on the client with action refresh and the
        // input x. The flow then goes on and answers with refresh.
        out = chat("forward", forward.group());
        assertTrue(out.contains("客户端动作: sendDynamicFormAction") && out.contains("\"a\":\"refresh\"") && out.contains("{\"x\":\"你好\"}")
                && out.contains("\"message\":\"refresh\""), out);
        // With keys that match no pending forward, the reply has no exception text and no answer.
        out = chat("forward", "{\"type\":\"javaAction\",\"actionKey\":\"none\",\"forwardMsgKey\":\"none\"}");
        assertFalse(out.contains("异常") || out.contains("\"message\":\"refresh\""), out);
    }

    @Test
    void codeEditorOpensAndWritesTheCodeBack() {
        open(ASK_FLOW);
        // editNode makes node 3 the current code node, which the editor events below need.
        canvas("editNode", "{\"nodeId\":3}");
        String out = event("ai_gai_gpt_flow_codeedit", "codeEditInit", "{\"isRunway\":true}");
        // The editor shows the node's language and an input template with a empty, the only input
        // of node 3.
        assertTrue(out.contains("flex_absolute_code.visible = true") && out.contains("codeedit_title.text = JavaScript")
                && out.contains("\"terminalHeightPercentage\":100") && out.contains("\"inputContent\":\"{\\\"a\\\":\\\"\\\"}\""), out);
        // codeEditSendGetData asks the client for the editor content, and the client answers with
        // codeEditGetData.
        out = event("ai_gai_gpt_flow_codeedit", "codeEditSendGetData", "{\"currentCodeNodeId\":\"3\"}");
        assertTrue(out.contains("\"type\":\"codeEditGetData\""), out);
        String code = "function main($input){ return {out: 1}; }";
        // Function text sent back is written into the codeeditap field.
        out = event("ai_gai_gpt_flow_codeedit", "codeEditGetData", "{\"content\":\"" + code + "\"}");
        assertTrue(out.contains("codeeditap.text = " + code), out);
        // The content x gets no reply, so no field update is sent for it.
        assertTrue(event("ai_gai_gpt_flow_codeedit", "codeEditGetData", "{\"content\":\"x\"}").isEmpty());
        // Collapsing hides the code panel, and the toolbar item shows it again.
        assertTrue(host.run("click collect_codeedit").contains("flex_absolute_code.visible = false"));
        assertTrue(host.run("item tbmain baritemap2").contains("flex_absolute_code.visible = true"));
    }

    @Test
    void testRunTheCodeAndParseItsOutput() {
        open(ASK_FLOW);
        // Before editNode no code node is current, so filling inputs and parsing outputs are
        // refused with a prompt to open the code node first.
        assertTrue(event("ai_gai_gpt_flow_codeedit", "codeEditFillInput", "{}").contains("请打开代码节点编辑页，再进行“填充参数值”操作"));
        assertTrue(event("ai_gai_gpt_flow_codeedit", "codeEditParseToOutput", "{\"outputContent\":\"1\"}")
                .contains("请打开代码节点编辑页，再进行“解析到输出”操作"));
        canvas("editNode", "{\"nodeId\":3}");
        assertTrue(event("ai_gai_gpt_flow_codeedit", "codeEditFillInput", "{}").contains("\"inputContent\":\"{\\\"a\\\":\\\"\\\"}\""));
        // The test input a = x reaches the script, so the result is "x" + 1 = x1. The console.log
        // line is captured in consoleContent.
        String out = event("ai_gai_gpt_flow_codeedit", "codeEditExecute",
                "{\"content\":\"function main($input){ console.log('got', $input.a); return {out: $input.a + 1}; }\",\"inputContent\":\"{\\\"a\\\":\\\"x\\\"}\"}");
        assertTrue(out.contains("成功: 执行成功") && out.contains("\"outputContent\":\"{\\\"out\\\":\\\"x1\\\"}\"")
                && out.contains("\"consoleContent\":\"got x\\n\""), out);
        // Input that is not valid JSON is refused before the code runs.
        out = event("ai_gai_gpt_flow_codeedit", "codeEditExecute", "{\"content\":\"x\",\"inputContent\":\"{bad\"}");
        assertTrue(out.contains("错误: 测试的输入参数不符合JSON结构，请修改后重试。"), out);
        // A syntax error is reported as a failed syntax check, with the checker's message
        // appended.
        assertTrue(event("ai_gai_gpt_flow_codeedit", "codeEditExecute", "{\"content\":\"function main( {\",\"inputContent\":\"{}\"}")
                .contains("错误: 语法校验失败: "));
        // Parsing the output {out: "v", n: 2} gives n as row 0 typed Integer and out as row 1.
        out = event("ai_gai_gpt_flow_codeedit", "codeEditParseToOutput", "{\"outputContent\":\"{\\\"out\\\":\\\"v\\\",\\\"n\\\":2}\"}");
        assertTrue(out.contains("output[0].output_name = n") && out.contains("output[0].output_type = Integer")
                && out.contains("output[1].output_name = out"), out);
    }
}
