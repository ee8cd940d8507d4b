/*
 * Guards the structured knowledge-base list. A hyperlink click loads the repo and opens its data
 * in a new main tab only when its data status is SUCCESS. LEVEL repos open a tree template list
 * and TABLE repos a plain list, and both receive the repo ID and number as custom parameters.
 * Before toolbar clicks, modify requires exactly one selected repo that is not PROCESSING. Delete
 * is cancelled if any selected repo is PROCESSING.
 */
package kd.ai.gai.plugin.repo;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 结构化知识库列表plugin
 */
public class GaiStructRepoListPlugin extends AbstractListPlugin {

    /**
     * Both handlers load this entity by primary key to read the stored datastatus and repotype
     * instead of list column values.
     */
    private static final String STRUCT_REPO_FORM_ID = "gai_struct_repo";

    private static final String CONTROL_REPO_TYPE = "repotype";

    /**
     * 跳转详情页面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        // 列表中知识库主键ID，点击时带入详情页面
        Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        String repoNUmber = linkClickEvent.getCurrentRow().getNumber();
        // The repo is reloaded so the status and type checks use the stored values.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, STRUCT_REPO_FORM_ID);
        String repoType = dynamicObject.getString(CONTROL_REPO_TYPE);
        String dataStatus = dynamicObject.getString("datastatus");

        // 判断数据状态
        if (!StringUtils.equalsIgnoreCase(dataStatus, RepoConstant.RepoDataStatus.SUCCESS.getStatus())) {
            args.setCancel(Boolean.TRUE);
            this.getView().showTipNotification(
                    ResManager.loadKDString("知识库不是可用状态，不能进行数据维护。", "GaiStructRepoListPlugin_15173882", "ai-gai-plugin"));
            return;
        }

        // 根据知识库类型，跳转到不同的详情页面
        if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.LEVEL.getType())) {
            // Cancelling the event replaces the default hyperlink handling with the form opened
            // below.
            args.setCancel(Boolean.TRUE);
            ListShowParameter bsp = new ListShowParameter();
            // The tree template hosts bill form gai_repo_treedata, and StructRepoID and
            // StructRepoNumber carry the clicked repo's key and number.
            bsp.setFormId("bos_templatetreelist"); // 使用模板树列表
            bsp.setCustomParam("StructRepoID", pkId);
            bsp.setCustomParam("StructRepoNumber", repoNUmber);
            bsp.setBillFormId("gai_repo_treedata");
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        } else if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.TABLE.getType())) {
            args.setCancel(Boolean.TRUE);
            ListShowParameter bsp = new ListShowParameter();
            bsp.setFormId("bos_list");
            bsp.setCustomParam("StructRepoID", pkId);
            bsp.setCustomParam("StructRepoNumber", repoNUmber);
            bsp.setBillFormId("gai_table_repo");
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        }
    }

    /**
     * 修改、删除前校验所选数据，处理中的数据不允许操作
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // Operation keys are matched case-insensitively, and keys other than modify and delete
        // pass through unchecked.
        if (StringUtils.equalsIgnoreCase(operationKey, "modify")) {
            ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
            int count = selectedRows.size();
            // Zero selections and multiple selections are each rejected with their own tip before
            // any repo is loaded.
            if (count == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "GaiStructRepoListPlugin_15173883", "ai-gai-plugin"),
                        Integer.valueOf(3000));
                // 取消
                evt.setCancel(Boolean.TRUE);
                return;
            }
            if (count > 1) {
                // 多选提示不允许操作
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量操作，请重新选择数据。", "GaiStructRepoListPlugin_15173884", "ai-gai-plugin"),
                        Integer.valueOf(3000));
                // 取消
                evt.setCancel(Boolean.TRUE);
                return;
            }
            ListSelectedRow row = selectedRows.get(0);
            Object pk = row.getPrimaryKeyValue();
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, STRUCT_REPO_FORM_ID);
            String dataStatus = repo.getString("datastatus");
            // Only the PROCESSING status blocks a modify; every other status lets it continue.
            if (StringUtils.equalsIgnoreCase(dataStatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("处理中的数据不允许修改。", "GaiStructRepoListPlugin_15173885", "ai-gai-plugin"));
                // 取消
                evt.setCancel(Boolean.TRUE);
            }
        } else if (StringUtils.equalsIgnoreCase(operationKey, "delete")) {
            // 处理中的数据不允许删除（包含批量删除）
            ListSelectedRowCollection collection = ((IListView)this.getView()).getSelectedRows();
            // Every selected row is checked, and the first PROCESSING repo cancels the whole
            // delete, so no repo in that selection is deleted.
            for (int i = 0; i < collection.size(); i++) {
                ListSelectedRow row = collection.get(i);
                Object pk = row.getPrimaryKeyValue();
                DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, STRUCT_REPO_FORM_ID);
                // A repo that cannot be loaded is skipped rather than blocking the delete.
                if (repo != null) {
                    String datastatus = repo.getString("datastatus");
                    if (StringUtils.equalsIgnoreCase(datastatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("处理中的数据不允许删除。", "GaiStructRepoListPlugin_15173886", "ai-gai-plugin"));
                        // 取消
                        evt.setCancel(Boolean.TRUE);
                        return;
                    }
                }
            }
        }
    }

}
