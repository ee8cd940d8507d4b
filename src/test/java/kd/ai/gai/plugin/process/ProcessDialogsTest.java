/*
 * Exercises the task-flow designer dialogs through Host commands: the query-field picker that
 * fills a bill-query node, importing flows from uploaded JSON files, bulk suggested questions for
 * processes and agents, the session and global variable dialog that writes into the start node,
 * and saving a template. Tests seed metadata with data commands, open forms, set fields, click
 * buttons and fire events, then assert on the printed output text. Some checks read the model of
 * the current page or, through start(), decode the flow stored on the focused gai_process page.
 */
package kd.ai.gai.plugin.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;
import standin.Pages;

/** The task-flow dialogs: field picker, flow import, suggested questions, variables, templates. */
class ProcessDialogsTest {
    private final Host host = new Host();

    @Test
    void fieldPickerFillsTheBillQueryNode() {
        // The cloud, app and entity rows form the hierarchy shown as the picker's tree nodes.
        host.runAll("data bos_devportal_bizcloud id=AI number=AI name=人工智能云\n"
                + "data bos_devportal_bizapp id=APP1 number=gai name=AI平台 bizcloud=AI\n"
                + "data bos_entityobject id=gai_eg_salesorder number=gai_eg_salesorder name=销售订单 bizappid=APP1");
        String pk = host.run("data gai_process number=P1 flow=" + JsonUtil.toBase64String(JsonUtil.fromJson(
                "{\"paramMode\":\"VARIABLE\",\"maxNodeId\":1,\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"}}", Flow.class)));
        // The data command's output carries the new pk after '#'; it is trimmed before being used
        // to open the form.
        host.run("open gai_process pk=" + pk.substring(pk.indexOf('#') + 1).trim());
        // batchNode adds a query node of type 21 with id 2, links it from the start node and
        // selects it, so the following toolbar item works on that node.
        host.run("event ai_gai_gpt_flow batchNode {\"newNodes\":[{\"id\":2,\"type\":\"21\",\"name\":\"查询\"}],\"copyNodes\":[],"
                + "\"newTransfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2}],\"delNodes\":[],\"delTransfers\":[],\"selectTarget\":2}");
        host.run("set entitynumber gai_eg_salesorder");
        String out = host.run("item toolbar_output addqueryparam");
        assertTrue(out.contains("nodes = [全部[人工智能云[AI平台[销售订单(gai_eg_salesorder)]]]]"), out);
        // Rows 1 and 3 of the field entry map to the bill number and the shop id.
        assertTrue(host.run("select fieldentryentity 1 3").contains("items = [单据编号, 门店.id]"));
        // Searching narrows the visible rows to indexes 3 to 9.
        assertTrue(host.run("set searchap 门店").contains("fieldentryentity.filtered = [3, 4, 5, 6, 7, 8, 9]"));
        out = host.run("click btnok");
        // The picked shop field is stored with its own field key, and the bill number becomes the
        // node's second output.
        assertTrue(out.contains("\"fieldId\":\"shopid.id\",\"fieldKey\":\"fshopid_fid\"") && out.contains("output[1].output_name = number"), out);
        out = host.run("open query_obj_field_sel");
        // With no entity number the picker shows its empty panel in place of the tree.
        assertTrue(out.contains("flexempty.visible = true") && out.contains("flextree.visible = false"), out);
        host.runAll("data bos_entityobject id=gai_eg_product number=gai_eg_product name=商品 bizappid=APP1\n"
                + "data bos_devportal_bizapp id=APP2 number=kdtest name=采购 bizcloud=AI\n"
                + "data bos_entityobject id=kdtest_pm_requireapply number=kdtest_pm_requireapply name=采购申请 bizappid=APP2");
        out = host.run("open query_obj_field_sel entityNumber=gai_eg_product");
        assertTrue(out.contains("nodes = [全部[人工智能云[AI平台[商品(gai_eg_product)]]]]") && out.contains("字段数量：4"), out);
        out = host.run("open query_obj_field_sel entityNumber=kdtest_pm_requireapply");
        // The second app's entity is listed under its own app node, and the tree focus moves to
        // its node key.
        assertTrue(out.contains("[人工智能云[采购[kdtest_pm_requireapply(kdtest_pm_requireapply)") && out.contains("字段数量：2")
                && out.contains("focus = APP2.kdtest_pm_requireapply"), out);
    }

    @Test
    void fieldPickerKeepsFieldsOfOtherEntitiesAndDropsThemWithTheObject() {
        // Fields 1 and 3 of the main entity are picked before the tree switches to the entry
        // entity, so the checks below show how picks from several entities combine.
        host.runAll("data bos_devportal_bizcloud id=AI number=AI name=人工智能云\n"
                + "data bos_devportal_bizapp id=APP1 number=gai name=AI平台 bizcloud=AI\n"
                + "data bos_entityobject id=gai_process number=gai_process name=流程 bizappid=APP1\n"
                + "data bos_entityobject id=gai_eg_salesorder number=gai_eg_salesorder name=销售订单 bizappid=APP1\n"
                + "open query_obj_field_sel entityNumber=gai_process\n"
                + "select fieldentryentity 1 3\n"
                + "node treeviewapmodel APP1.gai_process.entryentity_suggestedask");
        // Picks on the entry entity are added after those kept from the main entity.
        assertTrue(host.run("select fieldentryentity 0 1 2").contains("items = [flow, number, entryentity_suggestedaskid, seq, question]"));
        assertTrue(host.run("select fieldentryentity 2").contains("items = [flow, number, question]"));
        host.run("select fieldentryentity 0 1 2");
        // Clearing the entry selection drops only its fields; flow and number stay.
        assertTrue(host.run("select fieldentryentity").contains("items = [flow, number]"));
        host.run("set entitynumber gai_eg_salesorder");
        String out = host.run("click btnok");
        // Changing the entity number drops every field picked for the old object, so the saved
        // plain field list is empty.
        assertTrue(out.contains("\\\"plainFieldList\\\":[]"), out);
    }

    @Test
    void importFlowsFromFilesSumsAllFiles() {
        // P1 exists before the import, so the increment import must skip it.
        host.run("data gai_process number=P1 name=旧");
        host.run("open gai_process type=list");
        assertTrue(host.run("op importprocess").contains("打开 gai_process_import_dlg"));
        assertTrue(host.run("click btnok").contains("提示: 请先上传文件"));
        // The size is 60000000 bytes, above the 50M limit, so the upload is refused.
        String out = host.run("event file_upload upload [{\"name\":\"big.json\",\"type\":\"json\",\"size\":60000000,\"content\":\"[]\"}]");
        assertTrue(out.contains("file_upload.message = 上传的附件文件大于50M,请重新上传"), out);
        assertTrue(host.run("set importtype cover").contains("labelap.visible = true"));
        host.run("set importtype increment");
        // The two files hold 3 flows in total, and the result counts all of them: 2 imported, 1
        // ignored, and 3 rows in the list.
        host.run("event file_upload upload [{\"name\":\"a.json\",\"type\":\"json\",\"content\":\"[{\\\"number\\\":\\\"P1\\\"},{\\\"number\\\":\\\"P2\\\"}]\"},"
                + "{\"name\":\"b.json\",\"type\":\"json\",\"content\":\"[{\\\"number\\\":\\\"P3\\\"}]\"}]");
        out = host.run("click btnok");
        assertTrue(out.contains("成功导入2条，忽略1条 (任务流编码“P1”已存在，已忽略。") && out.contains("gai_process(列表): 3 行"), out);
        host.run("op importprocess");
        // The content is cut off after the key, so parsing fails and the whole import is reported
        // as failed.
        host.run("event file_upload upload [{\"name\":\"c.json\",\"type\":\"json\",\"content\":\"[{\\\"number\\\"\"}]");
        assertTrue(host.run("click btnok").contains("错误: 导入失败，JSON格式解析错误：expect ':'"));
        // User 2 lacks the import permission, so the dialog never opens.
        host.run("user 2");
        assertTrue(host.run("op importprocess").contains("错误: 无“任务流”的“引入”权限，请联系管理员。"));
    }

    @Test
    void suggestedQuestionsAreNormalisedAndAddedToTheFlow() {
        host.run("data gai_process number=P1 name=流程 entryentity_suggestedask=[{\"question\":\"已有\"}]");
        host.run("open gai_process pk=3000100001");
        assertTrue(host.run("item adv_import_suggest adv_import_suggest").contains("打开 gai_process_imp_suggest"));
        // Blank and whitespace-only lines and the repeated 问一 are dropped, leaving 3 lines.
        String out = host.run("set suggestitems \"问一\\n\\n  \\n问二\\n问一\\n已有\"");
        assertTrue(out.contains("suggestitems_tag = 问一\\n问二\\n已有\\n") && out.contains("lbllines.text = 共3行"), out);
        out = host.run("click btnok");
        assertTrue(out.contains("关闭 gai_process_imp_suggest"), out);
        // The existing question stays first and is not added twice; the new questions follow in
        // input order.
        assertTrue(host.current().getModel().getEntryEntity("entryentity_suggestedask").toString().matches(".*已有.*问一.*问二.*"));
        host.run("item adv_import_suggest adv_import_suggest");
        host.run("set suggestitems 问二");
        // 问二 is already on the flow, so nothing is left to import and the dialog asks for input.
        assertTrue(host.run("click btnok").contains("提示: 请输入要导入的推荐问题"));
        String agent = host.run("data gai_agent number=A1 gai_agent_start=[{\"question\":\"\"},{\"question\":\"旧\"}]").trim();
        host.run("open gai_agent pk=" + agent.substring(agent.indexOf('#') + 1));
        host.run("open gai_process_imp_suggest parent=gai_agent");
        host.run("set suggestitems 新");
        host.run("click btnok");
        DynamicObjectCollection rows = host.current().getModel().getEntryEntity("gai_agent_start");
        // The agent's empty question row does not survive: the entry ends with exactly 旧 and 新.
        assertEquals("旧,新", rows.get(0).getString("question") + "," + rows.get(1).getString("question"));
        assertEquals(2, rows.size());
    }

    private static Start start() {
        // The flow is read from the page focused for gai_process, not from the open dialog, and
        // decoded from its base64 field.
        return JsonUtil.fromBase64String((String) Pages.focus("gai_process").getModel().getValue("flow")).getStart();
    }

    @Test
    void sessionAndGlobalVariablesGoToTheStartNode() {
        host.run("open gai_process");
        assertTrue(host.run("item btn_process_variable btn_process_variable").contains("打开 gai_flow_variable"));
        host.run("op input_newentry");
        // A space in a variable name is rejected.
        assertTrue(host.run("set session_name \"bad name\" 0").contains("提示: 变量名只能包含英文、数字和部分特殊符号（-_）"));
        host.run("set session_name sid 0");
        host.run("op input_newentry");
        // Two session variables of the same node may not share a name.
        assertTrue(host.run("set session_name sid 1").contains("提示: 同节点的变量名不可重复"));
        host.run("set session_name history 1");
        host.run("op global_newentry");
        host.run("set global_name sid 0");
        // Names must be unique across session variables, global variables and input parameters, so
        // the global sid clashes.
        assertTrue(host.run("click btnok").contains("错误: {sid}参数名冲突，会话变量、全局变量及输入节点输入参数名称不可重复。"));
        host.run("set global_name lang 0");
        host.run("set ismultilang true 0");
        // A multi-language global needs a default value before OK is accepted.
        assertTrue(host.run("click btnok").contains("错误: 第1行'默认值'不能为空。"));
        host.run("set global_reference 你好 0");
        assertTrue(host.run("click btnok").contains("关闭 gai_flow_variable"));
        assertEquals(2, start().getParamByGroup("session").size());
        assertTrue(start().getParamByName("session", "history").isPresent());
        ParamDefinition lang = start().getParamByGroup("global").get(0);
        assertEquals("你好", lang.getConstantValue());
        // The global variable is stored as usable in both directions, with its multi-language flag
        // kept as the string "true".
        assertEquals(ParamDirection.BOTH, lang.getDirection());
        assertEquals("true", lang.getCustomProperties().get("ismultilang"));
        host.run("item btn_process_variable btn_process_variable");
        // Reopening the dialog reloads the flag from the saved start node.
        assertEquals(true, host.current().getModel().getValue("ismultilang", 0));
    }

    @Test
    void savingATemplateGivesItAnAvatar() {
        host.run("open gai_process_template");
        host.run("set name 模板甲");
        String out = host.run("item tbmain saveprocess saveprocess");
        // Saving gives the template a PNG data-URL avatar and starts the save handshake by asking
        // the designer for beforeSaveFlow.
        assertTrue(out.contains("avatar = data:image/png;base64,") && out.contains("\"key\":\"beforeSaveFlow\""), out);
        // Answering beforeSaveFlow makes the page request the flow through saveFlow.
        assertTrue(host.run("event ai_gai_gpt_flow beforeSaveFlow \"\"").contains("\"key\":\"saveFlow\""));
        out = host.run("event ai_gai_gpt_flow saveFlow {\"start\":{\"id\":0,\"type\":\"1\"},\"end\":{\"id\":1,\"type\":\"2\"},\"actions\":[],\"transfers\":[]}");
        assertTrue(out.contains("成功: 保存成功。"), out);
        // The avatar is stored with the template row, not only shown on the page.
        assertTrue(host.run("query gai_process_template").contains("avatar=data:image/png;base64,"));
    }
}
