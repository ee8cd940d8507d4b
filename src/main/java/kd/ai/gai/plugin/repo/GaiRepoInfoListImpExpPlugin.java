/*
 * Guards and launches knowledge-base import and export from a list. beforeItemClick cancels an
 * export click unless exactly one row is selected. Once the operation succeeds, afterDoOperation
 * opens a modal import or export form. The export form receives the selected row's primary key and
 * number as custom parameters. Each modal registers a close callback whose action ID
 * closedCallBack later matches, and only the import callback refreshes the list.
 */
package kd.ai.gai.plugin.repo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class GaiRepoInfoListImpExpPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(GaiRepoInfoListImpExpPlugin.class);

    /**
     * Operation keys are compared case-insensitively in beforeItemClick but exactly in the
     * afterDoOperation switch, so both places must see the same spelling.
     */
    private static final String OP_IMPORTREPO = "importrepo";
    private static final String OP_EXPORTREPO = "exportrepo";
    private static final String EXPORT_FORM = "gai_repo_export_win";
    private static final String IMPORT_FORM = "gai_repo_import_win";
    private static final String CONTROL_BTN_EXPORT = "btnexport";
    private static final String CONTROL_BTN_IMPORT = "btnimport";

    /**
     * Only export is checked here; import passes through with no selection rule. Cancelling the
     * event stops the operation, so afterDoOperation never sees an export when zero or several
     * rows are chosen.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        if (StringUtils.equalsIgnoreCase(operateKey, OP_EXPORTREPO)) {
            logger.info("开始导出知识库");
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            int count = selectedRows.size();
            if (count == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的知识库。",
                        "GaiRepoInfoListImpExpPlugin_15173865", "ai-gai-plugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            if (count > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量导出，请重新选择数据。",
                        "GaiRepoInfoListImpExpPlugin_15173866", "ai-gai-plugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Forms open only for operations whose result reports success; a failed import or export
        // opens nothing.
        switch (opKey) {
        case OP_IMPORTREPO:
            if (args.getOperationResult().isSuccess()) {
                logger.info("开始导入知识库");
                importRepo();
            }
            break;
        case OP_EXPORTREPO:
            if (args.getOperationResult().isSuccess()) {
                logger.info("开始导出知识库");
                exportRepo();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 获取当前选中的知识库主键ID和Number
     */
    private void exportRepo() {
        // Because beforeItemClick already required exactly one selected row, the current selected
        // row here is the one being exported.
        BillList billList = this.getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        Object repoPk = row.getPrimaryKeyValue();
        String repoNumber = row.getNumber();
        showExpForm(repoPk, repoNumber);
    }

    /**
     * 弹出知识库导出表单
     */
    private void showExpForm(Object repoPk, String repoNumber) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EXPORT_FORM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // RepoId and RepoNumber are the only repo data handed to the export form, and the keys
        // must match what that form reads.
        formShowParameter.setCustomParam("RepoId", repoPk);
        formShowParameter.setCustomParam("RepoNumber", repoNumber);
        // This action ID is not matched in closedCallBack, so closing the export form leaves the
        // list unrefreshed.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "afterRepoExpActionCallback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 弹出知识库导入表单
     */
    private void importRepo() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(IMPORT_FORM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action ID must stay equal to the string compared in closedCallBack, or the list
        // will not refresh after an import.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "afterRepoImpActionCallback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshing billlistap makes rows added by the import form show up; callbacks with any
        // other action ID fall through and do nothing.
        if (closedCallBackEvent.getActionId().equals("afterRepoImpActionCallback")) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }
}
