/*
 * Reads structured repository definitions into StructRepo objects and writes vectorization status
 * to their data rows. Field order follows the entry rows, and the import task relies on that order
 * for its positional aliases. Status updates load the given ids, set status and message, and save.
 */
package kd.ai.gai.core.repo.helper;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结构化知识库（gai_struct_repo）及其表格数据（gai_table_repo）的读写。
 */
public class GaiStructRepoHelper {
    /** 知识库定义的数据字段，按定义的顺序（分录 entryentity 的行序）。 */
    public static List<StructRepoField> queryStructRepoFields(Long repoId) {
        // A null id, or an id with no record, gives an empty list instead of an error.
        DynamicObject repo = repoId == null ? null : BusinessDataServiceHelper.loadSingle(repoId, "gai_struct_repo");
        return repo == null ? new ArrayList<>() : fields(repo);
    }

    private static List<StructRepoField> fields(DynamicObject repo) {
        List<StructRepoField> fields = new ArrayList<>();
        for (DynamicObject row : repo.getDynamicObjectCollection("entryentity")) {
            fields.add(new StructRepoField(row.getString("datafield"), row.getString("fieldname"), row.getString("srcfieldkey")));
        }
        return fields;
    }

    public static StructRepo queryStructRepo(Long repoId) {
        // Unlike queryStructRepoFields, this expects repoId to name an existing record.
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_struct_repo");
        StructRepo structRepo = new StructRepo(repo.getString("number"), repo.getString("reponumber"), fields(repo));
        DynamicObject bizObject = repo.getDynamicObject("srcbizobject");
        // Without a source business object, the number and name stay null on the returned
        // StructRepo.
        if (bizObject != null) {
            structRepo.setSourceBizObject(bizObject.getString("number"), new LocaleString(bizObject.getString("name")));
        }
        return structRepo;
    }

    /** 更新表格数据的向量化状态，说明为该状态的名称。 */
    public static void batchUpdateTableDataStatusWithMessage(List<Long> dataIds, String status) {
        String message = null;
        // Scans every status: if several share the code, the last one's name wins, and an unknown
        // code leaves the message null.
        for (RepoConstant.RepoDataStatus s : RepoConstant.RepoDataStatus.values()) {
            if (s.getStatus().equals(status)) {
                message = s.getName();
            }
        }
        batchUpdateTableDataStatus(dataIds, status, message);
    }

    /** 更新表格数据的向量化状态及说明。 */
    public static void batchUpdateTableDataStatus(List<Long> dataIds, String status, String message) {
        updateDataStatus("gai_table_repo", dataIds, status, message);
    }

    /** 更新知识数据（表格数据 gai_table_repo 或层级数据 gai_repo_treedata）的向量化状态及说明。 */
    public static void updateDataStatus(String entity, List<?> dataIds, String status, String message) {
        // Only datastatus and message are loaded, the two fields changed below; ids with no row
        // are not returned and are skipped.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "datastatus,message",
                new QFilter[]{new QFilter("id", "in", dataIds)});
        for (DynamicObject row : rows) {
            row.set("datastatus", status);
            row.set("message", message);
        }
        SaveServiceHelper.save(rows);
    }
}
