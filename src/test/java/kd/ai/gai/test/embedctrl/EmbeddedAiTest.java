/*
 * Builds task flows as JSON, saves them as process records that the embedded AI controls run as
 * skills, and drives two forms: a recruiting bill whose control fills fields from the answer on
 * doOk, and a purchase requisition whose controls send attachments, quotations or page values to a
 * fixed skill. Each test seeds data, opens the form, runs an operation that opens a control, reads
 * the control id from that output, sends a chat event naming the skill and keeps the answer's
 * chatTraceId for later doOk or doCopy events. The echo flow returns one start input unchanged, so
 * assertions see what the control passed.
 */
package kd.ai.gai.test.embedctrl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;

/** Embedded AI controls: a recruiting bill filled from the answer, a purchase requisition's chats. */
class EmbeddedAiTest {
    /** The requisition's fixed skill, a task flow. */
    private static final String SKILL = "2306835697304081408";
    /**
     * Start node 0 declares the four string inputs a control can pass and leaves through transfer
     * 10; static fields initialise in textual order, so START must stay above the flows that
     * concatenate it.
     */
    private static final String START = "\"start\":{\"id\":0,\"name\":\"开始\",\"type\":\"1\",\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":{"
            + "\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},"
            + "\"pageType\":{\"name\":\"pageType\",\"type\":\"STRING\"},\"pageContext\":{\"name\":\"pageContext\",\"type\":\"STRING\"},"
            + "\"quotationData\":{\"name\":\"quotationData\",\"type\":\"STRING\"}}}},";
    /** Start -> End: the answer is the user's input. */
    private static final String ECHO_FLOW = "{\"paramMode\":\"VARIABLE\"," + START + "\"actions\":[],\"end\":{\"id\":1,\"name\":\"结束\",\"type\":\"2\","
            + "\"transferInList\":[10],\"params\":{\"OUTPUT_GROUP\":{\"answer\":" + ref("answer", "0", "system.user_input") + "}}},"
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":1}],\"maxNodeId\":10}";
    /** Start -> code (2: the page type and context as JSON) -> End: the output promptOutput. */
    private static final String PAGE_FLOW = "{\"paramMode\":\"VARIABLE\"," + START + "\"actions\":[{\"id\":2,\"name\":\"代码\",\"type\":\"18\","
            + "\"language\":\"javascript\",\"code\":\"function main($input){ return {out: JSON.stringify({type: $input.t, comment: $input.c})}; }\","
            + "\"transferInList\":[10],\"transferOutList\":[11],\"params\":{\"INPUT_GROUP\":{\"t\":" + ref("t", "0", "pageType") + ",\"c\":"
            + ref("c", "0", "pageContext") + "},\"OUTPUT_GROUP\":{\"out\":{\"name\":\"out\",\"type\":\"STRING\"}}}}],"
            + "\"end\":{\"id\":1,\"name\":\"结束\",\"type\":\"2\",\"transferInList\":[11],\"params\":{\"OUTPUT_GROUP\":{\"promptOutput\":"
            + ref("promptOutput", "2", "out") + "}}},\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";
    private final Host host = new Host();

    /**
     * Builds a string parameter whose value is read from the named output of another node, given
     * by node id as a string.
     */
    private static String ref(String name, String nodeId, String output) {
        return "{\"name\":\"" + name + "\",\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"" + nodeId
                + "\",\"outputParamName\":\"" + output + "\"}}";
    }

    /** The flow saved as the process (skill) id. */
    private void process(String id, String flowJson) {
        // The flow is parsed into Flow and stored Base64-encoded in the flow field under the given
        // id, which is the skill id the chat names; JSON that Flow cannot take fails here.
        host.run("data gai_process id=long:" + id + " number=P" + id + " name=流程 enable=1 flow="
                + JsonUtil.toBase64String(JsonUtil.fromJson(flowJson, Flow.class)));
    }

    private static String find(String regex, String out) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** Opens the control with the operation and chats in it; gives the answer's chat trace id. */
    private String chat(String op, String key, String skill, String input) {
        // The first quoted numeric id in the operation's output is taken as the control id that
        // the chat event needs.
        String id = find("\"id\":\"(\\d+)\"", host.run("op " + op));
        // The reply carries the answer's chatTraceId, by which doOk and doCopy find the answer.
        return find("chatTraceId=(\\d+)", host.run("event " + key + " chat {\"id\":\"" + id + "\",\"skillId\":" + skill + ",\"input\":\"" + input + "\"}"));
    }

    @Test
    void doOkFillsTheBillFromTheJobDescriptionOrTheTable() {
        // The parameter maps key jd to agent 1 run as a process, so the echo flow saved as process
        // 1 answers.
        host.run("data gai_param_config number=embedding_bill_test value={\"jd\":[{\"agent\":1,\"type\":\"PROCESS\"}]}");
        process("1", ECHO_FLOW);
        host.run("open embed_test_bill");
        String out = host.run("op doshow");
        // doshow checks required fields first: with no name it reports the error and the control
        // shows no quick questions.
        assertTrue(out.contains("错误: 必填字段未填写，请填写【招聘职位名称】") && !out.contains("fastQuestion"), out);
        host.runAll("set name 产品经理\nset recruitnum int:3\nset workaddrs 深圳\nset education 本科");
        // The escaped newlines reach the flow as a markdown job description: a title heading and
        // two sections.
        String trace = chat("doshow", "customcontrolap", "1", "# 产品经理\\n深圳 3人\\n\\n## 岗位职责\\n规划产品\\n\\n## 任职要求\\n本科");
        out = host.run("event customcontrolap doOk {\"chatTraceId\":\"" + trace + "\"}");
        // doOk splits the echoed markdown: text under the title goes to information, the duties
        // section to posrespon, the requirements section to anoposrequirement, and the control is
        // hidden; newlines print escaped.
        assertTrue(out.contains("information = 产品经理\\n深圳 3人") && out.contains("posrespon = 规划产品")
                && out.contains("anoposrequirement = 本科") && out.contains("customcontrolap.visible = false"), out);

        // A markdown table instead: each row names a field key in brackets, and a bracketed value
        // such as master is taken as the value.
        trace = chat("doshow2", "customcontrolap1", "1", "| 字段 | 值 |\\n|---|---|\\n| 到岗(arrivaltime) | 2025-03-01 |\\n| 学历(education) | 硕士(master) |\\n| 职责(posrespon) | 改 |");
        out = host.run("event customcontrolap1 doOk {\"chatTraceId\":\"" + trace + "\"}");
        // The education and arrival rows are written; the posrespon row is not.
        assertTrue(out.contains("education = master") && out.contains("arrivaltime = 2025-03-01") && !out.contains("posrespon"), out);
    }

    @Test
    void requisitionChatsWithItsAttachmentsAndQuotations() {
        process(SKILL, ECHO_FLOW);
        host.run("open kdtest_pm_requireapply");
        // Without an attachment the operation only prompts for an upload.
        assertTrue(host.run("op doshowfile").contains("提示: 请先上传附件。"));
        host.run("event attachmentpanel upload [{\"name\":\"需求.pdf\",\"type\":\"pdf\",\"content\":\"采购需求\"}]");
        String out = host.run("event customcontrolap chat {\"id\":\"" + find("\"id\":\"(\\d+)\"", host.run("op doshowfile")) + "\",\"skillId\":" + SKILL + ",\"input\":\"整理\"}");
        // The echo shows the attachment reaching the skill as a file id between gaifile tags after
        // the user's input.
        assertTrue(out.matches("(?s).*回答 chatTraceId=\\d+: 整理\\[gaifile]\\d+\\[/gaifile].*"), out);

        // The quotation operation needs a selected entry row first.
        assertTrue(host.run("op aiquotation").contains("提示: 请先选择一条分录。"));
    }

    /** The quotations of the picked row's material (audited bills, that material's rows) reach the skill. */
    @Test
    void requisitionQuotationsOfThePickedMaterialReachTheSkill() {
        // The echo now returns quotationData, so the answer is the quotation data the control
        // sent.
        process(SKILL, ECHO_FLOW.replace("\"outputParamName\":\"system.user_input\"", "\"outputParamName\":\"quotationData\""));
        // Ids by creation order: M1 3000100001, M2 3000100002, the supplier 3000100003; the status
        // C bill holds both materials, the status A bill only M1 at price 1.
        host.runAll("data kdtest_materiel number=M1 name=电脑\ndata kdtest_materiel number=M2 name=鼠标\ndata kdtest_supplier name=甲公司\n"
                + "data kdtest_pur_cyf billstatus=C kdtest_basedatafield=long:3000100003 entryentity=[{\"kdtest_materielfield\":3000100001,"
                + "\"kdtest_pricefield1\":5000},{\"kdtest_materielfield\":3000100002,\"kdtest_pricefield1\":80}]\n"
                + "data kdtest_pur_cyf billstatus=A kdtest_basedatafield=long:3000100003 entryentity=[{\"kdtest_materielfield\":3000100001,\"kdtest_pricefield1\":1}]\n"
                + "open kdtest_pm_requireapply\nset kdtest_materielfield long:3000100001\nselect entryentity 0");
        String out = host.run("event customcontrolap chat {\"id\":\"" + find("\"id\":\"(\\d+)\"", host.run("op aiquotation")) + "\",\"skillId\":" + SKILL + ",\"input\":\"比价\"}");
        // Price 5000 is printed with ten decimals; the M2 row and the status A bill's price-1 row
        // are absent.
        assertTrue(out.contains("\"supplier\":{\"name\":\"甲公司\",\"id\":3000100003}") && out.contains("\"supplierMaterial\":[{\"price\":5000.0000000000,\"name\":\"电脑\"")
                && !out.contains("鼠标") && !out.contains("\"price\":1."), out);
    }

    /** The skill runs with the page's parameters, and doOk takes the run's promptOutput: the control closes. */
    @Test
    void requisitionDoOkTakesTheSkillsOutput() {
        process(SKILL, PAGE_FLOW);
        host.run("open kdtest_pm_requireapply");
        host.run("set comment 买两台电脑");
        String trace = chat("docreateentry", "customcontrolap", SKILL, "根据备注快速创建分录");
        // The code node's JSON comes back quoted inside the answer: page type C and, as
        // pageContext, the comment field's text.
        assertTrue(host.run("event customcontrolap doCopy {\"chatTraceId\":\"" + trace + "\"}").contains("{\\\"type\\\":\\\"C\\\",\\\"comment\\\":\\\"买两台电脑\\\"}"));
        assertTrue(host.run("event customcontrolap doOk {\"chatTraceId\":\"" + trace + "\"}").contains("customcontrolap.visible = false"));
    }
}
