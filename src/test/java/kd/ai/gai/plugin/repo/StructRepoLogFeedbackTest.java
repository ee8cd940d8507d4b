/*
 * Drives the host with text commands that seed records, open lists and forms, follow links, run
 * operations and fire control events, then checks the printed output for the messages, opened
 * forms and field values the plugins produce. Record ids are handed out in creation order from
 * 3000100001, so assertions can name ids such as 3000100002 or 3000100004 without reading them
 * back. Steps act on whichever form is open, so a close is needed before the next link or
 * selection on the list behind it.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Structured repository list, monitor log list and the two feedback lists, through the runner. */
class StructRepoLogFeedbackTest {
    /**
     * A field initialiser runs once per test instance, and JUnit 5 by default makes a new instance
     * for every test method, so each test starts with an empty host and its ids begin again at
     * 3000100001.
     */
    private final Host host = new Host();

    @Test
    void structuredRepoOpensItsDataListOnlyWhenReady() {
        // List rows follow creation order, so row 0 is the ready repository S1 and row 1 is S2,
        // still processing.
        host.run("data gai_struct_repo number=S1 name=s1 repotype=table datastatus=success");
        host.run("data gai_struct_repo number=S2 name=s2 repotype=level datastatus=processing");
        host.run("open gai_struct_repo type=list");
        // Following the name link of the processing repository only shows the not-available
        // message and opens nothing.
        assertTrue(host.run("link name 1").contains("知识库不是可用状态，不能进行数据维护。"));
        String out = host.run("link name 0");
        // S1 was created first, so the table repository list is opened with StructRepoID
        // 3000100001 and its number.
        assertTrue(out.contains("打开 gai_table_repo(列表)") && out.contains("\"StructRepoID\":3000100001,\"StructRepoNumber\":\"S1\""), out);
        host.run("close");
        host.run("select 1");
        // The delete on the selected processing row is refused with a message.
        assertTrue(host.run("item toolbarap delete delete").contains("处理中的数据不允许删除。"));
    }

    @Test
    void logLinksOpenSessionTraceAndMonitorViews() {
        // The three links each read a different field: the trace link uses traceid, the chat
        // session link uses sessionid, and the monitor link uses monitortraceid.
        host.run("data gai_log number=L1 sessionid=long:7000000000007 traceid=long:7000000000008 chatsessionid=abcdefgh12 monitortraceid=m1"
                + " createtime=\"2024-01-01 10:00:00\"");
        host.run("open gai_log type=list");
        String out = host.run("link traceid 0");
        // The session node is labelled with chatsessionid and holds a node labelled with the trace
        // id, and the trace panel is shown because origin is trace.
        assertTrue(out.contains("打开 gai_log_view [page2] MainNewTabPage ADDNEW {\"id\":7000000000008,\"origin\":\"trace\"}")
                && out.contains("nodes = [会话（Id:abcdefgh12）[Trace（Id:7000000000008）]]") && out.contains("trace_ap.visible = true"), out);
        host.run("close");
        out = host.run("link chatsessionid 0");
        // Opened from the session side, the view counts the session's single log as one trace.
        assertTrue(out.contains("{\"id\":7000000000007,\"origin\":\"session\"}") && out.contains("session_tracenum.text = 1"), out);
        host.run("close");
        // This link opens the monitor's log query for trace m1 rather than a form.
        assertTrue(host.run("link monitortraceid 0").contains("/monitor/eye/#/logQuery-new?traceId=m1"));
    }

    @Test
    void logListFillsMissingInputAndLatencyAndSavesThem() {
        // The log has no traceinput or latency; its only step holds one user message and begin and
        // finish times three seconds apart.
        host.run("data gai_log number=L1 entryentity=[{\"stepinput_tag\":\"{\\\"messages\\\":[{\\\"role\\\":\\\"user\\\",\\\"content\\\":\\\"你好\\\"}]}\","
                + "\"stepbegintime\":\"2024-01-01 10:00:00\",\"stepfinishtime\":\"2024-01-01 10:00:03\"}]");
        // Opening the list fills traceinput from the user message's content and tracelatency from
        // finish minus begin, 3 seconds here.
        assertTrue(host.run("open gai_log type=list").contains("traceinput=你好, tracelatency=3"));
        // A fresh query shows the same values, so the list saved what it filled.
        assertTrue(host.run("query gai_log").contains("traceinput=你好, tracelatency=3"));
    }

    @Test
    void logViewShowsASessionsTracesAndSteps() {
        // L1's steps: a process start, an llm step naming model m1 with logId n1, a tool step
        // whose parentLogId is n1 and runtimeId main.b1, and a gpt_prompt step with promptType 1;
        // L2 shares the session and has no steps.
        host.run("data gai_log number=L1 sessionid=long:7000000000001 traceid=long:8 chatsessionid=cs1 totaltoken=int:30 latency=long:1500 traceinput=你好 traceoutput=您好 createtime=\"2024-01-01 10:00:00\" entryentity=[{\"stepid\":11,\"steptype\":\"gpt_process_start\",\"stepinput_tag\":\"{\\\"input\\\":\\\"你好\\\"}\",\"metadata_tag\":\"{\\\"flowId\\\":5}\"},{\"stepid\":12,\"steptype\":\"llm\",\"metadata_tag\":\"{\\\"flowId\\\":5,\\\"logId\\\":\\\"n1\\\",\\\"runtimeId\\\":\\\"main\\\",\\\"nodeName\\\":\\\"问答\\\"}\",\"modelname\":\"m1\"},{\"stepid\":13,\"steptype\":\"tool\",\"metadata_tag\":\"{\\\"flowId\\\":5,\\\"logId\\\":\\\"n2\\\",\\\"parentLogId\\\":\\\"n1\\\",\\\"runtimeId\\\":\\\"main.b1\\\"}\"},{\"stepid\":14,\"steptype\":\"gpt_prompt\",\"metadata_tag\":\"{\\\"taskId\\\":\\\"t9\\\",\\\"prompt\\\":{\\\"promptType\\\":1}}\"}]");
        host.run("data gai_log number=L2 sessionid=long:7000000000001 traceid=long:9 chatsessionid=cs1 traceinput=再见 createtime=\"2024-01-01 10:01:00\"");
        host.run("data aicc_service number=m1 name=模型一");
        String out = host.run("open gai_log_view origin=session id=long:7000000000001");
        // Both logs hang under one session node; L1 is labelled by its input with its steps nested
        // as asserted, L2 by its trace id; 1500 ms of latency shows as 1.500s and the trace count
        // is 2.
        assertTrue(out.contains("nodes = [会话（Id:cs1）[你好[流程开始(gpt_process_start), 大模型(llm)[提示词], 问答[并行分支：工具(tool)[工具(tool)]]], Trace（Id:9）]]")
                && out.contains("session_tracenum.text = 2") && out.contains("session_latency.text = 1.500s"), out);
        // Clicking the llm step shows the display name of model m1, taken from the service record,
        // and its log's trace id.
        out = host.run("node treeviewap 12");
        assertTrue(out.contains("step_modelname.text = 模型一") && out.contains("trace_traceid.text = 8"), out);
        // promptType 1 is shown as a custom prompt.
        assertTrue(host.run("node treeviewap 14").contains("prompt_type.text = 自定义提示词"));
        // The search reports the matching nodes: the branch node, keyed by flowId 5 and runtimeId
        // main.b1, and step 13.
        assertTrue(host.run("set searchap 工具").contains("updated = [runtimeId_5_main.b1:并行分支：工具(tool), 13:工具(tool)]"));
        // The event for trace 9 answers with that trace's input as an input-role message.
        assertTrue(host.run("event ai_gai_monitor_trace showTraceView {\"traceId\":\"9\"}").contains("{\"role\":\"input\",\"content\":\"再见\"}"));
        assertTrue(host.run("open gai_log_view origin=trace").contains("缺少id参数"));
        out = host.run("open gai_log_view origin=trace id=long:7000000000099");
        // An id with no log still opens the trace panel without an error message; an unknown
        // session below likewise opens and counts 0 traces.
        assertTrue(out.contains("trace_ap.visible = true") && !out.contains("异常"), out);
        out = host.run("open gai_log_view origin=session id=long:7000000000002");
        assertTrue(out.contains("session_tracenum.text = 0") && !out.contains("异常"), out);
        assertTrue(host.run("open gai_log_view").contains("缺少origin参数"));
    }

    @Test
    void feedbackListsShowNamesAndContentAndOpenLogs() {
        host.run("data gai_log number=L1 sessionid=long:7000000000007 traceid=long:7000000000008 chatsessionid=abcdefgh12");
        host.run("data gai_gpt_assistant_config number=A1 name=助手甲");
        // assistantid 3000100002 is the assistant config, the second record created.
        host.run("data gai_chat_msg_feedback chatsessionid=abcdefgh12 assistantid=3000100002 content=bad");
        String out = host.run("open gai_chat_msg_feedback type=list");
        assertTrue(out.contains("assistantid=助手甲"), out);
        out = host.run("link chatsessionid 0");
        // The feedback's chat session id is matched to the log with the same chatsessionid, whose
        // sessionid opens the view.
        assertTrue(out.contains("gai_log_view") && out.contains("\"id\":7000000000007,\"origin\":\"session\"") && out.contains("session_tracenum.text = 1"), out);

        host.run("data gai_user_feedback traceid=long:7000000000008 chatsessionid=abcdefgh12 chattraceid=c1 content=x contenttype=like");
        out = host.run("open gai_user_feedback type=list");
        // The list shows the feedback as its type on one line and its content on the next.
        assertTrue(out.contains("content=类型：like\n内容：x"), out);
        host.run("select 0");
        // The tracelog operation on the selected row opens the trace view with the row's traceid
        // and its chat trace id.
        out = host.run("op tracelog");
        assertTrue(out.contains("\"chatTraceId\":\"c1\",\"id\":7000000000008,\"origin\":\"trace\""), out);
        host.run("close");
        assertTrue(host.run("link chattraceid 0").contains("logQuery-new?traceId=c1"));
    }

    @Test
    void feedbackDetailShowsTheConversationPageByPage() {
        // Three messages of session cs1 get ids 3000100001 to 3000100003 in order; only the first
        // carries an assistant and a user id.
        host.run("data gai_chat_message chatsessionid=cs1 traceid=t1 type=user content=你好 assistantid=long:3 userid=long:1");
        host.run("data gai_chat_message chatsessionid=cs1 traceid=t1 type=assistant content=您好");
        host.run("data gai_chat_message chatsessionid=cs1 traceid=t2 type=user content=天气如何");
        // The feedback becomes 3000100004 and the file created next 3000100005.
        host.run("data gai_user_feedback chatsessionid=cs1 chattraceid=t1 content=不好");
        host.run("data gai_file name=a.txt fileurl=gai/agent/a.txt");
        // Opening the feedback sends the page an initial message with the assistant and user ids
        // of trace t1's message and the session and trace ids.
        assertTrue(host.run("open gai_user_feedback pk=3000100004").contains("\"type\":\"initial\",\"data\":{\"assistantId\":3,\"chatSessionId\":\"cs1\",\"chatTraceId\":\"t1\",\"userId\":1}"));
        String out = host.run("event aigpthistory getChatItemList {\"id\":\"cs1\",\"pageSize\":2}");
        // Newest first: pageSize 2 gives 3000100003 then 3000100002, and hasMore is true because
        // 3000100001 is left.
        assertTrue(out.contains("\"hasMore\":true,\"list\":[{\"content\":\"天气如何\"") && out.contains("\"content\":\"您好\""), out);
        // lastId 3000100002 asks for messages older than it, leaving only 3000100001, so hasMore
        // is false.
        assertTrue(host.run("event aigpthistory getChatItemList {\"id\":\"cs1\",\"lastId\":3000100002}").contains("\"hasMore\":false,\"list\":[{\"content\":\"你好\""));
        // searchKey keeps only the message whose content contains it.
        assertTrue(host.run("event aigpthistory getChatItemList {\"id\":\"cs1\",\"searchKey\":\"天气\"}").contains("\"list\":[{\"content\":\"天气如何\",\"id\":3000100003"));
        // Previewing an uploaded file opens the fileurl of the file record named by fileId.
        assertTrue(host.run("event aigpthistory preview {\"source\":\"byUpload\",\"fileId\":\"3000100005\"}").contains("打开网址: gai/agent/a.txt"));
    }
}
