package kd.ai.gai.plugin.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;

/** The task-flow dialogs: field picker, flow import, suggested questions, variables, templates. */
class ProcessDialogsTest {
    private final Host host = new Host();

    @Test
    void fieldPickerReturnsPickedFieldsOfTheEntity() {
        host.runAll("data bos_devportal_bizcloud id=AI number=AI name=人工智能云\n"
                + "data bos_devportal_bizapp id=APP1 number=gai name=AI平台 bizcloud=AI\n"
                + "data bos_entityobject id=gai_eg_salesorder number=gai_eg_salesorder name=销售订单 bizappid=APP1");
        String out = host.run("open query_obj_field_sel entityNumber=gai_eg_salesorder");
        assertTrue(out.contains("nodes = [全部[人工智能云[AI平台[销售订单(gai_eg_salesorder)]]]]"), out);
        assertTrue(host.run("select fieldentryentity 1 3").contains("items = [单据编号, 门店.id]"));
        assertTrue(host.run("set searchap 门店").contains("fieldentryentity.filtered = [3, 4, 5, 6, 7, 8, 9]"));
        out = host.run("click btnok");
        assertTrue(out.contains("\"entityNumber\":\"gai_eg_salesorder\"") && out.contains("\\\"fieldId\\\":\\\"shopid.id\\\",\\\"fieldKey\\\":\\\"fshopid_fid\\\""), out);
        out = host.run("open query_obj_field_sel");
        assertTrue(out.contains("flexempty.visible = true") && out.contains("flextree.visible = false"), out);
    }

    @Test
    void importFlowsFromFilesSumsAllFiles() {
        host.run("data gai_process number=P1 name=旧");
        host.run("open gai_process type=list");
        assertTrue(host.run("op importprocess").contains("打开 gai_process_import_dlg"));
        assertTrue(host.run("click btnok").contains("提示: 请先上传文件"));
        String out = host.run("event file_upload upload [{\"name\":\"big.json\",\"type\":\"json\",\"size\":60000000,\"content\":\"[]\"}]");
        assertTrue(out.contains("file_upload.message = 上传的附件文件大于50M,请重新上传"), out);
        assertTrue(host.run("set importtype cover").contains("labelap.visible = true"));
        host.run("set importtype increment");
        host.run("event file_upload upload [{\"name\":\"a.json\",\"type\":\"json\",\"content\":\"[{\\\"number\\\":\\\"P1\\\"},{\\\"number\\\":\\\"P2\\\"}]\"},"
                + "{\"name\":\"b.json\",\"type\":\"json\",\"content\":\"[{\\\"number\\\":\\\"P3\\\"}]\"}]");
        out = host.run("click btnok");
        assertTrue(out.contains("成功导入2条，忽略1条 (任务流编码“P1”已存在，已忽略。") && out.contains("gai_process(列表): 3 行"), out);
        host.run("op importprocess");
        host.run("event file_upload upload [{\"name\":\"c.json\",\"type\":\"json\",\"content\":\"[{\\\"number\\\"\"}]");
        assertTrue(host.run("click btnok").contains("错误: 导入失败，JSON格式解析错误：expect ':'"));
        host.run("user 2");
        assertTrue(host.run("op importprocess").contains("错误: 无“任务流”的“引入”权限，请联系管理员。"));
    }

    @Test
    void suggestedQuestionsAreNormalisedAndAddedToTheFlow() {
        host.run("data gai_process number=P1 name=流程 entryentity_suggestedask=[{\"question\":\"已有\"}]");
        host.run("open gai_process pk=100001");
        host.run("open gai_process_imp_suggest parent=gai_process");
        String out = host.run("set suggestitems \"问一\n\n  \n问二\n问一\n已有\"");
        assertTrue(out.contains("suggestitems_tag = 问一\\n问二\\n已有\\n") && out.contains("lbllines.text = 共3行"), out);
        out = host.run("click btnok");
        assertTrue(out.contains("关闭 gai_process_imp_suggest"), out);
        assertTrue(host.current().getModel().getEntryEntity("entryentity_suggestedask").toString().matches(".*已有.*问一.*问二.*"));
        host.run("open gai_process_imp_suggest parent=gai_process");
        host.run("set suggestitems 问二");
        assertTrue(host.run("click btnok").contains("提示: 请输入要导入的推荐问题"));
        String agent = host.run("data gai_agent number=A1 gai_agent_start=[{\"question\":\"\"},{\"question\":\"旧\"}]").trim();
        host.run("open gai_agent pk=" + agent.substring(agent.indexOf('#') + 1));
        host.run("open gai_process_imp_suggest parent=gai_agent");
        host.run("set suggestitems 新");
        host.run("click btnok");
        DynamicObjectCollection rows = host.current().getModel().getEntryEntity("gai_agent_start");
        assertEquals("旧,新", rows.get(0).getString("question") + "," + rows.get(1).getString("question"));
        assertEquals(2, rows.size());
    }
}
