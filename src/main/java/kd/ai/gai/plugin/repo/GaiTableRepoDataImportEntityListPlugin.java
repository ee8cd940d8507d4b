/*
 * Drives importing of business-object records into a structured table knowledge repository from a
 * list page, and reports the result of the background import. A user picks records in a lookup
 * list or builds a filter in a custom form; both forms close back through one callback id, and the
 * type of the returned data decides which path runs. The selection or filter is parked in the page
 * cache, a confirm dialog is shown, and on Yes the cached values are read back, removed and passed
 * as parameters to a realtime background job. When the job form closes, the list is refreshed and
 * the task's serialized result is turned into a success or error message.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.StringUtils;

/**
 * Every flow here depends on the repository id already being in the page cache under
 * CURRENT_REPO_ID_CACHE, and on the queried repository having a source business object.
 */
public class GaiTableRepoDataImportEntityListPlugin extends AbstractListPlugin {
    /**
     * Page-cache key for the current repository id as a decimal string; Long.parseLong throws
     * NumberFormatException if it is absent, so it must be set before any handler below runs.
     */
    private static final String CURRENT_REPO_ID_CACHE = "curren_repo_id";
    private static final String CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT = "confirm_callback_batchImportFromBizObject";//按条件导入
    /**
     * Confirm ids are matched case-insensitively in confirmCallBack, so each must differ from the
     * other in more than letter case.
     */
    private static final String CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT_PKIDS = "confirm_callback_batchImportFromBizObject_pkIds";//按选择导入
    /**
     * Used by both the lookup list and the custom filter form; closedCallBack tells them apart by
     * the type of the returned data.
     */
    private static final String CLOSECALLBACK_IMPORT_SELECT_BIZOBJECTDATA = "CloseCallBack_ImportSelectBizObjectData";//导入源数据回调
    private static final String CLOSECALLBACK_IMPORT_TASK_BIZOBJECTDATA = "CloseCallBack_Import_Task_BizObjectData";//任务回调

    /**
     * Hides the two import toolbar items when the repository has no source business object, since
     * neither import path can work without one.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String strRepoId = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(strRepoId);
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);

        if (StringUtils.isEmpty(repo.getSourceBizObjectNumber())) {
            this.getView().setVisible(false, "bar_importentitydata", "bar_schimport");
        }
    }

    /**
     * Dispatches on the operate key; the keys are distinct, so at most one branch runs per
     * operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();

        if (opKey.equals("importbyf7")) {
            // 通过业务对象的F7展示导入业务对象数据
            this.showImportBizObjectForm();
        }

        if (opKey.equals("importbyfilter")) {
            // 通过业务对象自定义查询条件展示导入业务对象数据
            this.showImportBizObjectByCustom();
        }

        if (opKey.equals("embeding")) {
            // 批量向量化，刷新列表
            this.getView().invokeOperation("refresh");
        }

        // The repository id is taken here from this view's show parameter (StructRepoID), not from
        // the page cache as the other flows do.
        if (opKey.equals("schimport")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_schimport");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("StructRepoID", this.getView().getFormShowParameter().getCustomParam("StructRepoID"));

            this.getView().showForm(showParameter);
        }
    }



    /**
     * 展示导入业务数据F7界面
     */
    private void showImportBizObjectForm() {
        // Opens the business object's F7 list in lookup mode; rows the user returns arrive in
        // closedCallBack as a ListSelectedRowCollection.
        String strRepoId = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(strRepoId);
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);

        if(kd.bos.dataentity.utils.StringUtils.isEmpty(repo.getSourceBizObjectNumber())){
            this.getView().showTipNotification(ResManager.loadKDString("当前知识库未设置来源业务对象，不支持导入。", "GaiTableRepoDataImportEntityListPlugin_15173896", "ai-gai-plugin", new Object[0]));
            return;
        }

        String bizObjectEntityNumber = repo.getSourceBizObjectNumber();
        String bizObjectEntityName = repo.getSourceBizObjectName().getLocaleValue();

        // The F7 list form id comes from the business object's list form configuration, so each
        // object opens its own lookup list.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(bizObjectEntityNumber);
        //弹出列表
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setCaption(String.format(ResManager.loadKDString("导入业务数据【%s】", "GaiTableRepoDataImportEntityListPlugin_15173897", "ai-gai-plugin", new Object[0]), bizObjectEntityName));
        listShowParameter.setLookUp(true);
        listShowParameter.setBillFormId(bizObjectEntityNumber);
        listShowParameter.setFormId(formConfig.getF7ListFormId());
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_IMPORT_SELECT_BIZOBJECTDATA));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 根据业务单据，自定义过滤条件，导入业务数据
     */
    private void showImportBizObjectByCustom() {
        // Opens the custom filter form with the business object's number, name and the cached
        // createOrg; its returned map is expected to carry FilterStringList and MaxCount.
        String strRepoId = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(strRepoId);
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);

        if (kd.bos.dataentity.utils.StringUtils.isEmpty(repo.getSourceBizObjectNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前知识库未设置来源业务对象，不支持导入。", "GaiTableRepoDataImportEntityListPlugin_15173898", "ai-gai-plugin", new Object[0]));
            return;
        }

        String bizObjectEntityNumber = repo.getSourceBizObjectNumber();
        String bizObjectEntityName = repo.getSourceBizObjectName().getLocaleValue();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("gai_repo_import_entity");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("entityNumber", bizObjectEntityNumber);
        formShowParameter.setCustomParam("entityName", bizObjectEntityName);
        formShowParameter.setCustomParam("org", getPageCache().get("createOrg"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_IMPORT_SELECT_BIZOBJECTDATA));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only a Yes result starts an import; any other result leaves the cached selection or filter
     * in the page cache until a later selection overwrites it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(callBackId, CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT)) {
            //确认按条件导入
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                importBizObjectDataByFilter();
            }
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(callBackId, CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT_PKIDS)) {
            //确认按选择导入
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                importBizObjectDataByPkIds();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // A null return means the user closed the form without choosing, so nothing happens.
        if (actionId.equals(CLOSECALLBACK_IMPORT_SELECT_BIZOBJECTDATA)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData instanceof ListSelectedRowCollection) {
                //选择数据的导入方式二次确认
                Map<String, Object> mapReturn = returnSelectedRows((ListSelectedRowCollection) returnData);
                showConfirmImportPkIds(mapReturn);
            } else {
                // Anything other than a row collection is treated as the custom form's map, and it
                // is acted on only when it carries FilterStringList.
                Map<String, Object> mapReturn = (Map<String, Object>) returnData;
                if (mapReturn.containsKey("FilterStringList")) {
                    //过滤条件的导入方式二次确认
                    showConfirmImportFilter(mapReturn);
                }
            }
        }

        // The list is refreshed before the return data is checked, so it reloads even when the job
        // form returns nothing.
        if (actionId.equals(CLOSECALLBACK_IMPORT_TASK_BIZOBJECTDATA)) {
            // 根据业务数据导入异步任务执行结果，展示导入结果
            this.getView().invokeOperation("refresh");
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            Map<String, String> mapReturnData = (Map<String, String>) returnData;
            if (mapReturnData.containsKey("taskinfo")) {
                String str = mapReturnData.get("taskinfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(str)) {
                    // The task info travels as a JSON string under "taskinfo" and is deserialized
                    // before the result message is built.
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(str, TaskInfo.class);
                    showImportBizObjectTaskResult(this.getView(), taskInfo);
                }
            }
        }
    }

    /**
     * 按选择的业务对象数据导入  二次确认
     */
    private void showConfirmImportPkIds(Map<String, Object> mapReturn) {
        // Every entry of the map from returnSelectedRows, including each batch's id list, is
        // copied into the page cache as a string so importBizObjectDataByPkIds can read it after
        // the confirm dialog closes; for example 25000 rows store batchKeys
        // "batchKey1,batchKey2,batchKey3" and selectedCount "25000".
        int selectedCount = Integer.parseInt(mapReturn.get("selectedCount").toString());
        if (selectedCount > 0) {
            for (Map.Entry<String,Object> entry : mapReturn.entrySet()) {
                this.getPageCache().put(entry.getKey(), entry.getValue().toString());
            }
            this.getView().showConfirm(String.format(ResManager.loadKDString("您共选择了%s条数据，是否确认导入？", "GaiTableRepoDataImportEntityListPlugin_15173899", "ai-gai-plugin", new Object[0]), selectedCount),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT_PKIDS));
        } else {
            this.getView().showMessage(ResManager.loadKDString("您没有选择数据，无需导入。", "GaiTableRepoDataImportEntityListPlugin_15173900", "ai-gai-plugin", new Object[0]));
        }
    }

    /**
     * 根据单据编码，自定义条件过滤导入业务对象数据  二次确认
     */
    private void showConfirmImportFilter(Map<String, Object> mapReturn) {
        // The filter string is cached under CacheKey_FilterStringList for
        // importBizObjectDataByFilter; MaxCount is the record count the custom form found, shown
        // in the prompt.
        String bizObjectfilterListString = mapReturn.get("FilterStringList").toString();
        int maxCount = Integer.parseInt(mapReturn.get("MaxCount").toString());
        if (maxCount > 0) {
            this.getPageCache().put("CacheKey_FilterStringList", bizObjectfilterListString);
            this.getView().showConfirm(String.format(ResManager.loadKDString("查询到%s条数据，是否确认导入？", "GaiTableRepoDataImportEntityListPlugin_15173901", "ai-gai-plugin", new Object[0]), maxCount),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_BATCHIMPORTFROMBIZOBJECT));
        } else {
            this.getView().showMessage(ResManager.loadKDString("根据你设置的查询条件，查询到0条数据，无需导入。", "GaiTableRepoDataImportEntityListPlugin_15173902", "ai-gai-plugin", new Object[0]));
        }
    }

    /**
     * 根据导入异步任务执行结果，展示导入结果（后台任务的点击类 ImportTableRepoDataTaskClick 也用它）
     */
    public static void showImportBizObjectTaskResult(IFormView view, TaskInfo taskInfo) {
        // Task data is a JSON map; missing counts default to 0 and a missing error to empty text,
        // and success is recognised only when the stored value equals the String "true".
        Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        boolean bSuccess = data.getOrDefault("success", "false").equals("true");
        int dealCount = Integer.parseInt(data.getOrDefault("dealCount", "0").toString());
        int count = Integer.parseInt(data.getOrDefault("count", "0").toString());
        String error = data.getOrDefault("error", "").toString();

        if (bSuccess) {
            // The positional placeholders put the total count first and the imported count second,
            // for example "20 records, imported 18".
            view.showMessage(String.format(ResManager.loadKDString("导入完成。共%1$s条记录，导入%2$s条记录。", "GaiTableRepoDataImportEntityListPlugin_15173903", "ai-gai-plugin", new Object[0]), count, dealCount));
        } else {
            // In the detail text "\n" fills %1$s twice, separating the trace id line from the
            // failure reason.
            view.showErrMessage(ResManager.loadKDString("导入失败。%1$s", "GaiTableRepoDataImportEntityListPlugin_15173905", "ai-gai-plugin", new Object[]{"\n" + error}),
                    ResManager.loadKDString("失败详细信息:%1$straceId:%2$s%1$s%3$s", "GaiTableRepoDataImportEntityListPlugin_15173904", "ai-gai-plugin", new Object[]{"\n", taskInfo.getTraceId(), taskInfo.getFailureReason()}));
        }
    }

    /**
     * 按照当前过滤条件查询到的业务对象数据，全量导入表格知识库
     */
    private void importBizObjectDataByFilter() {
        // The filter is read and then removed so a later confirm cannot start a second import with
        // the same filter.
        String bizObjectFilterString = this.getPageCache().get("CacheKey_FilterStringList");
        this.getPageCache().remove("CacheKey_FilterStringList");
        Map<String, Object> params = new HashMap<>(2);
        //导入方式和过滤条件
        params.put("bizObjectFilterString", bizObjectFilterString);

        createImportTaskJob(params);
    }

    /**
     * 把ListSelectedRowCollection转换成Map<String, Object>
     */
    private Map<String, Object> returnSelectedRows(ListSelectedRowCollection selectedRows) {
        // Joins the selected primary keys into comma-separated strings, one map entry per batch of
        // at most 10000 ids, keyed batchKey1, batchKey2 and so on, plus a comma-joined list of
        // those keys.
        Map<String, Object> mapReturnData = new HashMap<>(2);
        StringBuilder sbBatchKeys = new StringBuilder();
        StringBuilder sbPkIds = new StringBuilder();
        int batchCount = 10000;//按照10000条切分为一个批次，
        int allCount = selectedRows.size();
        int j = 1;
        for (int i = 0; i < allCount; i++) {
            ListSelectedRow row = selectedRows.get(i);
            sbPkIds.append(row.getPrimaryKeyValue());
            sbPkIds.append(",");
            // A batch closes on every 10000th row: with 25000 rows batchKey1 closes at i = 9999
            // and batchKey2 at i = 19999, and the remaining 5000 fall through to the block after
            // the loop.
            if ((i + 1) % batchCount == 0) {
                String batchKey = "batchKey" + j;
                sbBatchKeys.append(batchKey);
                sbBatchKeys.append(",");
                // Drops the trailing comma left by the last appended id.
                sbPkIds.deleteCharAt(sbPkIds.length() - 1);
                mapReturnData.put(batchKey, sbPkIds.toString());
                j++;
                sbPkIds = new StringBuilder();
            }
        }
        // Emits the final partial batch; with exactly 20000 rows the builder is empty here, so no
        // batchKey3 is created.
        if (sbPkIds.length() > 0) {
            String batchKey = "batchKey" + j;
            sbBatchKeys.append(batchKey);
            sbBatchKeys.append(",");
            sbPkIds.deleteCharAt(sbPkIds.length() - 1);
            mapReturnData.put(batchKey, sbPkIds.toString());
        }

        // With no rows there are no batch keys, so batchKeys stays "" and selectedCount 0, which
        // sends showConfirmImportPkIds to its nothing-selected message.
        if (sbBatchKeys.length() > 0) {
            sbBatchKeys.deleteCharAt(sbBatchKeys.length() - 1);
        }
        mapReturnData.put("batchKeys", sbBatchKeys.toString());
        // Stored as an Integer; showConfirmImportPkIds converts it with toString before parsing
        // and caching.
        mapReturnData.put("selectedCount", selectedRows.size());
        return mapReturnData;
    }

    /**
     * 按照选中的业务对象数据主键，导入表格知识库
     */
    private void importBizObjectDataByPkIds() {
        // Rebuilds the batch map from the page cache using the key list, removing each batch entry
        // as it is copied so the large id strings do not stay in the cache.
        Map<String, Object> params = new HashMap<>(3);
        String batchKeysCache = this.getPageCache().get("batchKeys");
        String[] batchKeys = batchKeysCache.split(",");
        this.getPageCache().remove("batchKeys");

        params.put("batchKeys", batchKeysCache);
        // selectedCount is copied but left in the cache; the next selection overwrites it.
        params.put("selectedCount", this.getPageCache().get("selectedCount"));
        for (int i = 0; i < batchKeys.length; i++) {
            String batchKey = batchKeys[i];
            params.put(batchKey, this.getPageCache().get(batchKey));
            this.getPageCache().remove(batchKey);
        }
        createImportTaskJob(params);
    }

    /**
     * 启动导入任务
     */
    private void createImportTaskJob(Map<String, Object> params) {
        // Builds a realtime job whose task class receives params, including StructRepoID, and runs
        // as the current user, org and language; the job form's close callback then leads to the
        // refresh and result message in closedCallBack.
        String strRepoId = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(strRepoId);
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        // The task name embeds the source business object's localized name, so the repository must
        // have one.
        String taskName = String.format(ResManager.loadKDString("[批量导入]表格知识数据-%s", "GaiTableRepoDataImportEntityListPlugin_15173906", "ai-gai-plugin", new Object[0]), repo.getSourceBizObjectName().getLocaleValue());
        //创建后台任务
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("gai");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(taskName);
        // A fresh random id per call keeps repeated imports from colliding.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.ai.gai.core.repo.exp.ImportTableRepoDataTask");
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(RequestContext.get().getLang());

        // Added after the caller's entries, so the repository id is present in every job and
        // replaces any StructRepoID the caller put in params.
        params.put("StructRepoID", repoId);
        jobInfo.setParams(params);

        //创建任务表单对象
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_IMPORT_TASK_BIZOBJECTDATA);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(taskName);
        jobFormInfo.setCanBackground(true);//可以放弃跟踪
        jobFormInfo.setCanStop(true);//可以强制中止
        // Ties the job progress form to this list view so the close callback returns here.
        jobFormInfo.setParentPageId(this.getView().getPageId());
        // The click class handles the user reopening the job after choosing to track it in the
        // background.
        jobFormInfo.setClickClassName("kd.ai.gai.core.repo.exp.ImportTableRepoDataTaskClick");
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, this.getView());//分发任务表单以呈现给前端展示
    }
}
