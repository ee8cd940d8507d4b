/*
 * Exercises the list pages of task flows and templates through Host commands: upgrading and
 * rolling back legacy flows, export, delete rules, the id-filtered list and creating flows from
 * templates. Records are seeded with data commands, and their flow field holds base64 text written
 * by JsonUtil. flowOf decodes that field again, so assertions work on Flow objects. Each list
 * action follows a select command and acts on the rows selected at that moment.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** The task-flow list and the template list: upgrade, export, delete, list extras, flows from templates. */
class ProcessListTest {
    /**
     * A PROPERTY-mode flow: the end maps answer to the output reply of action 2 through
     * inParamMap, and the action declares reply in its outputVarList. Upgrading converts this into
     * VARIABLE-mode params.
     */
    private static final String LEGACY = "{\"paramMode\":\"PROPERTY\",\"start\":{\"id\":0,\"type\":\"1\"},"
            + "\"end\":{\"id\":1,\"type\":\"2\",\"inParamMap\":[{\"inVarName\":\"answer\",\"outNodeId\":2,\"outVarName\":\"reply\"}]},"
            + "\"actions\":[{\"id\":2,\"type\":\"3\",\"promptTemplateContent\":{\"outputVarList\":[{\"name\":\"reply\",\"type\":\"String\"}]}}]}";
    private final Host host = new Host();

    /**
     * The JSON goes through Flow and back, so the stored text is exactly what JsonUtil writes. The
     * export test compares against this form.
     */
    private static String base64(String json) {
        return JsonUtil.toBase64String(JsonUtil.fromJson(json, Flow.class));
    }

    private static Flow flowOf(long id) {
        // Loads one gai_process record by id and decodes its flow field.
        return JsonUtil.fromBase64String(BusinessDataServiceHelper.loadSingle(id, "gai_process").getString("flow"));
    }

    @Test
    void upgradeLegacyFlowAndRollBack() {
        host.run("data gai_process number=P1 flow=" + base64(LEGACY));
        // P2 is already in VARIABLE mode, so it has no upgrade data to roll back.
        host.run("data gai_process number=P2 flow=" + base64("{\"paramMode\":\"VARIABLE\"}"));
        host.run("open gai_process type=list");
        host.run("select 0");
        assertTrue(host.run("item tbmain update").contains("升级成功"));
        // After the upgrade, the declared output reply becomes the action's first output param,
        // and the end's first output references 2.reply. The start gains system.user_input as its
        // first output.
        Flow flow = flowOf(3000100001L);
        assertEquals("VARIABLE", flow.getParamMode());
        assertEquals("reply", flow.getActions().get(0).getOutputParams().get(0).getName());
        assertEquals("2.reply", flow.getEnd().getOutputParams().get(0).getReferencePath().getFullPath());
        assertTrue(flow.getStart().getOutputParams().get(0).getName().equals("system.user_input"));
        // Repeating each action is refused: the flow is already new after the upgrade, and no
        // longer new after the rollback.
        assertTrue(host.run("item tbmain update").contains("已是新版任务流， 无需升级"));
        assertTrue(host.run("item tbmain rollback").contains("恢复成功"));
        assertEquals("PROPERTY", flowOf(3000100001L).getParamMode());
        assertTrue(host.run("item tbmain rollback").contains("非新版任务流， 无需恢复"));
        host.run("select 1");
        assertTrue(host.run("item tbmain rollback").contains("无升级过程数据， 无法恢复， 请确认是否为升级任务流"));
        // Upgrade needs exactly one selected row, so selecting two is refused.
        host.run("select 0 1");
        assertTrue(host.run("item tbmain update").contains("请选中一行任务流执行升级"));
    }

    @Test
    void exportWritesTheSelectedFlowsToAFile() throws IOException {
        host.run("data gai_process number=P1 name=流程一 flow=" + base64(LEGACY));
        host.run("open gai_process type=list");
        host.run("select 0");
        String out = host.run("op exportprocess");
        // The export reply ends with a temp-file URL, read back here through the common temp file
        // cache.
        String url = out.substring(out.indexOf("http")).trim();
        JSONArray exported = JSONArray.parseArray(IOUtils.toString(
                CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url), StandardCharsets.UTF_8));
        assertEquals("P1", exported.getJSONObject(0).getString("number"));
        // The name is exported as a localized object keyed by language, while the flow text is
        // exported unchanged.
        assertEquals("流程一", exported.getJSONObject(0).getJSONObject("name").getString("zh_CN"));
        assertEquals(base64(LEGACY), exported.getJSONObject(0).getString("flow"));
    }

    @Test
    void deleteRefusesPresetFlowsAndTemplates() {
        // R has a fixed id and the name 报告生成. Deleting it is refused with a message naming it.
        host.run("data gai_process id=long:2464051778581195776 number=R name=报告生成");
        host.run("data gai_operation id=long:50 masterid=long:50");
        // The preset flow's action 2 refers to operation 50, which must still exist after the
        // refused delete.
        host.run("data gai_process number=P name=预置 ispreset=true flow=" + base64("{\"actions\":[{\"id\":2,\"type\":\"4\",\"actionId\":50}]}"));
        host.run("data gai_process number=Q name=普通");
        host.run("data gai_refrence_relation refformid=gai_tool refid=long:7 srcformid=gai_process srcid=long:3000100001");
        host.run("data gai_refrence_relation refformid=gai_tool refid=long:8 srcformid=gai_process srcid=long:3000100002");
        host.run("open gai_process type=list");
        host.run("select 2");
        assertTrue(host.run("op delete").contains("AI报告生成预置任务流不允许删除：报告生成"));
        host.run("select 0");
        assertTrue(host.run("op delete").contains("预置任务流不允许删除。"));
        assertTrue(host.run("query gai_operation").contains("{id=50, masterid=50}"));
        host.run("select 1");
        // The reply to deleting the plain flow contains 2 行.
        assertTrue(host.run("op delete").contains("2 行"));
        String out = host.run("query gai_refrence_relation");
        // Only the relation row with refid 8 is gone, while the row with refid 7 stays.
        assertTrue(out.contains("refid=7, srcformid=gai_process, srcid=3000100001") && !out.contains("refid=8"), out);
        host.run("data gai_process_template number=T name=模板 ispreset=true");
        host.run("open gai_process_template type=list");
        host.run("select 0");
        // Preset templates are refused with their own message.
        assertTrue(host.run("op delete").contains("预置任务流模板不允许删除。"));
    }

    @Test
    void listFiltersByIdsOpensSkillsAndNewOldFlows() {
        host.run("data gai_process id=long:3000000000 number=A name=甲");
        host.run("data gai_process id=long:3000000001 number=B name=乙");
        host.run("data gai_skill skillid=long:3000000001");
        // The ids parameter limits the list to the given record, so only 乙 is shown.
        String out = host.run("open gai_process type=list ids=[3000000001]");
        assertTrue(out.contains("1 行") && out.contains("name=乙"), out);
        out = host.run("link name 0");
        // The name link opens the record in view status in a new main tab.
        assertTrue(out.contains("打开 gai_process [page2] MainNewTabPage VIEW pk=3000000001"), out);
        host.run("page bos_list");
        out = host.run("op new_old");
        // new_old adds a new record with new_old_flow set to true.
        assertTrue(out.contains("ADDNEW {\"new_old_flow\":true}"), out);
    }

    @Test
    void newFlowFromTemplate() {
        host.run("data gai_process_template number=T1 name=模板一 ispreset=true flow=" + base64("{\"id\":5}"));
        host.run("data gai_process_template number=T2 name=模板二");
        host.run("open gai_process_template type=list");
        // Each template in the list is given an avatar as a PNG data URL.
        assertTrue(host.run("query gai_process_template").contains("avatar=data:image/png;base64,"));
        assertTrue(host.run("item toolbarap usetemplate").contains("请选择要执行的数据。"));
        host.run("select 0 1");
        // usetemplate needs exactly one row selected: it refuses none, and it refuses two.
        assertTrue(host.run("item toolbarap usetemplate").contains("请勾选单条数据。"));
        host.run("select 0");
        assertTrue(host.run("item toolbarap usetemplate").contains("打开 gai_process [page2] MainNewTabPage EDIT pk=3000100003"));
        DynamicObject process = BusinessDataServiceHelper.loadSingle(3000100003L, "gai_process");
        assertEquals("模板一", process.getString("name"));
        // The copy takes the template's name, is not preset and is enabled with "1".
        assertTrue(!process.getBoolean("ispreset") && "1".equals(process.getString("enable")));
        // The copied flow's id is set to the new record's own id rather than the template's 5.
        assertEquals(3000100003L, flowOf(3000100003L).getId());
    }
}
