/*
 * Pushes saved table-style knowledge rows to the knowledge data service for embedding.
 * onPreparePropertys loads the repository id plus every data field and its _tag twin;
 * beginOperationTransaction takes the repository id from the first row and hands the whole batch
 * to batchHandlerData as a modify. That method builds a SaveKnoDataParam whose keys are the
 * repository's field names sorted alphabetically and followed by id, marks the rows as processing
 * and calls the service; if that call fails, it marks the rows failed and throws a KDBizException.
 * Other exceptions from the run are logged and rewrapped as KDBizException, while a KDException
 * passes through unchanged.
 */
package kd.ai.gai.plugin.operation;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.util.CommonUtil;
import kd.ai.gai.plugin.repo.StructRepoUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 生成表格知识库向量化
 */
public class GaiStructRepoTableDataEmbedOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(GaiStructRepoTableDataEmbedOpPlugin.class);
    private static final String SYSTEM = "ai-gai-plugin";
    /**
     * Operation names matched case-insensitively in batchHandlerData to pick the log label and the
     * service call.
     */
    private static final String BATCH_OPERATION_ADD = "add";
    private static final String BATCH_OPERATION_MODIFY = "modify";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("structrepo_id");

        List<String> keys = StructRepoUtil.getDataFieldKeys();
        for (String key : keys) {
            e.getFieldKeys().add(key);
            // The _tag column is what batchHandlerData reads into the payload, so it is loaded for
            // every data field.
            e.getFieldKeys().add(key + "_tag");
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        try {
            DynamicObject[] dataObjs = e.getDataEntities();
            if (dataObjs.length == 0) {
                return;
            }
            DynamicObject[] data = e.getDataEntities();
            DynamicObject item = data[0];
            // All rows in the batch are sent under this repository's schema.
            Long repoId = item.getLong("structrepo_id");

            logger.info("完成批量{}保存表格知识数据，开始自动向量化数据。知识库ID:{}",repoId);

            List<DynamicObject> batchModifyData = new ArrayList<>(0);
            batchModifyData.addAll(Arrays.asList(data));

            logger.info("共批量修改数据{}条",batchModifyData.size());
            // Rows always go through the modify branch here, so batchModKnowledge is the service
            // call used.
            batchHandlerData(repoId,batchModifyData.toArray(new DynamicObject[0]),BATCH_OPERATION_MODIFY);
        } catch (KDException ex) {
            //重新抛出平台异常
            throw ex;
        } catch (Exception ex) {
            logger.error("构建索引操作发生异常",ex);
            //其他异常转为业务异常，保证错误完全明细完全透出
            String errMessage = ex.getMessage();
            if(StringUtils.isEmpty(errMessage)){
                errMessage = ex.toString();
            }
            throw new KDBizException(String.format(ResManager.loadKDString("构建索引过程中发生未知异常。异常信息=%s",
                    "GaiStructRepoTableDataEmbedOpPlugin_15173825", SYSTEM,new Object[0]), errMessage));
        }

    }

    /**
     * 批量数据处理
     * @param repoId
     * @param batchData
     * @param operation
     */
    private void batchHandlerData(Long repoId,DynamicObject[] batchData,String operation) {

        String tips = "";
        // tips is only a display label for logs and the error message; an operation matching
        // neither constant leaves it empty.
        if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(operation,BATCH_OPERATION_ADD)){
            tips = ResManager.loadKDString("新增","GaiStructRepoTableDataEmbedOpPlugin_15173826", SYSTEM,new Object[0])+"";
        }else if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(operation,BATCH_OPERATION_MODIFY)){
            tips = ResManager.loadKDString("修改","GaiStructRepoTableDataEmbedOpPlugin_15173827", SYSTEM,new Object[0])+"";
        }


        logger.info("开始批量{}表格知识数据...",tips);
        // The repository is loaded by id; its number feeds the source column registration and its
        // repo number becomes the schema of the payload.
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        LlmService.addAiccSourceColumn(SourceCodeEnum.OLDREPOSTRUCTURED,repoId,repo.getNumber());
        SaveKnoDataParam param = new SaveKnoDataParam();
        param.setSchemaNumber(repo.getRepoNumber());
        List<StructRepoField> structRepoFields = repo.getFields();
        // 先排序，与 服务端保存字段保持一致
        List<String> dataFields = structRepoFields.stream().map(new Function<StructRepoField, String>() {
            @Override
            public String apply(StructRepoField structRepoField) {
                return structRepoField.getFieldName();
            }
        }).collect(Collectors.toList());
        // Sorting gives a fixed column order no matter how the repository returns its fields; for
        // example, fields name, age become age, name.
        Collections.sort(dataFields);
        // Copy of the field names in sorted order, taken before "id" is appended. Slot k of
        // each data row is filled from this list.
        List<String> originFields = new ArrayList<>(dataFields.size());
        for (String field : dataFields) {
            originFields.add(field);
        }
        // After this, dataFields is age, name, id for the example above, so the key list has one
        // more entry than originFields.
        dataFields.add("id");
        param.setFieldKeys(dataFields);

        int dataCount = batchData.length;
        int dataFieldLength = dataFields.size();
        // Each row slot is replaced by a freshly built array below.
        Object[][] repoData = new Object[dataCount][dataFieldLength];
        List<Long> dataIdList = new ArrayList<>(0);

        for (int i  = 0; i < dataCount;i++) {
            DynamicObject rowData = batchData[i];
            long dataId = rowData.getLong("id");
            dataIdList.add(dataId);
            Object[] datas = new Object[dataFieldLength];
            for (int k = 0; k< originFields.size();k++){
                String fieldKey = originFields.get(k);
                // Values are taken as raw objects, not converted to strings; for field age the key
                // read is age_tag.
                Object fieldValue = rowData.get(String.format("%s_tag", fieldKey));
                datas[k] = fieldValue;
            }

            // The row id fills the last slot; the earlier slots hold the field_tag values in
            // sorted field order.
            datas[dataFieldLength-1] = dataId;
            // With the example fields, a row becomes [age_tag value, name_tag value, id], matching
            // the key order age, name, id.
            repoData[i] = datas;
        }

        param.setData(repoData);

        logger.info("批量{}表格知识数据前批量更新数据IDS:{},状态为：{}", tips,dataIdList, RepoConstant.RepoDataStatus.PROCESSING.getName());

        // Statuses are set to processing before the remote call, so a failure below has ids to
        // mark as failed.
        GaiStructRepoHelper.batchUpdateTableDataStatusWithMessage(dataIdList, RepoConstant.RepoDataStatus.PROCESSING.getStatus());
        logger.info("完成批量{}表格知识数据前批量更新数据状态操作", tips);
        logger.info("开始批量{}表格知识数据请求参数：{}", tips , JSONObject.toJSONString(param));
        try {
            logger.info(String.format("开始批量%s表格知识数据请求参数：%s", tips , JSONObject.toJSONString(param)));

            // An operation matching neither constant makes no service call, and the method returns
            // normally.
            if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(operation,BATCH_OPERATION_ADD)){
                KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(param);
            }else if(org.apache.commons.lang3.StringUtils.equalsIgnoreCase(operation,BATCH_OPERATION_MODIFY)){
                KnowledgeRepoServiceHelper.getDataService().batchModKnowledge(param);
            }

        } catch (Exception e) {
            logger.error("批量{}表格知识数据失败,错误信息：{}", tips , CommonUtil.getStackTrace(e));
            logger.info(String.format("批量%s表格知识数据失败，更新状态为：%s", tips, RepoConstant.RepoDataStatus.FAILED.getStatus()));
            String errorMsg = String.format(ResManager.loadKDString("批量%1$s表格知识数据失败,错误信息：%2$s",
                    "GaiStructRepoTableDataEmbedOpPlugin_15173828",SYSTEM,new Object[0]) , tips ,e.getMessage());
            // Rows are switched to failed with the same message that the thrown exception carries.
            GaiStructRepoHelper.batchUpdateTableDataStatus(dataIdList, RepoConstant.RepoDataStatus.FAILED.getStatus(),errorMsg);
            throw new KDBizException(errorMsg);
        }
        logger.info("完成批量{}表格知识数据...",tips);
    }

}
