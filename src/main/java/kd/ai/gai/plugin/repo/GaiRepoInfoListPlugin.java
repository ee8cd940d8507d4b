/*
 * Adds two behaviours to the knowledge-base list. Before a Delete operation runs, it clears chunk
 * and vector data for every selected repo through RepoService. On the batch_createrepo item it
 * dispatches one build task per selected repo and marks each dispatched repo with status B through
 * a partial update. It also collects the names of repos whose dispatch failed, then shows a
 * success notification, an error notification, or both, with the counts.
 */
package kd.ai.gai.plugin.repo;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 知识库列表插件
 */
public class GaiRepoInfoListPlugin extends AbstractListPlugin implements ItemClickListener {
    private static Log LOGGER = LogFactory.getLog(GaiRepoInfoListPlugin.class);

    /**
     * This entity is used both for the status-only update objects and for loading the names of
     * failed repos.
     */
    private static final String form_entity = "gai_repo_info";

    private static final String BILL_LIST_BILLLISTAP = "billlistap";

    private static final String tbldel = "delete";

    // 定义按钮标识
    private static final String batch_createrepo = "batch_createrepo";

    /**
     * 删除知识库前，清除所选知识库的切片和向量数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The source is checked by type, so any Delete operation on this list triggers the
        // cleanup, whatever its operation key.
        Object source = args.getSource();

        // 判断是否为删除操作
        if (source instanceof Delete) {
            BillList list = (BillList) this.getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Cleanup uses the primary keys of all selected rows and happens here, before the
            // delete itself executes.
            Object[] repoIds = selectedRows.getPrimaryKeyValues();
            
            // 清理切片和向量
            RepoService.delRepoChunkAndVectorByIds(repoIds);
        }
    }

    /**
     * 批量触发相关知识库构建
     * 
     * @param evt 事件
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Other item keys are ignored, and the key is compared exactly, case included.
        if (itemKey.equals(batch_createrepo)) {
            // 获取列表中所有选择的行记录
            BillList list = (BillList) this.getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();

            // 知识库ID数组
            Object[] repoIds = selectedRows.getPrimaryKeyValues();

            // 定义待更新的队列和成功、失败列表
            ArrayList<DynamicObject> entitylist = new ArrayList<>();
            // These counters decide which notifications appear: success only, failure only, or
            // both.
            int successCount = 0;
            int failCount = 0;
            List<String> failList = new ArrayList<>();

            // 遍历所有行数据,获取知识库ID，并触发后台任务
            for (Object repoId : repoIds) {
                // 获取知识库ID
                long id = (Long) repoId;

                // 分发构建任务
                boolean addStatus = RepoDispatchService.dispatchTask(id);

                // A successful dispatch builds a fresh object holding only id and status, so the
                // update writes those fields without loading the full repo. A failed dispatch
                // loads the repo only to read its name for the error message.
                DynamicObject dynamicObject;
                if (addStatus) {
                    // 仅修改知识库状态
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(form_entity);
                    dynamicObject.set("id", id);
                    dynamicObject.set("status", "B");
                    entitylist.add(dynamicObject);
                    successCount++;
                    LOGGER.info("【Agent 平台-知识库】创建分块任务成功");
                } else {
                    // 失败的知识库返回名称
                    dynamicObject = BusinessDataServiceHelper.loadSingle(id, form_entity);
                    failList.add(dynamicObject.getString("name"));
                    failCount++;
                    LOGGER.info("【Agent 平台-知识库】创建分块任务失败");
                }
                // Saves the status objects queued so far for repos whose dispatch succeeded.
                DynamicObject[] DObjArray = entitylist.toArray(new DynamicObject[0]);
                SaveServiceHelper.update(DObjArray);
            }

            // 返回执行结果
            if (successCount > 0) {
                // The %d placeholder is filled with successCount; for example, three dispatched
                // repos give a count of 3 in the message.
                String message = ResManager.loadKDString("触发批量知识库构建结束，成功%d个", "GaiRepoInfoListPlugin_0",
                        "ai-gai-plugin");
                this.getView().showSuccessNotification(String.format(message, successCount));
            }
            if (failCount > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                String message = ResManager.loadKDString("触发批量知识库构建结束，失败%d个，知识库：", "GaiRepoInfoListPlugin_1",
                        "ai-gai-plugin");
                stringBuilder.append(String.format(message, failCount));
                // Each failed name is followed by a comma and a space, and then the closing text
                // is appended. With failures named A and B, the text reads "A, B, " right before
                // that suffix.
                for (String failName : failList) {
                    stringBuilder.append(failName);
                    stringBuilder.append(", ");
                }
                stringBuilder.append(
                        ResManager.loadKDString("构建失败", "GaiRepoInfoListPlugin_2", "ai-gai-plugin"));
                this.getView().showErrorNotification(stringBuilder.toString());
            }

        }
    }
}
