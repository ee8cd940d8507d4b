/*
 * Covers the ER graph pages through the runner. It builds entity schemas from picked fields of
 * business objects and graphize schemes over a saved schema, then covers their schedules,
 * scheduled and manual runs with their logs, deletion, and the query console. salesOrders() seeds
 * the catalog and one order. scheme() builds on it and saves scheme G1, so tests that need a
 * scheme call only scheme(). Ids printed by the runner are read back with id() rather than
 * assumed.
 */
package kd.ai.gai.plugin.ergraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** ER graph: entity schemas, graphize schemes, schedules, runs, logs and the query console, through the runner. */
class ERGraphTest {
    /**
     * The sales order root carries id, bizdate and an FK shopid whose referenced shop has id and
     * name. A scheme derives its MainEntity and FK entity rows from this.
     */
    private static final String SCHEMA_TAG = "{\"id\":1,\"aggregateRoot\":{\"name\":\"gai_eg_salesorder\",\"title\":\"销售订单\",\"attributes\":["
            + "{\"name\":\"id\",\"dataType\":\"Number\"},{\"name\":\"bizdate\",\"dataType\":\"Date\"},"
            + "{\"name\":\"shopid\",\"title\":\"门店\",\"dataType\":\"FK\",\"refEntity\":{\"name\":\"gai_eg_shop\",\"title\":\"门店\","
            + "\"attributes\":[{\"name\":\"id\",\"dataType\":\"Number\"},{\"name\":\"name\",\"dataType\":\"String\"}]}}]}}";
    private final Host host = new Host();

    /** The business object catalog and a sales order of one shop. */
    private void salesOrders() {
        // The catalog rows carry explicit ids and take no generated number. The shop therefore
        // gets 3000100001, which the order's shopid points at, and the order gets 3000100002.
        host.runAll("data bos_devportal_bizcloud id=AI number=AI name=人工智能云\n"
                + "data bos_devportal_bizapp id=APP1 number=gai name=AI平台 bizcloud=AI\n"
                + "data bos_entityobject id=gai_eg_salesorder number=gai_eg_salesorder name=销售订单 bizappid=APP1\n"
                + "data gai_eg_shop name=一号店\n"
                + "data gai_eg_salesorder number=SO1 bizdate=\"2024-01-02 10:00:00\" shopid=long:3000100001 qty=2");
    }

    private static String id(String out, String entity) {
        // This matches "<entity> #<digits>" as printed for a new or saved row. The test fails with
        // the whole output when there is no match.
        Matcher m = Pattern.compile(entity + " #(\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** A saved graphize scheme G1 over a saved schema, its main entity configured with an increment field. */
    private String scheme() {
        salesOrders();
        String schema = id(host.run("data gai_ergraph_entity_schema number=S1 name=订单图谱 schema_tag=" + SCHEMA_TAG), "gai_ergraph_entity_schema");
        // Row 0 of the entity tree is the main entity. Its config dialog sets bizdate as the
        // increment field before the scheme is saved.
        host.runAll("open gai_eg_graphize_schema\nset number G1\nset schema long:" + schema + "\nselect entity_treeentryentity 0\n"
                + "op entityconfig\nset incfield bizdate\nclick btnok");
        return id(host.run("op save"), "gai_eg_graphize_schema");
    }

    @Test
    void entitySchemaFromPickedFields() {
        salesOrders();
        // newentry adds a tree row, and clicking entity opens the business object lookup, whose
        // row 0 is the sales order.
        host.runAll("open gai_ergraph_entity_schema\nop newentry entryKey=entity_treeentryentity\nclick entity\nselect 0");
        assertTrue(host.run("click btnok").contains("mainentity = #gai_eg_salesorder 销售订单"));
        String out = host.run("op selectfield");
        // The field picker tree nests the object under all, then cloud, then app, following the
        // seeded catalog.
        assertTrue(out.contains("nodes = [全部[人工智能云[AI平台[销售订单(gai_eg_salesorder)]]]]"), out);
        // Confirming with no field picked is refused.
        assertTrue(host.run("click btnok").contains("提示: 至少选择一个字段。"));
        host.run("select fieldentryentity 1 3");
        // A select with no rows clears the pick, so the selection is replaced on each select and
        // not added to.
        assertTrue(host.run("select fieldentryentity").contains("items = []"));
        assertTrue(host.run("select fieldentryentity 1 3 4").contains("items = [单据编号, 门店.id, 门店.名称]"));
        out = host.run("click btnok");
        assertTrue(out.contains("{\"dataType\":\"String\",\"name\":\"number\",\"title\":\"单据编号\"}"), out);
        assertTrue(out.contains("\"dataType\":\"FK\",\"name\":\"shopid\",\"refEntity\":{\"name\":\"gai_eg_shop\""), out);
        // Besides the picked fields, the schema gets an id field titled with the entity name
        // followed by id.
        assertTrue(out.contains("\"dataType\":\"Number\",\"name\":\"id\",\"title\":\"销售订单id\""), out);
        out = host.run("item fieldtabap tabdatapreview");
        // Preview columns are named f plus the field name, and FK subfields f plus field,
        // underscore, f plus subfield; for example, the shop name becomes fshopid_fname.
        assertTrue(out.contains("rows = [{rk=0, seq=1, gai_eg_salesorder_id=3000100002, fnumber=SO1, fshopid_fid=3000100001, fshopid_fname=一号店}]"), out);
        // Picking only row 1 in a second round drops the shop fields, so the saved schema has no
        // shopid.
        host.runAll("page gai_ergraph_entity_schema\nitem fieldtabap schemapreview\nop selectfield\nselect fieldentryentity 1\nclick btnok");
        String schema = id(host.run("op save"), "gai_ergraph_entity_schema");
        assertFalse(host.run("query gai_ergraph_entity_schema").contains("\"name\":\"shopid\""));
        assertTrue(host.run("op copyschemaid").contains("copyLocal {\"data\":{\"content\":\"" + schema + "\"}"));
        // User 2 has no view right on the object, so the preview is refused.
        host.run("user 2");
        assertTrue(host.run("item fieldtabap tabdatapreview").contains("错误: 您没有该业务对象的查看权限，无法预览数据"));
    }

    @Test
    void graphizeSchemeConfiguresMainEntity() {
        scheme();
        String out = host.run("query gai_eg_graphize_schema");
        // Only the main entity is marked isconfig; the FK shop entity is listed without it.
        assertTrue(out.contains("entity=gai_eg_salesorder, entitytitle=销售订单, entitytype=MainEntity, isconfig=true"), out);
        assertTrue(out.contains("entity=gai_eg_shop, entitytitle=门店, entitytype=FK"), out);
        // The saved config JSON keeps incField, and the scheme names a pk temp table with the
        // tk_eg_pk_ prefix.
        assertTrue(out.contains("\"incField\":\"bizdate\"") && out.contains("pktemptable=tk_eg_pk_"), out);
        // Opening the filter config on its own, with no entity, is refused.
        assertTrue(host.run("open gai_eg_entity_filter_cfg").contains("提示: 实体标识不能为空"));
    }

    @Test
    void scheduledGraphizationRunsThePlan() {
        scheme();
        host.run("set enableschedule true");
        // The cron runs at 01:00 every day; its fields are seconds, minutes, hours, day of month,
        // month and day of week.
        host.runAll("op editschedule\nset effectivetime \"2024-01-01 00:00:00\"\nset invalidtime \"2030-01-01 00:00:00\"\nset cron \"0 0 1 * * ?\"");
        String out = host.run("click btnok");
        assertTrue(out.contains("成功: 定时任务创建成功") && out.contains("gai_eg_graphize_schema.cron = 0 0 1 * * ?"), out);
        host.run("op save");
        // plan runs the scheduled plan of scheme G1 at once.
        out = host.run("plan G1");
        assertTrue(out.contains("任务完成"), out);
        out = host.run("query gai_eg_graphize_log");
        // One order and one shop give two nodes and one edge. The main entity's incvalue records
        // the order's bizdate.
        assertTrue(out.contains("triggertype=SCHEDULE, status=success") && out.contains("nodecount=2, edgecount=1"), out);
        assertTrue(out.contains("entity=gai_eg_salesorder, entitytitle=销售订单, entitytype=MainEntity, count=1, incvalue=2024-01-02 10:00:00"), out);
    }

    @Test
    void enablingScheduleNeedsASavedScheme() {
        salesOrders();
        host.run("open gai_eg_graphize_schema");
        String out = host.run("set enableschedule true");
        // On an unsaved scheme the change is refused and the field is not set.
        assertTrue(out.contains("提示: 请先保存") && !out.contains("enableschedule = true"), out);
    }

    @Test
    void manualRunIsLoggedAndCleared() throws InterruptedException {
        scheme();
        assertTrue(host.run("op manualexecute").contains("成功: 手动触发成功"));
        String out = "";
        // The manual run finishes in the background, so the log is polled up to 50 times at 100
        // ms, five seconds in all.
        for (int i = 0; i < 50 && !out.contains("MANUAL"); i++) {
            Thread.sleep(100);
            out = host.run("query gai_eg_graphize_log");
        }
        assertTrue(out.contains("triggertype=MANUAL, status=success"), out);
        out = host.run("op executelog");
        assertTrue(out.contains("gai_eg_graphize_log(列表): 1 行"), out);
        out = host.run("link status 0");
        // Opening a log from its status expands the entity tree and leaves row 1's incvalue not
        // editable.
        assertTrue(out.contains("logentity_treeentryentity.expand = 0") && out.contains("incvalue[1].enable = false"), out);
        host.run("page gai_eg_graphize_schema");
        assertTrue(host.run("op ungraphizewithdict").contains("成功: 成功触发清除任务"));
    }

    @Test
    void deletedSchemeDropsTempTableAndPlan() {
        scheme();
        // This keeps the word after pktemptable= from the query dump.
        String table = host.run("query gai_eg_graphize_schema").replaceAll("(?s).*pktemptable=(\\w+).*", "$1");
        // A schedule is created without a cron so that deletion has a plan to drop.
        host.runAll("op editschedule\nset effectivetime \"2024-01-01 00:00:00\"\nset invalidtime \"2030-01-01 00:00:00\"\nclick btnok");
        host.runAll("open gai_eg_graphize_schema type=list\nselect 0");
        host.run("op delete");
        assertEquals("", host.run("query sch_schedule"));
        // The table name is upper-cased because INFORMATION_SCHEMA stores unquoted table names in
        // upper case; the count must be zero after the delete.
        assertEquals(0L, ((Number) Store.rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?", table.toUpperCase()).get(0)[0]).longValue());
    }

    @Test
    void queryConsoleRunsTheNamedAction() {
        salesOrders();
        String schema = id(host.run("data gai_ergraph_entity_schema number=S1 schema_tag=" + SCHEMA_TAG), "gai_ergraph_entity_schema");
        host.run("open gai_eg_graphize_query");
        // The class name is checked first and the schema second.
        assertTrue(host.run("click execbtn").contains("提示: 类名不允许为空"));
        host.runAll("set classname kd.ai.gai.plugin.gptaction.JsonParserAction\nset action parse\nset scriptedit \"订单数量\"");
        assertTrue(host.run("click execbtn").contains("提示: 请先选择实体图谱"));
        // Rows 0 and 1 hold the variables json and path. The parse action reads $.qty from the
        // JSON and outputs 2.
        host.runAll("set schema long:" + schema + "\nop newentry entryKey=var_entryentity\nset varname json 0\nset varvalue {\"qty\":2} 0\n"
                + "op newentry entryKey=var_entryentity\nset varname path 1\nset varvalue $.qty 1");
        String out = host.run("click execbtn");
        // The result is pretty-printed JSON with the output and a trace id.
        assertTrue(out.contains("resultedit.text = {\\n\t\"output\":\"2\",\\n\t\"traceId\":\"trace_"), out);
        assertFalse(out.contains("错误"), out);
    }
}
