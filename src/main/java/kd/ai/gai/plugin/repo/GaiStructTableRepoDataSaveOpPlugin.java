/*
 * After the save operation's transaction, pushes the saved structured-table rows into a knowledge
 * repository service. The entry hook splits the saved rows into add and modify batches by each
 * row's operation field. Each non-empty batch goes through batchHandlerData, adds first. That
 * method loads the repository definition, builds a column-ordered data matrix from the rows'
 * per-field tag properties and marks the rows as processing. It then calls the batch add or modify
 * service, marking the rows failed with the error text if the call throws.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class GaiStructTableRepoDataSaveOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(GaiStructTableRepoDataSaveOpPlugin.class);

    /**
     * Compared case-insensitively with each row's operation value, and also passed on as the
     * selector that picks the service call and the label text.
     */
    private static final String BATCH_OPERATION_ADD = "add";

    private static final String BATCH_OPERATION_MODIFY = "modify";


    /**
     * All rows are sent under the repository ID of the first data entity, so the array must hold
     * at least one entity, and rows from other repositories would still go to that first one.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] data = e.getDataEntities();
        DynamicObject item = data[0];
        Long repoId = item.getLong("structrepo_id");

        logger.info("完成批量{}保存表格知识数据，开始自动向量化数据。知识库ID:{}", repoId);

        List<DynamicObject> batchAddData = new ArrayList<>(0);
        List<DynamicObject> batchModifyData = new ArrayList<>(0);

        // A row whose operation is null or matches neither constant is skipped, so it is neither
        // sent nor given a status update.
        for (DynamicObject row : data) {
            String operation = row.getString("operation");
            if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_ADD)) {
                // 批量新增
                batchAddData.add(row);
            } else if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_MODIFY)) {
                // 批量修改
                batchModifyData.add(row);
            }
        }

        // The add batch and the modify batch each get their own service call and their own status
        // updates.
        if (!batchAddData.isEmpty()) {
            logger.info("共批量新增数据{}条", batchAddData.size());
            batchHandlerData(repoId, batchAddData.toArray(new DynamicObject[0]), BATCH_OPERATION_ADD);
        }
        if (!batchModifyData.isEmpty()) {
            logger.info("共批量修改数据{}条", batchModifyData.size());
            batchHandlerData(repoId, batchModifyData.toArray(new DynamicObject[0]), BATCH_OPERATION_MODIFY);
        }
    }


    /**
     * Takes every row in batchData as one operation type and sends it to the repository identified
     * by repoId in a single request.
     */
    private void batchHandlerData(Long repoId, DynamicObject[] batchData, String operation) {
        String tips = "";
        if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_ADD)) {
            tips = ResManager.loadKDString("新增", "GaiStructTableRepoDataSaveOpPlugin_15173893", "ai-gai-plugin") + "";
        } else if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_MODIFY)) {
            tips = ResManager.loadKDString("修改", "GaiStructTableRepoDataSaveOpPlugin_15173894", "ai-gai-plugin") + "";
        }

        logger.info("开始批量{}表格知识数据...", tips);

        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        // 增加AICC数据来源
        LlmService.addAiccSourceColumn(SourceCodeEnum.OLDREPOSTRUCTURED, repoId, repo.getNumber());
        SaveKnoDataParam param = new SaveKnoDataParam();
        param.setSchemaNumber(repo.getRepoNumber());

        List<StructRepoField> structRepoFields = repo.getFields();
        List<String> dataFields = structRepoFields.stream()
                .map(new Function<StructRepoField, String>() {
                    @Override
                    public String apply(StructRepoField structRepoField) {
                        return structRepoField.getFieldName();
                    }
                }).collect(Collectors.toList());
        // Sorting fixes the column order whatever order the repository returns its fields in.
        // originFields is copied before "id" is appended, so the row loop reads only real
        // repository fields.
        Collections.sort(dataFields);
        List<String> originFields = new ArrayList<>(dataFields.size());
        for (String field : dataFields) {
            originFields.add(field);
        }

        // "id" is always the last key, matching the datas[dataFieldLength - 1] slot filled below.
        dataFields.add("id");
        param.setFieldKeys(dataFields);

        // 数据
        int dataCount = batchData.length;
        int dataFieldLength = dataFields.size();
        Object[][] repoData = new Object[dataCount][dataFieldLength];
        List<Long> dataIdList = new ArrayList<>(0);

        for (int i = 0; i < dataCount; i++) {
            DynamicObject rowData = batchData[i];
            long dataId = rowData.getLong("id");
            dataIdList.add(dataId);

            Object[] datas = new Object[dataFieldLength];
            // Column k takes the row property named after field k plus "_tag". For example, fields
            // [b, a] sort to keys [a, b, id], and a row becomes [a_tag value, b_tag value, row
            // id].
            for (int k = 0; k < originFields.size(); k++) {
                // 知识库字段
                String fieldKey = originFields.get(k);
                // 表格知识库字段对应保存数据的字段
                Object fieldValue = rowData.get(String.format("%s_tag", fieldKey));
                datas[k] = fieldValue;
            }
            // ID
            datas[dataFieldLength - 1] = dataId;
            repoData[i] = datas;
        }
        param.setData(repoData);

        // 更新数据状态为处理中
        logger.info("批量{}表格知识数据前批量更新数据IDS:{},状态为：{}", tips, dataIdList, RepoConstant.RepoDataStatus.PROCESSING.getName());
        // Rows are marked processing before the remote call. On success this method sets no
        // further status; on failure the catch block sets them failed.
        GaiStructRepoHelper.batchUpdateTableDataStatusWithMessage(dataIdList, RepoConstant.RepoDataStatus.PROCESSING.getStatus());
        logger.info("完成批量{}表格知识数据前批量更新数据状态操作", tips);


        logger.info("开始批量{}表格知识数据请求参数：{}", tips, JSONObject.toJSONString(param));
        try {
            logger.info(String.format("开始批量%s表格知识数据请求参数：%s", tips, JSONObject.toJSONString(param)));
            if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_ADD)) {
                KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(param);
            } else if (StringUtils.equalsIgnoreCase(operation, BATCH_OPERATION_MODIFY)) {
                KnowledgeRepoServiceHelper.getDataService().batchModKnowledge(param);
            }
        } catch (Exception e) {
            logger.error("批量{}表格知识数据失败,错误信息：{}", tips, CommonUtil.getStackTrace(e));
            // 更新数据状态为联动失败
            logger.info(String.format("批量%s表格知识数据失败，更新状态为：%s", tips, RepoConstant.RepoDataStatus.FAILED.getStatus()));
            // The localized template takes the add or modify label as its first argument and the
            // exception message as its second.
            String errorMsg = String.format(ResManager.loadKDString("批量%1$s表格知识数据失败,错误信息：%2$s", "GaiStructTableRepoDataSaveOpPlugin_15173895", "ai-gai-plugin"),
                    tips, e.getMessage());
            GaiStructRepoHelper.batchUpdateTableDataStatus(dataIdList, RepoConstant.RepoDataStatus.FAILED.getStatus(), errorMsg);
        }

        logger.info("完成批量{}表格知识数据...", tips);
    }

}
