/*
 * Exercises the data migration export through the runner. Export groups, objects and fields are
 * seeded as rows. Records are picked on the gai_export pages or in the gai_export_wizard, and
 * completing either one writes a zip to the attachment file service. The zip path is read from the
 * printed output, and unzip() and firstInsert() then check the packaged scripts and gai.xml. Ids
 * follow creation order from 3000100001, and both the asserted ids and the long: references in the
 * seed commands depend on the helpers' fixed row order.
 */
package kd.ai.gai.plugin.export;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import standin.Host;

/** Data-migration packages of the platform's records, driven through the runner. */
class ExportTest {
    private final Host host = new Host();

    /** The entries of a zip and their texts. */
    private static Map<String, String> unzip(InputStream in) throws IOException {
        // A LinkedHashMap keeps the entries in zip order.
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // getNextEntry moves to the next entry, and transferTo stops at that entry's end, so
            // each text holds one file.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                // Every entry is decoded as UTF-8 text.
                files.put(e.getName(), out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        return files;
    }

    /** An org and a user export field. */
    private void fields() {
        // orgid becomes 3000100001 and users becomes 3000100002.
        host.run("data gai_export_fields number=orgid name=组织 fieldname=使用组织 fieldtype=org_field index=int:1");
        host.run("data gai_export_fields number=users name=人员 fieldname=人员 fieldtype=user_field index=int:2");
    }

    /** Two export fields; group 01 (#3000100003) whose main export object (#3000100004) is the export fields' entity. */
    private void group() {
        host.run("data gai_export_fields number=orgid name=组织 fieldname=使用组织 fieldtype=org_field index=int:1");
        host.run("data gai_export_fields number=nulls name=置空 fieldname=置空 fieldtype=set_null index=int:2");
        // The group (3000100003) names its main object 3000100004 before that option row exists;
        // the option then points back at the group.
        host.run("data gai_export_treegroup number=01 name=分组 isleaf=true longnumber=01 status=C mainobject=long:3000100004");
        host.run("data gai_export_options number=o1 name=导出字段 tablename=gai_export_fields exportmode=entity ismain=true status=C group=long:3000100003");
    }

    @Test
    void exportPackageFromTheGroupTree() throws IOException {
        group();
        String out = host.run("open gai_export");
        // Opening the page shows the group tree and opens the main object's list in
        // gai_export_listf7.
        assertTrue(out.contains("tvtargets.nodes = [分组]") && out.contains("打开 gai_export_fields(列表)"), out);
        host.run("page gai_export_listf7");
        out = host.run("select 0 1");
        // Both picked ids are stored comma separated on target row 0.
        assertTrue(out.contains("targetentry[0].selectids_tag = 3000100001,3000100002"), out);
        // Three nexts reach the file page, where the folder and file name are set.
        host.runAll("page gai_export\nclick btnnext\nclick btnnext\nclick btnnext\nset txtdir exp\nset txtfile a.zip");
        out = host.run("click btnnext");
        // The summary page lists the ids and a count for each object.
        assertTrue(out.contains("<p>导出字段: 3000100001,3000100002; 共计:2</p>"), out);
        out = host.run("click btncomplete");
        assertTrue(out.contains("下载: ") && out.contains("关闭 gai_export"), out);
        // The task is 3000100005, the next id after group()'s four rows, and its id names the
        // file's folder.
        String path = "/gai_export_task/exportfile/3000100005/a.zip";
        assertTrue(host.run("query gai_export_task").contains("exportfile=" + path));
        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(path));
        // The script name carries the object, the table, version 7.0 and a number, so a pattern is
        // matched and the first hit is taken.
        String sql = zip.entrySet().stream().filter(e -> e.getKey().matches("exp/preinsdata/dev_gai_export_fields_t_gai_export_fields_7.0_\\d+\\.sql"))
                .findFirst().get().getValue();
        // With the default export type, every row is first deleted by FID and then inserted.
        assertTrue(sql.contains("DELETE FROM t_gai_export_fields WHERE FID = 3000100001;")
                && sql.contains("'orgid'") && sql.contains("'nulls'"), sql);
        // A script for the t_gai_export_fields_l table is packed as well.
        assertTrue(zip.keySet().stream().anyMatch(n -> n.contains("t_gai_export_fields_l")), zip.keySet().toString());
        // gai.xml lists the scripts under preinsdata as KSQL with a ; separator and the aidb
        // route.
        assertTrue(zip.get("exp/gai.xml").contains("<SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"aidb\">preinsdata/"), zip.toString());
    }

    /** The columns and values of the first INSERT of a script. */
    private static Map<String, String> firstInsert(String sql) {
        // The lazy value group stops at the first "); " so only the first row is read.
        Matcher m = Pattern.compile("INSERT INTO \\w+\\(([^)]*)\\) VALUES \\((.*?)\\); ").matcher(sql);
        assertTrue(m.find(), sql);
        String[] cols = m.group(1).split(",");
        // Values are split on commas, so this works only for rows whose values hold no comma.
        String[] values = m.group(2).split(",");
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < cols.length; i++) {
            row.put(cols[i], values[i]);
        }
        return row;
    }

    @Test
    void valuesReplaceAndNullFieldsOfTheExportedRows() throws IOException {
        // users is 3000100001, nulls 3000100002, the profile 3000100003, the group 3000100004 and
        // the option 3000100005.
        host.run("data gai_export_fields number=users name=人员 fieldname=人员 fieldtype=user_field index=int:1");
        host.run("data gai_export_fields number=nulls name=置空 fieldname=置空 fieldtype=set_null index=int:2");
        host.run("data gai_export_userprofile user=long:5 exporttimes=int:3 showreadme=true lastexporttime=\"2026-01-02 03:04:05\"");
        host.run("data gai_export_treegroup number=01 name=画像 isleaf=true longnumber=01 status=C mainobject=long:3000100005");
        host.run("data gai_export_options number=o1 tablename=gai_export_userprofile ismain=true status=C group=long:3000100004");
        // barsync loads the option's entry rows, and fieldnames on rows 0 and 1 tie the user and
        // exporttimes columns to export fields.
        host.runAll("open gai_export_options pk=3000100005\nitem advcontoolbarap barsync\nset fieldnames user 0\nset fieldnames exporttimes 1\nop save");
        // Replace row 0 is selected on the second page, and the next line gives it the value 7.
        host.runAll("open gai_export\npage gai_export_listf7\nselect 0\npage gai_export\nclick btnnext\nclick btnnext\nset selected2 true 0");
        host.runAll("set fieldvalue 7 0\nclick btnnext\nset txtdir exp\nset txtfile c.zip\nclick btnnext");
        String out = host.run("click btncomplete");
        // The path runs from after path= to the end of c.zip.
        String path = out.substring(out.indexOf("path=") + 5, out.indexOf("c.zip") + 5);
        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(path));
        String sql = zip.entrySet().stream().filter(e -> e.getKey().contains("_t_gai_export_userprofile_")).findFirst().get().getValue();
        Map<String, String> row = firstInsert(sql);
        // FUSERID takes the replace value 7, and FEXPORTTIMES is written as 0 instead of the
        // stored 3. The boolean is quoted as '1', and the timestamp uses the KSQL {ts'...'} form
        // with two spaces between date and time.
        assertTrue("7".equals(row.get("FUSERID")) && "0".equals(row.get("FEXPORTTIMES")) && "'1'".equals(row.get("FSHOWREADME"))
                && "{ts'2026-01-02  03:04:05'}".equals(row.get("FLASTEXPORTTIME")), sql);
    }

    @Test
    void pagesCheckTheirInputBeforeMovingOn() {
        group();
        // The second next, leaving the selection page, is refused while no data is picked.
        host.runAll("open gai_export\npage gai_export\nclick btnnext");
        assertTrue(host.run("click btnnext").contains("错误: 请至少为导出的一项实体/数据表选择数据。"));
        host.runAll("page gai_export_listf7\nselect 0 1\npage gai_export\nclick btnnext\nset selected2 true 0");
        // A replace row that is selected but has no value is refused, naming the field.
        assertTrue(host.run("click btnnext").contains("错误: 请为字段[使用组织]设置替换值。"));
        host.runAll("set fieldvalue 1 0\nclick btnnext\nset txtversion 7.x");
        // The file page checks one rule at a time: the version format, a path with an empty
        // segment, and a name that does not end in lower-case .zip.
        assertTrue(host.run("click btnnext").contains("错误: 版本号格式不正确"));
        host.run("set txtversion 7.0.1");
        host.run("set txtdir a//b");
        assertTrue(host.run("click btnnext").contains("错误: 导出路径格式不正确"));
        host.runAll("set txtdir exp\nset txtfile a.ZIP");
        assertTrue(host.run("click btnnext").contains("错误: 文件名必须以.zip结尾。"));
        host.run("set txtfile a.zip");
        // The summary shows the replace field and its value.
        assertTrue(host.run("click btnnext").contains("<p>使用组织:1</p>"));
        // Next on the last page reports an error.
        assertTrue(host.run("click btnnext").contains("错误: 已经是最后一个页签"));
        // These 99 rows and the two from group() make 101, so selecting rows 0 to 100 is one over
        // the limit of 100.
        for (int i = 0; i < 99; i++) {
            host.run("data gai_export_fields number=f" + i + " fieldtype=long_field");
        }
        String rows = IntStream.rangeClosed(0, 100).mapToObj(String::valueOf).collect(Collectors.joining(" "));
        // Going back three pages and choosing group node 3000100003 reopens its list for a new
        // selection.
        host.runAll("click btnprevious\nclick btnprevious\nclick btnprevious\nnode tvtargets 3000100003\nselect " + rows + "\npage gai_export");
        String out = host.run("click btnnext");
        assertTrue(out.contains("错误: 为实体/数据表gai_export_fields选择数据超过100行"), out);
    }

    @Test
    void autoAppendAddsBasedataAndFlowDependencies() {
        // The user is 3000100001 and the profile 3000100002 points at it. The tool is 3000100003,
        // and the process 3000100004 has a flow whose ToolAction names that tool.
        host.run("data bos_user number=u1 name=甲");
        host.run("data gai_export_userprofile user=long:3000100001");
        host.run("data gai_tool number=t1 name=工具");
        host.run("data gai_process flow=" + Base64.getEncoder().encodeToString(
                "{\"actions\":[{\"type\":\"kd.ai.gai.core.engine.flow.ToolAction\",\"properties\":{\"toolId\":3000100003}}]}".getBytes(StandardCharsets.UTF_8)));
        String[] targets = {"gai_export_userprofile", "bos_user", "gai_process", "gai_tool"};
        // Groups 3000100005 to 3000100008 each name one of options 3000100009 to 3000100012 as
        // their main object, one per target in array order.
        for (int i = 0; i < 4; i++) {
            host.run("data gai_export_treegroup number=0" + i + " isleaf=true longnumber=0" + i + " status=C mainobject=long:" + (3000100009L + i));
        }
        for (int i = 0; i < 4; i++) {
            host.run("data gai_export_options tablename=" + targets[i] + " ismain=true status=C group=long:" + (3000100005L + i));
        }
        // Auto-append must be on before the selection is made.
        host.runAll("open gai_export\npage gai_export\nset chkautoappend true\npage gai_export_listf7");
        String out = host.run("select 0");
        // Picking the profile also adds its user to the next target row.
        assertTrue(out.contains("targetentry[0].selectids_tag = 3000100002") && out.contains("targetentry[1].selectids_tag = 3000100001"), out);
        host.runAll("page gai_export\nnode tvtargets 3000100007");
        out = host.run("select 0");
        // Picking the process adds the tool that its flow references.
        assertTrue(out.contains("targetentry[2].selectids_tag = 3000100004") && out.contains("targetentry[3].selectids_tag = 3000100003"), out);
        out = host.runAll("page gai_export\nnode tvtargets 3000100008");
        // The tool group node opens the tool list with its one row.
        assertTrue(out.contains("打开 gai_tool(列表)") && out.contains("gai_tool(列表): 1 行"), out);
    }

    @Test
    void exportPackageThroughTheWizard() throws IOException {
        group();
        // The wizard starts by picking objects in gai_export_options; row 0 is the export fields
        // option.
        host.runAll("open gai_export_wizard\npage gai_export_options\nselect 0\npage gai_export_wizard\nclick btnnext");
        String out = host.run("click btnnext");
        assertTrue(out.contains("targetentry[0].caption = 按实体/gai_export_fields"), out);
        out = host.run("item toolbarap barexport");
        // Exporting before any ids are picked names the object that has no data.
        assertTrue(out.contains("错误: 请为导出的实体/数据表[gai_export_fields]选择数据"), out);
        // btnselectids opens the id picker for target row 0.
        host.runAll("select targetentry 0\nclick btnselectids\nselect 0 1");
        out = host.run("click btnok");
        assertTrue(out.contains("targetentry[0].targetids_tag = 3000100001,3000100002"), out);
        // With insert_not_exists and sql type 5, the packed scripts guard each insert. The .rar
        // name is refused by the file name check.
        host.runAll("click btnnext\nclick btnnext\nset txtdir exp\nset txtfile b.rar\nset cmbexporttype insert_not_exists\nset cmbsqltype 5");
        out = host.run("click btnnext");
        assertTrue(out.contains("错误: 文件名必须以.zip结尾。"), out);
        host.run("set txtfile b.zip");
        host.run("click btnnext");
        out = host.run("click btncomplete");
        // The path ends at the line break after the download line.
        String path = out.substring(out.indexOf("path=") + 5, out.indexOf('\n', out.indexOf("下载: ")));
        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(path));
        String sql = zip.entrySet().stream().filter(e -> e.getKey().matches("exp/preinsdata/dev_gai_export_fields_t_gai_export_fields_.*")).findFirst().get().getValue();
        // The KSQL script guards each insert with IF NOT EXISTS on FID instead of deleting first.
        assertTrue(sql.contains("IF NOT EXISTS (SELECT 1 FROM t_gai_export_fields WHERE FID = 3000100002) INSERT INTO t_gai_export_fields("), sql);
        String pg = zip.entrySet().stream().filter(e -> e.getKey().matches("exp/dev_gai_postgresql_7.0_\\d+\\.sql")).findFirst().get().getValue();
        // The PostgreSQL script puts the same guard inside a DO block.
        assertTrue(pg.contains("DO $$ BEGIN IF NOT EXISTS (SELECT 1 FROM t_gai_export_fields WHERE FID = 3000100001) THEN INSERT INTO"), pg);
        // Completing the export updates the user's profile: one export, and the readme is no
        // longer shown.
        assertTrue(host.run("query gai_export_userprofile").contains("user=#1, showreadme=false, exporttimes=1,"));
        host.run("open gai_export_wizard");
        host.run("page gai_export_wizard");
        out = host.run("item toolbarap barexportlog");
        assertTrue(out.contains("gai_export_task(列表): 1 行"), out);
        host.run("select 0");
        // Downloading from the log opens the same stored path.
        assertTrue(host.run("op download").contains("download.do?path=" + path));
    }

    @Test
    void idsPickedForTwoLinkedTargetsReachBoth() {
        fields();
        host.run("data gai_export_treegroup number=01 name=分组 isleaf=true longnumber=01 status=C");
        host.run("data gai_export_options number=o1 tablename=gai_export_fields group=long:3000100003 status=C index=int:1 takeidsto=[3000100006]");
        // o2's takeidsto names o1, so ids picked for row 0 must show on row 1 too, with no
        // exception.
        host.run("data gai_export_options number=o2 tablename=t_gai_export_fields exportmode=table routekey=aidb group=long:3000100003 status=C index=int:2 takeidsto=[3000100004]");
        host.runAll("open gai_export_wizard\npage gai_export_options\nselect 0 1\npage gai_export_wizard\nclick btnnext\nclick btnnext\nselect targetentry 0\nclick btnselectids\nselect 0 1");
        String out = host.run("click btnok");
        assertTrue(out.contains("targetentry[0].targetids_tag = 3000100001,3000100002")
                && out.contains("targetentry[1].targetids_tag = 3000100001,3000100002") && !out.contains("异常"), out);
    }

    @Test
    void mysqlScriptKeepsAProcedureOverSeveralLinesWhole() throws IOException {
        // The name holds a line break, so the inserted value spans two lines of the script.
        host.run("data gai_export_fields number=orgid name=\"a\\nb\" fieldtype=org_field");
        host.run("data gai_export_treegroup number=01 isleaf=true longnumber=01 status=C");
        host.run("data gai_export_options number=o1 tablename=gai_export_fields group=long:3000100002 status=C");
        host.runAll("open gai_export_wizard\npage gai_export_options\nselect 0\npage gai_export_wizard\nclick btnnext\nclick btnnext\nselect targetentry 0");
        host.runAll("click btnselectids\nselect 0\nclick btnok\nclick btnnext\nclick btnnext\nset txtdir exp\nset txtfile b.zip");
        // Sql type 6 packs the MySQL script, where the guarded inserts sit in a ksql_guard
        // procedure.
        host.runAll("set cmbexporttype insert_not_exists\nset cmbsqltype 6\nclick btnnext");
        String out = host.run("click btncomplete");
        String path = out.substring(out.indexOf("path=") + 5, out.indexOf('\n', out.indexOf("下载: ")));
        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(path));
        String sql = zip.entrySet().stream().filter(e -> e.getKey().matches("exp/dev_gai_mysql_7.0_\\d+\\.sql")).findFirst().get().getValue();
        // The script uses the system line separator, so the expected text is built with it. The
        // procedure must stay whole across lines, up to its DELIMITER, CALL and DROP.
        String nl = System.lineSeparator();
        assertTrue(sql.contains("'a" + nl + "b'); END IF; END$$" + nl + "DELIMITER ;" + nl + "CALL ksql_guard();" + nl + "DROP PROCEDURE ksql_guard;"), sql);
    }

    /** The row of a table in the table dialog's list (the tables of the store by name). */
    private static int tableRow(String table) {
        // The table dialog lists the store's tables sorted by name, so a table's index here is its
        // row there. It is -1 when the table is absent.
        List<String> tables = DB.query(DBRoute.of("aidb"), "SELECT KSQL_TABNAME FROM KSQL_USERTABLES ORDER BY KSQL_TABNAME", rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        });
        return tables.indexOf(table);
    }

    @Test
    void registerEntitiesAndTablesUnderALeafGroup() {
        fields();
        host.run("data gai_export_treegroup number=01 name=根 isleaf=false longnumber=01 status=C");
        // Root 3000100003 is not a leaf; its child 3000100004 is.
        host.run("data gai_export_treegroup number=0101 name=叶 isleaf=true longnumber=01.0101 status=C parent=long:3000100003");
        host.run("data bos_formmeta number=gai_export_userprofile name=画像 modeltype=BaseFormModel");
        host.run("data bos_formmeta number=gai_export_task name=表单 modeltype=DynamicFormModel");
        host.run("open gai_export_options type=list");
        // With no node picked, that is the whole tree, import is refused.
        assertTrue(host.run("item toolbarap tblimport").contains("提示: 请先选择导出对象分组，不可以是[全部]。"));
        host.run("node treeview 3000100003");
        // Tables can be registered only under a leaf group.
        assertTrue(host.run("item toolbarap tblimport2").contains("提示: 仅叶子节点的功能分组可以设置导出实体或者表。"));
        host.run("node treeview 3000100004");
        String out = host.run("item toolbarap tblimport");
        // Only the BaseFormModel form is offered, not the dynamic form.
        assertTrue(out.contains("bos_formmeta(列表): 1 行"), out);
        host.run("select 0");
        out = host.run("click btnok");
        // The entity is registered under the leaf. An entry links export field 3000100002 (users)
        // through the user column.
        assertTrue(out.contains("tablename=gai_export_userprofile, exportmode=entity, group=#3000100004")
                && out.contains("exportfield=#3000100002, fieldnames=user}"), out);

        // The table dialog opens with the aidb route.
        assertTrue(host.run("item toolbarap tblimport2").contains("cmbrouters = aidb"));
        int task = tableRow("t_gai_export_task");
        int entry = tableRow("t_gai_export_options_gai_export_options_entry");
        // Clearing the route is refused at once.
        assertTrue(host.run("set cmbrouters \"\"").contains("错误: 所选数据路由为空"));
        host.run("set cmbrouters aidb");
        host.run("set chkselect true " + entry);
        out = host.run("click btnok");
        // Table names longer than 30 characters are refused.
        assertTrue(out.contains("错误: 表名t_gai_export_options_gai_export_options_entry长度不能超过30个字符"), out);
        host.run("set chkselect false " + entry);
        host.run("set chkselect true " + task);
        out = host.run("click btnok");
        // A table row is registered with exportmode table and its route.
        assertTrue(out.contains("tablename=t_gai_export_task, exportmode=table, routekey=aidb, group=#3000100004"), out);
    }

    @Test
    void editAnExportObjectAndMarkItTheGroupsMain() {
        fields();
        // The group's main object is o2 (3000100005), which is also marked ismain; the page then
        // opens o1, which is 3000100004.
        host.run("data gai_export_treegroup number=01 name=分组 isleaf=true longnumber=01 status=C mainobject=long:3000100005");
        host.run("data gai_export_options number=o1 name=画像 tablename=gai_export_userprofile group=long:3000100003 status=C");
        host.run("data gai_export_options number=o2 name=任务 tablename=gai_export_task group=long:3000100003 ismain=true status=C");
        host.run("open gai_export_options pk=3000100004");
        host.run("item advcontoolbarap barsync");
        // A second barsync prints nothing once the entries are loaded.
        assertTrue(host.run("item advcontoolbarap barsync").isEmpty());
        host.run("select gai_export_options_entry 1");
        String out = host.run("click fieldnames");
        // The fieldnames picker for entry row 1 lists user, and confirming it writes user to that
        // row.
        assertTrue(out.contains("entryentity[0].fieldname = user"), out);
        host.run("set selected true 0");
        assertTrue(host.run("click btnok").contains("gai_export_options_entry[1].fieldnames = user"));
        host.run("click foreignkey");
        host.run("set selected true 0");
        // The foreign key picker keeps one row: picking row 1 clears row 0.
        assertTrue(host.run("set selected true 1").contains("entryentity[0].selected = false"));
        assertTrue(host.run("click btnok").contains("gai_export_options.foreignkey = showreadme"));
        host.run("set ismain true");
        host.run("op save");
        assertTrue(host.run("query gai_export_treegroup").contains("mainobject=#3000100004"));
        // Saving o1 as main moves the group's mainobject to it and clears ismain on o2.
        assertTrue(host.run("query gai_export_options").contains("number=o2, name=任务, tablename=gai_export_task, exportmode=entity, group=#3000100003, ismain=false"));
        host.run("set ismain false");
        host.run("op save");
        // Unmarking and saving clears the group's mainobject.
        assertFalse(host.run("query gai_export_treegroup").contains("mainobject=#"));
        host.run("set exportmode \"\"");
        // With exportmode empty, the llmfields button reports the null exportmode.
        assertTrue(host.run("click llmfields").contains("错误: exportmode is null"));
    }

    @Test
    void pickTableRowsByKeyForTheWizard() {
        group();
        host.run("data gai_export_options number=t1 name=表 tablename=t_gai_export_fields exportmode=table routekey=aidb group=long:3000100003 status=C");
        host.runAll("open gai_export_wizard\npage gai_export_options\nselect 1\npage gai_export_wizard\nclick btnnext\nclick btnnext\nselect targetentry 0");
        String out = host.run("click btnselectids");
        // The table picker uses FID as the id field and lists rows with their columns, such as
        // FNUMBER.
        assertTrue(out.contains("gai_export_tabledata.idfield = FID") && out.contains("tabledata[1].FNUMBER = nulls"), out);
        // where is a raw SQL condition applied on refresh.
        host.run("set where \"fnumber = 'nulls'\"");
        out = host.run("item advcontoolbarap barrefresh");
        assertTrue(out.contains("tabledata = 1 行"), out);
        host.run("set selected true 0");
        out = host.run("click btnok");
        assertTrue(out.contains("targetentry[0].targetids_tag = 3000100002"), out);

        DB.execute(DBRoute.of("aidb"), "CREATE TABLE t_demo_pk2 (fdataid BIGINT, fuseorgid BIGINT, PRIMARY KEY (fdataid, fuseorgid))");
        out = host.run("open gai_export_tabledata routeKey=aidb tablename=t_demo_pk2");
        // A composite primary key is refused and both key columns are named.
        assertTrue(out.contains("错误: 主键FDATAID,FUSEORGID数量大于1"), out);
        DB.execute(DBRoute.of("aidb"), "CREATE TABLE t_demo_nopk (fname VARCHAR(20))");
        DB.execute(DBRoute.of("aidb"), "INSERT INTO t_demo_nopk VALUES ('x')");
        // A table without a primary key is still listed, and confirming a row returns an empty id
        // list without an exception.
        out = host.run("open gai_export_tabledata routeKey=aidb tablename=t_demo_nopk");
        assertTrue(out.contains("tabledata[0].FNAME = x") && !out.contains("异常"), out);
        host.run("set selected true 0");
        out = host.run("click btnok");
        assertTrue(out.contains("返回: []") && !out.contains("异常"), out);
    }

    @Test
    void exportWithoutThePermissionCloses() {
        // User 2 lacks the export permission, so the page asks only the notice and closes on yes.
        host.run("user 2");
        String out = host.run("open gai_export");
        assertTrue(out.contains("无权限，请通过管理员授权") && !out.contains("targetentry"), out);
        assertTrue(host.run("answer yes").contains("关闭 gai_export"));
    }

    @Test
    void taskLogDownloadsAndStartsExports() {
        host.run("data gai_export_task exportfile=/gai_export_task/exportfile/1/a.zip");
        // Task 3000100001 has a file, and task 3000100002 has none.
        host.run("data gai_export_task exportfile=null");
        host.run("open gai_export_task type=list");
        host.run("select 0");
        String out = host.run("op download");
        assertTrue(out.contains("下载: http://127.0.0.1:8080/ierp/attachment/download.do?path=/gai_export_task/exportfile/1/a.zip"), out);
        host.run("select 1");
        out = host.run("op download");
        // A task without a file gives a notice instead of a download.
        assertTrue(out.contains("提示: 保存的附件文件為空。"), out);
        out = host.run("op createtask");
        // createtask opens the export as a modal page2.
        assertTrue(out.contains("打开 gai_export [page2] Modal"), out);
        host.run("page gai_export");
        out = host.run("close");
        // Closing the export refreshes the task list, which still has two rows.
        assertTrue(out.contains("关闭 gai_export") && out.contains("gai_export_task(列表): 2 行"), out);
    }
}
