/*
 * Lets a user view, add and change records of the gai_table_repo entity in an entry grid whose
 * columns are datafield01 to datafield20, each paired with a _tag column that holds the full text.
 * On page creation the repository's defined fields are queried, undefined columns are hidden,
 * headers are renamed, and the shown field names are cached as JSON in the page cache, which the
 * load, query and save methods all read back. Edit mode loads the chosen records into rows, while
 * add mode starts from one new blank row. Saving turns grid rows into entity objects, sends them
 * in batches through the save operation and writes the new primary keys back into each row's
 * dataid.
 */
package kd.ai.gai.plugin.repo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 表格知识数据批量编辑页面。
 */
public class GaiStructTableRepoDataBatchEditPlugin  extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(GaiStructTableRepoDataBatchEditPlugin.class);
    private final static String ENTRY_ENTITY = "entryentity";

    /**
     * Page cache key for the repository id, stored as a string and parsed back with Long.parseLong
     * when rows are saved.
     */
    private final static String CURRENT_REPO_ID_CACHE = "curren_repo_id";

    private final static String TOOL_BAR = "toolbarap";

    private final static String BTN_SAVE = "btnsave";

    /**
     * Page cache key for a JSON array of the repository's defined field names.
     * initStructRepoDataFields writes it, and the load, query and save paths parse it, so it must
     * be filled before any of them run.
     */
    private final static String CURRENT_SHOW_FIELDS_CACEH = "current_show_fields_cache";

    /**
     * Page cache key for the edit mode as passed by the caller; save compares it with edit and add
     * to pick the save path.
     */
    private final static String CURRENT_EDIT_MODEL = "current_edit_model";

    private final static String CONTROL_BTN_DELETE = "btndelete";

    private final static String CONTROL_BTN_ADD = "btnadd";

    private final static String CONTROL_FIELD_DATASTATUS = "datastatus";

    private final static String SHOW_COLUMN_CACHE = "show_column_cache";

    /**
     * 在值变更事件中回写截断后的值时置位，防止再次触发处理而陷入死循环。
     */
    private boolean isSetValueInPropertyChanged;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach itemClick, which acts only on the save item.
        this.addItemClickListeners(TOOL_BAR);
        this.addClickListeners(CONTROL_BTN_DELETE, CONTROL_BTN_ADD);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long repoId = (Long)formShowParameter.getCustomParam("StructRepoID");

        // The repository id is cached so that the save methods can read it back later.
        this.getPageCache().put(CURRENT_REPO_ID_CACHE, String.valueOf(repoId));

        // Must run before showEditTableRepoData, which reads the show-field list that this call
        // caches.
        this.initStructRepoDataFields(repoId);

        String model = (String)formShowParameter.getCustomParam("model");
        this.getPageCache().put(CURRENT_EDIT_MODEL, model);
        if (StringUtils.equalsIgnoreCase(model, "edit")) {
            // In edit mode the add and delete buttons are hidden, and the record ids arrive as a
            // JSON array string, for example [101,102], which is parsed and loaded into the grid.
            this.getView().setVisible(false, CONTROL_BTN_ADD, CONTROL_BTN_DELETE);
            String repoDataIdsList = (String)formShowParameter.getCustomParam("StructRepoDataIDS");
            List<Long> repoDataIdList = JSONObject.parseArray(repoDataIdsList, Long.class);
            this.showEditTableRepoData(repoDataIdList);
        } else if (StringUtils.equalsIgnoreCase(model, "add")) {
            // In add mode the status column is hidden, because new rows only get a status when
            // saved (NONE, set in buildAddRowData), and the newentry operation adds the first
            // blank row.
            this.getView().setVisible(false, CONTROL_FIELD_DATASTATUS);
            this.getView().invokeOperation("newentry");
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_SAVE :
                this.save();
                break;
            default :
                break;
        }
    }

    /**
     * 显示知识行数据
     * @param repoDataIdList 知识数据id集合
     */
    private void showEditTableRepoData(List<Long> repoDataIdList) {

        // A null or empty id list leaves the grid unchanged.
        if (repoDataIdList == null || repoDataIdList.isEmpty()) {
            return;
        }

        String showFiledCache = this.getPageCache().get(CURRENT_SHOW_FIELDS_CACEH);
        List<String> dataFields = JSONObject.parseArray(showFiledCache, String.class);

        QFilter idFilter = new QFilter("id", "in", repoDataIdList);

        // 动态加载知识数据
        String properties = this.buildQueryProperties();
        // The select list comes from buildQueryProperties, so each display column and its _tag
        // partner are both loaded.
        DynamicObject[] data = BusinessDataServiceHelper.load("gai_table_repo", properties, new QFilter[]{idFilter});
        if (data != null && data.length > 0) {
            // 分录实体
            DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for (int i = 0; i < data.length; i++) {
                DynamicObject row = data[i];
                // Each loaded record adds one grid row. Grid row i matches data[i] only when the
                // entry held no rows before this loop, and setDisabledFields relies on that index.
                DynamicObject rowData = collection.addNew();
                for (String field : dataFields) {
                    // 完整字段值
                    Object value = row.getString(String.format("%s_tag", field));
                    // 展示字段值
                    Object shortValue = row.getString(field);
                    rowData.set(field, shortValue);
                    rowData.set(String.format("%s_tag", field),value);
                }
                // 数据id
                Object dataPk = row.getPkValue();
                // 数据状态
                String dataStatus = row.getString(CONTROL_FIELD_DATASTATUS);
                // 业务状态为处理中，将对应行的值设置成不能填写（单元格独立控制）
                if (StringUtils.equalsIgnoreCase(dataStatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())) {
                    // Records that are still processing get their data cells locked for that row
                    // only. Their status and id are still copied, so save can recognise and skip
                    // them.
                    this.setDisabledFields(i, dataFields);
                }
                rowData.set(CONTROL_FIELD_DATASTATUS, dataStatus);
                // dataid keeps the record's primary key. editData uses it to tell updates from
                // inserts, and beforeClosed collects it.
                rowData.set("dataid", dataPk);
            }
            // The entry cache is updated before the view refresh, so the grid shows the rows that
            // were added directly to the collection.
            this.getModel().updateEntryCache(collection);
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 设置列的值只读
     * @param row 行索引
     * @param dataFields 列字段
     */
    private void setDisabledFields(int row, List<String> dataFields) {
        for (String field : dataFields) {
            // Locks one cell at a time for the given row index and leaves other rows editable.
            this.getView().setEnable(false, row, new String[]{field});
        }
    }

    /**
     * 构建查询字段
     * @return 需要查询的字段
     */
    private String buildQueryProperties() {
        String showFiledCache = this.getPageCache().get(CURRENT_SHOW_FIELDS_CACEH);
        List<String> dataFields = JSONObject.parseArray(showFiledCache, String.class);

        List<String> fields = new ArrayList<>(0);
        for (String field : dataFields) {
            fields.add(String.format("%s_tag", field));
        }
        fields.addAll(dataFields);
        fields.add("number");
        fields.add("name");
        fields.add(CONTROL_FIELD_DATASTATUS);
        fields.add("id");

        // Example: for shown fields datafield01 and datafield02 the result is
        // datafield01_tag,datafield02_tag,datafield01,datafield02,number,name,datastatus,id.
        return StringUtils.join(fields, ",");
    }

    /**
     * 保存数据
     */
    private void save() {

        // Edit mode updates or inserts each row depending on its dataid; add mode inserts every
        // row.
        String model = this.getPageCache().get(CURRENT_EDIT_MODEL);
        if (StringUtils.equalsIgnoreCase(model, "edit")) {
            this.getView().setVisible(false, CONTROL_BTN_DELETE);
            this.editData();
        } else if (StringUtils.equalsIgnoreCase(model, "add")) {
            this.newData();
            // After an add save the mode becomes edit, so a later save goes through editData,
            // which uses each row's dataid to choose between update and insert.
            this.getPageCache().put(CURRENT_EDIT_MODEL, "edit");
        }
        // Whichever path ran, the add and delete buttons end up hidden after a save.
        this.getView().setVisible(false, CONTROL_BTN_DELETE, CONTROL_BTN_ADD);
    }

    /**
     * 获取创建组织id（优先取父页面缓存，否则取当前组织）
     * @return  创建组织id
     */
    private long getCreateOrgId() {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        long createOrg = 0L;
        // The createOrg value cached on the parent page wins when a parent page id is present and
        // the value is non-empty. A non-numeric value makes Long.parseLong throw.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(parentPageId)) {
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
            String createOrgCache = pageCache.get("createOrg");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(createOrgCache)) {
                createOrg = Long.parseLong(createOrgCache);
            }
        }
        // A missing, zero or negative value falls back to the organisation of the current request.
        if (createOrg <= 0) {
            createOrg = RequestContext.getOrCreate().getOrgId();
        }
        return createOrg;
    }

    /**
     * 编辑数据
     */
    private void editData() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
        DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();

        // With no grid rows nothing is saved and no notification is shown.
        if (datas != null && datas.length > 0) {
            String repo = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
            Long repoId = Long.parseLong(repo);

            // 展示知识数据列
            String showFiledCache = this.getPageCache().get(CURRENT_SHOW_FIELDS_CACEH);
            List<String> dataFields = JSONObject.parseArray(showFiledCache, String.class);

            // 批量修改数据
            List<DynamicObject> batchEditData = new ArrayList<>(0);
            // 批量新增知识数据
            Map<String, DynamicObject> indexAddData = new HashMap<>(0);

            long userId = UserServiceHelper.getCurrentUserId();

            // 获取创建组织id
            long createOrgId = this.getCreateOrgId();
            // The organisation is loaded once and shared by every new row built in the loop.
            DynamicObject dObjCreateOrg = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org");
            for (int i = 0; i < datas.length; i++) {

                DynamicObject rowData = datas[i];
                String dataStatus = rowData.getString(CONTROL_FIELD_DATASTATUS);
                // 业务状态判断（如果该记录的状态正处于处理中，则不走更新流程）
                if (StringUtils.equalsIgnoreCase(dataStatus, RepoConstant.RepoDataStatus.PROCESSING.getStatus())) {
                    // Rows in the processing state are left out of both batches, so their stored
                    // values are not touched.
                    continue;
                }

                Long dataId = rowData.getLong("dataid");
                // A row whose dataid is null or 0 has never been saved and is inserted; any other
                // row is reloaded and updated.
                if (dataId == null || dataId == 0) {
                    DynamicObject tableData = this.buildAddRowData(repoId, i, dataFields, userId, dObjCreateOrg);
                    // New rows are keyed by grid index, for example row_3. Their generated keys
                    // are then written back to the same grid row by key, so the order in which the
                    // HashMap yields them does not matter.
                    indexAddData.put(String.format("row_%s", i), tableData);
                } else {
                    DynamicObject tableData = this.buildModifyRowData(userId, dataId, i, dataFields);
                    batchEditData.add(tableData);
                }
            }

            // Both flags start true, so an empty batch counts as success.
            boolean addSuccess = true;
            if (!indexAddData.isEmpty()) {
                List<DynamicObject> batchAddDataList = indexAddData.entrySet().stream().map(new Function<Map.Entry<String, DynamicObject>, DynamicObject>() {
                    @Override
                    public DynamicObject apply(Map.Entry<String, DynamicObject> stringDynamicObjectEntry) {
                        return stringDynamicObjectEntry.getValue();
                    }
                }).collect(Collectors.toList());
                DynamicObject[] batchData = batchAddDataList.toArray(new DynamicObject[0]);
                logger.info("批量新增表格知识数据：{}", batchData);
                // Inserts are saved before updates, as a separate save operation with its own
                // result.
                OperationResult result = SaveServiceHelper.saveOperate("save", "gai_table_repo", batchData, OperateOption.create());
                logger.info("批量新增表格知识数据操作返回：{}", JSONObject.toJSONString(result));
                if (result.isSuccess()) {
                    // Only on success are the new primary keys copied back into the grid rows.
                    this.updateModifyAndAddDataId(indexAddData);
                } else {
                    logger.info("新增失败");
                    addSuccess = false;
                }
            }

            boolean modifySuccess = true;
            // 批量保存数据
            if (!batchEditData.isEmpty()) {
                DynamicObject[] batchData = batchEditData.toArray(new DynamicObject[0]);
                logger.info("批量修改表格知识数据：{}", batchData);
                OperationResult result = SaveServiceHelper.saveOperate("save", "gai_table_repo", batchData, OperateOption.create());
                logger.info("批量修改表格知识数据操作返回：{}", JSONObject.toJSONString(result));
                if (!result.isSuccess()) {
                    logger.info("修改失败");
                    modifySuccess = false;
                }
            }

            // One combined notification reports failure if either batch failed. A failed insert
            // does not stop the update batch from being saved.
            if (modifySuccess && addSuccess) {
                String message = ResManager.loadKDString("保存成功。", "GaiStructTableRepoDataBatchEditPlugin_0", "ai-gai-plugin");
                this.getView().showSuccessNotification(message);
            } else {
                String message = ResManager.loadKDString("保存失败。", "GaiStructTableRepoDataBatchEditPlugin_1", "ai-gai-plugin");
                this.getView().showErrorNotification(message);
            }
        }
    }

    /**
     * 新增成功后，更新数据id值到分录实体中。
     * @param indexAddData 按行索引记录的新增数据
     */
    private void updateModifyAndAddDataId(Map<String, DynamicObject> indexAddData) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int size = collection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject row = collection.get(i);
            String rowKey = String.format("row_%s", i);
            // Rows whose row_i key is absent, such as updated or processing rows, keep their
            // existing dataid.
            if (indexAddData.containsKey(rowKey)) {
                DynamicObject bd = indexAddData.get(rowKey);
                row.set("dataid", bd.getPkValue());
            }
        }
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 创建新的数据
     */
    private void newData() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
        DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();

        if (datas != null && datas.length > 0) {
            // 获取创建组织id
            long createOrgId = this.getCreateOrgId();
            DynamicObject dObjCreateOrg = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org");

            String repo = this.getPageCache().get(CURRENT_REPO_ID_CACHE);
            Long repoId = Long.parseLong(repo);

            // 展示知识数据列
            String showFiledCache = this.getPageCache().get(CURRENT_SHOW_FIELDS_CACEH);
            List<String> dataFields = JSONObject.parseArray(showFiledCache, String.class);

            // 批量保存数据
            DynamicObject[] batchData = new DynamicObject[datas.length];
            long userId = UserServiceHelper.getCurrentUserId();

            // Every grid row becomes a new record, and batchData[i] is built from grid row i.
            for (int i = 0; i < datas.length; i++) {
                DynamicObject tableData = this.buildAddRowData(repoId, i, dataFields, userId, dObjCreateOrg);
                batchData[i] = tableData;
            }

            logger.info("批量保存表格知识数据：{}", batchData);
            OperationResult result = SaveServiceHelper.saveOperate("save", "gai_table_repo", batchData, OperateOption.create());
            logger.info("批量保存表格知识数据操作返回：{}", JSONObject.toJSONString(result));
            if (result.isSuccess()) {
                // updateRowDataId pairs batchData[i] with entry row i, so the two must share row
                // order and count.
                this.updateRowDataId(batchData);
                String message = ResManager.loadKDString("保存成功。", "GaiStructTableRepoDataBatchEditPlugin_0", "ai-gai-plugin");
                this.getView().showSuccessNotification(message);
            } else {
                String message = ResManager.loadKDString("保存失败。", "GaiStructTableRepoDataBatchEditPlugin_1", "ai-gai-plugin");
                this.getView().showErrorNotification(message);
            }
        }
    }

    /**
     * 创建修改的行对象
     * @param userId 当前用户id
     * @param dataId 数据id
     * @param row 行索引
     * @param dataFields 填写值字段
     * @return 动态对象
     */
    private DynamicObject buildModifyRowData(Long userId, Long dataId, int row, List<String> dataFields) {
        // The stored record is reloaded and each shown field pair is overwritten from the grid. The
        // display column keeps at most 255 characters, as on the add path.
        DynamicObject tableData = BusinessDataServiceHelper.loadSingle(dataId, "gai_table_repo");
        for (String fieldName : dataFields) {
            Object shortValue = this.getModel().getValue(fieldName, row);
            Object longValue = this.getModel().getValue(String.format("%s_tag", fieldName), row);
            // Example: a 300-character display value is stored as its first 255 characters, while
            // the _tag column receives the grid's _tag value untouched.
            if (shortValue != null && shortValue.toString().length() > 255) {
                tableData.set(fieldName, shortValue.toString().substring(0, 255));
            } else {
                tableData.set(fieldName, shortValue);
            }
            // Unlike the add path, the _tag value is written as it is, with no fallback to the
            // display value when it is blank.
            tableData.set(String.format("%s_tag", fieldName), longValue);
        }
        tableData.set("modifier", userId);
        tableData.set("modifytime", new Date());
        // The operation marker is modify here and add in buildAddRowData.
        tableData.set("operation", "modify");
        return tableData;
    }

    /**
     * 创建新增行对象
     * @param repoId 知识库id
     * @param row 行索引
     * @param dataFields 填写值的字段
     * @param userId 当前用户id
     * @param dObjCreateOrg 创建组织
     * @return 动态对象
     */
    private DynamicObject buildAddRowData(Long repoId, int row, List<String> dataFields, long userId, DynamicObject dObjCreateOrg) {
        DynamicObject tableData = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
        tableData.set("name", ResManager.loadKDString("知识数据", "GaiStructTableRepoDataBatchEditPlugin_15173892", "ai-gai-plugin"));
        tableData.set("structrepo", repoId);
        // New records start in the NONE status rather than the processing status that would lock
        // their cells in edit mode.
        tableData.set(CONTROL_FIELD_DATASTATUS, RepoConstant.RepoDataStatus.NONE.getStatus());
        tableData.set("enable", "1");
        tableData.set("creator", userId);
        tableData.set("createorg", dObjCreateOrg);
        tableData.set("ctrlstrategy", 5);
        tableData.set("operation", "add");
        for (String fieldName : dataFields) {
            Object shortValue = this.getModel().getValue(fieldName, row);
            // tag对象
            Object longValue = this.getModel().getValue(String.format("%s_tag", fieldName), row);
            // When the full _tag value is null or blank, the display value is copied into it, so
            // the tag keeps the full text even after the display value is cut. Example: a
            // 300-character entry with an empty tag stores 300 characters in the tag and 255 in
            // the display column.
            if (longValue == null || kd.bos.dataentity.utils.StringUtils.isBlank(longValue.toString())) {
                longValue = shortValue;
            }
            if (shortValue != null && shortValue.toString().length() > 255) {
                tableData.set(fieldName, shortValue.toString().substring(0, 255));
            } else {
                tableData.set(fieldName, shortValue);
            }
            tableData.set(String.format("%s_tag", fieldName),longValue);
        }
        return tableData;
    }

    /**
     * 更新数据id值到分录实体中
     * @param batchData 动态实体数组
     */
    private void updateRowDataId(DynamicObject[] batchData) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int size = collection.size();
        // batchData needs at least as many entries as the grid has rows; newData builds exactly
        // one per grid row.
        for (int i = 0; i < size; i++) {
            DynamicObject row = collection.get(i);
            DynamicObject data = batchData[i];
            Object dataPk = data.getPkValue();
            row.set("dataid", dataPk);
        }
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 初始化知识库的字段
     * @param repoId 知识库id
     */
    private void initStructRepoDataFields(Long repoId) {
        // 查询当前知识库定义的知识字段
        List<StructRepoField> fields = GaiStructRepoHelper.queryStructRepoFields(repoId);
        logger.info("fields:{}", JSONObject.toJSONString(fields));

        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);

        // 隐藏知识数据字段
        List<String> hiddenFields = this.getHiddenColumns(fields);
        // 显示知识数据字段
        List<String> showFields = this.getShowColumns(fields);
        // The shown field list is cached in the order the helper returned the fields, and every
        // later read keeps that order.
        this.getPageCache().put(CURRENT_SHOW_FIELDS_CACEH, JSONObject.toJSONString(showFields));

        logger.info("隐藏的列：{}", hiddenFields);
        // The hidden list holds each of the 20 grid columns that the repository does not define,
        // so with no defined fields all 20 are hidden.
        if (hiddenFields != null && !hiddenFields.isEmpty()) {
            hiddenFields.stream().forEach(new Consumer<String>() {
                @Override
                public void accept(String field) {
                    // Setting the vi property to false hides the column.
                    entryGrid.setColumnProperty(field, "vi", false);
                }
            });
        }

        // 修改展示给用户看的列名称
        Map<String, String> map = this.getChangeColumns(fields);
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String,String> entry : map.entrySet()) {
                String field = entry.getKey();
                String name = entry.getValue();
                // Headers become the repository's field names, wrapped as plain LocaleString
                // values.
                entryGrid.setColumnProperty(field, "header", new LocaleString(name));
            }
        }
        logger.info("列名称关系：{}", JSONObject.toJSONString(map));
        this.getPageCache().put(SHOW_COLUMN_CACHE, JSONObject.toJSONString(map));
    }

    /**
     * 获取隐藏知识数据的字段
     * @param fields 当前已经定义的知识字段
     * @return 没有定义的字段
     */
    private List<String> getHiddenColumns(List<StructRepoField> fields) {
        // 分录实体的知识列数量
        int size = 20;

        List<String> fieldList = new ArrayList<>(0);
        // Builds two-digit names from datafield01 to datafield20; an index below 10 gets a leading
        // zero, so 7 gives datafield07 and 12 gives datafield12.
        for (int i = 0; i < size; i++) {
            int index = i + 1;
            if (index < 10) {
                fieldList.add(String.format("datafield0%s", index));
            } else {
                fieldList.add(String.format("datafield%s", index));
            }
        }

        // Example: defined fields datafield01 and datafield03 leave the other 18 names to hide.
        if (fields != null && !fields.isEmpty()) {
            for (StructRepoField repo : fields) {
                String fieldName = repo.getFieldName();
                // Names outside the 20 columns are ignored, and a duplicate definition removes its
                // name only once because it is already gone the second time.
                if (fieldList.contains(fieldName)) {
                    fieldList.remove(fieldName);
                }
            }
            logger.info("隐藏的列为：{}", JSONObject.toJSONString(fieldList));
        }
        return fieldList;
    }

    /**
     * 获取定义的字段
     * @param fields 当前已经定义的知识字段
     * @return 动态实体中定义的字段
     */
    private List<String> getShowColumns(List<StructRepoField> fields) {
        List<String> fieldList = new ArrayList<>(0);
        if (fields != null && !fields.isEmpty()) {
            for (StructRepoField repo : fields) {
                String fieldName = repo.getFieldName();
                fieldList.add(fieldName);
            }
        }
        return fieldList;
    }

    /**
     * 获取字段和中文名称的关系
     * @param fields 当前定义的字段
     * @return key为字段值，value为中文名称
     */
    private Map<String, String> getChangeColumns(List<StructRepoField> fields) {
        Map<String, String> map = new HashMap<>(0);
        if (fields != null && !fields.isEmpty()) {
            for (StructRepoField repo : fields) {
                String columnName = repo.getFieldName();
                String name = repo.getName();
                // If two definitions share a field name, the later name wins.
                map.put(columnName, name);
            }
        }
        return map;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        List<Object> dataIds = new ArrayList<>();
        EntryGrid grid = (EntryGrid)this.getControl(ENTRY_ENTITY);
        DynamicObject[] rows = grid.getEntryData().getDataEntitys();
        Arrays.asList(rows).stream().forEach(new Consumer<DynamicObject>() {
            @Override
            public void accept(DynamicObject dynamicObject) {
                long pkDataId = dynamicObject.getLong("dataid");
                // Only saved rows with a positive dataid are collected; new unsaved rows have
                // none.
                if (pkDataId > 0) {
                    dataIds.add(pkDataId);
                }
            }
        });
        // Runs on every close, passing the collected ids together with the entity key and the
        // modify operation key to StructRepoUtil.batchReleaseDataMutex.
        StructRepoUtil.batchReleaseDataMutex("gai_table_repo", "modify", dataIds);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only datafield columns are checked, and only while the flag does not show that this
        // handler is writing its own truncated value.
        if (propertyName.startsWith("datafield") && !this.isSetValueInPropertyChanged) {
            // Only the first change in the change set is examined.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            String wordsValue = newValue == null ? "" : newValue.toString();
            // Example: a 6000-character entry is cut to its first 5000 characters, written back
            // and refreshed, with a tip shown to the user.
            if (wordsValue.length() > 5000) {
                String message = ResManager.loadKDString("文本长度不得超过5000字符，已截断。", "GaiStructTableRepoDataBatchEditPlugin_1000", "ai-gai-plugin");
                this.getView().showTipNotification(message);
                // The flag is raised before setValue, so a change event fired by that write is not
                // handled a second time.
                this.isSetValueInPropertyChanged = true;
                wordsValue = wordsValue.substring(0, 5000);
                this.getModel().setValue(propertyName, wordsValue);
                this.getView().updateView(propertyName);
            }
        }
        // The flag is cleared at the end of every call, so the guard covers only the write made
        // within this call.
        this.isSetValueInPropertyChanged = false;
    }
}
