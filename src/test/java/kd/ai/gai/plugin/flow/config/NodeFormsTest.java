/*
 * Covers each node form of the task-flow designer through Host commands. A test builds a process
 * from FLOW, adds or edits a node, fills its form with set, click and pick commands, and calls
 * leave, whose output carries either validation messages or a pass status. After a passing leave,
 * node(id) and flow() decode the process's stored flow so the test can check the Action the form
 * wrote. The start node provides the inputs city and items and the session variable history, which
 * the picker offers as root_city and root_items and stores as 0.city and 0.items. Nodes are
 * revisited with a raw editNode event, because the editNode helper always opens a new process.
 */
package kd.ai.gai.plugin.flow.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.QuestionRewriteAction;
import kd.ai.gai.core.engine.flow.QuestionSplitAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.FileParseAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import standin.Host;

/** The node forms of the task-flow designer: a node is added on the canvas, its form filled, and the node left. */
class NodeFormsTest {
    /**
     * %s takes the paramMode from open(mode). items is an array of objects with an integer id,
     * which the loop test sees as Array<Object>. system.chat_history is stored here but not listed
     * by the start form.
     */
    private static final String FLOW = "{\"paramMode\":\"%s\",\"maxNodeId\":1,\"start\":{\"id\":0,\"type\":\"1\",\"name\":\"开始\","
            + "\"params\":{\"system\":{\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},"
            + "\"system.chat_history\":{\"name\":\"system.chat_history\",\"type\":\"STRING\"}},"
            + "\"INPUT_GROUP\":{\"city\":{\"name\":\"city\",\"type\":\"STRING\",\"source\":\"CONSTANT\",\"constantValue\":\"北京\"},"
            + "\"items\":{\"name\":\"items\",\"type\":\"ARRAY\",\"itemDefinition\":{\"name\":\"item\",\"type\":\"OBJECT\",\"properties\":[{\"name\":\"id\",\"type\":\"INTEGER\"}]}}},"
            + "\"session\":{\"history\":{\"name\":\"history\",\"type\":\"STRING\"}}}},\"end\":{\"id\":1,\"type\":\"2\",\"name\":\"结束\"}}";
    private final Host host = new Host();

    /** A new node of the type on the canvas of a new flow (linked start -> node -> end unless alone), its form opened. */
    private String addNode(String type, boolean linked, String mode) {
        open(mode);
        // With linked false, newTransfers stays empty and node 2 sits on the canvas with no
        // connection.
        String links = linked ? "{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":4,\"fromNodeId\":2,\"toNodeId\":1}" : "";
        return host.run("event ai_gai_gpt_flow batchNode {\"newNodes\":[{\"id\":2,\"type\":\"" + type + "\",\"name\":\"节点\"}],"
                + "\"copyNodes\":[],\"newTransfers\":[" + links + "],\"delNodes\":[],\"delTransfers\":[],\"selectTarget\":2}");
    }

    /** The process with a new flow (start with inputs city and items, session variable history; end) opened. */
    private void open(String mode) {
        // The formatted flow goes into the data command as Base64 of its UTF-8 bytes, the form
        // that flow() decodes.
        String flow = Base64.getEncoder().encodeToString(String.format(FLOW, mode).getBytes(StandardCharsets.UTF_8));
        // The greedy regex keeps only the digits after the last '#' in the output, which is the
        // new record's pk.
        String pk = host.run("data gai_process number=P1 name=流程 flow=" + flow).replaceAll("(?s).*#(\\d+).*", "$1");
        host.run("open gai_process pk=" + pk);
    }

    /** The user clicks a node of the flow (the start 0 or the end 1) on the canvas. */
    private String editNode(int id) {
        // Each call seeds and opens a new process, so it only suits a node's first visit. Later
        // visits within a test use the raw editNode event.
        open("VARIABLE");
        return host.run("event ai_gai_gpt_flow editNode {\"nodeId\":" + id + "}");
    }

    private String addNode(String type) {
        // Node 2 linked between start and end, in VARIABLE mode.
        return addNode(type, true, "VARIABLE");
    }

    /** The user leaves the node (selects the flow): the form is checked and, when it passes, written into the flow. */
    private String leave() {
        host.run("page gai_process");
        return host.run("event ai_gai_gpt_flow batchNode {\"newNodes\":[],\"copyNodes\":[],\"newTransfers\":[],\"delNodes\":[],\"delTransfers\":[],\"selectTarget\":-1}");
    }

    /** Runs the commands and gives all that was shown. */
    private String run(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // Empty lines are skipped, and pick relies on this to leave out the click when no
            // field is named.
            if (!line.isEmpty()) {
                sb.append(host.run(line));
            }
        }
        return sb.toString();
    }

    private Action node(int id) {
        return flow().findActionById(id);
    }

    /** The flow the designer holds. */
    private Flow flow() {
        host.run("page gai_process");
        // The model's flow value is the Base64 flow text, decoded here into a Flow.
        return JsonUtil.fromBase64String(host.current().getModel().getValue("flow").toString());
    }

    /**
     * Type "3" opens the LLM form. Type "6" in PROPERTY mode opens gai_process_message.
     */
    @Test
    void nodeTypeAndParamModeChooseTheForm() {
        assertTrue(addNode("3").contains("打开 gai_flow_config_llm"));
        // A second NodeFormsTest has its own Host, so the PROPERTY-mode process does not share
        // records or pages with the first one.
        assertTrue(new NodeFormsTest().addNode("6", true, "PROPERTY").contains("打开 gai_process_message"));
    }

    @Test
    void parameterTreeChecksNamesAndSavesConstants() {
        // Works on end node 1 of a new process, whose new output row is row 0.
        editNode(1);
        host.run("item toolbar_output output_newentry output_newentry");
        // Names may hold only letters, digits, - and _, and the preset system.user_input name is
        // refused.
        assertTrue(host.run("set output_name a!b 0").contains("参数名只能包含英文、数字和部分特殊符号（-_）。"));
        assertTrue(host.run("set output_name system.user_input 0").contains("system.user_input为预置变量，不允许输入。"));
        host.run("set output_name answer 0");
        host.run("set output_type Integer 0");
        host.run("set output_reference abc 0");
        // The text abc is taken into the row and only checked against the type on leaving, when it
        // cannot become an Integer.
        assertTrue(leave().contains("节点(id=1): 节点参数[answer]的手工输入参数值无法转换为参数类型[Integer], 请重新输入"));
    }

    @Test
    void referencePickerReturnsAnUpstreamParameter() {
        addNode("6");
        host.run("item toolbar_input input_newentry input_newentry");
        // The picker's card 0 is the flow variables, so card 1, selected next, is the start node.
        assertTrue(host.run("click input_reference").contains("entryentity[0].node_name = 任务流变量"));
        host.run("select entryentity 1");
        host.run("node select_param_treeview root");
        // Selecting the tree root is refused, because a concrete parameter must be chosen.
        assertTrue(host.run("click btnok").contains("请选择一个具体的参数"));
        host.run("node select_param_treeview root_city");
        // The reference is shown as nodeName.param but stored as nodeId.param, checked below as
        // 0.city.
        assertTrue(host.run("click btnok").contains("input[0].input_reference = 开始.city"));
        leave();
        assertEquals("0.city", node(2).getInputParams().get(0).getReferencePath().getFullPath());
    }

    @Test
    void paramValueEditorFillsTheRowFromTheNode() {
        editNode(1);
        host.run("item toolbar_output output_newentry output_newentry");
        host.run("set output_type Object 0");
        // Double-clicking the value cell of an Object row first needs the row's name.
        assertTrue(host.run("event output cellDoubleClick {\"row\":0,\"fieldKey\":\"output_reference\"}").contains("参数名不能为空。"));
        host.run("set output_name obj 0");
        assertTrue(host.run("event output cellDoubleClick {\"row\":0,\"fieldKey\":\"output_reference\"}").contains("打开 gai_flow_config_paramedit"));
        // The value {"a":1} does not match the row's definition, so a confirmation is asked, and
        // yes takes it into the row.
        assertTrue(host.run("event jsoneditor save {\"isJson\":true,\"content\":\"{\\\"a\\\":1}\"}").contains("参数值结构与参数定义不符"));
        assertTrue(host.run("answer yes").contains("output[0].output_reference = {\"a\":1}"));
        leave();
        // The accepted value is stored as the output's constant text.
        assertEquals("{\"a\":1}", node(1).getOutputParams().get(0).getConstantValue());
    }

    /** A template picked in the designer's full-screen editor lands in the prompt of the LLM node being edited. */
    @Test
    void promptTemplateIsInsertedIntoTheLlmNodesPrompt() {
        host.run("data gai_prompt_template number=T1 name=翻译模板 prompt_tag=请翻译 prompt=请翻译 enable=1");
        addNode("3");
        // Full-screen editing is opened, and a template is then inserted from the process page's
        // prompt toolbar. The choice reaches both the node form's prompt and the full-screen text.
        run("click systemfullscreen", "page gai_process", "item toolbar_prompt btn_inserttpl", "select 0");
        String out = host.run("click btnok");
        assertTrue(out.contains("gai_flow_config_llm.sys_prompt_tag = 请翻译") && out.contains("gai_process.fullscreentext_tag = 请翻译"), out);
    }

    @Test
    void promptIsEditedFullScreenAndModelParamsInTheirDialog() {
        host.run("data aicc_service number=m1 name=模型一 type=llm enable=1");
        addNode("3");
        assertTrue(host.run("click systemfullscreen").contains("gai_process.tabap.tab = tabfullscreen"));
        run("page gai_process", "set fullscreentext 你是一个助手");
        // Closing full screen copies the edited text back into the node form's system prompt.
        assertTrue(host.run("click closefullscreen").contains("gai_flow_config_llm.sys_prompt_tag = 你是一个助手"));
        // The stepper value 0.3 is kept with two decimals and stored as 0.30 in the node's
        // modelParams.
        run("page gai_flow_config_llm", "click btn_model_params", "set stepper_temperature 0.3", "click btnok");
        // Prompt and parameters alone are not enough: leaving fails until a model is chosen.
        assertTrue(leave().contains("语言模型不能为空。"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set combofield_llm m1");
        leave();
        LLMAction llm = (LLMAction) node(2);
        assertEquals("m1", llm.getLlm());
        assertEquals("你是一个助手", llm.getPromptTemplateContent().getSysPrompt());
        assertTrue(llm.getModelParams().contains("\"temperature\":0.30"));
    }

    @Test
    void startNodeTakesANewInputAndKeepsItsSystemParams() {
        String shown = editNode(0);
        // The start form lists system.user_input but not system.chat_history.
        assertTrue(shown.contains("system[0].system_name = system.user_input") && !shown.contains("system.chat_history"));
        // The new input row is addressed at row index 3.
        run("item toolbar_input input_newentry input_newentry", "set input_name country 3", "set input_type String 3");
        leave();
        Action start = node(0);
        assertEquals("country", start.getParams().get("INPUT_GROUP").get("country").getName());
        // chat_history, which the form does not show, is still in the stored system group after
        // leaving.
        assertTrue(start.getParams().get("system").containsKey("system.chat_history"));
    }

    @Test
    void endNodeOutputNeedsAValue() {
        editNode(1);
        run("item toolbar_output output_newentry output_newentry", "set output_name answer 0");
        // The picker will not open on end node 1, because it has no incoming connection.
        assertTrue(host.run("click output_reference").contains("请先连接输入连接线。"));
        // An output row without a value fails with a message naming row 1.
        assertTrue(leave().contains("请按要求填写第1行'参数值'"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":1}", "set output_reference 好 0");
        leave();
        // A plain text value is stored as the output's constant.
        assertEquals("好", node(1).getOutputParams().get(0).getConstantValue());
    }

    @Test
    void messageNodeNamesItsMessagesAndKeepsItsFlags() {
        addNode("6");
        // New message rows are named message1, message2 and so on, by order.
        assertTrue(host.run("item toolbar_input input_newentry input_newentry").contains("input[0].input_name = message1"));
        assertTrue(host.run("item toolbar_input input_newentry input_newentry").contains("input[1].input_name = message2"));
        // Row 1 becomes a picture message whose value is its URL.
        run("set input_reference 你好 0", "set input_type picture 1", "set input_reference http://a/b.png 1",
                "set replace_last_msg true", "set stream_effect true");
        leave();
        MessageAction message = (MessageAction) node(2);
        // Only replace and stream were set, so the merge flag stays off.
        assertTrue(message.isReplaceLastMessage() && message.isStreamEffect() && !message.isMergeLastMessage());
        MessageParamDefinition picture = (MessageParamDefinition) message.getParams().get("INPUT_GROUP").get("message2");
        assertEquals(MessageType.Picture, picture.getMessageType());
        assertEquals("http://a/b.png", picture.getConstantValue());
    }

    @Test
    void askUserNodeNeedsAQuestionAndOneIframeAtMost() {
        addNode("7");
        // An ask-user node with no question parameter fails.
        assertTrue(leave().contains("提问内容至少配置一个参数"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "item toolbar_input input_newentry input_newentry",
                "item toolbar_input input_newentry input_newentry", "set input_type iframe 0");
        // A second iframe row is refused, and the row is then set back to text.
        assertTrue(host.run("set input_type iframe 1").contains("只允许添加一个iframe"));
        run("set input_type text 1", "set input_reference 你去哪 0", "set input_reference 说吧 1");
        // Choosing userinput as askusertype adds the output row askUser_output.
        assertTrue(host.run("set askusertype userinput").contains("output[0].output_name = askUser_output"));
        assertTrue(leave().contains("\"status\":\"pass\""));
        AskUserAction ask = (AskUserAction) node(2);
        assertEquals("userinput", ask.getAskUserType());
        assertEquals("askUser_output", ask.getOutputParams().get(0).getName());
    }

    @Test
    void customOperationClassIsCheckedByThePlatform() {
        host.run("data bos_devportal_bizapp id=app1 number=gai name=应用");
        addNode("4");
        run("set servicename kd.no.Such", "set app app1", "set action run");
        // The unknown class kd.no.Such is refused on leaving by the class check.
        assertTrue(leave().contains("输入的类名在系统中不存在或不合规范，请检查后操作。"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set app app1", "set action run");
        // A valid class fills operationtype with 1.
        assertTrue(host.run("set servicename kd.ai.gai.plugin.gptaction.JsonParserAction").contains("operationtype = 1"));
        leave();
        JavaPluginAction op = (JavaPluginAction) node(2);
        assertEquals("kd.ai.gai.plugin.gptaction.JsonParserAction", op.getServiceName());
        // The app was set by id app1 but is stored by its number gai.
        assertEquals("gai", op.getAppId());
        assertEquals("1", op.getOperationType());
    }

    /** Picks a parameter in the reference picker: the card of the node (row), then the parameter. */
    private String pick(String field, int card, String param) {
        // An empty field leaves out the click, for a picker that is already open, as with the
        // condition builder. card selects the node card in entryentity and param selects the tree
        // node.
        return run(field.isEmpty() ? "" : "click " + field, "select entryentity " + card, "node select_param_treeview " + param, "click btnok");
    }

    @Test
    void codeNodeSwitchesLanguageAndTestsThroughTheDesigner() {
        // A new code node starts with a function main($input) template.
        assertTrue(addNode("18").contains("codeeditap.text = function main($input)"));
        assertTrue(host.run("set codelanguage platformscript").contains("切换语言将清除当前代码并替换为目标语言的模板"));
        // Yes to the language-switch warning loads the platformscript template and narrows the
        // output types to String and Integer.
        assertTrue(host.run("answer yes").contains("output_type.items = [String:String, Integer:Integer]"));
        run("item toolbar_input input_newentry input_newentry", "set input_name q 0");
        // Input q has no value yet, so row 1 fails.
        assertTrue(leave().contains("请按要求填写第1行'参数值'"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set input_reference hi 0", "set enableparsejson true");
        // No leave follows: the node read next already holds the language, the flag and the
        // constant, so the test run stored them.
        assertTrue(host.run("click testcodebtn").contains("ai_gai_gpt_flow_codeedit.data"));
        CodeAction code = (CodeAction) node(2);
        assertEquals("platformscript", code.getLanguage());
        assertTrue(code.isEnableParseJson() && code.getCode().startsWith("function main($input)"));
        assertEquals("hi", code.getInputParams().get(0).getConstantValue());
    }

    @Test
    void loopNodeRunsOverAnUpstreamArray() {
        addNode("12");
        run("item toolbar_loop arr_newentry arr_newentry", "set loop_name arr 0");
        // Binding the loop variable arr to items gives the type Array<Object>, taken from the item
        // definition of items.
        assertTrue(pick("loop_reference", 0, "root_items").contains("loop[0].loop_type = Array<Object>"));
        leave();
        Action loop = node(2);
        assertEquals("0.items", loop.getParamByGroup("LOOP_ARR_GROUP").get(0).getReferencePath().getFullPath());
        // Inside the loop the element is the parameter arr[index] in LOOP_ARR_INNER_GROUP.
        assertEquals("arr[index]", loop.getParamByGroup("LOOP_ARR_INNER_GROUP").get(0).getName());
    }

    @Test
    void batchNodeClampsItsLimits() {
        addNode("16");
        // The limits are set out of range on purpose: the parallel limit 50 is stored as 10 and
        // the batch limit 0 as 1.
        run("set stepper_parallellimit 50", "set stepper_batchlimit 0", "item toolbar_input input_newentry input_newentry",
                "set input_name list 0");
        pick("input_reference", 0, "root_items");
        leave();
        ParallelAction batch = (ParallelAction) node(2);
        assertEquals(10, batch.getParallelLimit());
        assertEquals(1, batch.getBatchLimit());
        assertEquals("list", batch.getBatchInputParams().get(0).getName());
        // Each batch input list gets an element parameter list[index] in BATCH_INNER_GROUP.
        assertTrue(batch.getParamByName("BATCH_INNER_GROUP", "list[index]").isPresent());
    }

    @Test
    void setVariableInALoopSetsALoopVariable() {
        open("VARIABLE");
        // One batch adds loop 5, wired start to 5 to end, and set-variable node 6 inside it
        // through blockNodeId 5, with loop 5 selected.
        host.run("event ai_gai_gpt_flow batchNode {\"newNodes\":[{\"id\":5,\"type\":\"12\",\"name\":\"循环\"},"
                + "{\"id\":6,\"type\":\"14\",\"name\":\"设置变量\",\"blockNodeId\":5}],\"copyNodes\":[],"
                + "\"newTransfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":5},{\"id\":4,\"fromNodeId\":5,\"toNodeId\":1}],"
                + "\"delNodes\":[],\"delTransfers\":[],\"selectTarget\":5}");
        // The loop variable total gets the constant 0, and then node 6 is edited with one new
        // setvar row.
        run("item toolbar_input input_newentry input_newentry", "set input_name total 0", "set input_reference 0 0",
                "page gai_process", "event ai_gai_gpt_flow editNode {\"nodeId\":6}", "item advcontoolbarap setvar_newentry setvar_newentry");
        // In node 6's picker, card 0 is the enclosing loop, so total shows as 循环.total and is
        // stored as 5.total, while card 1 is the start.
        assertTrue(pick("in_param", 0, "root_total").contains("setvar[0].in_param = 循环.total"));
        pick("out_param", 1, "root_city");
        leave();
        SetVariableAction set = (SetVariableAction) node(6);
        assertEquals("5.total", set.getSetParamMap().get(0).getInParamPath().getFullPath());
        assertEquals("0.city", set.getSetParamMap().get(0).getOutParamPath().getFullPath());
    }

    @Test
    void sessionVariableNamesAreUnique() {
        addNode("26");
        run("item toolbar_session session_newentry session_newentry", "set session_name history 0",
                "item toolbar_session session_newentry session_newentry");
        // A second row with the same name history is refused.
        assertTrue(host.run("set session_name history 1").contains("变量名不可重复。"));
        // A row is deleted so that one remains, and that row is set to a constant 你好.
        run("item toolbar_session session_deleteentry session_deleteentry", "set op set 0", "set session_reference 你好 0");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        SetSessionVariableAction set = (SetSessionVariableAction) node(2);
        assertEquals(1, set.getSetParamMap().size());
        assertEquals("0.history", set.getSetParamMap().get(0).getInParamPath().getFullPath());
        // getContantValue is the accessor as it stands.
        assertEquals("你好", set.getSetParamMap().get(0).getContantValue());
    }

    /** Picking the name clears the row's reference (to ""); a reference picked then is taken. */
    @Test
    void sessionVariableTakesAReferenceAfterItsName() {
        addNode("26");
        // session_isconstant REFERENCE switches the row from a constant to a reference.
        run("item toolbar_session session_newentry session_newentry", "set session_name history 0", "set op set 0", "set session_isconstant REFERENCE 0");
        assertTrue(pick("session_reference", 1, "root_city").contains("session[0].session_reference = 开始.city"));
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        SetSessionVariableAction set = (SetSessionVariableAction) node(2);
        // The referenced value is the out path, while the variable itself is the in path, as in
        // the test above.
        assertEquals("0.city", set.getSetParamMap().get(0).getOutParamPath().getFullPath());
    }

    @Test
    void conditionNodeTakesTheBuildersConditions() {
        addNode("11");
        // The builder asks for a String parameter, so pick goes straight to the open picker with
        // no field. The reply carries paramPath 0.city.
        host.run("event condition_control condition_param_select {\"paramType\":\"String\"}");
        assertTrue(pick("", 1, "root_city").contains("\"paramPath\":\"0.city\""));
        assertTrue(leave().contains("条件不能为空。"));
        // The JSON is escaped twice: once for Java and once because it sits inside the string
        // value of param.
        String condition = "[{\\\"groupId\\\":\\\"g1\\\",\\\"label\\\":\\\"如果\\\",\\\"conditions\\\":[{\\\"paramName\\\":\\\"开始.city\\\","
                + "\\\"paramPath\\\":\\\"0.city\\\",\\\"operator\\\":\\\"EQ\\\",\\\"constValue\\\":true,\\\"expected\\\":\\\"北京\\\"}]}]";
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "page gai_process");
        // preSaveNodeCheck makes the designer ask the condition form to save, seen as
        // condition_param_save.
        assertTrue(host.run("event ai_gai_gpt_flow preSaveNodeCheck {}").contains("condition_param_save"));
        run("page gai_flow_config_condition",
                "event condition_control conditionSave {\"param\":\"" + condition + "\",\"validatePassed\":true}",
                "event condition_control conditionSave {\"param\":\"[]\",\"validatePassed\":false}");
        // The last save reported validatePassed false, so leaving fails even after a passing save.
        assertTrue(leave().contains("条件配置未通过。"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "page gai_process", "event ai_gai_gpt_flow preSaveNodeCheck {}",
                "page gai_flow_config_condition");
        // A single passing save answers the pending check with preSaveNodeCheckEnd.
        assertTrue(host.run("event condition_control conditionSave {\"param\":\"" + condition + "\",\"validatePassed\":true}")
                .contains("preSaveNodeCheckEnd"));
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        ConditionAction node = (ConditionAction) node(2);
        assertEquals(1, node.getConditions().size());
        // The stored node holds the one condition group and two output parameters.
        assertEquals(2, node.getOutputParams().size());
    }

    @Test
    void legacyConditionsOfAConnectionAreChecked() {
        // The condition sits on transfer 4 (node 2 to end), with one row comparing start.city
        // EQUAL to 北京, rather than on a condition node.
        String flow = "{\"paramMode\":\"VARIABLE\",\"maxNodeId\":4,\"start\":{\"id\":0,\"type\":\"1\",\"name\":\"开始\",\"transferOutList\":[3],"
                + "\"params\":{\"INPUT_GROUP\":{\"city\":{\"name\":\"city\",\"type\":\"STRING\"}}}},"
                + "\"actions\":[{\"id\":2,\"type\":\"10\",\"name\":\"条件\",\"transferInList\":[3],\"transferOutList\":[4]}],"
                + "\"transfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":4,\"fromNodeId\":2,\"toNodeId\":1,\"condition\":{\"name\":\"是北京\","
                + "\"relation\":\"AND\",\"conditionRows\":[{\"leftParamPath\":{\"nodeId\":\"0\",\"outputParamName\":\"city\",\"propertyPath\":[]},"
                + "\"operator\":\"EQUAL\",\"valueType\":\"TEXT\",\"text\":\"北京\"}]}}],"
                + "\"end\":{\"id\":1,\"type\":\"2\",\"name\":\"结束\",\"transferInList\":[4]}}";
        String pk = host.run("data gai_process number=P1 name=流程 flow=" + Base64.getEncoder().encodeToString(flow.getBytes(StandardCharsets.UTF_8)))
                .replaceAll("(?s).*#(\\d+).*", "$1");
        host.run("open gai_process pk=" + pk);
        // editNode with id 4 opens the transfer's condition form, whose row 0 is read from the
        // stored condition.
        assertTrue(host.run("event ai_gai_gpt_flow editNode {\"nodeId\":4}").contains("entryentity_condition[0].in_param = 开始.city"));
        host.run("item advcontoolbarap condition_newentry condition_newentry");
        // The new empty row fails the check by its number, row 2.
        assertTrue(leave().contains("第2行的条件配置不完整"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":4}", "set comparetype 37 1");
        assertTrue(pick("in_param", 0, "root_city").contains("entryentity_condition[1].in_param = 开始.city"));
        leave();
        // The rows are read from transfer 4's condition, and the second one now has the operator
        // ISNULL.
        List<Condition.Row> rows = flow().findTransferById(4).getCondition().getConditionRows();
        assertEquals(2, rows.size());
        assertEquals(Condition.Operator.ISNULL, rows.get(1).getOperator());
    }

    /** Seeds a record and gives its id. */
    private String data(String line) {
        // As in open, the digits after the last '#' in the output are the new record's id.
        return host.run("data " + line).replaceAll("(?s).*#(\\d+).*", "$1");
    }

    @Test
    void repoNodeRetrievesFromAUniversalRepoWithALabelFilter() {
        // Seeds the entity aikm_doc, a vector repo over it and a text label color. data returns
        // the repo and label ids used below.
        host.run("data bos_entityobject id=aikm_doc number=aikm_doc name=文档");
        String repo = data("aikm_knl_manager number=k1 name=知识一 mode=vector knlcount=3 kmentityid=aikm_doc");
        String label = data("aikm_labeldefine number=color name=颜色 type=text system=false");
        addNode("8");
        // Leaving with no repo chosen fails.
        assertTrue(leave().contains("请选择通用知识库。"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}");
        // Choosing the repo fills its mode vector into universal row 0.
        assertTrue(host.run("set universalreponumber " + repo).contains("universalentry[0].universalrepomode = vector"));
        // The label filter needs a label config for the repo's entity, which is seeded next.
        assertTrue(host.run("click labelfilter").contains("未找到知识库对应的标签设置，请先在知识库设置标签。"));
        host.run("data aikm_labelconfig knl=aikm_doc entryentity=[{label:" + label + "}]");
        // The label color is offered under the key lbl_color.
        assertTrue(host.run("click labelfilter").contains("\"label_key\":\"lbl_color\""));
        host.run("click btnok");
        // save_filter turns the filter JSON into the row's text lbl_color = 红.
        assertTrue(host.run("event filter_control save_filter {\"filter_condition\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":"
                + "\\\"lbl_color\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"红\\\"}]}]}\"}")
                .contains("universalentry[0].labelfilter = lbl_color = 红"));
        pick("input_reference", 1, "root_city");
        host.run("set rerank true");
        // Turning rerank on fails until a rerank model is set.
        assertTrue(leave().contains("请配置重排序模型。"));
        host.run("data aicc_service number=r1 name=重排一 type=rerank enable=1");
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set rerankmodellist r1");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        RepoAction action = (RepoAction) node(2);
        assertEquals("universal", action.getRepoType());
        assertEquals("aikm_doc", action.getUniversalRepoConfigs().get(0).getKmEntityNumber());
        assertTrue(action.getUniversalRepoConfigs().get(0).getLabelFilterStr().contains("lbl_color"));
    }

    @Test
    void repoReplyNodeNeedsAModel() {
        host.run("data aicc_service number=m1 name=模型一 type=llm enable=1");
        // A new repo-reply node already has retrievalContent as input row 1.
        assertTrue(addNode("9").contains("input[1].input_name = retrievalContent"));
        assertTrue(leave().contains("请选择语言模型。"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set llm m1");
        pick("input_reference", 1, "root_city");
        // Row 1 ends up with the constant text 资料.
        host.run("set input_reference 资料 1");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        RepoReplyAction reply = (RepoReplyAction) node(2);
        assertEquals("m1", reply.getRepoReplyConfig().getLlm());
        // The stored user prompt uses the placeholder {{retrievalContent}}.
        assertTrue(reply.getRepoReplyConfig().getUserPrompt().contains("{{retrievalContent}}"));
    }

    @Test
    void fileParseNodeNeedsAParseService() {
        addNode("27");
        host.run("select input 0");
        pick("input_reference", 1, "root_items");
        // A file-parse node with no parse service chosen fails.
        assertTrue(leave().contains("请选择文件解析方式。"));
        host.run("data aicc_service number=p1 name=解析一 type=docparse enable=1");
        // The service list is filled when the form opens, so the service seeded afterwards shows
        // up only after the node is reopened.
        assertTrue(host.run("event ai_gai_gpt_flow editNode {\"nodeId\":2}").contains("fileparseservice.items = [p1:解析一]"));
        host.run("set fileparseservice p1");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        FileParseAction parse = (FileParseAction) node(2);
        assertEquals("p1", parse.getFileParseWay());
        assertEquals("0.items", parse.getInputParams().get(0).getReferencePath().getFullPath());
    }

    @Test
    void questionRewriteNeedsANounRepoForNounRewriting() {
        host.run("data aicc_service number=m1 name=模型一 type=llm enable=1");
        String nouns = data("aikm_knl_manager number=n1 name=名词一 mode=vector knlcount=3 kmentityid=aikm_noun");
        addNode("24");
        pick("input_reference", 1, "root_city");
        assertTrue(leave().contains("请选择语言模型。"));
        // Turning noun rewriting on makes a noun repo required.
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set llm m1", "set nounrewrite true");
        assertTrue(leave().contains("请选择名词库。"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set nounrepo [" + nouns + "]");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        QuestionRewriteAction rewrite = (QuestionRewriteAction) node(2);
        assertEquals("m1", rewrite.getLlm());
        assertTrue(rewrite.isNounRewrite());
        assertEquals(nouns, rewrite.getNounRepoIds().get(0));
        // The context source keeps process_history, since the test never sets it.
        assertEquals("process_history", rewrite.getContextSource());
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set nounrewrite false", "set nounrepo []");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        // With rewriting off and the repo list emptied, the stored repo id list is empty.
        assertTrue(((QuestionRewriteAction) node(2)).getNounRepoIds().isEmpty());
    }

    @Test
    void questionSplitNeedsAModel() {
        host.run("data aicc_service number=m1 name=模型一 type=llm enable=1");
        String nouns = data("aikm_knl_manager number=n1 name=名词一 mode=vector knlcount=3 kmentityid=aikm_noun");
        addNode("28");
        pick("input_reference", 1, "root_city");
        assertTrue(leave().contains("请选择语言模型。"));
        // Semantic split is turned on, and the noun repo is set as a list of ids.
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set llm m1", "set semanticsplit true", "set nounrepo [" + nouns + "]");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        QuestionSplitAction split = (QuestionSplitAction) node(2);
        assertEquals("m1", split.getLlm());
        assertTrue(split.isSemanticSplit());
        assertEquals(nouns, split.getNounRepoIds().get(0));
        // The repo list is emptied while semantic split stays on, and the node still passes.
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set nounrepo []");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        assertTrue(((QuestionSplitAction) node(2)).getNounRepoIds().isEmpty());
    }

    @Test
    void billOperationNodeRunsAnOperationOfTheBill() {
        host.run("data bos_entityobject id=gai_eg_salesorder number=gai_eg_salesorder name=销售订单");
        addNode("22");
        assertTrue(leave().contains("业务单据不能为空。"));
        host.run("event ai_gai_gpt_flow editNode {\"nodeId\":2}");
        host.run("data bos_entityobject id=gai_eg_product number=gai_eg_product name=商品");
        // The operation list follows the bill: the product bill offers save and delete, and the
        // sales order adds the submit, unsubmit, audit and unaudit operations.
        assertTrue(host.run("set biz_bill gai_eg_product").contains("biz_oprate.items = [save:保存(save), delete:删除(delete)]"));
        String out = host.run("set biz_bill gai_eg_salesorder");
        assertTrue(out.contains("biz_oprate.items = [save:保存(save), submit:提交(submit), unsubmit:撤销(unsubmit), audit:审核(audit), unaudit:反审核(unaudit), delete:删除(delete)]"), out);
        // Input row 0 gets a JSON array as its constant.
        run("set biz_oprate audit", "set input_reference [\"a\"] 0");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        BillOperateAction op = (BillOperateAction) node(2);
        assertEquals("gai_eg_salesorder", op.getBizBill());
        assertEquals("audit", op.getBizOperate());
    }

    /** The sales order bill of app gai, and the field picker (query_obj_field_sel) opened by the item, its first field picked. */
    private void pickSalesOrderNumber(String toolbar, String item) {
        // Seeds the cloud, the app APP1 and the sales order tied to APP1. It switches to the
        // process page, reopens node 2 and sets the bill before opening the field picker.
        run("data bos_devportal_bizcloud id=AI number=AI name=人工智能云", "data bos_devportal_bizapp id=APP1 number=gai name=AI平台 bizcloud=AI", "page gai_process", "event ai_gai_gpt_flow editNode {\"nodeId\":2}",
                "data bos_entityobject id=gai_eg_salesorder number=gai_eg_salesorder name=销售订单 bizappid=APP1",
                "set entitynumber gai_eg_salesorder");
        pickField(toolbar, item);
    }

    /** Picks the bill's number field in the field picker (query_obj_field_sel) that the item opens. */
    private void pickField(String toolbar, String item) {
        // Selects row 1 of fieldentryentity and confirms, which adds one row for the picked field.
        run("item " + toolbar + " " + item, "select fieldentryentity 1", "click btnok");
    }

    /** The query's result rows: the picked fields, each with its must flag as text. */
    private String resultFields(Action query) {
        // Serialises the result output parameter, so its picked fields and flags can be searched
        // as text.
        return JsonUtil.toJson(query.getParamByName("OUTPUT_GROUP", "result").get());
    }

    @Test
    void billQueryNodeFiltersOnAPickedField() {
        addNode("21");
        // A query node with no bill fails.
        assertTrue(leave().contains("请选择业务对象。"));
        pickSalesOrderNumber("toolbar_input", "addfilterparam");
        // The filter row needs an operator, and then a value.
        assertTrue(leave().contains("请选择比较符"));
        // Here = is the value and 0 is the row.
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set input_operator = 0");
        assertTrue(leave().contains("请填取参数值"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set input_reference S1 0");
        pickField("toolbar_output", "addqueryparam");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        BillQueryAction query = (BillQueryAction) node(2);
        // The number field appears in the result with its must flag as the string "false".
        assertTrue(resultFields(query).contains("\"isMust\":\"false\"},\"description\":\"单据编号\""), resultFields(query));
        assertEquals("gai_eg_salesorder", query.getBillId());
        // The operator is kept in the input's custom properties under the field's key, number.
        assertEquals("=", query.getInputParams().get(0).getCustomProperties().get("number"));
        assertTrue(query.getFilter().contains("\"fieldId\":\"number\""));
    }

    @Test
    void naturalLanguageQueryNodeNeedsABillAndAModel() {
        // The stored prompt is seeded with a fixed id, and its text becomes the node's sysPrompt.
        run("data aicc_service number=m1 name=模型一 type=llm enable=1", "data gai_prompt id=2224086256877330432 name=查询 prompt_tag=你是查询助手");
        addNode("25");
        assertTrue(leave().contains("请选择业务对象。"));
        // The filter picker is opened from advcontoolbarap4 on this form.
        pickSalesOrderNumber("advcontoolbarap4", "addfilterparam");
        assertTrue(leave().contains("请选择语言模型。"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set llm m1", "set input_reference 上月的订单 0");
        pickField("toolbar_output", "addqueryparam");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        BillNLQueryAction query = (BillNLQueryAction) node(2);
        assertTrue(resultFields(query).contains("\"isMust\":\"false\"},\"description\":\"单据编号\""), resultFields(query));
        // getQueryENtityConfig is the accessor as it stands.
        assertEquals("m1", query.getQueryENtityConfig().getLlm());
        assertEquals("你是查询助手", query.getQueryENtityConfig().getSysPrompt());
        assertEquals("number", query.getFilterList().get(0).getName());
        assertEquals("gai_eg_salesorder", query.getBillId());
    }

    @Test
    void billSaveNodeTakesItsInputsFromTheBillsFields() {
        addNode("23");
        // Adding an input before a bill is picked is refused.
        assertTrue(host.run("item toolbar_input input_newentry").contains("请先选择业务对象。"));
        // Each picked bill field becomes an input row.
        pickSalesOrderNumber("toolbar_input", "input_newentry");
        host.run("set input_reference S1 0");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        BillSaveAction save = (BillSaveAction) node(2);
        assertEquals("gai_eg_salesorder", save.getBizId());
        // The app is stored by its number gai, although it was linked by id APP1.
        assertEquals("gai", save.getAppId());
        assertEquals("S1", save.getInputParams().get(0).getConstantValue());
        run("data bos_entityobject id=gai_eg_shop number=gai_eg_shop name=门店", "event ai_gai_gpt_flow editNode {\"nodeId\":2}");
        // Switching the bill to another entity clears the input rows.
        assertTrue(host.run("set entitynumber gai_eg_shop").contains("input = 0 行"));
    }
}
