/*
 * List-page plugin for task-flow (gai_process) records that adds upgrade and rollback of a flow's
 * parameter format, JSON import and export of flows, and guards on delete and open. Upgrading
 * backs up the Base64 flow text into a gai_process_backup row sharing the process id, migrates
 * each node and saves the flow in VARIABLE mode; rollback copies that backup text back. Import
 * runs in two steps: the import operation opens a modal upload dialog whose close callback,
 * matched by ACTION_ID, reads the uploaded temp files inside one transaction. The page cache
 * carries one-shot state: a flag set before a new_old New and consumed when the bill form opens,
 * plus an optional creating organisation read during import.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.process.ImportTypeEnum;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class GaiProcessListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(GaiProcessListPlugin.class);

    /**
     * Operation keys handled in afterDoOperation: one opens the import dialog, the other exports
     * the selected rows.
     */
    private static final String KEY_IMPORT_PROCESS = "importprocess";
    private static final String KEY_EXPORT_PROCESS = "exportprocess";
    /**
     * 页面缓存id
     */
    private static final String PAGE_ID = "pageId";
    /**
     * Action id given to the import dialog's close callback; closedCallBack only handles closes
     * carrying this id.
     */
    private static final String ACTION_ID = "gai_upload_file";
    /**
     * Keys read from the map the import dialog returns: the import mode, and the list of uploaded
     * files, each a map with a url into the temp file cache.
     */
    private static final String KEY_IMPORT_TYPE = "importtype";
    private static final String KEY_FILES = "files";
    //新老流程切换
    private static final String OPERATE_KEY_NEW_OLD = "new_old";
    /**
     * Used both as the page-cache key that marks a pending new_old New and as the custom parameter
     * name passed to the opened bill form.
     */
    public final static String CACHE_KEY_NEW_OLD_FLOW = "new_old_flow";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Subscribes to toolbar clicks so that itemClick receives the update and rollback items.
        addItemClickListeners("tbmain");

    }

    @Override
    public void setFilter(SetFilterEvent event) {

        FormShowParameter fsp = this.getView().getFormShowParameter();
        //自定义过滤传参
        Object ids = fsp.getCustomParam("ids");
        if (ids != null) {
            QFilter qFilter = new QFilter("id", "in", ((JSONArray)ids).toArray(new Long[0]));
            event.getCustomQFilters().add(qFilter);
        }
        super.setFilter(event);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Upgrade needs exactly one selected row, loads its stored flow, decodes it from Base64
        // and refuses flows already in VARIABLE mode, so the backup always holds pre-upgrade text
        // rather than an upgraded flow.
        if("update".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.size() != 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选中一行任务流执行升级", "GaiProcessListPlugin_15173755",
                                "ai-gai-plugin", new Object[0]));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject originData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "gai_process");
            String flowStr = originData.getString("flow");
            Flow flow = JsonUtil.fromBase64String(flowStr);
            if (ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
                getView().showTipNotification(
                        ResManager.loadKDString("已是新版任务流， 无需升级", "GaiProcessListPlugin_15173756",
                                "ai-gai-plugin", new Object[0]));
                return;
            }
            //备份
            backupFlow(originData, flowStr);
            //升级
            updateNewFlow(originData, flow);

            getView().showSuccessNotification(ResManager.loadKDString("升级成功",
                    "GaiProcessListPlugin_15173757", "ai-gai-plugin", new Object[0]));
        }
        // Rollback mirrors the upgrade: only a flow already in VARIABLE mode that has a
        // gai_process_backup row with the same id can be restored.
        if("rollback".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.size() != 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选中一行任务流执行升级", "GaiProcessListPlugin_15173758",
                                "ai-gai-plugin", new Object[0]));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject originData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "gai_process");
            String flowStr = originData.getString("flow");
            Flow flow = JsonUtil.fromBase64String(flowStr);
            if (!ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
                getView().showTipNotification(
                        ResManager.loadKDString("非新版任务流， 无需恢复", "GaiProcessListPlugin_15173759",
                                "ai-gai-plugin", new Object[0]));
                return;
            }

            // The backup is looked up by the process's own primary key, since backupFlow stores it
            // under that id.
            DynamicObject backupData = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "gai_process_backup");
            if (backupData == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("无升级过程数据， 无法恢复， 请确认是否为升级任务流", "GaiProcessListPlugin_15173760",
                                "ai-gai-plugin", new Object[0]));
                return;
            }

            //回退
            rollbackFlow(originData, backupData);

            getView().showSuccessNotification(ResManager.loadKDString("恢复成功",
                    "GaiProcessListPlugin_15173761", "ai-gai-plugin", new Object[0]));
        }
    }

    /**
     * Writes one backup row per process, keyed by the process id, holding the raw Base64 flow text
     * in flow_tag and the process number as billno; an existing row is updated in place, otherwise
     * a new one is saved, so repeat upgrades keep only the latest pre-upgrade text.
     */
    private void backupFlow(DynamicObject originData, String flowStr) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gai_process_backup");
        DynamicObject backupData = new DynamicObject(dataEntityType);
        backupData.set("id", originData.getPkValue());
        backupData.set("billno", originData.getString("number"));
        backupData.set("flow_tag", flowStr);

        boolean exists = QueryServiceHelper.exists("gai_process_backup", originData.getPkValue());
        if (exists) {
            SaveServiceHelper.update(new DynamicObject[]{backupData});
        } else {
            SaveServiceHelper.save(new DynamicObject[]{backupData});
        }
    }

    /**
     * Migrates the decoded flow in place: start, end and every action node go through
     * LegacyMigrationHelper, then the mode flag is switched so later loads treat it as the new
     * format, and the re-encoded Base64 text replaces the row's flow field.
     */
    private void updateNewFlow(DynamicObject originData, Flow flow) {
        Start start = flow.getStart();
        End end = flow.getEnd();
        List<Action> actions = flow.getActions();

        LegacyMigrationHelper.migrateNode(start);
        LegacyMigrationHelper.migrateNode(end);
        for (Action action: actions) {
            LegacyMigrationHelper.migrateNode(action);
        }

        //设置为新格式模板
        flow.setParamMode(ParamMode.VARIABLE.name());
        String flowStr = JsonUtil.toBase64String(flow);

        originData.set("flow", flowStr);

        SaveServiceHelper.update(originData);
    }

    /**
     * Restores the exact Base64 text captured by backupFlow; the backup row is left in place, and
     * the restored flow is no longer in VARIABLE mode, so a second rollback is refused until the
     * flow is upgraded again.
     */
    private void rollbackFlow(DynamicObject originData, DynamicObject backupData) {
        String flowStr = backupData.getString("flow_tag");

        originData.set("flow", flowStr);

        SaveServiceHelper.update(originData);
    }



    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // For rows whose primary key appears as a skillid in gai_skill, clicks on name or number
        // are cancelled and routed to the view operation instead of the default link handling; the
        // existence query runs on every link click, whatever the field.
        String filedName = args.getFieldName();
        boolean isSkill = QueryServiceHelper.exists("gai_skill",
                new QFilter[] { new QFilter("skillid", "=", this.getFocusRowPkId()) });
        if ((isSkill) && (filedName.equals("name") || filedName.equals("number"))) {
            args.setCancel(true);
            this.getView().invokeOperation("view");
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent event) {
        super.afterQueryOfExport(event);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation reaching this list is a FormOperate.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 删除前校验预置任务流
        Object source = args.getSource();
        // If any preset flow is selected, the whole delete is cancelled. The process references go
        // with the flows that the delete operation deletes (GaiProcessDeleteOpPlugin).
        if (source instanceof Delete) {
            // Collects the names of any selected rows in the preset set; a non-empty result blocks
            // the entire delete, listing the names joined by the Chinese enumeration comma.
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] processIdArr = selectedRows.getPrimaryKeyValues();
            List<String> presetNames = getPresetProcessNames(processIdArr);
            if (!presetNames.isEmpty()) {
                String nameList = String.join("、", presetNames);
                String msg = ResManager.loadKDString("AI报告生成预置任务流不允许删除：%1$s",
                        "GaiProcessListPlugin_4", "ai-gai-plugin", new Object[] {nameList});
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
        } else if (formOperate instanceof New) {
            // A New under the new_old key leaves a flag in the page cache for beforeShowBill,
            // which runs when the bill form is about to open.
            if (operateKey.equals(OPERATE_KEY_NEW_OLD)) {
                getView().getPageCache().put(CACHE_KEY_NEW_OLD_FLOW, "true");
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        // Consumes the one-shot flag: the opened form gets the custom parameter set to true and
        // the flag is removed, so later New operations open without it.
        String newOldFlow = this.getView().getPageCache().get(CACHE_KEY_NEW_OLD_FLOW);
        if (StringUtils.isNotEmpty(newOldFlow)) {
            event.getParameter().setCustomParam(CACHE_KEY_NEW_OLD_FLOW, true);
            getView().getPageCache().remove(CACHE_KEY_NEW_OLD_FLOW);
        }
    }

    /**
     * 文件上传回调函数
     *
     * @param evt 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only the upload dialog's close is handled; a null return map means it closed without
        // returning data, and nothing is imported.
        if (ACTION_ID.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) {
                return;
            }


            // All files from one upload are imported inside a single transaction; any throwable
            // marks it for rollback, is logged and rethrown, and the outer catches turn fastjson
            // parse errors and other exceptions into error notifications.
            try (TXHandle tx = TX.required("gai_process_import")){
                try {
                    this.execImport(returnData);
                } catch (Throwable e) {
                    tx.markRollback();
                    log.error("gai_process_import exception:{}", e.getMessage(), e);
                    throw e;
                }
            } catch (JSONException ex) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("导入失败，JSON格式解析错误：%s",
                                "GaiProcessListPlugin_2", "ai-gai-plugin", new Object[] {ex.getMessage()}));
            } catch (Exception ex) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("导入失败，发生异常：%s", "GaiProcessListPlugin_3",
                                "ai-gai-plugin", new Object[] {ex.getMessage()}));
            }
        }
    }

    private void execImport(Map<String, Object> returnData) {
        // A missing import type falls back to increment mode; the increment flag compares ids
        // case-insensitively while the original string is still passed on.
        String importType = (String) returnData.getOrDefault(KEY_IMPORT_TYPE, ImportTypeEnum.INCREMENT.getId());
        boolean increment = StringUtils.equalsIgnoreCase(importType, ImportTypeEnum.INCREMENT.getId());
        log.info("importType:{} userName:{}", importType, RequestContext.get().getUserName());

        int successCount = 0;
        int ingoreCount = 0;
        StringBuilder ignoreMsgSB = new StringBuilder();
        // 获取当前登录人所属组织，便于参数的传入
        long createOrg = RequestContext.get().getOrgId();
        String createOrgCache = getView().getPageCache().get("createOrg");
        if (StringUtils.isNotEmpty(createOrgCache)) {
            createOrg = Long.parseLong(createOrgCache);
        }

        // 列表中文件的url属性
        List<Map<String, Object>> uploadFiles = (List<Map<String, Object>>) returnData.get(KEY_FILES);
        // No file list, or an empty one, returns before any message or refresh.
        if (Objects.isNull(uploadFiles) || uploadFiles.isEmpty()) {
            return;
        }
        for (int i = 0; i < uploadFiles.size(); ++i) {
            Map<String, Object> uploadFile = uploadFiles.get(i);
            String url = (String) uploadFile.get("url");
            // Each file's content is read from the temp file cache as UTF-8 text and handed to
            // ProcessService with the shared ignoreMsgSB, which gathers ignore reasons across
            // files; counts are summed from the returned map, with absent keys counting as 0.
            InputStream inputStream =
                    CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            String content = null;
            try {
                content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                Map<String, Integer> importResultMap = ProcessService.importProcessWithResult(ignoreMsgSB, content, importType,
                        increment, createOrg);
                successCount += importResultMap.getOrDefault("successCount", 0);
                ingoreCount += importResultMap.getOrDefault("ingoreCount", 0);
            } catch (IOException e) {
                log.error("上传文件失败:{}", e.getMessage(), e);
            }

        }

        // With any ignored entries a message box shows the ignoreMsgSB details; otherwise a plain
        // success toast appears. Example: two files returning successCount 2 and 1 and ingoreCount
        // 0 and 1 sum to 3 and 1, so the message box is used.
        if (ingoreCount > 0) {
            String message = ResManager.loadKDString("成功导入%1$s条，忽略%2$s条",
                    "GaiProcessListPlugin_1", "ai-gai-plugin", successCount, ingoreCount);
            this.getView().showMessage(ResManager.loadKDString("导入完成%1$s", "GaiProcessListPlugin_15176178", "ai-gai-plugin", "\\n" + message), ignoreMsgSB.toString(), MessageTypes.Default);

        } else {
            String message = ResManager.loadKDString("成功导入%1$s条，忽略%2$s条",
                    "GaiProcessListPlugin_1", "ai-gai-plugin");
            this.getView().showSuccessNotification(String.format(message, successCount, ingoreCount));

        }
        // Refreshes the list so the newly imported flows appear.
        this.getView().invokeOperation("refresh");

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, KEY_IMPORT_PROCESS)) {
            RequestContext rc = RequestContext.get();
            // Opening the dialog requires the permission item checked here for the current user on
            // gai_process in the gai app; without it only an error is shown.
            boolean hasPermmission = PermissionServiceHelper.checkPermission(rc.getCurrUserId(), "gai", "gai_process", "4730fc9f000003ae");
            if (hasPermmission) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(GaiFormIdEnum.GAI_PROCESS_IMPORT_DLG.getId());
                // The modal dialog receives this list's page id, and its close callback is bound
                // to this plugin class and ACTION_ID so closedCallBack picks up its result.
                showParameter.setCustomParam(PAGE_ID, getView().getPageId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), ACTION_ID));
                this.getView().showForm(showParameter);
            } else {
                String message = ResManager.loadKDString("无“任务流”的“引入”权限，请联系管理员。", "GaiProcessListPlugin_0", "ai-gai-plugin");
                this.getView().showErrorNotification(message);
            }

        } else if (StringUtils.equals(operateKey, KEY_EXPORT_PROCESS)) {


            // Export takes the selected rows' primary keys, builds a JSON array via
            // ProcessService, stores its text as a temp cache file named with a seconds-precision
            // timestamp, and opens the returned url.
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] processIdArr = selectedRows.getPrimaryKeyValues();
            JSONArray processJa = ProcessService.assemblyExportProcess(processIdArr);

            // 调用公共上传缓存文件并返回url
            Map<String, Object> tempFileMap = FileService.uploadStringToCacheFile(
                    String.format("process_export_%s.json",
                            DateFormatUtils.format(KDDateUtils.now(), "yyyyMMddHHmmss")),
                    processJa.toJSONString());
            Object url = tempFileMap.get("url");
            log.info("export url : {}", url);
            this.getView().openUrl((String) url);
        }

    }

    /**
     * Returns names of selected processes that are among the three fixed preset ids; only ids held
     * as Long can match, and with no match the query is skipped and an empty list returned. Names
     * come in query order, not selection order.
     */
    private List<String> getPresetProcessNames(Object[] processIdArr) {
        Long[] presetIds = { 2464051778581195776L, 2464051657407752192L, 2464051884663532544L };
        Set<Long> presetIdSet = new HashSet<Long>(Arrays.asList(presetIds));
        Long[] hitIds = Arrays.stream(processIdArr).filter(id -> id instanceof Long && presetIdSet.contains(id))
                .toArray(Long[]::new);
        if (hitIds.length == 0) {
            return Collections.emptyList();
        }
        DynamicObjectCollection result = QueryServiceHelper.query("gai_process", "id,name",
                new QFilter[] { new QFilter("id", "in", hitIds) });
        List<String> presetNames = new ArrayList<String>(result.size());
        for (DynamicObject row : result) {
            presetNames.add(row.getString("name"));
        }
        return presetNames;
    }

}
