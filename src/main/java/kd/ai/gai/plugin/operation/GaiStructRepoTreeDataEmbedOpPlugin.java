/*
 * Sends saved tree-structured knowledge rows to KnowledgeDataService and then marks them as
 * processing. beginOperationTransaction builds one payload keyed by id, followed by the
 * repository's field names in the order the helper returns them. It splits the rows by datastatus,
 * sending new ones to batchAddKnowledge and existing ones to batchModKnowledge, and wraps
 * non-platform failures in KDBizException. endOperationTransaction then sets datastatus to
 * processing on every row and saves them again.
 */
package kd.ai.gai.plugin.operation;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.impl.KnowledgeDataService;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 生成树结构知识库向量化
 */
public class GaiStructRepoTreeDataEmbedOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(GaiStructRepoTreeDataEmbedOpPlugin.class);
    /**
     * Resource project name for the localized error message.
     */
    private static final String SYSTEM = "ai-gai-plugin";

    /**
     * Builds payloads from all rows in the batch, split into new and existing rows. The repository comes from the first row's
     * structrepo, so all rows are assumed to share it.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        try {
            DynamicObject[] dataObjs = e.getDataEntities();
            if (dataObjs.length == 0) {
                return;
            }
            SaveKnoDataParam param = new SaveKnoDataParam();
            DynamicObject dObjStructRepo = dataObjs[0].getDynamicObject("structrepo");
            param.setSchemaNumber(dObjStructRepo.getString("reponumber"));
            List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields(
                    dObjStructRepo.getLong("id"));
            List<String> fieldNameList = new ArrayList<>(fieldDefinitionList.size());
            // For fields title, parent the keys become id, title, parent; no sorting is applied,
            // unlike the table plugin.
            fieldNameList.add("id");//树结构数据id字段固定为id
            fieldDefinitionList.forEach(field -> fieldNameList.add(field.getFieldName()));
            // Rows are built in batch order, and the same index i is reused when splitting them
            // below.
            Object[][] allFieldDatas = new Object[dataObjs.length][fieldNameList.size()];
            for (int i=0;i<dataObjs.length;i++){
                Object[] oneFieldDatas = new Object[fieldNameList.size()];
                //树结构id字段为id
                oneFieldDatas[0] = dataObjs[i].getLong("id");
                //后面取字段值时，字段值后面要带_tag才是数据中的值，不带的是label
                for (int j=1;j<fieldNameList.size();j++){
                    // getString turns each _tag value into text, so a row with fields title,
                    // parent becomes [id, title_tag text, parent_tag text].
                    oneFieldDatas[j] = dataObjs[i].getString(fieldNameList.get(j)+"_tag");
                }
                allFieldDatas[i] = oneFieldDatas;
            }
            param.setFieldKeys(fieldNameList);
            List<Object[]> addFieldDatas = new ArrayList<>();
            List<Object[]> modFieldDatas = new ArrayList<>();
            // Each row's datastatus chooses add or modify for that row. A null
            // datastatus throws here and gets wrapped below.
            for (int i=0;i<dataObjs.length;i++){
                // Only the exact NONE status counts as new; any other status, including the
                // processing status set by endOperationTransaction, is sent as a modify.
                if (dataObjs[i].getString("datastatus").equals(RepoConstant.RepoDataStatus.NONE.getStatus())){
                    addFieldDatas.add(allFieldDatas[i]);
                }else {
                    modFieldDatas.add(allFieldDatas[i]);
                }
            }
            KnowledgeDataService dataService = new KnowledgeDataService();
            // Both calls run when a batch mixes new and existing rows, with the add call first.
            if (!addFieldDatas.isEmpty()){
                //如果是数据新增的，则调用批量添加知识库接口
                param.setData(addFieldDatas.toArray(new Object[0][]));
                dataService.batchAddKnowledge(param);
            }
            // The same param is reused: the second setData replaces the rows, while the schema and
            // keys stay the same.
            if (!modFieldDatas.isEmpty()){
                //否则调用批量修改知识库接口
                param.setData(modFieldDatas.toArray(new Object[0][]));
                dataService.batchModKnowledge(param);
            }
        } catch (KDException ex) {
            //重新抛出平台异常
            throw ex;
        } catch (Exception ex) {
            logger.error("向量化操作发生异常",ex);
            //其他异常转为业务异常，保证错误完全明细完全透出
            String errMessage = ex.getMessage();
            if(StringUtils.isEmpty(errMessage)){
                errMessage = ex.toString();
            }
            throw new KDBizException(String.format(ResManager.loadKDString("向量化过程中发生未知异常。异常信息=%s",
                    "GaiStructRepoTreeDataEmbedOpPlugin_15173829", SYSTEM,new Object[0]), errMessage));
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataObjs = e.getDataEntities();
        if (dataObjs.length == 0) {
            return;
        }
        for (DynamicObject data : dataObjs){
            // A row saved here leaves with status processing, so a later run through
            // beginOperationTransaction sends it to batchModKnowledge while that status holds.
            data.set("datastatus", RepoConstant.RepoDataStatus.PROCESSING.getStatus());
        }

        // SaveServiceHelper persists the new status for all rows in one call; an empty batch has
        // already returned above.
        SaveServiceHelper.save(dataObjs);

    }

}
