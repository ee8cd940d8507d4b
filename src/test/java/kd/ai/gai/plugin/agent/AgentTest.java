/*
 * Drives the agent feature end to end through a Host command runner. Each test sends text commands
 * (data seeding, open, set, click, event, op, query) and asserts on substrings of the text the
 * host prints back. All state lives in the one Host, so commands within a test depend on their
 * order and on the record ids that earlier data lines were given. run sends a multi-line script
 * through runAll and is mostly used for setup, while host.run sends one command whose output is
 * checked. Each assertion passes the whole output as its failure message, so a mismatch shows what
 * the host actually printed.
 */
package kd.ai.gai.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Agents: the edit form, its skills and preview chat, the list, through the runner. */
class AgentTest {
    /**
     * JUnit's default lifecycle creates a new instance for every test method, so each test gets a
     * fresh Host. The expected ids such as 3000100002 count from the start of that test only.
     */
    private final Host host = new Host();

    /**
     * Returns the combined output of every line in the script. Callers that ignore the result use
     * it purely for its side effects.
     */
    private String run(String script) {
        return host.runAll(script);
    }

    @Test
    void savingChecksTheModelAndFileTypesAndDerivesTheRoleMode() {
        // Two models are seeded: qwen carries the function_call tag and glm is disabled with
        // enable=0. That is why only qwen appears in llm.items.
        run("data aicc_service number=qwen name=通义 type=llm modeltags=[{\"tagKey\":\"function_call\"}]\n"
                + "data aicc_service number=glm name=智谱 type=llm enable=0");
        String out = host.run("open gai_agent");
        assertTrue(out.contains("llm.items = [qwen:通义（实例已配置）]") && out.contains("number = GAI_AGENT-0001"), out);
        // Picking the disabled model must produce an error and leave llm unchanged. The negated
        // contains check proves the value was not written.
        out = host.run("set llm glm");
        assertTrue(out.contains("未配置语言模型") && !out.contains("llm = glm"), out);
        // isupload is switched on without any file types, so the first save must fail. It only
        // succeeds after filetypes is set.
        run("set llm qwen\nset name 客服助手\nset isupload true");
        assertTrue(host.run("item tbmain bar_save save").contains("请设置文件类型"));
        host.run("set filetypes [\"pdf\"]");
        assertTrue(host.run("item tbmain bar_save save").contains("save 成功"));
        out = host.run("query gai_agent");
        // The saved row carries derived values. llmname is copied from the chosen model. rolemode
        // is functioncall because qwen has the function_call tag; an untagged model gives react in
        // a later test. agentname comes from the generated number.
        assertTrue(out.contains("llmname=通义") && out.contains("rolemode=functioncall") && out.contains("agentname=GAI_AGENT-0001"), out);
    }

    @Test
    void enabledAgentsAndOverThirtyToolsAreRefused() {
        // Builds 31 rows, all pointing at the same tool id, which is one more than the limit of 30
        // in the expected message. The comma is skipped before the first element so the JSON array
        // stays valid.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 31; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"tool\":3000100001}");
        }
        // The tool row is created first and gets 3000100001, and the agent second gets 3000100002.
        // That is why the rows reference the former and the form opens the latter.
        run("data gai_tool number=T1 name=天气\ndata gai_agent number=A1 name=助手 type=custom isnew=true enable=1 gai_agent_tool=[" + rows + "]");
        host.run("open gai_agent pk=3000100002");
        // An enabled agent shows the save button as unavailable. The test therefore calls op save
        // directly to reach the save checks.
        assertTrue(host.run("item tbmain bar_save save").contains("(bar_save 不可用)"));
        host.run("set name 新助手");
        String out = host.run("op save");
        // Both refusals, enabled data and too many tools, must appear in the same output, and no
        // success message may appear.
        assertTrue(out.contains("数据已启用，不允许编辑") && out.contains("工具集中配置的工具和任务流总数不允许超过30个")
                && !out.contains("save 成功"), out);
        // The stored name is still the original one, so the edit was not persisted. The trailing
        // comma anchors the end of the value.
        assertTrue(host.run("query gai_agent").contains("name=助手,"));
    }

    @Test
    void skillsAreAttachedSavedAsReferencesAndRemoved() {
        run("data aicc_service number=qwen name=通义 type=llm\n"
                + "data gai_tool number=T1 name=天气 tool_type=restful_api config_tag={\"apiList\":[{\"operationId\":\"op1\",\"name\":\"查天气\"}]}\n"
                + "data aikm_knl_manager number=K1 name=制度库 knlcount=3\nopen gai_agent\nset llm qwen\nset name 客服助手");
        // Adding a repo skill opens the knowledge manager list. select 0 and btnok then return K1,
        // which has id 3000100003 because it comes after the model and tool rows.
        assertTrue(host.run("event agent_edit addSkill {\"skillType\":\"repo\"}").contains("打开 aikm_knl_manager(列表)"));
        host.run("select 0");
        String out = host.run("click btnok");
        // fileCount in the skill JSON is taken from the repository's knlcount of 3.
        assertTrue(out.contains("gai_agent_repo[0].repo = #3000100003 制度库") && out.contains("\"fileCount\":3"), out);
        assertTrue(host.run("event agent_edit addSkill {\"skillType\":\"tool\"}").contains("打开 gai_tool_select_custom"));
        // The tool picker returns a tool id and an operation id. The skill id is built as
        // toolId_operationId, giving 3000100002_op1. The operation name is looked up in the
        // apiList of the tool's config_tag.
        out = host.run("return [{\"toolId\":3000100002,\"operations\":\"op1\"}]");
        assertTrue(out.contains("\"id\":\"3000100002_op1\"") && out.contains("\"operationName\":\"查天气\""), out);
        host.run("item tbmain bar_save save");
        out = host.run("query gai_refrence_relation");
        // Saving writes one reference relation per attached skill, keyed by source form and record
        // id, for both the repository and the tool.
        assertTrue(out.contains("refformid=aikm_knl_manager, refid=3000100003") && out.contains("refformid=gai_tool, refid=3000100002"), out);
        // Deleting by the composite skill id leaves the tool section with an empty list.
        out = host.run("event agent_edit delSkill {\"skillType\":\"tool\",\"skillIds\":\"3000100002_op1\"}");
        assertTrue(out.contains("\"title\":\"工具\",\"list\":[]"), out);
        assertTrue(host.run("event agent_edit viewSkill {\"skillType\":\"tool\",\"skillId\":\"3000100002_op1\"}").contains("打开 gai_tool_edit"));
    }

    @Test
    void previewChatRunsTheAgentAndChecksUploadedFiles() {
        run("data aicc_service number=qwen name=通义 type=llm\n"
                + "data gai_agent number=A1 name=客服助手 llm=qwen roledesc_tag=你是客服 type=custom isnew=true\nopen gai_agent pk=3000100002");
        // A chat event on the preview returns a streamChat action that echoes the user's message.
        String out = host.run("event gpt_gai chat {\"skillId\":\"3000100002\",\"input\":\"查订单\"}");
        assertTrue(out.contains("\"type\":\"streamChat\"") && out.contains("\"message\":\"查订单\""), out);
        // The run id is cut out of the whole multi-line output with a DOTALL regex, so the trace
        // query and the trace view below refer to the same run.
        String runId = out.replaceAll("(?s).*\"runId\":\"(\\d+)\".*", "$1");
        out = host.run("event gpt_gai queryTraceLogs {\"runId\":\"" + runId + "\"}");
        // The expected trace output equals the input text, so both traceinput and traceoutput are
        // checked against the same string.
        assertTrue(out.contains("\"traceinput\":\"查订单\"") && out.contains("\"traceoutput\":\"查订单\""), out);
        // 20000000 bytes exceeds the 10M image limit named in the message, so this png is refused.
        out = host.run("event gpt_gai saveFile {\"name\":\"a.png\",\"fileSize\":20000000}");
        assertTrue(out.contains("图片文件大小不允许超过10M。"), out);
        // A small file with an unsupported extension is refused on its type rather than its size.
        out = host.run("event gpt_gai saveFile {\"name\":\"a.exe\",\"fileSize\":200}");
        assertTrue(out.contains("上传文件报错，不支持的文件的类型。"), out);
        // An accepted pdf with a fileUrl yields a saveFileResult action carrying the new file
        // record id.
        out = host.run("event gpt_gai saveFile {\"name\":\"a.pdf\",\"fileSize\":200,\"fileUrl\":\"tmp/a.pdf\"}");
        assertTrue(out.contains("\"type\":\"saveFileResult\"") && out.contains("\"fileId\":\"3000100011\""), out);
        out = host.run("event gpt_gai openTraceData {}");
        // The trace viewer opens with a tree whose root names the run id captured above, and that
        // root holds a single model node.
        assertTrue(out.contains("打开 gai_log_view") && out.contains("[Trace（Id:" + runId + "）[大模型(llm)[生成]]]"), out);
    }

    @Test
    void agentRunsWithItsToolsAndTheTurnsItRemembers() {
        // remembercount=2 limits how many earlier turns are sent with each request. The tool row
        // is seeded first so the agent can reference it as 3000100001.
        run("data gai_tool number=T1 name=天气 description=查天气\n"
                + "data gai_agent number=A1 name=客服助手 llm=qwen roledesc_tag=你是客服 type=custom remembercount=2 gai_agent_tool=[{\"tool\":3000100001}]\n"
                + "open gai_agent pk=3000100002");
        // Four turns are sent. In the logged request for turn four, the system text comes first,
        // followed by only the two previous turns, two and three, each as a user and ai pair, and
        // then the current input. Turn one has dropped out.
        for (String input : new String[]{"一", "二", "三", "四"}) {
            host.run("event gpt_gai chat {\"skillId\":\"3000100002\",\"input\":\"" + input + "\"}");
        }
        String out = host.run("query gai_log");
        // Each attached tool is offered as a function named after the tool number, with the tool
        // description, after the messages.
        assertTrue(out.contains("stepinput_tag={\"messages\":[{\"role\":\"system\",\"content\":\"你是客服\"},{\"role\":\"user\",\"content\":\"二\"},"
                + "{\"role\":\"ai\",\"content\":\"二\"},{\"role\":\"user\",\"content\":\"三\"},{\"role\":\"ai\",\"content\":\"三\"},{\"role\":\"user\",\"content\":\"四\"}],"
                + "\"tools\":[{\"function\":{\"name\":\"T1\",\"description\":\"查天气\""), out);
    }

    @Test
    void agentWhoseModelHasNoTagsSavesItsModelName() {
        // ernie is seeded without modeltags, which is the case that leads to the react role mode.
        run("data aicc_service number=ernie name=文心 type=llm\nopen gai_agent\nset llm ernie\nset name 助手");
        assertTrue(host.run("item tbmain bar_save save").contains("save 成功"));
        String out = host.run("query gai_agent");
        assertTrue(out.contains("llmname=文心") && out.contains("rolemode=react") && out.contains("agentname=GAI_AGENT-0001"), out);
    }

    @Test
    void roleTextComesFromTemplatesOrIsOptimisedAndAvatarAndStyleArePicked() {
        run("data aicc_service number=qwen name=通义 type=llm\nopen gai_agent");
        // The optimise button checks the model first and the role text second. The first click
        // fails on the model, and after a model is set it fails on the empty role text.
        assertTrue(host.run("click flexoptimize").contains("请先选择语言模型。"));
        host.run("set llm qwen");
        assertTrue(host.run("click flexoptimize").contains("请先填写角色与任务设定信息。"));
        run("set name 客服\nset roledesc 你是客服");
        String out = host.run("click flexoptimize");
        // Optimisation opens a simple chat dialog that receives the model number as serviceNumber
        // and the current role text.
        assertTrue(out.contains("打开 gai_simple_chat") && out.contains("\"serviceNumber\":\"qwen\"") && out.contains("你是客服"), out);
        // The message returned by the dialog replaces roledesc_tag entirely.
        assertTrue(host.run("return {\"message\":\"优化后的设定\"}").contains("roledesc_tag = 优化后的设定"));
        run("data gai_prompt_template number=PT1 name=客服模板 prompt_tag=回答要礼貌 enable=1\nclick flextemplate\nselect 0");
        // A chosen prompt template is appended after a blank line, under its name wrapped in #####
        // markers, and keeps the optimised text ahead of it.
        assertTrue(host.run("click btnok").contains("roledesc_tag = 优化后的设定\\n\\n#####客服模板#####\\n回答要礼貌"));
        assertTrue(host.run("click flexpictureclick").contains("打开 gai_picture_dlg"));
        // The picture dialog returns an image path and a colour. The colour is stored in bgcolor
        // with a # prefix.
        out = host.run("return {\"picture\":\"/p/a05_FFEDED.png\",\"background\":\"FFEDED\"}");
        assertTrue(out.contains("picture = /p/a05_FFEDED.png") && out.contains("bgcolor = #FFEDED"), out);
        // Clearing the picture falls back to a default image, and bgcolor switches to that image's
        // colour.
        out = host.run("set picture null");
        assertTrue(out.contains("picture = /kingdee/gai/images/pc/agent/a01_EAF6FF.png") && out.contains("bgcolor = #EAF6FF"), out);
        // Clicking any of the three style controls sets llmstyle to its own constant.
        assertTrue(host.run("click llmstyleflex_precision").contains("llmstyle = PRECISION"));
        assertTrue(host.run("click llmstylevector_creativity").contains("llmstyle = CREATIVITY"));
        assertTrue(host.run("click llmstylelabel_balance").contains("llmstyle = BALANCE"));
        // The report-generation form uses the same picture dialog, and its field names appear
        // prefixed with that form key.
        run("open gai_agent_report_gen\nclick flexpictureclick");
        out = host.run("return {\"picture\":\"/p/a06_E8F8FA.png\",\"background\":\"E8F8FA\"}");
        assertTrue(out.contains("gai_agent_report_gen.picture = /p/a06_E8F8FA.png") && out.contains("gai_agent_report_gen.bgcolor = #E8F8FA"), out);
        host.run("click flexpictureclick");
        // When the dialog returns only a background, the picture becomes null but the colour is
        // still applied.
        out = host.run("return {\"background\":\"FFEDED\"}");
        assertTrue(out.contains("gai_agent_report_gen.picture = null") && out.contains("gai_agent_report_gen.bgcolor = #FFEDED"), out);
    }

    @Test
    void listEnablesDisablesOpensAndDeletesAgents() {
        // Ids run in order: qwen 3000100001, A1 3000100002, A2 3000100003, A3 3000100004, the
        // skill 3000100005, the report record 3000100006 and A4 3000100007. The skill row
        // references A1, which makes A1 count as in use. A4 links to the report record.
        run("data aicc_service number=qwen name=通义 type=llm\n"
                + "data gai_agent number=A1 name=客服助手 llm=qwen type=custom isnew=true\n"
                + "data gai_agent number=A2 name=预置助手 llm=qwen type=system isnew=true ispreset=true\n"
                + "data gai_agent number=A3 name=临时助手 llm=qwen type=custom isnew=true\n"
                + "data gai_skill skilltype=AGENT skillid=3000100002\ndata gai_agent_report_gen number=R1 name=报告\n"
                + "data gai_agent number=A4 name=报告助手 type=report_gen reportgenagent=3000100006 isnew=true\nopen gai_agent type=list");
        // Enabling is done from the opened edit form, and close then returns to the list for the
        // row-level actions that follow.
        assertTrue(host.runAll("open gai_agent pk=3000100002\nop enable").contains("enable 成功"));
        host.run("close");
        host.run("select 0");
        // The list's disable and enable labels act on the selected row. Each label is preceded by
        // its own select so the action has a target row.
        assertTrue(host.run("click lbl_dd_disable").contains("禁用成功"));
        host.run("select 0");
        assertTrue(host.run("click labelap21").contains("启用成功"));
        assertTrue(host.run("op newselect").contains("打开 gai_agent_type_select"));
        host.run("close");
        // Copying the report_gen agent, row 3, opens the report-generation form in ADDNEW with
        // iscopy and sourcepk set to the linked report record, 3000100006.
        String out = run("select 3\nop copy");
        assertTrue(out.contains("打开 gai_agent_report_gen") && out.contains("ADDNEW {\"iscopy\":true,\"sourcepk\":3000100006}"), out);
        host.run("close");
        // A1 is referenced by the gai_skill row, so its deletion is refused with its number in the
        // message.
        assertTrue(run("select 0\nop delete").contains("A1已被使用，不允许删除"));
        assertTrue(run("select 1\nop delete").contains("预置智能体不允许删除。"));
        // The row delete label first asks for confirmation. Only answering yes deletes A3.
        run("select 2\nclick lbl_dd_delete");
        assertTrue(host.run("answer yes").contains("删除成功"));
        assertTrue(host.run("link number 0").contains("打开 gai_agent"));
    }

    @Test
    void enablingAnUnsavedAgentAsksToSaveFirst() {
        host.run("open gai_agent");
        // A new, unsaved agent cannot be enabled. Disabling it reports that the agent must be
        // saved first.
        assertFalse(host.run("op enable").contains("enable 成功"));
        assertTrue(host.run("op disable").contains("请先保存智能体！"));
    }

    @Test
    void testAgentAnswersWithItsToolsAndMemoryAndNeedsAModel() {
        // The tool number is used verbatim as the registered function name.
        host.run("data gai_tool number=tool-tT5NPkHZa name=天气 description=查天气");
        host.run("open gai_mindstack_test");
        // With its default inputs, the test form registers the seeded tool as a function, returns
        // an answer and shows the memory starting from the system message.
        String out = host.run("click btnok");
        assertTrue(out.contains("register_tool = {\"type\":\"function\",\"function\":{\"name\":\"tool-tT5NPkHZa\",\"description\":\"查天气\"")
                && out.contains("return = Help me read my fortune") && out.contains("memory = system: You are an emotional communication expert"), out);
        // Reset clears the inputs, so the next OK is refused because the model number is required.
        host.run("click btnreset");
        assertTrue(host.run("click btnok").contains("请填写模型编码"));
        // The escaped quotes make the headers value the text {bad, which is not valid JSON and is
        // rejected after the other fields are filled.
        run("set model_number qwen\nset user 你好\nset system 你是助手\nset headers \"{bad\"");
        assertTrue(host.run("click btnok").contains("请求头格式错误"));
    }

    @Test
    void fileRecordTakesTheUploadedFileAndPreviewsOnRequest() {
        // The app parameter turns on filedownload for org 100000, the org the file form then shows
        // as createorg.
        host.run("data bos_appparam appid=3ACHGCGWU9MJ orgid=long:100000 params={\"filedownload\":true}");
        String out = host.run("open gai_file previewFile=true");
        assertTrue(out.contains("createorg = #100000") && out.contains("预览附件 {\"previewFile\":true}"), out);
        out = host.run("event attachmentpanelap upload [{\"name\":\"a.pdf\",\"type\":\"pdf\",\"content\":\"hello\"}]");
        // filesize is 5, the byte length of the uploaded content hello. filetype is taken from the
        // upload's type.
        assertTrue(out.contains("name = a.pdf") && out.contains("filesize = 5") && out.contains("filetype = pdf"), out);
        // Saving copies the record id into fileid. The id is 3000100002 because the app parameter
        // row took 3000100001.
        assertTrue(host.run("op save").contains("fileid = 3000100002"));
        host.run("close");
        out = host.run("open gai_file pk=3000100002");
        // Reopening the saved record reloads the attachment panel with the stored name, type, size
        // and visibility.
        assertTrue(out.contains("attachmentpanelap.data = [{name=a.pdf, type=pdf, size=5, url=") && out.contains("creator=administrator, visible=1000}]"), out);
    }
}
