/*
 * Tests the data lists and edit forms of structured repositories, table and level, through the
 * Host runner, checking both the stored records and what KnowledgeService holds for a knowledge
 * base code. tableRepo and sourcedRepo create a repo with its field definitions and open its table
 * data list; the tests then add, edit, lock, delete, re-vectorize, export and import rows there.
 * Field definitions map a column key such as datafield01 to a caption and, for sourced repos, to a
 * field of a business object, and forms take their column captions and visibility from them.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.KnowledgeService;

/** Table and level data of structured repositories, kept in sync with the knowledge service, through the runner. */
class StructRepoDataTest {
    private final Host host = new Host();

    /** Repo #3000100001 (table, knowledge schema KS1) with its fields defined out of column order; two rows #3000100004, #3000100005. */
    private void tableRepo(String repoNumber) {
        // datafield02 is defined before datafield01, so exports and templates must follow the
        // definition order, not the key order; passing an empty string leaves the repo without a
        // knowledge base code.
        host.run("data gai_struct_repo number=S1 name=s1 repotype=table datastatus=success " + repoNumber
                + " entryentity=[{\"datafield\":\"datafield02\",\"fieldname\":\"问题\"},{\"datafield\":\"datafield01\",\"fieldname\":\"答案\"}]");
        host.run("data gai_table_repo structrepo=3000100001 datafield01=a datafield01_tag=a datafield02=q datafield02_tag=q");
        host.run("data gai_table_repo structrepo=3000100001 datafield01=b datafield01_tag=b datafield02=r datafield02_tag=r");
        // The list is opened with the repo's id and number, which its toolbar actions use.
        host.run("open gai_table_repo type=list StructRepoID=long:3000100001 StructRepoNumber=S1");
    }

    @Test
    void addedRowsAreSavedAndSynced() {
        // The new row gets id 3000100006, after the repo, its two definition entries and the two
        // rows.
        tableRepo("reponumber=KS1");
        host.run("item toolbarap bar_add adddata");
        host.run("set datafield02 什么是AI 0");
        // 5001 characters are cut to the 5000 allowed, with a notice, and the row is still saved.
        assertTrue(host.run("set datafield01 " + "x".repeat(5001) + " 0").contains("文本长度不得超过5000字符，已截断。"));
        assertTrue(host.run("item toolbarap btnsave").contains("保存成功。"));
        assertTrue(host.run("query gai_table_repo").contains("id=3000100006, structrepo=#3000100001, datastatus=success, name=知识数据"));
        assertEquals("什么是AI", KnowledgeService.row("KS1", 3000100006L).get("datafield02"));
        // The knowledge service receives the cut value, so its length is 5000.
        assertEquals(5000, KnowledgeService.row("KS1", 3000100006L).get("datafield01").toString().length());
    }

    @Test
    void editLocksRowsAndDeleteRemovesThemFromTheService() {
        tableRepo("reponumber=KS1");
        host.run("select 0");
        host.run("item toolbarap bar_modify modifydata");
        host.run("set datafield01 aa 0");
        host.run("item toolbarap btnsave");
        assertEquals("aa", KnowledgeService.row("KS1", 3000100004L).get("datafield01"));
        // Saving 300 characters keeps 255 in datafield01 but the full 300 in datafield01_tag.
        host.run("set datafield01 " + "x".repeat(300) + " 0");
        host.run("item toolbarap btnsave");
        String rows = host.run("query gai_table_repo");
        assertTrue(rows.contains("datafield01=" + "x".repeat(255) + ", ") && rows.contains("datafield01_tag=" + "x".repeat(300)), rows);
        // User 1's edit page still holds row 0, so user 2, selecting both rows, is told one is
        // locked and offered the other.
        host.run("user 2");
        host.run("page gai_table_repo");
        host.run("select 0 1");
        String out = host.run("item toolbarap bar_modify modifydata");
        assertTrue(out.contains("您选择的数据中有1条正在被其他用户编辑，您可编辑1条数据。是否继续？"), out);
        host.run("answer cancel");
        // User 3 opens row 1 for editing and then closes the page; after that user 2 answering yes
        // gets only 3000100005 as well.
        host.run("user 3");
        host.run("select 1");
        assertTrue(host.run("item toolbarap bar_modify modifydata").contains("\"StructRepoDataIDS\":\"[3000100005]\""));
        host.run("close");
        host.run("user 2");
        host.run("page gai_table_repo");
        host.run("select 0 1");
        host.run("item toolbarap bar_modify modifydata");
        assertTrue(host.run("answer yes").contains("\"StructRepoDataIDS\":\"[3000100005]\""));
        host.run("close");
        // The new row is still processing, is listed third after refresh, and can't be opened for
        // editing.
        host.run("data gai_table_repo structrepo=3000100001 datastatus=processing");
        host.run("page gai_table_repo");
        host.run("op refresh");
        host.run("select 2");
        assertTrue(host.run("item toolbarap bar_modify modifydata").contains("向量化状态为处理中的数据不允许修改。"));
        host.run("select 0");
        // Deleting row 0 (3000100004) also removes it from the knowledge service, so the first
        // stored row left is 3000100005.
        host.run("item toolbarap bar_del deletedata");
        assertTrue(host.run("answer yes").contains("删除成功。"));
        assertNull(KnowledgeService.row("KS1", 3000100004L));
        assertTrue(host.run("query gai_table_repo").startsWith("  gai_table_repo {id=3000100005"));
    }

    @Test
    void revectorizingTableRowsMarksThemDoneOrFailed() {
        tableRepo("reponumber=KS1");
        host.run("select 0 1");
        // Re-vectorizing the two selected rows rewrites them to the service and marks them success
        // with the message 成功.
        host.run("op embeding");
        assertTrue(host.run("query gai_table_repo").contains("datastatus=success, enable=1, ctrlstrategy=0, message=成功, datafield01=b"));
        assertEquals("r", KnowledgeService.row("KS1", 3000100005L).get("datafield02"));
    }

    @Test
    void revectorizingWithoutKnowledgeSchemaFails() {
        tableRepo("");
        host.run("select 0");
        // With no knowledge base code the service call fails, the error is shown and the row is
        // marked failed.
        assertTrue(host.run("op embeding").contains("批量修改表格知识数据失败,错误信息：知识服务: 缺少知识库编码"));
        assertTrue(host.run("query gai_table_repo").contains("datastatus=failed"));
    }

    @Test
    void levelRepoOpensItsTreeListAndEditFormWithItsFields() {
        // The level repo is 3000100001; T0 belongs to repo 1, so only T1 appears in this repo's
        // tree.
        host.run("data gai_struct_repo number=S2 name=s2 repotype=level datastatus=success reponumber=KS2 entryentity=[{\"datafield\":\"datafield01\",\"fieldname\":\"节点说明\"}]");
        host.run("data gai_repo_treedata number=T0 structrepo=1");
        host.run("data gai_repo_treedata number=T1 structrepo=3000100001");
        host.run("open gai_struct_repo type=list");
        String out = host.run("link name 0");
        // The defined field joins the list columns under its caption with its key in brackets.
        assertTrue(out.contains("列: [structrepo, number, 节点说明(datafield01), name") && out.contains("树: [T1]"), out);
        out = host.run("op new");
        // A new node gets the repo id and shows only the defined field, captioned from the
        // definition; undefined fields are hidden.
        assertTrue(out.contains("{\"StructRepoID\":3000100001}") && out.contains("datafield01.caption = 节点说明")
                && out.contains("datafield02.visible = false") && !out.contains("datafield01.visible"), out);
        host.run("set datafield01 说明文字");
        host.run("op save");
        assertTrue(host.run("query gai_repo_treedata").contains("id=3000100005, structrepo=#3000100001, datastatus=success"));
        assertEquals("说明文字", KnowledgeService.row("KS2", 3000100005L).get("datafield01"));
        // The id of the new repo is the text after '#' in the data output; choosing it re-labels
        // the form from its definitions.
        String repo = host.run("data gai_struct_repo number=S3 name=s3 repotype=level entryentity=[{\"datafield\":\"datafield02\",\"fieldname\":\"乙\"}]");
        out = host.run("set structrepo " + repo.substring(repo.indexOf('#') + 1).trim());
        assertTrue(out.contains("datafield02.caption = 乙") && out.contains("datafield02.visible = true") && out.contains("datafield01.visible = false"), out);
    }

    @Test
    void importTemplateAndExportCarryTheFieldKeys() throws Exception {
        tableRepo("reponumber=KS1");
        // The template file's path is the text after "path=" in the output.
        String out = host.run("item toolbarap bar_tpl exporttemplate");
        String path = out.substring(out.indexOf("path=") + 5).trim();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(path))) {
            // Row 0 of the sheet named after the repo holds field keys and row 1 their captions,
            // both in definition order.
            assertEquals("[datafield02, datafield01]", cells(book.getSheet("S1").getRow(0)));
            assertEquals("[问题, 答案]", cells(book.getSheet("S1").getRow(1)));
        }
        out = host.run("op exportlist");
        // The list export writes the keys row and then the captions row, with number and
        // structrepo around the data fields.
        assertTrue(out.contains("导出[0]  | datafield02 | datafield01\n") && out.contains("导出[1] number | 问题 | 答案 | structrepo"), out);
    }

    /**
     * Reads each cell of the row as a string, in cell order, and returns the list's toString, for
     * example "[问题, 答案]".
     */
    private static String cells(org.apache.poi.ss.usermodel.Row row) {
        java.util.List<String> list = new java.util.ArrayList<>();
        row.forEach(c -> list.add(c.getStringCellValue()));
        return list.toString();
    }

    /** Repo #3000100004 whose fields come from the business object gai_eg_product (rows #3000100002 P1, #3000100003 P2). */
    private void sourcedRepo() {
        // Ids here: object 3000100001, P1 3000100002, P2 3000100003, repo 3000100004; datafield01
        // takes the source field name.
        host.run("data bos_entityobject number=gai_eg_product name=商品");
        host.run("data gai_eg_product sku=P1 name=苹果");
        host.run("data gai_eg_product sku=P2 name=香蕉");
        host.run("data gai_struct_repo number=S1 name=s1 repotype=table datastatus=success reponumber=KS1 srcbizobject=3000100001"
                + " entryentity=[{\"datafield\":\"datafield01\",\"fieldname\":\"名称\",\"srcfieldkey\":\"name\"}]");
        host.run("open gai_table_repo type=list StructRepoID=long:3000100004 StructRepoNumber=S1");
    }

    @Test
    void rowsAreImportedFromTheSourceObjectInTheBackground() {
        sourcedRepo();
        host.run("op importbyf7");
        // Confirming with nothing selected imports nothing.
        assertTrue(host.run("click btnok").contains("您没有选择数据，无需导入。"));
        host.run("op importbyf7");
        host.run("select 0 1");
        assertTrue(host.run("click btnok").contains("您共选择了2条数据，是否确认导入？"));
        // Each import asks for confirmation with the count and reports it; the first imported rows
        // get 3000100006 and 3000100007.
        assertTrue(host.run("answer yes").contains("导入完成。共2条记录，导入2条记录。"));
        host.run("op importbyfilter");
        host.run("set filtergridap {filterRow:[{fieldName:\"sku\",compareType:\"=\",value:[{value:\"P9\"}]}]}");
        assertTrue(host.run("click btnok").contains("根据你设置的查询条件，查询到0条数据，无需导入。"));
        host.run("op importbyfilter");
        // This filter with an empty value list matches both rows; the import is then declined.
        host.run("set filtergridap {filterRow:[{fieldName:\"sku\",compareType:\"9\",value:[]}]}");
        assertTrue(host.run("click btnok").contains("查询到2条数据，是否确认导入？"));
        host.run("answer no");
        host.run("op importbyfilter");
        host.run("set filtergridap {filterRow:[{fieldName:\"sku\",compareType:\"=\",value:[{value:\"P1\"}]}]}");
        host.run("click btnok");
        // P1 was imported before, so its row is updated (operation=modify) and no new row
        // 3000100008 is added.
        assertTrue(host.run("answer yes").contains("导入完成。共1条记录，导入1条记录。"));
        String rows = host.run("query gai_table_repo");
        assertTrue(rows.contains("operation=modify") && rows.contains("srcdataid=3000100002, datafield01=苹果")
                && rows.contains("srcdataid=3000100003, datafield01=香蕉") && !rows.contains("id=3000100008"), rows);
        assertEquals("香蕉", KnowledgeService.row("KS1", 3000100007L).get("datafield01"));
    }

    @Test
    void anImportSentToTheBackgroundShowsItsResultWhenItsEndedJobIsClicked() {
        sourcedRepo();
        host.run("op importbyf7");
        host.run("select 0 1");
        host.run("click btnok");
        // The import is sent to a background job, so answering yes shows only that job 1 ended;
        // the result appears when the job is clicked.
        host.run("job background");
        String out = host.run("answer yes");
        assertTrue(out.contains("后台任务完成 [1]") && !out.contains("导入完成"), out);
        assertTrue(host.run("job 1").contains("导入完成。共2条记录，导入2条记录。"));
    }

    @Test
    void aScheduledJobSyncsTheSourceObject() {
        // Opened without a repo the schedule form refuses to work.
        assertTrue(host.run("open gai_schimport").contains("缺少知识库信息。请在表格知识数据列表界面打开。"));
        sourcedRepo();
        host.run("op schimport");
        assertTrue(host.run("click btnok").contains("创建调度作业成功"));
        assertTrue(host.run("click btnrebuild").contains("重新创建调度作业成功"));
        // The job runs SyncDataToTableRepoTask with the repo id and an empty filter list, and
        // running that task with the same parameters syncs both source rows.
        String job = host.run("query sch_job");
        assertTrue(job.contains("taskclassname=kd.ai.gai.core.repo.exp.SyncDataToTableRepoTask, params={\"bizObjectFilterString\":\"[]\",\"StructRepoID\":3000100004}"), job);
        host.run("task kd.ai.gai.core.repo.exp.SyncDataToTableRepoTask StructRepoID=long:3000100004 bizObjectFilterString=\"[]\"");
        assertTrue(host.run("query gai_table_repo").contains("datastatus=success"));
        assertEquals("苹果", KnowledgeService.row("KS1", 3000100006L).get("datafield01"));
    }

    @Test
    void aRepoWithoutSourceObjectImportsNothing() {
        tableRepo("reponumber=KS1");
        host.run("close");
        String out = host.run("open gai_table_repo type=list StructRepoID=long:3000100001 StructRepoNumber=S1");
        // A repo without a source object hides the import button, and the filter import is
        // refused.
        assertTrue(out.contains("bar_importentitydata.visible = false"), out);
        assertTrue(host.run("op importbyfilter").contains("当前知识库未设置来源业务对象，不支持导入。"));
    }

    @Test
    void schemaFieldsArePickedFromTheSourceObject() {
        host.run("data bos_entityobject id=gai_eg_product number=gai_eg_product name=商品");
        host.run("data gai_struct_repo number=S1 name=s1 repotype=table");
        host.run("open gai_struct_repo pk=3000100001");
        // Picking fields needs a source object first, and then rights on it: user 2 is refused,
        // user 1 as admin sees its fields.
        assertTrue(host.run("item advcontoolbarap add_from_other").contains("请先选择业务来源对象"));
        host.run("set srcbizobject gai_eg_product");
        host.run("user 2");
        assertTrue(host.run("item advcontoolbarap add_from_other").contains("当前用户无该业务对象权限"));
        host.run("user 1 admin");
        String out = host.run("item advcontoolbarap add_from_other");
        assertTrue(out.contains("billlistap[1] sku | SKU") && out.contains("billlistap[3] price | 价格"), out);
        // The picked rows, 1 and 2, become definition entries with the source key and caption, and
        // the source object is then locked.
        host.run("select billlistap 1 2");
        out = host.run("click btnok");
        assertTrue(out.contains("entryentity[0].srcfieldkey = sku") && out.contains("entryentity[1].fieldname = 名称")
                && out.contains("srcbizobject.enable = false"), out);
    }

    @Test
    void repoTestFormRenamesAndHidesColumns() {
        String out = host.run("open gai_repo_test");
        // The test form renames the first column's header and hides the third column.
        assertTrue(out.contains("entryentity.datafield1.header = 指标名称") && out.contains("entryentity.datafield3.vi = false"), out);
    }
}
