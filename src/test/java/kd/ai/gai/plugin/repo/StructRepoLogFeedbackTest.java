package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Structured repository list, monitor log list and the two feedback lists, through the runner. */
class StructRepoLogFeedbackTest {
    private final Host host = new Host();

    @Test
    void structuredRepoOpensItsDataListOnlyWhenReady() {
        host.run("data gai_struct_repo number=S1 name=s1 repotype=table datastatus=success");
        host.run("data gai_struct_repo number=S2 name=s2 repotype=level datastatus=processing");
        host.run("open gai_struct_repo type=list");
        assertTrue(host.run("link name 1").contains("知识库不是可用状态，不能进行数据维护。"));
        String out = host.run("link name 0");
        assertTrue(out.contains("打开 gai_table_repo(列表)") && out.contains("\"StructRepoID\":100001,\"StructRepoNumber\":\"S1\""), out);
        host.run("close");
        host.run("select 1");
        assertTrue(host.run("item toolbarap delete delete").contains("处理中的数据不允许删除。"));
    }

    @Test
    void logLinksOpenSessionTraceAndMonitorViews() {
        host.run("data gai_log number=L1 sessionid=long:7 traceid=long:8 chatsessionid=abcdefgh12 monitortraceid=m1");
        host.run("open gai_log type=list");
        assertTrue(host.run("link traceid 0").contains("打开 gai_log_view [page2] MainNewTabPage ADDNEW {\"id\":8,\"origin\":\"trace\"}"));
        host.run("close");
        assertTrue(host.run("link chatsessionid 0").contains("{\"id\":7,\"origin\":\"session\"}"));
        host.run("close");
        assertTrue(host.run("link monitortraceid 0").contains("/monitor/eye/#/logQuery-new?traceId=m1"));
    }

    @Test
    void logListFillsMissingInputAndLatencyAndSavesThem() {
        host.run("data gai_log number=L1 entryentity=[{\"stepinput_tag\":\"{\\\"messages\\\":[{\\\"role\\\":\\\"user\\\",\\\"content\\\":\\\"你好\\\"}]}\","
                + "\"stepbegintime\":\"2024-01-01 10:00:00\",\"stepfinishtime\":\"2024-01-01 10:00:03\"}]");
        assertTrue(host.run("open gai_log type=list").contains("traceinput=你好, tracelatency=3"));
        assertTrue(host.run("query gai_log").contains("traceinput=你好, tracelatency=3"));
    }

    @Test
    void feedbackListsShowNamesAndContentAndOpenLogs() {
        host.run("data gai_log number=L1 sessionid=long:7 traceid=long:8 chatsessionid=abcdefgh12");
        host.run("data gai_gpt_assistant_config number=A1 name=助手甲");
        host.run("data gai_chat_msg_feedback chatsessionid=abcdefgh12 assistantid=100002 content=bad");
        String out = host.run("open gai_chat_msg_feedback type=list");
        assertTrue(out.contains("assistantid=助手甲"), out);
        out = host.run("link chatsessionid 0");
        assertTrue(out.contains("gai_log_view") && out.contains("\"id\":7,\"origin\":\"session\""), out);

        host.run("data gai_user_feedback traceid=long:8 chatsessionid=abcdefgh12 chattraceid=c1 content=x contenttype=like");
        out = host.run("open gai_user_feedback type=list");
        assertTrue(out.contains("content=类型：like\n内容：x"), out);
        host.run("select 0");
        out = host.run("op tracelog");
        assertTrue(out.contains("\"chatTraceId\":\"c1\",\"id\":8,\"origin\":\"trace\""), out);
        host.run("close");
        assertTrue(host.run("link chattraceid 0").contains("logQuery-new?traceId=c1"));
    }
}
