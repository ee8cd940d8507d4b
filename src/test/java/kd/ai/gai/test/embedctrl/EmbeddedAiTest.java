package kd.ai.gai.test.embedctrl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Embedded AI controls: a recruiting bill filled from the answer, a purchase requisition's chats. */
class EmbeddedAiTest {
    private final Host host = new Host();

    private static String find(String regex, String out) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** Opens the control with the operation and chats in it; gives the answer's chat trace id. */
    private String chat(String op, String key, String input) {
        String id = find("\"id\":\"(\\d+)\"", host.run("op " + op));
        return find("chatTraceId=(\\d+)", host.run("event " + key + " chat {\"id\":\"" + id + "\",\"skillId\":1,\"input\":\"" + input + "\"}"));
    }

    @Test
    void doOkFillsTheBillFromTheJobDescriptionOrTheTable() {
        host.run("data gai_param_config number=embedding_bill_test value={\"jd\":[{\"agent\":1,\"type\":\"PROCESS\"}]}");
        host.run("open embed_test_bill");
        String out = host.run("op doshow");
        assertTrue(out.contains("错误: 必填字段未填写，请填写【招聘职位名称】") && !out.contains("fastQuestion"), out);
        host.runAll("set name 产品经理\nset recruitnum int:3\nset workaddrs 深圳\nset education 本科");
        String trace = chat("doshow", "customcontrolap", "# 产品经理\\n深圳 3人\\n\\n## 岗位职责\\n规划产品\\n\\n## 任职要求\\n本科");
        out = host.run("event customcontrolap doOk {\"chatTraceId\":\"" + trace + "\"}");
        assertTrue(out.contains("information = 产品经理\\n深圳 3人") && out.contains("posrespon = 规划产品")
                && out.contains("anoposrequirement = 本科") && out.contains("customcontrolap.visible = false"), out);

        trace = chat("doshow2", "customcontrolap1", "| 字段 | 值 |\\n|---|---|\\n| 到岗(arrivaltime) | 2025-03-01 |\\n| 学历(education) | 硕士(master) |\\n| 职责(posrespon) | 改 |");
        out = host.run("event customcontrolap1 doOk {\"chatTraceId\":\"" + trace + "\"}");
        assertTrue(out.contains("education = master") && out.contains("arrivaltime = 2025-03-01") && !out.contains("posrespon"), out);
    }

    @Test
    void requisitionChatsWithItsAttachmentsAndQuotations() {
        host.run("open kdtest_pm_requireapply");
        assertTrue(host.run("op doshowfile").contains("提示: 请先上传附件。"));
        host.run("event attachmentpanel upload [{\"name\":\"需求.pdf\",\"type\":\"pdf\",\"content\":\"采购需求\"}]");
        String out = host.run("event customcontrolap chat {\"id\":\"" + find("\"id\":\"(\\d+)\"", host.run("op doshowfile")) + "\",\"skillId\":1,\"input\":\"整理\"}");
        assertTrue(out.matches("(?s).*回答 chatTraceId=\\d+: 整理\\[gaifile]\\d+\\[/gaifile].*"), out);

        assertTrue(host.run("op aiquotation").contains("提示: 请先选择一条分录。"));
    }
}
