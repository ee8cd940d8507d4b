/*
 * Exercises report-generation agents and the dialogs around them through the Host command runner.
 * It covers type selection, save and enable mirrored onto a gai_agent row, reference-document
 * upload and outline parsing by a configured process, outline editing, chapter and whole-report
 * settings, input variables, repositories and label filters, document style, copying, indicators,
 * the PPT card and the custom home page. Each test builds its own state with data lines and form
 * commands, then checks substrings of the printed output. PARSE_FLOW, assembled with the ref
 * helpers, is encoded and stored in a gai_process row so that outline parsing has a process to
 * run.
 */
package kd.ai.gai.plugin.aicreator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;

/** AI creator: report-generation agents and their dialogs, through the runner. */
class ReportGenAgentTest {
    /**
     * A new Host is created for each test method, so record ids restart at 3000100001 in every
     * test.
     */
    private final Host host = new Host();

    private String run(String script) {
        return host.runAll(script);
    }

    /** A saved report-generation agent (no outline type, name and number set). */
    private void savedAgent() {
        // Leaves the saved report form open, so callers can send upload events against a record
        // that already exists. reporttype is not set here.
        run("open gai_agent_report_gen\nset name 周报生成助手\nset number agent_rg1\nop save");
    }

    @Test
    void typeSelectionOpensTheChosenBillOrTheStandardAgent() {
        // The type dialog is opened with the list as its parent form. Choosing the report image
        // and pressing OK opens the report form in a new main tab and closes the dialog.
        host.run("open gai_agent type=list");
        host.run("open gai_agent_type_select parent=gai_agent");
        host.run("click report_gen_agentimage");
        String out = host.run("click btnok");
        assertTrue(out.contains("打开 gai_agent_report_gen") && out.contains("MainNewTabPage") && out.contains("关闭 gai_agent_type_select"), out);
        host.run("open gai_agent_type_select parent=gai_agent");
        // Pressing OK with no image chosen opens the standard gai_agent form instead.
        out = host.run("click btnok");
        assertTrue(out.contains("打开 gai_agent [") && out.contains("关闭 gai_agent_type_select"), out);
    }

    @Test
    void savingAndEnablingMirrorsTheLinkedAgent() {
        host.run("data aicc_service number=qwen name=通义 type=llm");
        String out = host.run("open gai_agent_report_gen");
        assertTrue(out.contains("llm.items = [qwen:通义（实例已配置）]"), out);
        // Enabling before the first save is refused.
        assertTrue(host.run("op enable").contains("请先保存"));
        run("set name 周报生成助手\nset number agent_rg1\nset reporttype no_outline\nop save");
        out = host.run("op enable");
        // A no_outline report cannot be enabled without reference content, and no success message
        // may appear. Setting referdoccontent_tag is enough to pass this check.
        assertTrue(out.contains("请先生成报告框架才能启用") && !out.contains("enable 成功"), out);
        host.run("set referdoccontent_tag 参考正文");
        assertTrue(host.run("op enable").contains("enable 成功"));
        out = host.run("query gai_agent");
        // Save and enable are mirrored onto a gai_agent row of type report_gen. Its reportgenagent
        // points at the report record, 3000100002, because the model row took 3000100001.
        assertTrue(out.contains("name=周报生成助手") && out.contains("type=report_gen") && out.contains("enable=1")
                && out.contains("reportgenagent=#3000100002"), out);
        host.run("op disable");
        // Disabling the report agent also sets enable=0 on the mirrored row.
        assertTrue(host.run("query gai_agent").contains("enable=0"));
    }

    @Test
    void reportFrameNeedsAnUploadedReferenceDocument() {
        host.run("open gai_agent_report_gen");
        // Generating the frame before any reference document is uploaded is refused.
        assertTrue(host.run("op genreportframe").contains("请先上传参考文档"));
        String out = host.run("event uploadreferdocbtn upload [{\"name\":\"周报.txt\",\"content\":\"本周完成了接口联调\"}]");
        assertTrue(out.contains("referdoc = #") && out.contains("周报.txt"), out);
        // filesize 27 is the UTF-8 length of the nine CJK characters, at three bytes each.
        // filetype comes from the .txt extension.
        assertTrue(host.run("query gai_file").contains("name=周报.txt, filetype=txt, filesize=27"));
    }

    /** The outline-parse process: start -> file parse (the document of the input) -> code (its text and an outline) -> LLM (the outline in a json block) -> end. */
    private static final String PARSE_FLOW = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\",\"transferOutList\":[9],\"params\":{\"INPUT_GROUP\":{"
            + "\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},\"system.files\":{\"name\":\"system.files\",\"type\":\"ARRAY\"},"
            + "\"reportType\":{\"name\":\"reportType\",\"type\":\"STRING\"}}}},"
            + "\"actions\":[{\"id\":4,\"type\":\"27\",\"fileParseWay\":\"dp\",\"transferInList\":[9],\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":{\"files\":"
            + ref("files", "ARRAY", 0, "system.files") + "},\"OUTPUT_GROUP\":{\"attachmentContent\":{\"name\":\"attachmentContent\",\"type\":\"ARRAY\"}}}},"
            + "{\"id\":2,\"type\":\"18\",\"language\":\"javascript\",\"transferInList\":[10],\"transferOutList\":[11],\"code\":\"function main($input){"
            + " return {content: $input.text[0], outline: JSON.stringify({language: 'zh_CN', scene: $input.type,"
            + " title: '周报', outline: [{title: '第一章', children: [{title: '第一节', children: []}]}]})}; }\",\"params\":{\"INPUT_GROUP\":{\"text\":"
            + ref("text", "ARRAY", 4, "attachmentContent") + ",\"type\":" + ref("type", 0, "reportType") + "},\"OUTPUT_GROUP\":{\"content\":{\"name\":\"content\",\"type\":\"STRING\"},"
            + "\"outline\":{\"name\":\"outline\",\"type\":\"STRING\"}}}},{\"id\":3,\"type\":\"3\",\"llm\":\"m\",\"transferInList\":[11],\"transferOutList\":[12],"
            + "\"promptTemplateContent\":{\"userPrompt\":\"```json\\n{{o}}\\n```\"},\"params\":{\"INPUT_GROUP\":{\"o\":" + ref("o", 2, "outline")
            + "},\"OUTPUT_GROUP\":{\"prompt_output\":{\"name\":\"prompt_output\",\"type\":\"STRING\"}}}}],\"end\":{\"id\":1,\"type\":\"2\",\"transferInList\":[12],"
            + "\"params\":{\"OUTPUT_GROUP\":{\"attachmentContent\":" + ref("attachmentContent", 2, "content") + ",\"outline\":" + ref("outline", 3, "prompt_output")
            + "}}},\"transfers\":[{\"id\":9,\"fromNodeId\":0,\"toNodeId\":4},{\"id\":10,\"fromNodeId\":4,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":3},"
            + "{\"id\":12,\"fromNodeId\":3,\"toNodeId\":1}]}";

    /**
     * Shorthand for a STRING reference, used for scalar values such as reportType, outline,
     * content and prompt_output.
     */
    private static String ref(String name, int nodeId, String output) {
        return ref(name, "STRING", nodeId, output);
    }

    /**
     * Builds a parameter whose value is read from another node's output. For example, ref("o", 2,
     * "outline") reads output outline of node 2. nodeId is written as a JSON string even though it
     * is passed as an int.
     */
    private static String ref(String name, String type, int nodeId, String output) {
        return "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"" + nodeId + "\",\"outputParamName\":\"" + output + "\"}}";
    }

    @Test
    void reportFrameIsParsedByTheCopiedDefaultProcess() {
        // The flow JSON is parsed into a Flow, which checks it against that type. It is then
        // re-encoded with JsonUtil.toBase64String and stored in the process row's flow field.
        String flow = JsonUtil.toBase64String(JsonUtil.fromJson(PARSE_FLOW, Flow.class));
        // All three process ids in reportGenParamsConfig point at the one process 5000. With
        // copyProcess true, the test expects per-agent copies of it, checked below.
        run("data gai_process id=long:5000 number=process_default name=大纲解析 flow=" + flow + "\n"
                + "data gai_param_config number=reportGenParamsConfig value={\"copyProcess\":true,\"outlineParseProcessId\":5000,\"reportGenProcessId\":5000,\"highLightProcessId\":5000}");
        savedAgent();
        // Reuploading runs the parse process. The content becomes the file name, a newline and the
        // text. scene and title come from the outline JSON that the code node builds and the model
        // node wraps in a json block.
        String out = host.run("event reuploadreferdocbtn upload [{\"name\":\"周报.txt\",\"content\":\"本周完成了接口联调\"}]");
        assertTrue(out.contains("referdoccontent_tag = 周报.txt\\n本周完成了接口联调") && out.contains("scene = outline") && out.contains("title = 周报")
                && out.contains("flexwaitoutline.visible = true"), out);
        out = host.run("query gai_process");
        // The copies are expected as process_rg1-0 and process_rg1-2, derived from the number
        // agent_rg1. They are named with the agent name, an underscore and the source process
        // name.
        assertTrue(out.contains("number=process_rg1-0, name=周报生成助手_大纲解析") && out.contains("number=process_rg1-2"), out);
        out = host.run("query gai_agent_report_gen");
        // The agent now references the copied outline-parse and highlight processes instead of
        // process 5000.
        assertTrue(out.contains("outlineparseprocess=#") && out.contains("highlightprocess=#"), out);
        // Saving turns the parsed outline into outline rows, including the nested section under
        // its chapter.
        host.run("op save");
        out = host.run("query gai_agent_report_gen");
        assertTrue(out.contains("outlinetitle=第一章") && out.contains("outlinetitle=第一节"), out);
    }

    @Test
    void aProcessThatKeepsFailingShowsTheServiceIsBusy() {
        // flow=x is not a usable flow, so parsing keeps failing.
        run("data gai_process id=long:5001 number=p_bad name=坏流程 flow=x\ndata gai_param_config number=reportGenParamsConfig value={\"outlineParseProcessId\":5001}");
        savedAgent();
        String out = host.run("event reuploadreferdocbtn upload [\"tmp/周报.docx\"]");
        // The failure shows a busy message and must leave the reference content unset.
        assertTrue(out.contains("文档解析服务繁忙，请稍后再试") && !out.contains("referdoccontent_tag"), out);
    }

    @Test
    void outlineRowsAreAddedAndTooDeepChildrenRefused() {
        // outlineMaxDepth=2 caps the outline at two levels.
        host.run("data gai_param_config number=outlineMaxDepth value=2");
        run("open gai_agent_report_gen\nop newentry entryKey=gai_agent_report_outline\nset outlinetitle 第一章 0\nop newsibling");
        String out = host.run("op newchild");
        // Adding a chapter, a sibling and a child gives 3 rows, and expand reads 0.
        assertTrue(out.contains("gai_agent_report_outline = 3 行") && out.contains("expand = 0"), out);
        host.run("select gai_agent_report_outline 1");
        out = host.run("op newchild");
        // A child under row 1 is refused by the two-level limit, so the row count never reaches 4.
        assertTrue(out.contains("大纲最多支持2级，无法继续新增子级") && !out.contains("4 行"), out);
        // The expand-all operation toggles the label text.
        assertTrue(host.run("op expandalloutline").contains("lbl_expandalloutline.text = 展开大纲"));
    }

    @Test
    void chapterRequirementIsMergedOnOkOnly() {
        run("open gai_agent_report_gen\nop newentry entryKey=gai_agent_report_outline\nset outlinetitle 第一章 0");
        String out = host.run("op outlinecfgop");
        // The requirement dialog is titled with the chapter title from row 0.
        assertTrue(out.contains("第一章 - 大纲内容要求"), out);
        run("set require_tag 写清楚\nset reporeferstrict true");
        out = host.run("click btnok");
        // OK merges the strict flag and the requirement into the row's outlinecfg_tag as JSON.
        assertTrue(out.contains("outlinecfg_tag = {\"reporeferstrict\":true,\"require\":\"写清楚\"}"), out);
        host.run("op indicatorbind");
        // This dialog is closed without OK, so no outlinecfg_tag change may be reported.
        out = host.run("close");
        assertFalse(out.contains("outlinecfg_tag"), out);
    }

    @Test
    void wholeReportSettingsMarkTheLabel() {
        run("open gai_agent_report_gen\nclick outlinecfgall\nset require 全部要求");
        String out = host.run("click btnok");
        // The whole-report settings store datarefer as an empty string when it is not filled. The
        // label gains a check mark once settings exist.
        assertTrue(out.contains("outlineallcfg = {\"require\":\"全部要求\",\"datarefer\":\"\"}") && out.contains("outlinecfgall.text = 内容设置  ✓"), out);
    }

    @Test
    void inputVariablesAreCheckedAndReturned() {
        // Two empty variable rows are added, so the validation order can be walked one error at a
        // time.
        run("open gai_agent_report_gen\nop addvar\nop newentry entryKey=varlist_entryentity\nop newentry entryKey=varlist_entryentity");
        // Checks run in order: empty name, then duplicate names, then an enum type without values.
        // Each set fixes one error before the next OK.
        assertTrue(host.run("click btnok").contains("变量名称不能为空"));
        run("set name city 0\nset name city 1");
        assertTrue(host.run("click btnok").contains("变量名称不允许重复"));
        run("set name day 1\nset type enum 0");
        assertTrue(host.run("click btnok").contains("枚举类型的枚举值不能为空"));
        host.run("set value 北京,上海 0");
        String out = host.run("click btnok");
        // Each variable's control type follows its type: radio for enum and text for string. The
        // list is also pushed to the input_template control.
        assertTrue(out.contains("varlist = [{\"controlType\":\"radio\",\"name\":\"city\",\"type\":\"enum\",\"value\":\"北京,上海\"},{\"controlType\":\"text\",\"name\":\"day\",\"type\":\"string\",\"value\":\"\"}]")
                && out.contains("input_template.data"), out);
        assertTrue(host.run("event input_template saveInputTemplate {\"inputTemplate\":\"查[city]\"}").contains("inputtemplate = 查[city]"));
        // Row 0's control type is changed to checkbox and confirmed. The dialog is then reopened
        // and confirmed again, and the output must show checkbox on city.
        run("op addvar\nset controltype checkbox 0\nclick btnok\nop addvar");
        assertTrue(host.run("click btnok").contains("[{\"controlType\":\"checkbox\",\"name\":\"city\""));
    }

    @Test
    void repositoriesAndTheirLabelFilterAreConfigured() {
        // Both repositories point at the kmdoc entity. K1 also has a picture and a knlcount of 12,
        // which later fill the row.
        run("data bos_entityobject id=kmdoc number=kmdoc name=制度知识\n"
                + "data aikm_knl_manager number=K1 name=制度库 picture=/p/k1.png mode=vector knlcount=12 kmentityid=kmdoc\n"
                + "data aikm_knl_manager number=K2 name=产品库 mode=vector knlcount=3 kmentityid=kmdoc\n"
                + "open gai_agent_report_gen\nop adddsrepo\nop newentry entryKey=universalentry\nclick universalreponumber\nselect 0");
        String out = host.run("click btnok");
        // Picking K1 copies its mode and knlcount into the universal row.
        assertTrue(out.contains("universalrepomode = vector") && out.contains("universalrepocount = 12"), out);
        // A label filter needs an aikm_labelconfig for the repository's entity, and none has been
        // seeded yet.
        assertTrue(host.run("click labelfilter").contains("未找到知识库对应的标签设置，请先在知识库设置标签。"));
        run("data aikm_labelconfig knl=kmdoc\nclick labelfilter\nset filtergridap {filterRow:[{fieldName:\"dept\",compareType:\"=\",value:[{value:\"财务\"}]}]}");
        // The filter grid condition is stored as readable text on the row.
        assertTrue(host.run("click btnok").contains("universalentry[0].labelfilter = dept = 财务"));
        run("op newentry entryKey=universalentry");
        // A new row with no repository cannot open the label filter.
        assertTrue(host.run("click labelfilter").contains("请先选择知识库。"));
        out = host.run("click universalreponumber");
        // The picker now offers only K2, because K1 is already chosen in another row.
        assertTrue(out.contains("1 行") && out.contains("name=产品库") && !out.contains("name=制度库"), out);
        run("close\nset rerank true");
        out = host.run("click btnok");
        // The final config carries the entity number and the rerank flag. The first row's
        // repository name and picture are copied into gai_agent_report_ds.
        assertTrue(out.contains("\"kmEntityNumber\":\"kmdoc\"") && out.contains("\"reRank\":true")
                && out.contains("gai_agent_report_ds[0].dsname = 制度库") && out.contains("dspicture = /p/k1.png"), out);
    }

    @Test
    void deletingARepositoryRowDropsItsOwnConfig() {
        // The two kmManagerId values are the K1 and K2 record ids, in the order the rows were
        // seeded.
        run("data aikm_knl_manager number=K1 name=制度库\ndata aikm_knl_manager number=K2 name=产品库\nopen gai_agent_report_gen\n"
                + "set datasourceconfig_tag {\"repoType\":\"universal\",\"universalRepoConfigs\":[{\"kmManagerId\":3000100001},{\"kmManagerId\":3000100002}]}\nop save\n"
                + "select gai_agent_report_ds 0");
        String out = host.run("op dsrepodeleteentry entryKey=gai_agent_report_ds");
        // Deleting row 0 removes only K1's entry from the datasource config and keeps K2's.
        assertTrue(out.contains("\"kmManagerId\":3000100002") && !out.contains("\"kmManagerId\":3000100001"), out);
    }

    @Test
    void documentStyleIsCheckedStoredAndCleared() {
        host.run("open gai_agent_report_gen");
        // The editor opens with a default style. In the expected text, \\n matches a literal
        // backslash-n in the output, while \t is a real tab character.
        assertTrue(host.run("click customstylebtn").contains("codeeditap.text = {\\n\t\"paragraph\""));
        host.run("set codeeditap \"{bad\"");
        // Text that is not valid JSON is refused on OK.
        assertTrue(host.run("click btnok").contains("JSON格式不正确"));
        host.run("set codeeditap {\"heading1\":{\"fontSize\":20}}");
        String out = host.run("click btnok");
        // Valid JSON is stored as-is in customstyle_tag, and the enable switch becomes visible.
        assertTrue(out.contains("customstyle_tag = {\"heading1\":{\"fontSize\":20}}") && out.contains("enablecustomstyle.visible = true"), out);
        run("click customstylebtn\nclick btnclear");
        out = host.run("click btnok");
        // Clearing empties the tag and hides the switch again. The \n here is the line end right
        // after the empty value.
        assertTrue(out.contains("customstyle_tag = \n") && out.contains("enablecustomstyle.visible = false"), out);
    }

    @Test
    void copyTakesFieldsOutlineAndEntriesAndClonesProcessesOnSave() {
        // The process row gets 3000100001 and is linked as outlineparseprocess. The source also
        // gets a chapter with a child and one start question.
        run("data gai_process number=process_rg-0 name=大纲解析\nopen gai_agent_report_gen\nset name 周报生成助手\nset number agent_rg\n"
                + "op newentry entryKey=gai_agent_report_outline\nset outlinetitle 第一章 0\nop newchild\nset outlinetitle 第一节 1\n"
                + "op newentry entryKey=gai_agent_report_start\nset question 本周做了什么 0\nset outlineparseprocess long:3000100001\nop save\nclose");
        // Takes the first id= number in the query output as the source record's primary key.
        String source = host.run("query gai_agent_report_gen").replaceAll("(?s).*?\\{id=(\\d+).*", "$1");
        String out = host.run("open gai_agent_report_gen iscopy=true sourcepk=long:" + source);
        // The copy receives a freshly generated number and carries over the start questions.
        assertTrue(out.contains("number = GAI_AGENT_REPORT_GEN-") && out.contains("gai_agent_report_start[0].question = 本周做了什么"), out);
        host.run("set name 周报副本");
        out = host.run("op save");
        // On save, the linked process is cloned and named with the new agent name as prefix.
        assertTrue(out.contains("outlineparseprocess = #") && out.contains("周报副本_"), out);
        out = host.run("query gai_agent_report_gen");
        assertTrue(out.contains("name=周报副本") && out.contains("outlinetitle=第一节"), out);
        out = host.run("query gai_process");
        // The clone is numbered from the copy's generated number with a -0 suffix.
        assertTrue(out.contains("name=周报副本_") && out.contains("number=GAI_AGENT_REPORT_GEN-0001-0"), out);
    }

    @Test
    void indicatorTestShowsTheResultOrTheError() {
        // The script sums the amount of every filter row, 3 + 4 = 7. Its last expression, the
        // object, is the result.
        run("open gai_agent_indicator\nset number IND1\nset name 销售额\nset filters_tag [{\"amount\":3},{\"amount\":4}]\n"
                + "set codeeditap \"var t = 0; filter.forEach(function (r) { t += r.amount; }); ({total: t})\"\nop save");
        String out = host.run("op test");
        assertTrue(out.contains("\"name\":\"销售额\"") && out.contains("\"total\":7"), out);
        run("set codeeditap \"nosuch.call()\"\nop save");
        out = host.run("op test");
        // A failing script shows error: true, a traceId and the message naming the unknown
        // identifier.
        assertTrue(out.contains("codeeditapresult.text = error: true\\ntraceId:") && out.contains("nosuch"), out);
    }

    @Test
    void indicatorGroupIsSaved() {
        run("open gai_indicator_group\nset number G1\nset name 销售");
        assertTrue(host.run("op save").contains("save 成功: gai_indicator_group"));
        assertTrue(host.run("query gai_indicator_group").contains("number=G1, name=销售"));
    }

    @Test
    void pptCardShowsTheFileOrTheReason() {
        // Opening without a fileId shows a parameter error instead of the card.
        assertTrue(host.run("open gai_ppt_preview").contains("tips.text = 参数错误：文件ID不能为空"));
        host.run("data gai_file name=周报.pptx fileurl=gai/agent/1/周报.pptx createtime=2026-12-01");
        assertTrue(host.run("open gai_ppt_preview fileId=99").contains("tips.text = 文件不存在"));
        String out = host.run("open gai_ppt_preview fileId=3000100001");
        // createtime is shown to the minute, and the preview control stays hidden for this file.
        assertTrue(out.contains("filename.text = 周报.pptx") && out.contains("createtime.text = 2026-12-01 00:00") && out.contains("preview.visible = false"), out);
        // Download uses the stored fileurl.
        assertTrue(host.run("click download").contains("下载: gai/agent/1/周报.pptx"));
    }

    @Test
    void customHomeSendsItsFilterToTheAgentAndCloseGivesTheSidebarBack() {
        // The assistant config is opened from a list and then through the link on its name, so the
        // gpt_gai chat control exists for the next event.
        run("data gai_gpt_assistant_config number=a1 name=助手 picture=x.png type=B\ndata gai_agent number=ag1 name=事件报告 llm=m\n"
                + "open gai_gpt_assistant_config type=list listform=gai_list_tool\nlink name 0");
        // newChat returns a session id, which is cut out of the output and passed to the custom
        // home.
        String sid = host.run("event gpt_gai newChat {}").replaceAll("(?s).*\"chatSessionId\":\"(\\w+)\".*", "$1");
        // The custom home is opened as a child of the assistant config, with the session, the
        // agent skill 3000100002 and a page id.
        run("open gai_report_gen_custom_home parent=gai_gpt_assistant_config chatSessionId=" + sid
                + " skillId=3000100002 assistantPageId=page2\nset incidenttype ecf01-edt001\nset incidenttime_startdate 2026-01-01\nset incidenttime_enddate 2026-01-31");
        String out = host.run("click btnok");
        // OK sends a streamChat action to the parent's gpt_gai control, carrying the chosen filter
        // and the same session id.
        assertTrue(out.contains("gai_gpt_assistant_config.gpt_gai.data = {\"actionList\":[{\"type\":\"streamChat\"") && out.contains("filter: [{") && out.contains(sid), out);
        out = host.run("click btnclose");
        // Closing tells the parent to switch the sidebar back and cancel the selected skill.
        assertTrue(out.contains("{\"type\":\"changeConfig\",\"data\":{\"switchSide\":true,\"cancelSelectedSkill\":true}}"), out);
    }
}
