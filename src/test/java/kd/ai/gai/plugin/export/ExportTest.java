package kd.ai.gai.plugin.export;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import standin.Host;

/** Data-migration packages of the platform's records, driven through the runner. */
class ExportTest {
    private final Host host = new Host();

    /** The entries of a zip and their texts. */
    private static Map<String, String> unzip(InputStream in) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                files.put(e.getName(), out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        return files;
    }

    /** Two export fields; group 01 (#100003) whose main export object (#100004) is the export fields' entity. */
    private void group() {
        host.run("data gai_export_fields number=orgid name=组织 fieldname=使用组织 fieldtype=org_field index=int:1");
        host.run("data gai_export_fields number=nulls name=置空 fieldname=置空 fieldtype=set_null index=int:2");
        host.run("data gai_export_treegroup number=01 name=分组 isleaf=true longnumber=01 status=C mainobject=long:100004");
        host.run("data gai_export_options number=o1 name=导出字段 tablename=gai_export_fields exportmode=entity ismain=true status=C group=long:100003");
    }

    @Test
    void exportPackageFromTheGroupTree() throws IOException {
        group();
        String out = host.run("open gai_export");
        assertTrue(out.contains("tvtargets.nodes = [分组]") && out.contains("打开 gai_export_fields(列表)"), out);
        host.run("page gai_export_listf7");
        out = host.run("select 0 1");
        assertTrue(out.contains("targetentry[0].selectids_tag = 100001,100002"), out);
        host.run("page gai_export");
        host.run("click btnnext");
        host.run("click btnnext");
        host.run("click btnnext");
        host.run("set txtdir exp");
        host.run("set txtfile a.zip");
        out = host.run("click btnnext");
        assertTrue(out.contains("<p>导出字段: 100001,100002; 共计:2</p>"), out);
        out = host.run("click btncomplete");
        assertTrue(out.contains("下载: ") && out.contains("关闭 gai_export"), out);
        String path = "/gai_export_task/exportfile/100005/a.zip";
        assertTrue(host.run("query gai_export_task").contains("exportfile=" + path));
        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(path));
        String sql = zip.entrySet().stream().filter(e -> e.getKey().matches("exp/preinsdata/dev_gai_export_fields_t_gai_export_fields_7.0_\\d+\\.sql"))
                .findFirst().get().getValue();
        assertTrue(sql.contains("DELETE FROM t_gai_export_fields WHERE FID = 100001;")
                && sql.contains("'orgid'") && sql.contains("'nulls'"), sql);
        assertTrue(zip.keySet().stream().anyMatch(n -> n.contains("t_gai_export_fields_l")), zip.keySet().toString());
        assertTrue(zip.get("exp/gai.xml").contains("<SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"aidb\">preinsdata/"), zip.toString());
    }

    @Test
    void taskLogDownloadsAndStartsExports() {
        host.run("data gai_export_task exportfile=/gai_export_task/exportfile/1/a.zip");
        host.run("data gai_export_task exportfile=null");
        host.run("open gai_export_task type=list");
        host.run("select 0");
        String out = host.run("op download");
        assertTrue(out.contains("下载: http://127.0.0.1:8080/ierp/attachment/download.do?path=/gai_export_task/exportfile/1/a.zip"), out);
        host.run("select 1");
        out = host.run("op download");
        assertTrue(out.contains("提示: 保存的附件文件為空。"), out);
        out = host.run("op createtask");
        assertTrue(out.contains("打开 gai_export [page2] Modal"), out);
        host.run("page gai_export");
        out = host.run("close");
        assertTrue(out.contains("关闭 gai_export") && out.contains("gai_export_task(列表): 2 行"), out);
    }
}
