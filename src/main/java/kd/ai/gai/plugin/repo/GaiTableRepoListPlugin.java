/*
 * Backs the list of table-style knowledge data rows (entity "gai_table_repo") for one structured
 * repository, whose ID the opener passes as the custom parameter StructRepoID. afterCreateNewData
 * stores that ID and the repository's field definitions in the page cache. Every later handler
 * reads the ID back from there, so that hook must run first. The field definitions decide which of
 * the fixed datafield columns appear, what captions they carry, what order they take, and what
 * headers the list export and the import template use. Add and edit go through the separate form
 * "gai_table_repo_data", with edit rows locked by a data mutex first. Delete asks for
 * confirmation, then removes the rows from the knowledge service and from the entity.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.plugin.impexp.StructRepoDataExportUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 知识库数据
 */
public class GaiTableRepoListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(GaiTableRepoListPlugin.class);

    //初始隐藏的列缓存
    private final static String INIT_HIDDEN_COLUMN_CACHE = "init_hidden_column_cache";

    //列名称映射缓存
    private final static String SHOW_COLUMN_CACHE = "show_column_cache";

    //当前知识库ID
    private final static String CURRENT_REPO_ID_CACHE = "curren_repo_id";
    //当前知识库字段名称
    private final static String CURRENT_SHOW_FIELDS_CACEH = "current_show_fields_cache";
    //删除数据确认回调ID
    private final static String DATA_DELETE_CONFIRM_ID = "DATA_DELETE_CONFIRM_ID";
    //当前删除选过的数据ID缓存
    private final static String CURRENT_DELETE_SELECT_ROW_CACHE = "current_delete_selected_row_pks";

    /**
     * Callback ID for the "some rows are locked by others, continue?" prompt. The literal passed
     * in validateModifySelectedData has the same value, so the list-button path and the hyperlink
     * path both reach the same branch of confirmCallBack.
     */
    private final static String CONFIRMCALLBACK_SHOW_BATCH_EDIT = "confirm_callback_showbatchedit";


    /**
     * Page-cache key for a JSON array of field names in the order queryStructRepoFields returns
     * them. downImportTemplate uses this order for the template columns.
     */
    private final static String CURRENT_SHOW_FIELDS_SEQ_CACEH = "current_show_fields_seq_cache";

    /**
     * The opener must pass StructRepoID as a Long, because the value is cast directly. The ID is
     * stored as a string, and every other handler runs Long.parseLong on it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long repoId = (Long) formShowParameter.getCustomParam("StructRepoID");
        getPageCache().put(CURRENT_REPO_ID_CACHE,String.valueOf(repoId));

        // This one field query feeds all four caches written below, so they describe the same
        // snapshot of the repository's fields.
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        List<String> seqFieldNames = fields.stream().map(structRepoField -> structRepoField.getFieldName()).collect(Collectors.toList());
        getPageCache().put(CURRENT_SHOW_FIELDS_SEQ_CACEH,JSONObject.toJSONString(seqFieldNames));

        logger.info("fields:{}",JSONObject.toJSONString(fields));
        //获取隐藏的列
        List<String> list = getHiddenColumns(fields);
        //获取显示的列
        List<String> showFields = getShowColumns(fields);
        getPageCache().put(CURRENT_SHOW_FIELDS_CACEH,JSONObject.toJSONString(showFields));

        getPageCache().put(INIT_HIDDEN_COLUMN_CACHE,JSONObject.toJSONString(list));
        // Maps each field key, such as datafield03, to its display name. beforeCreateListColumns
        // uses it to caption the columns.
        Map<String, String> map = getChangeColumns(fields);
        getPageCache().put(SHOW_COLUMN_CACHE,JSONObject.toJSONString(map));
    }

    /**
     * Queries the field definitions again on each call instead of reading SHOW_COLUMN_CACHE, so
     * renamed fields get their current captions. It overwrites the cache and returns the same
     * JSON. The refresh button and template download both rely on this.
     */
    private String getShowColumnCache(){
        Long repoId = Long.parseLong(getPageCache().get(CURRENT_REPO_ID_CACHE));
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        //获取显示的列对应的名称
        Map<String, String> map = getChangeColumns(fields);
        String json = JSONObject.toJSONString(map);
        getPageCache().put(SHOW_COLUMN_CACHE,json);
        return json;
    }

    /**
     * 获取字段默认的编排顺序
     * @return
     */
    private String getSeqFieldNameCache(){
        // Same rebuild-and-overwrite pattern as getShowColumnCache, but it keeps the definition
        // order as a list rather than a map.
        Long repoId = Long.parseLong(getPageCache().get(CURRENT_REPO_ID_CACHE));
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        //获取字段默认的字段名称
        List<String> seqFieldNames = fields.stream().map(structRepoField -> structRepoField.getFieldName()).collect(Collectors.toList());
        String json = JSONObject.toJSONString(seqFieldNames);
        getPageCache().put(CURRENT_SHOW_FIELDS_SEQ_CACEH,json);
        return json;
    }


    /**
     * Reshapes the columns in four steps. First it drops undefined datafield columns. Next it sets
     * aside every column that is neither a datafield nor "number". Then it lifts out each defined
     * field column and captions it. Last it appends the defined fields in definition order,
     * followed by the set-aside columns. Example: columns [number, datafield02, datafield01,
     * datafield05, creator] with fields [datafield01 "A", datafield02 "B"] become [number, A, B,
     * creator].
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String namesStr = getShowColumnCache();
        // Captions come from the freshly rebuilt map. The hidden list on the next line comes from
        // the snapshot taken in afterCreateNewData.
        Map<String, String> nameMap = (Map<String, String>) JSONObject.parseObject(namesStr, Map.class);
        String hiddenStr = getPageCache().get(INIT_HIDDEN_COLUMN_CACHE);
        List<String> list = JSONObject.parseArray(hiddenStr, String.class);
        for (String field : list) {
            IListColumn column = args.getListColumn(field);
            args.getListColumns().remove(column);
        }

        Map<String,IListColumn> columnMap = new HashMap<>(0);

        List<IListColumn> originList = args.getListColumns();
        List<IListColumn> notDataFieldList = new ArrayList<>(0);
        List<IListColumn> removeList = new ArrayList<>(0);
        for (IListColumn column  : originList) {
            String fieldName = column.getListFieldKey();
            // Only columns whose key starts with "datafield", plus "number" in any letter case,
            // stay in place. Everything else is moved to the end of the list.
            if (!fieldName.startsWith("datafield") && !fieldName.equalsIgnoreCase("number")){
                notDataFieldList.add(column);
                removeList.add(column);
            }
        }
        // The columns are collected first and removed after the loop, so the list is not changed
        // while it is being iterated.
        args.getListColumns().removeAll(removeList);

        for (Map.Entry<String, String> entry : nameMap.entrySet()) {
            String fieldName = entry.getKey();
            String name = entry.getValue();
            IListColumn column = args.getListColumn(fieldName);
            column.setCaption(new LocaleString(name));
            // Defined data columns are marked fixed, which keeps them pinned when the list scrolls
            // sideways.
            column.setFixed(true);
            columnMap.put(fieldName,column);
            // Removed here so the next loop can add it back in definition order. The HashMap
            // iteration order above carries no meaning.
            args.getListColumns().remove(column);
        }

        String repo = getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields(repoId);
        List<IListColumn> dataFieldList = new ArrayList<>(0);
        // Definition order decides the final column order. Each column is looked up from columnMap
        // by field key.
        for (int i = 0; i < fieldDefinitionList.size(); i++) {
            StructRepoField fieldDefinition = fieldDefinitionList.get(i);
            String fieldName = fieldDefinition.getFieldName();
            dataFieldList.add(columnMap.get(fieldName));
        }
        // Data columns go in before the set-aside columns. The "number" column was never removed,
        // so it stays ahead of both.
        args.getListColumns().addAll(dataFieldList);
        args.getListColumns().addAll(notDataFieldList);
    }

    /**
     * Builds the 20 slot names datafield01 to datafield20, zero-padded to two digits (index 9
     * gives "datafield09", index 10 gives "datafield10"). It then strikes out every defined field.
     * With null or empty fields all 20 names stay hidden. With fields datafield01 and datafield03
     * the other 18 are hidden.
     */
    private List<String> getHiddenColumns(List<StructRepoField> fields){
        int size = 20;
        List<String> fieldList = new ArrayList<>(0);
        for (int i = 0; i < size; i++) {
            int index = i +1;
            if(index < 10){
                // Single-digit indexes get a leading zero so the names match the two-digit slot
                // keys.
                fieldList.add(String.format("datafield0%s",index));
            }else{
                fieldList.add(String.format("datafield%s",index));
            }
        }
        if(fields != null && !fields.isEmpty()){
            for (StructRepoField repo : fields) {
                String fieldName = repo.getFieldName();
                if(fieldList.contains(fieldName)){
                    fieldList.remove(fieldName);
                }
            }
            logger.info("隐藏的列为：{}", JSONObject.toJSONString(fieldList));
        }
        return fieldList;
    }

    /**
     * Returns field names in definition order, or an empty list when fields is null or empty.
     */
    private List<String> getShowColumns(List<StructRepoField> fields){
        List<String> fieldList = new ArrayList<>(0);
       if(fields != null && !fields.isEmpty()){
           for (StructRepoField repo : fields) {
               String fieldName = repo.getFieldName();
               fieldList.add(fieldName);
           }
       }
       return fieldList;
    }

    /**
     * Builds field key to display name. If a key repeats, the later definition's name wins. Null
     * or empty input gives an empty map.
     */
    private Map<String,String> getChangeColumns(List<StructRepoField> fields){
        Map<String,String> map = new HashMap<>(0);
        if(fields != null && !fields.isEmpty()){
            for (StructRepoField repo : fields) {
                String columnName = repo.getFieldName();
                String name = repo.getName();
                map.put(columnName,name);
            }
        }
        return map;
    }


    /**
     * 按钮前置
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        List<Long> dataIdList = new ArrayList<>(0);
        if(StringUtils.equalsIgnoreCase(operationKey,"modifydata")){
            validateModifySelectedData(evt,dataIdList);
        }else if(StringUtils.equalsIgnoreCase(operationKey,"deletedata")){
            // Returns false when nothing is selected or a selected row is still processing. In the
            // processing case the click event was also cancelled.
            if(!validateDeleteDataSelected(evt,dataIdList)){
                return;
            }
            int size = dataIdList.size();
            logger.info("开始进行删除前的确认操作，共删除{}条表格知识数据",size);
            //将当前选中的数据ID存入缓存中,准备删除
            getPageCache().put(CURRENT_DELETE_SELECT_ROW_CACHE,JSONObject.toJSONString(dataIdList));
            ConfirmCallBackListener listener = new ConfirmCallBackListener(DATA_DELETE_CONFIRM_ID, this);
            // The row count fills the %1$s placeholder in the localized prompt.
            getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%1$s张单据后将无法恢复，确定要删除该记录吗？", "GaiTableRepoListPlugin_13", "ai-gai-plugin", new Object[0]), size),
                    MessageBoxOptions.OKCancel, listener);
        }
    }

    /**
     * 删除及批量编辑的确认回调
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Two prompts arrive here. One is the delete confirmation, which deletes only on Yes. The
        // other is the partial batch-edit prompt, which opens the editor on Yes and releases the
        // already taken locks otherwise.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(StringUtils.equalsIgnoreCase(DATA_DELETE_CONFIRM_ID,callBackId)){
            // Only Yes deletes. Cancel and any other result simply end the handler.
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                String pkJson = getPageCache().get(CURRENT_DELETE_SELECT_ROW_CACHE);
                List<Long> dataIdList = JSONObject.parseArray(pkJson, Long.class);
                logger.info("批量删除表格知识数据删除，dataIds：{}",dataIdList);
                if(dataIdList != null && !dataIdList.isEmpty()){
                    String repo = getPageCache().get(CURRENT_REPO_ID_CACHE);
                    Long repoId = Long.parseLong(repo);
                    // The Long IDs are widened to Object because both DelKnoDataParam and
                    // deleteOperate take Object IDs.
                    List<Object> knoDataIds = dataIdList.stream().map(aLong -> (Object) aLong).collect(Collectors.toList());
                    //构建批量删除表格数据请求参数
                    DelKnoDataParam param = buildBatchDeleteTableDataParam(repoId,knoDataIds);
                    logger.info("开始批量删除表格知识数据请求参数：{}", JSONObject.toJSONString(param));
                    try{
                        // The knowledge-service delete runs first. If it throws KDBizException,
                        // the entity delete and the list refresh below are skipped and only an
                        // error notification is shown. Other exception types are not caught here.
                        KnowledgeRepoServiceHelper.getDataService().batchDelKnowledge(param);
                        logger.info("完成批量删除表格知识数据");
                        logger.info("开始批量删除表格知识表单数据");
                        DeleteServiceHelper helper = new DeleteServiceHelper();
                        OperateOption option = OperateOption.create();
                        // Deletes the same IDs from the gai_table_repo entity through the standard
                        // delete operation, with default options.
                        OperationResult result = helper.deleteOperate("gai_table_repo",knoDataIds.toArray(),option);
                        if(result.isSuccess()){
                            logger.info("批量删除表格知识表单数据成功");
                            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GaiTableRepoListPlugin_3", "ai-gai-plugin", new Object[0]),3000);
                        }else{
                            logger.info("批量删除表格知识表单数据失败 :{}",result.toString());
                            // Uses the message of the first allErrorInfo entry found in the
                            // result's string form. If that text is empty, a generic "delete
                            // failed" message is shown instead.
                            String errorMsg = parseErrorMsg(result.toString());
                            if(!StringUtils.isEmpty(errorMsg)){
                                getView().showErrorNotification(errorMsg);
                            }else{
                                getView().showErrorNotification(ResManager.loadKDString("删除失败。", "GaiTableRepoListPlugin_4", "ai-gai-plugin", new Object[0]));
                            }
                        }
                        // The list is refreshed whether the entity delete succeeded or failed, so
                        // rows that were removed disappear.
                        BillList billlistap = this.getControl("billlistap");
                        billlistap.refresh();
                    }catch(KDBizException e){
                        logger.error("批量删除表格知识数据出错，错误信息：{}",e.getMessage());
                        getView().showErrorNotification(String.format(ResManager.loadKDString("删除表格知识数据时出现异常，异常信息：%1$s", "GaiTableRepoListPlugin_5", "ai-gai-plugin", new Object[0]), e.getMessage()));
                    }
                }
                return;
            } else if (value == MessageBoxResult.Cancel.getValue()) {
                return;
            }
            return;
        }else if(StringUtils.equalsIgnoreCase(callBackId,CONFIRMCALLBACK_SHOW_BATCH_EDIT)){
            // Holds the IDs already locked by validateModifySelectedData or billListHyperLinkClick
            // when only part of the selection could be locked.
            String jsonSuccessPkIds = getPageCache().get("batchedit_dataPkIds");
            if (messageBoxClosedEvent.getResult().getValue() != MessageBoxResult.Yes.getValue()) {
                if (!StringUtils.isEmpty(jsonSuccessPkIds)) {
                    // On anything but Yes, the locks taken before the prompt are released, so
                    // other users can edit those rows again.
                    StructRepoUtil.batchReleaseDataMutex("gai_table_repo", "modify", JSON.parseArray(jsonSuccessPkIds, Object.class));
                }
                return;
            }
            if(StringUtils.isEmpty(jsonSuccessPkIds)){
                String message = ResManager.loadKDString("打开批量编辑界面失败，无法从缓存中获取到已选择的数据。", "GaiTableRepoListPlugin_6", "ai-gai-plugin", new Object[0]);
                getView().showErrorNotification(message);
                return;
            }
            // On Yes the locks stay held, and the editor opens with only the locked subset.
            List<Object> dataPkIds = JSON.parseObject(jsonSuccessPkIds, new TypeReference<List<Object>>() {}, new Feature[0]);
            showBatchEditForm(dataPkIds);
            return;
        }
    }

    /**
     * Expects JSON with an "allErrorInfo" array and returns the "message" of its first element. It
     * returns an empty string when the input is empty or the key, array or element is missing.
     */
    private String parseErrorMsg(String result) {
        String errorMsg = "";
        if(!StringUtils.isEmpty(result)){
            JSONObject item = JSONObject.parseObject(result);
            if(item != null && item.containsKey("allErrorInfo")){
                JSONArray allErrorInfo = item.getJSONArray("allErrorInfo");
                if(allErrorInfo != null && !allErrorInfo.isEmpty()){
                    JSONObject errorItem = allErrorInfo.getJSONObject(0);
                    if(errorItem != null){
                        errorMsg = errorItem.getString("message");
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * 构建批量删除表格数据请求参数
     * @param repoId 知识库ID
     * @param knoDataIds 知识库数据ID数组
     * @return
     */
    private DelKnoDataParam buildBatchDeleteTableDataParam(Long repoId,List<Object> knoDataIds){
        // The schema number sent to the knowledge service is the repository's repoNumber, looked
        // up from the repository ID.
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
        DelKnoDataParam param = new DelKnoDataParam();
        String repoNumber = repo.getRepoNumber();
        param.setSchemaNumber(repoNumber);
        param.setKnoDataIds(knoDataIds);
        return param;
    }

    /**
     * First it refuses if any selected row is still processing. Then it tries to lock every
     * selected row for "modify". With no locks it shows a tip. With all locks it opens the editor
     * at once. With some locks it caches them and asks to continue. Example: 5 selected, 3 locked
     * gives "2 rows in use, you can edit 3". An empty selection does nothing.
     */
    private void validateModifySelectedData(BeforeItemClickEvent evt, List<Long> dataIdList) {
        if (!checkProcessStatus()) {
            return;
        }
        ListSelectedRowCollection collection = ((IListView)this.getView()).getSelectedRows();
        if (!collection.isEmpty()) {
            List<Object> pkIds = new ArrayList<>(collection.size());
            collection.forEach((row) -> {
                pkIds.add(row.getPrimaryKeyValue());
            });
            List<Object> successPkIds = StructRepoUtil.batchRequireDataMutex("gai_table_repo", "modify", pkIds);
            if (successPkIds.isEmpty()) {
                String message = ResManager.loadKDString("您选择的所有数据正在被其他用户编辑中。", "GaiTableRepoListPlugin_7", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message, 3000);
            } else if (successPkIds.size() == pkIds.size()) {
                this.showBatchEditForm(successPkIds);
            } else {
                // The partial lock set is cached because the user's answer arrives later in
                // confirmCallBack.
                this.getPageCache().put("batchedit_dataPkIds", JSON.toJSONString(successPkIds));
                String message = String.format(ResManager.loadKDString("您选择的数据中有%1$s条正在被其他用户编辑，您可编辑%2$s条数据。是否继续？", "GaiTableRepoListPlugin_8", "ai-gai-plugin", new Object[0]), pkIds.size() - successPkIds.size(), successPkIds.size());
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm_callback_showbatchedit", this));
            }
        }

    }

    /**
     * Loads each selected row and stops at the first one whose datastatus equals the PROCESSING
     * status, ignoring case, after showing a tip. Rows that fail to load are skipped. An empty
     * selection passes.
     */
    private Boolean checkProcessStatus() {
        Boolean pass = Boolean.TRUE;
        //校验选中数据的向量化状态
        ListSelectedRowCollection collection = ((IListView)this.getView()).getSelectedRows();
        for (int i = 0; i < collection.size(); i++) {
            ListSelectedRow row = collection.get(i);
            Object pk = row.getPrimaryKeyValue();
            DynamicObject repoData = BusinessDataServiceHelper.loadSingle(pk, "gai_table_repo");
            if (repoData != null) {
                String datastatus = repoData.getString("datastatus");
                if(StringUtils.equalsIgnoreCase(datastatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())){
                    String message = ResManager.loadKDString("向量化状态为处理中的数据不允许修改。", "GaiTableRepoListPlugin_9", "ai-gai-plugin", new Object[0]);
                    this.getView().showTipNotification(message);
                    pass = Boolean.FALSE;
                    return pass;
                }
            }
        }

        return pass;
    }

    /**
     * 验证待删除的列表数据
     * @param evt
     * @param dataIdList
     * @return true-有满足条件的数据，false-没有满足条件的数据
     */
    private boolean validateDeleteDataSelected(BeforeItemClickEvent evt, List<Long> dataIdList) {
        // Row IDs are taken from each loaded entity's "id" and appended in selection order until a
        // processing row is met. Rows that fail to load are neither added nor checked. An empty
        // selection returns false without cancelling the event.
        Boolean success = Boolean.TRUE;
        ListSelectedRowCollection collection = ((IListView)this.getView()).getSelectedRows();
        if(!collection.isEmpty()){
            for (int i = 0; i < collection.size(); i++) {
                ListSelectedRow row = collection.get(i);
                Object pk = row.getPrimaryKeyValue();
                //判断数据的向量化状态是否为处理中
                //处理中的数据不允许删除
                DynamicObject repoData = BusinessDataServiceHelper.loadSingle(pk, "gai_table_repo");
                if(repoData != null){
                    String datastatus = repoData.getString("datastatus");
                    Long dataId = repoData.getLong("id");
                    dataIdList.add(dataId);
                    // A processing row cancels the button event and stops the scan. The false
                    // return makes beforeItemClick skip the confirmation, whatever IDs were
                    // gathered.
                    if(StringUtils.equalsIgnoreCase(datastatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())){
                        String message = ResManager.loadKDString("向量化状态为处理中的数据不允许删除。", "GaiTableRepoListPlugin_10", "ai-gai-plugin", new Object[0]);
                        this.getView().showTipNotification(message);
                        evt.setCancel(Boolean.TRUE);
                        success = Boolean.FALSE;
                        break;
                    }
                }
            }
        }else{
            success = Boolean.FALSE;
        }
        return success;
    }

    /**
     *  展示数据新增页面
     */
    private void showBatchAddForm() {
        // Opens the data form in add mode in a new main tab, passing the repository ID and model
        // "add". Its close callback reuses the edit action ID, so closing it refreshes the list.
        String repo = getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        logger.info("维护表格知识库数据新增，知识库ID：{}",repoId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_table_repo_data");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("StructRepoID",repoId);
        showParameter.setCustomParam("model","add");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "batch_edit_data_callback"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(actionId.equals("batch_edit_data_callback")){
            BillList billlistap = this.getControl("billlistap");
            billlistap.refresh();
            return;
        }
    }

    /**
     * 打开批量编辑窗口
     * @param repoDataIds
     */
    private void showBatchEditForm(List<Object> repoDataIds) {
        // The selected IDs are passed as one JSON string under StructRepoDataIDS, alongside model
        // "edit" and the repository ID.
        String repo = getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        logger.info("维护表格知识库数据修改，知识库ID：{}",repoId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_table_repo_data");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("model","edit");
        showParameter.setCustomParam("StructRepoID",repoId);
        showParameter.setCustomParam("StructRepoDataIDS",JSONObject.toJSONString(repoDataIds));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "batch_edit_data_callback"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if(StringUtils.equalsIgnoreCase(operationKey,"adddata")){
            this.showBatchAddForm();
        }else if(StringUtils.equalsIgnoreCase(operationKey,"exporttemplate")){
            //生成模版
            this.downImportTemplate();
        }else if(StringUtils.equalsIgnoreCase(operationKey,"refresh")){
            //刷新列名称缓存
            this.getShowColumnCache();
        }
    }

    /**
     *  下载导入模版
     */
    private void downImportTemplate(){
        //获取数据定义列
        String str = getSeqFieldNameCache();
        // The template columns follow definition order, which is why it takes the ordered list
        // instead of the unordered name map.
        List<String> dataFields = JSONObject.parseArray(str, String.class);
        //获取映射字段列
        String namesStr = getShowColumnCache();
        Map<String, String> nameMap = (Map<String, String>) JSONObject.parseObject(namesStr, Map.class);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The repository number comes from the list's StructRepoNumber custom parameter, so the
        // view must have been opened with a ListShowParameter that carries it.
        String repoNumber = (String) listShowParameter.getCustomParam("StructRepoNumber");
        try {
            //生成模版并打开下载地址
            String path = StructRepoTemplateUtil.createRepoTableDataImportTemplate(repoNumber, dataFields, nameMap);
            // The generated file path is appended to the platform's attachment download address,
            // which is then opened in the client.
            String downloadUrl = RequestContext.get().getClientFullContextPath() + "/attachment/download.do?path=" + path;
            this.getView().openUrl(downloadUrl);
            return;
        } catch (Exception e) {
            logger.error("引出模版失败，错误信息={}",e.getMessage());
            // Any failure is logged and rethrown wrapped in a RuntimeException, so the button
            // action fails visibly instead of being swallowed.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String repo = getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        // Restricts the list to rows whose structrepo equals the current repository ID, so each
        // opened list shows only its own repository's data.
        QFilter filter = new QFilter("structrepo","=",repoId);
        e.getQFilters().add(filter);

    }

    /**
     * 重写列表的点击事件
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default open and replaces it with the same checks as the modify button,
        // applied to the clicked row only. The processing check comes first, then the lock, then
        // the edit form or the continue prompt.
        super.billListHyperLinkClick(args);
        args.setCancel(Boolean.TRUE);
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object repoDataId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        //判断数据的向量化状态是否为处理中
        //处理中的数据不允许打开
        DynamicObject repoData = BusinessDataServiceHelper.loadSingle(repoDataId, "gai_table_repo");
        if(repoData != null){
            String datastatus = repoData.getString("datastatus");
            if(StringUtils.equalsIgnoreCase(datastatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())){
                String message = ResManager.loadKDString("向量化状态为处理中的数据不允许修改。", "GaiTableRepoListPlugin_9", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
        }
        List<Object> pkDataIds = new ArrayList<>(0);
        pkDataIds.add(repoDataId);
        // Only one ID is requested here, so the lock outcome decides between the tip and opening
        // the editor for that single row.
        List<Object> successPkIds = StructRepoUtil.batchRequireDataMutex("gai_table_repo", "modify", pkDataIds);
        if(successPkIds.isEmpty()){
            String message = ResManager.loadKDString("您选择的所有数据正在被其他用户编辑中。", "GaiTableRepoListPlugin_11", "ai-gai-plugin", new Object[0]);
            this.getView().showTipNotification(message,3000);
        }else if(successPkIds.size() == pkDataIds.size()){
            this.showBatchEditForm(successPkIds);
        }else{
            this.getPageCache().put("batchedit_dataPkIds", JSON.toJSONString(successPkIds));
            String message = String.format(ResManager.loadKDString("您选择的数据中有%1$s条正在被其他用户编辑，您可编辑%2$s条数据。是否继续？", "GaiTableRepoListPlugin_12", "ai-gai-plugin", new Object[0]), pkDataIds.size() - successPkIds.size(), successPkIds.size());
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRMCALLBACK_SHOW_BATCH_EDIT, this));
        }
    }

    /**
     * 记录当前执行的操作编码
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Remembers the operation key in the page cache, because the export hooks below only
        // receive the file event and read the key back from the ListView's page cache.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        getPageCache().put("CurOperateKey",operateKey);


    }

    /**
     * 导出列表时以知识库字段名称作为表头
     * @param e
     */
    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // Only for the "exportlist" operation, each field's display name is set as the header for
        // both its key and its key with "_tag" appended. Example: datafield01 named "Price" yields
        // headers for datafield01 and datafield01_tag, both "Price".
        super.beforeExportFile(e);
        //判断执行的是导出列表操作
        if(e.getSource() instanceof ListView){
            String operateKey = ((ListView) e.getSource()).getPageCache().get("CurOperateKey");
            if(StringUtils.isNotEmpty(operateKey) && operateKey.equals("exportlist")){
                List<StructRepoField> repoFieldList = getStructRepoFields();
                //放入自定义导出表头
                Map<String, String> mapHeader = ((ExportFileEvent)e).getCustomHeaderMap();
                repoFieldList.forEach(field -> {
                    mapHeader.put(field.getFieldName(), field.getName());
                    mapHeader.put(field.getFieldName() + "_tag", field.getName());
                });

            }
        }

    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        // After an "exportlist" export, the written file and the current field definitions are
        // handed to StructRepoDataExportUtil.exportFields.
        super.afterExportFile(e);
        //判断执行的是导出列表操作
        if(e.getSource() instanceof ListView){
            String operateKey = ((ListView) e.getSource()).getPageCache().get("CurOperateKey");
            if(StringUtils.isNotEmpty(operateKey) && operateKey.equals("exportlist")) {
                List<StructRepoField> structRepoFieldList = getStructRepoFields();
                File file = e.getFile();
                StructRepoDataExportUtil.exportFields(file,structRepoFieldList);
            }
        }

    }

    /**
     * Queries the field definitions again on each call using the cached repository ID, so exports
     * reflect fields as they are now.
     */
    private List<StructRepoField> getStructRepoFields() {
        String repo = getPageCache().get(CURRENT_REPO_ID_CACHE);
        Long repoId = Long.parseLong(repo);
        return GaiStructRepoHelper.queryStructRepoFields(repoId);
    }
}
