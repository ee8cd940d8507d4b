/*
 * Drives the task-flow designer through a Host that takes text commands (data, open, set, event,
 * op, item, answer, query) and returns what they produced as a string, which each test searches
 * for expected fragments. Canvas events go through canvas, which refocuses the gai_process page
 * first, and flow reads back the designer's current flow by decoding its model's Base64 flow
 * field. Tests seed records with data commands before opening the designer, because open and the
 * canvas read them. Each test gets its own Host as an instance field, so no data carries from one
 * test to another.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;
import standin.Pages;

/** The task-flow designer (gai_process) and its canvas, the custom control "ai_gai_gpt_flow". */
class FlowDesignerTest {
    /**
     * Empty node, link and copy lists, so a batchNode call built on this only changes the
     * selection, which the tests use to make the designer validate the node form being left.
     */
    private static final String NO_BATCH = "\"newNodes\":[],\"newTransfers\":[],\"copyNodes\":[]";
    /**
     * JUnit creates a new test instance for every test method, so each test starts from an empty
     * Host.
     */
    private final Host host = new Host();

    /** The flow in the designer's model. */
    private static Flow flow() {
        // Reads the focused gai_process page's model rather than the stored record, so unsaved
        // canvas changes are visible and saved-but-reloaded ones are not.
        return JsonUtil.fromBase64String((String) Pages.focus("gai_process").getModel().getValue("flow"));
    }

    /**
     * Returns to gai_process first because earlier commands may have focused a node form or a
     * modal, and the event has to reach the designer's canvas control.
     */
    private String canvas(String event, String args) {
        host.run("page gai_process");
        return host.run("event ai_gai_gpt_flow " + event + " " + args);
    }

    /** A saved flow (id 5000) whose JSON is given, with more fields, opened in the designer. */
    private String openSaved(String flowJson, String fields) {
        // The id is forced to 5000 before encoding so it matches the record key opened below;
        // fields is spliced in as raw text, so it must be space-separated key=value pairs in the
        // Host's syntax, or empty.
        Flow flow = JsonUtil.fromJson(flowJson, Flow.class);
        flow.setId(5000L);
        host.run("data gai_process id=long:5000 number=P1 name=流程 " + fields + " flow=" + JsonUtil.toBase64String(flow));
        return host.run("open gai_process pk=long:5000");
    }

    @Test
    void openNewFlowAndInitTheCanvas() {
        // T1 gets no explicit id; the later open with templateId=3000100001 expects this to be the
        // record holding that id, being the first one stored without one.
        host.run("data gai_process_template number=T1 name=模板 flow=" + JsonUtil.toBase64String(
                JsonUtil.fromJson("{\"paramMode\":\"VARIABLE\",\"actions\":[{\"id\":2,\"type\":\"3\",\"name\":\"LLM\"}]}", Flow.class)));
        // The group's name must appear in the template list for T2, while T1, which has no group,
        // is expected under 未分类.
        host.run("data gai_process_tpl_group id=long:7 number=G1 name=财务_报表");
        host.run("data gai_process_template number=T2 name=报表模板 group=long:7");
        String out = host.run("open gai_process");
        assertTrue(out.contains("\"key\":\"lockFlow\"") && out.contains("bar_save_as_template.enable = false"), out);
        Flow flow = flow();
        // A new flow in variable mode is given a default start node that outputs system.user_input
        // and a default end node.
        assertEquals("VARIABLE", flow.getParamMode());
        assertEquals("开始", flow.getStart().getName());
        assertEquals("system.user_input", flow.getStart().getOutputParams().get(0).getName());
        assertEquals("结束", flow.getEnd().getName());
        out = canvas("init", "\"\"");
        assertTrue(out.contains("\"key\":\"init\"") && out.contains("\"key\":\"getFlowTemplateList\"")
                && out.contains("未分类") && out.contains("groupName\\\":\\\"财务_报表\\\"") && out.contains("customcontrolap.data"), out);
        // each action reaches the canvas once, not again with every later one
        assertEquals(2, out.split("\"key\":\"init\"").length, out);
        host.run("close");
        // Opening with a templateId copies the template's flow, so its single type 3 action comes
        // back as an LLMAction.
        out = host.run("open gai_process templateId=3000100001");
        assertTrue(flow().getActions().get(0) instanceof LLMAction, out);
        host.run("close");
        // new_old_flow=true opens a property-mode flow, in which debugging and save-as-template
        // are hidden.
        out = host.run("open gai_process new_old_flow=true");
        assertEquals("PROPERTY", flow().getParamMode());
        assertTrue(out.contains("debug.visible = false") && out.contains("bar_save_as_template.visible = false"), out);
    }

    @Test
    void buildTheCanvas() {
        host.run("open gai_process");
        // Adds node 2 of type 6 and node 3 of type 18 with one link, id 4, from the start node (id
        // 0) to node 2; selectTarget -1 with configAreaStatus close collapses the right config
        // panel.
        String out = canvas("batchNode", "{\"newNodes\":[{\"id\":2,\"name\":\"Node_3\",\"type\":\"6\"},{\"id\":3,\"name\":\"代码\",\"type\":\"18\"}],"
                + "\"newTransfers\":[{\"id\":4,\"fromNodeId\":0,\"toNodeId\":2}],\"copyNodes\":[],\"selectTarget\":-1,\"configAreaStatus\":\"close\"}");
        assertTrue(out.contains("\"nodeId\":2,\"status\":\"pass\"},\"key\":\"nodeValidate\"") && out.contains("splitpanelap_right.collapse = true"), out);
        Flow flow = flow();
        assertEquals(2, flow.getActions().size());
        assertEquals("[4]", flow.getStart().getTransferOutList().toString());
        // A type 18 node is created as a CodeAction whose language is javascript.
        assertEquals("javascript", ((CodeAction) flow.findActionById(3)).getLanguage());
        // Copying node 2 as node 5 does not keep the source's name Node_3; the copy is named
        // Node_4 and the canvas is told through a modifyName message.
        out = canvas("batchNode", "{\"copyNodes\":[{\"id\":5,\"sourceNodeId\":2}],\"newNodes\":[],\"newTransfers\":[]}");
        assertTrue(out.contains("{\"nodeName\":\"Node_4\",\"nodeId\":5},\"key\":\"modifyName\""), out);
        assertEquals("Node_4", flow().findNodeById(5).getName());
        // No node has id 9, so selecting it yields an error message instead of opening a form.
        assertTrue(canvas("batchNode", "{" + NO_BATCH + ",\"selectTarget\":9}").contains("找不到当前选中节点的类型。"));
    }

    @Test
    void removeNodesAndLinks() {
        host.run("open gai_process");
        // Builds the chain start, node 2, node 3, joined by links 4 and 5.
        canvas("batchNode", "{\"newNodes\":[{\"id\":2,\"type\":\"6\"},{\"id\":3,\"type\":\"6\"}],\"newTransfers\":[{\"id\":4,\"fromNodeId\":0,\"toNodeId\":2},"
                + "{\"id\":5,\"fromNodeId\":2,\"toNodeId\":3}],\"copyNodes\":[]}");
        // Only node 2 is named, yet both links touching it go too: node 3 loses its incoming link
        // and the start node its outgoing one.
        String out = canvas("delNode", "{\"nodeIds\":[2],\"transferIds\":[]}");
        assertTrue(out.contains("splitpanelap_right.collapse = true"), out);
        Flow flow = flow();
        assertNull(flow.findNodeById(2));
        assertTrue(flow.getTransfers().isEmpty() && flow.findNodeById(3).getTransferInList().isEmpty());
        assertTrue(flow.getStart().getTransferOutList().isEmpty());
    }

    /** A flow in property mode with a message node 2 linked from the start, its form open. */
    private String messageNodeOpen() {
        host.run("open gai_process new_old_flow=true");
        // selectTarget 2 opens node 2's form; the output is returned for callers that check the
        // form's source options.
        return canvas("batchNode", "{\"newNodes\":[{\"id\":2,\"name\":\"回复\",\"type\":\"6\"}],"
                + "\"newTransfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2}],\"copyNodes\":[],\"selectTarget\":2}");
    }

    @Test
    void configureAMessageNode() {
        messageNodeOpen();
        // An empty name is rejected, while a valid one is pushed to the canvas at once through
        // modifyName.
        assertTrue(host.run("set name \"\"").contains("名称不能为空"));
        assertTrue(host.run("set name 通知").contains("{\"nodeName\":\"通知\",\"nodeId\":2},\"key\":\"modifyName\""));
        // Adds a show row of type text with no source yet.
        host.run("op newentry entryKey=show");
        host.run("set show_type text 0");
        // Leaving the form validates it: the row has no source, so node 2 is flagged as an error
        // and the form is not written back, which is why the model still holds the name 回复.
        String out = canvas("batchNode", "{" + NO_BATCH + ",\"selectTarget\":-1}");
        assertTrue(out.contains("\"validMessage\":\"请按要求填写第1行“来源”\",\"nodeId\":2,\"status\":\"error\""), out);
        assertEquals("回复", flow().findNodeById(2).getName());
        // The reopened form receives no name value, so the unsaved edits left in it remain.
        out = canvas("editNode", "{\"nodeId\":2}");
        assertTrue(out.contains("打开 gai_process_message") && !out.contains("gai_process_message.name ="), out);
        // 0#system.user_input names start node 0's output; with a source set the node validates
        // and the whole form, including the earlier rename, is written into the MessageAction.
        host.run("set show_sourceparam 0#system.user_input 0");
        out = canvas("batchNode", "{" + NO_BATCH + ",\"selectTarget\":-1}");
        assertTrue(out.contains("\"nodeId\":2,\"status\":\"pass\""), out);
        MessageAction message = (MessageAction) flow().findActionById(2);
        assertEquals("通知", message.getName());
        // The row's variable gets the generated name message1, and its input maps to the chosen
        // upstream output.
        assertEquals("message1", message.getVarList().get(0).getName());
        assertEquals("system.user_input", message.getInParamMap().get(0).getOutVarName());
    }

    @Test
    void pickUpstreamOutputsAndReportBrokenReferences() {
        String out = messageNodeOpen();
        // Source options are listed as nodeId#outputName with a label; start node 0 offers the
        // user input and the session id.
        assertTrue(out.contains("show_sourceparam.items = [0#system.user_input:用户输入, 0#system.chat_sessionid:会话ID"), out);
        host.run("op newentry entryKey=show");
        host.run("set show_type text 0");
        host.run("set show_sourceparam 0#system.chat_sessionid 0");
        out = canvas("batchNode", "{" + NO_BATCH + ",\"selectTarget\":-1}");
        assertTrue(out.contains("\"nodeId\":2,\"status\":\"pass\""), out);
        // Removing link 3 leaves node 2 without a parent, so its row that reads from node 0 is
        // reported as not coming from a parent node.
        out = canvas("delNode", "{\"nodeIds\":[],\"transferIds\":[3]}");
        assertTrue(out.contains("第1行的来源(会话ID)对应的节点不是父节点。"), out);
        canvas("editNode", "{\"nodeId\":2}");
        // No node 5 exists, so a source of 5#answer is reported as pointing to a deleted node.
        host.run("set show_sourceparam 5#answer 0");
        out = canvas("batchNode", "{" + NO_BATCH + ",\"selectTarget\":-1}");
        assertTrue(out.contains("第1行的来源(5#answer)对应的节点已被删除。"), out);
    }

    /** In property mode a connection opens gai_process_transfer, which shows the migration tip in place of conditions. */
    @Test
    void aConnectionInPropertyModeShowsTheMigrationTip() {
        messageNodeOpen();
        // Id 3 is the link, so editNode opens the transfer form, which in property mode hides the
        // condition editor and shows an upgrade tip as HTML.
        String out = canvas("editNode", "{\"nodeId\":3}");
        assertTrue(out.contains("打开 gai_process_transfer") && out.contains("gai_process_transfer.conditonadv.visible = false")
                && out.contains("gai_process_transfer.htmlap.html = ") && out.contains("V8.0.5"), out);
        // Moving to node 2 validates the link form being left; it passes with no error text.
        out = canvas("editNode", "{\"nodeId\":2}");
        assertTrue(out.contains("打开 gai_process_message") && out.contains("\"nodeId\":3,\"status\":\"pass\"") && !out.contains("异常"), out);
        // The two outputs are joined so a single assertion checks that leaving the link form by
        // selection also passes.
        out = canvas("editNode", "{\"nodeId\":3}") + canvas("batchNode", "{" + NO_BATCH + ",\"selectTarget\":-1}");
        assertTrue(out.contains("\"nodeId\":3,\"status\":\"pass\"") && !out.contains("异常"), out);
    }

    @Test
    void editConditionBranches() {
        host.run("open gai_process");
        // With no condition node yet, the pre-save check reports that no node check is needed.
        assertTrue(canvas("preSaveNodeCheck", "\"\"").contains("{\"needCheck\":false},\"key\":\"preSaveNodeCheck\""));
        // Type 11 creates a condition node and selects it, so its condition control can be filled.
        canvas("batchNode", "{\"newNodes\":[{\"id\":2,\"type\":\"11\"}],\"newTransfers\":[],\"copyNodes\":[],\"selectTarget\":2}");
        assertTrue(canvas("conditionSaveNotice", "\"\"").contains("condition_control.data = {\"data\":{\"component\":\"condition_builder\""));
        // First save with three branch groups, A, B and C, at outputs 0, 1 and 2.
        canvas("conditionSave", "{\"param\":\"[{\\\"groupId\\\":\\\"A\\\"},{\\\"groupId\\\":\\\"B\\\"},{\\\"groupId\\\":\\\"C\\\"}]\",\"validatePassed\":true}");
        // Resaving as C then A drops B at output 1 and remaps the rest: C moves from 2 to 0, A
        // from 0 to 1, and the output after them from 3 to 2.
        String out = canvas("conditionSave", "{\"param\":\"[{\\\"groupId\\\":\\\"C\\\"},{\\\"groupId\\\":\\\"A\\\"}]\",\"validatePassed\":true}");
        assertTrue(out.contains("\"deletedOutputIndices\":[1],\"indexRemapping\":{\"0\":1,\"2\":0,\"3\":2}") && out.contains("\"key\":\"modifyConditionNode\""), out);
        // When validation fails no canvas update is sent and no condition is written; the field is
        // only marked invalid.
        out = canvas("conditionSave", "{\"param\":\"[]\",\"validatePassed\":false}");
        assertTrue(!out.contains("modifyConditionNode") && out.contains("validatestatus = false") && !out.contains(".condition ="), out);
        assertTrue(canvas("preSaveNodeCheckEnd", "\"\"").contains("\"key\":\"preSaveNodeCheckEnd\""));
    }

    @Test
    void saveTheFlow() {
        host.run("open gai_process");
        host.run("set name 流程A");
        // With upload turned on, file types become required before the flow can be saved.
        host.run("set isupload true");
        // The save button does not save directly; it asks the canvas for beforeSaveFlow, whose
        // answer leads on to saveFlow.
        assertTrue(host.run("item tbmain saveprocess saveprocess").contains("\"key\":\"beforeSaveFlow\""));
        assertTrue(canvas("beforeSaveFlow", "\"\"").contains("请设置文件类型"));
        host.run("set filetypes [\"pdf\"]");
        assertTrue(canvas("beforeSaveFlow", "\"\"").contains("\"key\":\"saveFlow\""));
        // errorCodes carries canvas-side errors: code 0 means duplicate node names, and an unknown
        // code gets a generic message.
        assertTrue(canvas("saveFlow", "{\"errorCodes\":[0]}").contains("节点名称不可重复"));
        assertTrue(canvas("saveFlow", "{\"errorCodes\":[9]}").contains("未知前端错误代码"));
        // A full flow payload replaces the model's flow, and tool node 77 is recorded as a
        // reference from this process.
        String out = canvas("saveFlow", "{\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},"
                + "\"actions\":[{\"id\":2,\"type\":\"19\",\"name\":\"工具\",\"toolId\":77}],\"transfers\":[]}");
        assertTrue(out.contains("成功: 保存成功。"), out);
        assertTrue(host.run("query gai_process").contains("name=流程A"));
        Flow saved = flow();
        assertEquals("工具", saved.findActionById(2).getName());
        assertEquals(1, saved.getActions().size());
        assertTrue(host.run("query gai_refrence_relation").contains("refformid=gai_tool, refid=77, srcformid=gai_process"));
    }

    /** Saves a new flow in the designer whose tool nodes use the tools, and gives the saved flow's id. */
    private long saveNewFlow(String name, int... toolIds) {
        host.run("open gai_process");
        host.run("set name " + name);
        StringBuilder actions = new StringBuilder();
        // Action ids start at 2 because 0 and 1 belong to the start and end nodes; tools 77 and 78
        // give actions 2 and 3, joined by a comma.
        for (int i = 0; i < toolIds.length; i++) {
            actions.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 2).append(",\"type\":\"19\",\"toolId\":").append(toolIds[i]).append("}");
        }
        canvas("saveFlow", "{\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},\"actions\":[" + actions + "],\"transfers\":[]}");
        // Read after saveFlow has assigned an id and before close leaves the page.
        long id = flow().getId();
        host.run("close");
        return id;
    }

    @Test
    void newFlowsAndACopyKeepTheirOwnReferences() {
        long a = saveNewFlow("流程A", 77, 78);
        long b = saveNewFlow("流程B", 79);
        host.run("open gai_process pk=long:" + a);
        // The copy saves with tool 77 only; its reference must be stored under the copy's new id
        // while flows a and b keep theirs.
        host.run("op copy");
        canvas("saveFlow", "{\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},\"actions\":[{\"id\":2,\"type\":\"19\",\"toolId\":77}],\"transfers\":[]}");
        long copy = flow().getId();
        String out = host.run("query gai_refrence_relation");
        for (String relation : new String[]{"refid=77, srcformid=gai_process, srcid=" + a, "refid=78, srcformid=gai_process, srcid=" + a,
                "refid=79, srcformid=gai_process, srcid=" + b, "refid=77, srcformid=gai_process, srcid=" + copy}) {
            assertTrue(out.contains(relation), out);
        }
        assertTrue(a != b && b != copy && a != copy && host.run("query gai_process").contains("{id=" + copy + ","));
    }

    @Test
    void dropATemplateOntoTheCanvas() {
        // An enabled LLM service, which the dropped template's LLM node is switched to from its
        // stored value old.
        host.run("data aicc_service number=gpt name=GPT type=llm enable=1");
        Flow template = JsonUtil.fromJson("{\"start\":{\"id\":0,\"type\":\"1\",\"params\":{\"INPUT_GROUP\":{\"city\":{\"name\":\"city\"}}}},"
                + "\"end\":{\"id\":1,\"type\":\"2\"},\"actions\":[{\"id\":2,\"type\":\"3\",\"llm\":\"old\"}],\"transfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2}]}", Flow.class);
        host.run("data gai_process_template number=T1 name=模板 flow=" + JsonUtil.toBase64String(template));
        // The current flow's start already has input q and the template's has city, which brings
        // up the parameter-conflict confirmation.
        openSaved("{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\",\"params\":{\"INPUT_GROUP\":{\"q\":{\"name\":\"q\"}}}},"
                + "\"end\":{\"id\":1,\"type\":\"2\"},\"maxNodeId\":1}", "");
        // The id given is that of the template record, so the event refers to it.
        template.setId(3000100002L);
        String out = canvas("loadFlowTemplate", JsonUtil.toJson(template));
        assertTrue(out.contains("确认 [loadFlowTemplate] (YesNo): 输入 / 输出参数冲突，模板参数将追加至任务流（重名舍弃）"), out);
        // Confirming merges the template: both inputs survive, node 2 keeps link 3 from the start,
        // and its LLM becomes the enabled service gpt.
        out = host.run("answer yes");
        assertTrue(out.contains("\"key\":\"loadFlowTemplate\""), out);
        Flow flow = flow();
        assertTrue(flow.getStart().getParamByName("INPUT_GROUP", "q").isPresent() && flow.getStart().getParamByName("INPUT_GROUP", "city").isPresent());
        LLMAction llm = (LLMAction) flow.findActionById(2);
        assertEquals("gpt", llm.getLlm());
        assertEquals("[3]", llm.getTransferInList().toString());
        assertEquals("[3]", flow.getStart().getTransferOutList().toString());
    }

    @Test
    void recommendedQuestions() {
        // m1 is disabled and m2 enabled, so the designer defaults to m2 and marks it as
        // configured.
        host.run("data aicc_service number=m1 name=M1 type=llm enable=0");
        host.run("data aicc_service number=m2 name=M2 type=llm enable=1");
        host.run("data aikm_knl_manager number=K name=问答库");
        String out = openSaved("{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}", "");
        assertTrue(out.contains("large_model.items = [m1:M1, m2:M2（实例已配置）]") && out.contains("large_model = m2")
                && out.contains("question_generate_way = qa") && out.contains("similarity = 0.8"), out);
        // Model params are edited in a modal, and the JSON it returns is stored in
        // recommend_modelparams.
        assertTrue(host.run("click btn_model_params").contains("打开 gai_flow_model_param [page2] Modal"));
        assertTrue(host.run("return {\"temperature\":0.5}").contains("recommend_modelparams = {\"temperature\":0.5}"));
        host.run("page gai_process");
        host.run("set recommend_question_enable true");
        // Points qa_repo at knowledge base K, expected to hold id 3000100003.
        host.run("set qa_repo [3000100003]");
        host.run("set recommend_question_num 5");
        // Saving writes the recommend settings into a RecommendAction, the flow's only action, and
        // records a reference to the knowledge base.
        canvas("saveFlow", "{\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},\"actions\":[],\"transfers\":[]}");
        host.run("close");
        out = host.run("open gai_process pk=long:5000");
        assertTrue(out.contains("recommend_question_num = 5") && out.contains("qa_repo = [{pkid=0, fbasedataid=#3000100003}]"), out);
        RecommendAction recommend = (RecommendAction) flow().getActions().get(0);
        assertTrue(recommend.getEnable() && "{\"temperature\":0.5}".equals(recommend.getModelParams()));
        assertTrue(host.run("query gai_refrence_relation").contains("refformid=aikm_knl_manager, refid=3000100003, srcformid=gai_process, srcid=5000"));
    }

    @Test
    void editThePromptFullScreen() {
        host.run("open gai_process");
        // Full-screen editing switches to its own tab, loads the recommend prompt and hides the
        // insert-template button.
        String out = host.run("click btn_fullscreenedit");
        assertTrue(out.contains("tabap.tab = tabfullscreen") && out.contains("fullscreentext_tag =  - 生成问题") && out.contains("btn_inserttpl.visible = false"), out);
        host.run("set fullscreentext_tag 新提示");
        // Closing copies the edited text back to recommend_question_prompt and returns to the flow
        // tab.
        out = host.run("click closefullscreen");
        assertTrue(out.contains("recommend_question_prompt = 新提示") && out.contains("tabap.tab = tabflow"), out);
        // Outside full-screen mode, closing again or the insert-template item produces no output.
        assertTrue(host.run("click closefullscreen").isEmpty());
        assertTrue(host.run("item toolbar_prompt btn_inserttpl").isEmpty());
    }

    @Test
    void acceptedUploadFileTypes() {
        // With ispreset and isnew set, init sends the stored file types as the default value,
        // disabled and locked.
        openSaved("{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}", "filetypes=[\"pdf\"] ispreset=true isnew=true");
        String out = canvas("init", "\"\"");
        assertTrue(out.contains("\"defaultValue\":[\"pdf\"]") && out.contains("\"disabled\":true") && out.contains("\"isLock\":true"), out);
        // The tag selector writes the chosen types to filetypes; the event with no argument
        // changes nothing.
        assertTrue(host.run("event customcontrolap toolTagSelect [\"doc\",\"png\"]").contains("filetypes = [\"doc\",\"png\"]"));
        assertTrue(host.run("event customcontrolap toolTagSelect").isEmpty());
    }

    @Test
    void saveAsTemplate() {
        openSaved("{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}", "isupload=true");
        // Saving as a template opens the new template, which takes the flow's name and upload
        // setting, is not preset and is enabled.
        String out = host.run("op saveastemplate");
        assertTrue(out.contains("打开 gai_process_template [page2] MainNewTabPage VIEW pk=3000100001"), out);
        out = host.run("query gai_process_template");
        assertTrue(out.contains("name=流程") && out.contains("isupload=true") && out.contains("ispreset=false") && out.contains("enable=1"), out);
        // User 2 has no add right on templates, so the same operation is refused.
        host.run("user 2");
        host.run("page gai_process");
        assertTrue(host.run("op saveastemplate").contains("无“任务流模板”的“新增”权限，请联系管理员。"));
    }

    @Test
    void aTemplateAndAFlowFromItKeepTheirUploadSettings() {
        openSaved("{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}",
                "isupload=true maxuploadnums=4 filetypes=[\"pdf\",\"png\"]");
        assertTrue(host.run("op saveastemplate").contains("打开 gai_process_template"));
        host.run("open gai_process_template type=list");
        host.run("select 0");
        // Using the template creates process 3000100002; indexOf differing from lastIndexOf shows
        // the upload settings occur at least twice among processes.
        assertTrue(host.run("item toolbarap usetemplate").contains("打开 gai_process [page4] MainNewTabPage EDIT pk=3000100002"));
        String settings = "isupload=true, maxuploadnums=4, filetypes=[\"pdf\",\"png\"]";
        assertTrue(host.run("query gai_process_template").contains(settings));
        String out = host.run("query gai_process");
        assertTrue(out.contains("{id=3000100002,") && out.indexOf(settings) != out.lastIndexOf(settings), out);
    }

    @Test
    void enableDisableAndModify() {
        // A renamed, unsaved flow cannot be enabled until it is saved.
        openSaved("{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}", "enable=0");
        host.run("set name 改名");
        assertTrue(host.run("op enable").contains("当前任务流数据已修改，请先保存。"));
        canvas("saveFlow", "{\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},\"actions\":[],\"transfers\":[]}");
        // Once enabled, the canvas is locked.
        String out = host.run("op enable");
        assertTrue(out.contains("enable 成功") && out.contains("\"key\":\"lockFlow\""), out);
        assertTrue(host.run("query gai_process").contains("enable=1"));
        // Modify from full-screen mode returns to the flow tab and unlocks the canvas.
        host.run("click btn_fullscreenedit");
        out = host.run("op modify");
        assertTrue(out.contains("tabap.tab = tabflow") && out.contains("{\"isLock\":false,\"unfocused\":true},\"key\":\"lockFlow\""), out);
    }

    @Test
    void copyAFlow() {
        // The operation record must end up with id 3000100001, which the flow's type 4 action
        // refers to by actionId.
        host.run("data gai_operation masterid=long:3000100001");
        openSaved("{\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},\"actions\":[{\"id\":2,\"type\":\"4\",\"actionId\":3000100001}]}", "ispreset=true");
        // Copying clears the preset flag and clones the operation as 3000100002, pointing the
        // action at the clone; closing without saving removes the clone.
        String out = host.run("op copy");
        assertTrue(out.contains("status = ADDNEW") && out.contains("ispreset = false"), out);
        assertEquals(3000100002L, ((JavaPluginAction) flow().findActionById(2)).getActionId());
        assertTrue(host.run("query gai_operation").contains("{id=3000100002, masterid=3000100002}"));
        host.run("close");
        assertFalse(host.run("query gai_operation").contains("3000100002"));
    }

    @Test
    void openALegacyFlowWithACustomOperationNode() {
        host.run("data gai_operation id=long:77 masterid=long:77 input=[{\"input_name\":\"city\",\"input_type\":\"String\",\"input_desc\":\"城市\","
                + "\"isinput\":true,\"input_value\":\"北京\"}] output=[{\"output_name\":\"temp\",\"output_type\":\"Integer\",\"output_desc\":\"温度\"}]");
        // The legacy operation's input and output rows, keyed input_name, output_name and so on,
        // must reach init as inputVarList and outputVarList for node 2.
        openSaved("{\"paramMode\":\"PROPERTY\",\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},"
                + "\"actions\":[{\"id\":2,\"type\":\"4\",\"name\":\"操作\",\"actionId\":77}]}", "");
        // Unescapes the nested JSON so the expected fragment can be written without backslashes.
        String out = canvas("init", "\"\"").replace("\\\"", "\"");
        assertTrue(out.contains("{\"actionId\":2,\"inputVarList\":[{\"desc\":\"城市\",\"input\":true,\"name\":\"city\",\"type\":\"String\",\"value\":\"北京\"}],"
                + "\"outputVarList\":[{\"desc\":\"温度\",\"input\":false,\"name\":\"temp\",\"type\":\"Integer\"}]}"), out);
    }

    @Test
    void upgradeALegacyFlowInTheDesigner() {
        String out = openSaved("{\"paramMode\":\"PROPERTY\",\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}", "");
        // A property-mode flow can be upgraded but not rolled back; rollback here reports that
        // there is nothing to restore.
        assertTrue(out.contains("update.visible = true") && out.contains("rollback.visible = false"), out);
        assertTrue(host.run("item tbmain rollback").contains("确认 [confirmRollback]"));
        assertTrue(host.run("answer yes").contains("非新版任务流， 无需恢复"));
        // Upgrading backs up the record into gai_process_backup, switches to variable mode and
        // reinitialises the canvas; rollback then brings back property mode.
        host.run("item tbmain update");
        out = host.run("answer yes");
        assertTrue(out.contains("升级成功") && out.contains("\"key\":\"init\""), out);
        assertEquals("VARIABLE", flow().getParamMode());
        assertTrue(host.run("query gai_process_backup").contains("id=5000, billno=P1"));
        host.run("item tbmain rollback");
        assertTrue(host.run("answer yes").contains("恢复成功"));
        assertEquals("PROPERTY", flow().getParamMode());
        // Upgrade is refused while there are unsaved changes.
        host.run("set name 改名");
        assertTrue(host.run("item tbmain update").contains("检测到您有更改内容，请保存后再升级。"));
    }

    @Test
    void showACanvasMessageAndOpenTheEngineTool() {
        host.run("open gai_process");
        // Only success and warning toast types are mapped; any other type gets an unknown-type
        // message.
        assertTrue(canvas("showToast", "{\"type\":\"success\",\"message\":\"好\"}").contains("成功: 好"));
        assertTrue(canvas("showToast", "{\"type\":\"warning\",\"message\":\"慎\"}").contains("提示: 慎"));
        assertTrue(canvas("showToast", "{\"type\":\"info\",\"message\":\"x\"}").contains("未知的提示信息类型“info”"));
        // A new, unsaved flow has no id, so the engine tool is unavailable.
        String out = host.run("item tbmain enginetool");
        assertTrue(out.contains("(enginetool 不可用)") && !out.contains("打开"), out);
        host.run("close");
        openSaved("{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}", "");
        // Saved flow 5000 opens the engine tool with its id as the parameter.
        assertTrue(host.run("item tbmain enginetool").contains("打开 gai_process_engine_tool [page3] MainNewTabPage ADDNEW {\"id\":5000}"));
        host.run("page gai_process");
        // A copy disables the tool until saved; beforeSaveFlow already enables it, and after
        // saveFlow the tool opens with the copy's new id.
        assertTrue(host.run("op copy").contains("enginetool.enable = false"));
        assertTrue(host.run("item tbmain enginetool").contains("(enginetool 不可用)"));
        out = canvas("beforeSaveFlow", "\"\"");
        assertTrue(out.contains("enginetool.enable = true"), out);
        canvas("saveFlow", "{\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},\"actions\":[],\"transfers\":[]}");
        out = host.run("item tbmain enginetool");
        assertTrue(out.contains("打开 gai_process_engine_tool") && out.contains("{\"id\":" + flow().getId() + "}") && flow().getId() != 5000L, out);
    }
}
