/*
 * Dialog for configuring how one entity, named by the entityNumber show parameter, is read: a
 * filter condition, an optional date-time increment field and a break-point switch. Before
 * binding, the increment combo is filled with the entity's date-time fields and the filter grid is
 * bound to the entity. After binding, a previously saved entityConfig JSON string is loaded back
 * into those controls. Clicking OK serializes the current state into the same JSON shape, caches
 * it and closes, and beforeClosed returns the cached string to the parent, so that output can be
 * passed in again as entityConfig.
 */
package kd.ai.gai.plugin.ergraph;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateTimeField;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 实体配置对话框
 **/
public class EntityFilterCfgForm extends BaseFormPlugin {
    private static final String KEY_FILTERGRID = "filtergridap";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_ENTITY_NUMBER = "entityNumber";
    private static final String KEY_ENTITY_CONFIG = "entityConfig";
    private static final String KEY_FILTERS = "filters";
    private static final String KEY_INC_FIELD = "incfield";
    private static final String INC_FIELD = "incField";
    private static final String INC_FIELD_NAME = "incFieldName";
    private static final String KEY_ENABLE_BREAK_POINT = "enablebreakpoint";
    private static final String ENABLE_BREAK_POINT = "enableBreakPoint";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();

        if (KEY_BTN_OK.equals(btnKey)) {
            FilterCondition filterCondition = getFilter();

            String filterStr = transFilterToStr(filterCondition);
            String incField = (String) this.getModel().getValue(KEY_INC_FIELD);
            Boolean enableBreakPoint = (Boolean) this.getModel().getValue(KEY_ENABLE_BREAK_POINT);

            // The result looks like {"filters":"<serialized
            // condition>","incField":"createtime","enableBreakPoint":true,"incFieldName":"Created"},
            // and afterBindData reads the same keys back.
            JSONObject entityConfigJo = new JSONObject();
            entityConfigJo.put(KEY_FILTERS, filterStr);
            entityConfigJo.put(INC_FIELD, incField);
            entityConfigJo.put(ENABLE_BREAK_POINT, enableBreakPoint);

            FormShowParameter fsp = this.getView().getFormShowParameter();
            String entityNumber = (String) fsp.getCustomParam(KEY_ENTITY_NUMBER);

            List<EntityItem<?>> entryItems = getEntryItems(entityNumber);
            // The display name is found by a case-insensitive key match among the entity's items.
            // It is added only when a field was chosen and found; otherwise incFieldName is left
            // out.
            if (entryItems != null && StringUtils.isNotEmpty(incField)) {
                Optional<EntityItem<?>> first = entryItems.stream().filter(entityItem -> entityItem.getKey().equalsIgnoreCase(incField)).findFirst();
                first.ifPresent(entityItem -> entityConfigJo.put(INC_FIELD_NAME, entityItem.getName().getLocaleValue()));
            }

            // beforeClosed returns this cache entry to the parent, so it must be written before
            // close.
            this.getCache().put(KEY_ENTITY_CONFIG, entityConfigJo.toJSONString());
            this.getView().close();
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam(KEY_ENTITY_NUMBER);

        if (StringUtils.isEmpty(entityNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("实体标识不能为空", "EntityFilterCfgForm_auto_1", "ai-gai-plugin"));
            // Returns before the combo and grid are set up and before super.beforeBindData runs,
            // so the dialog shows only the tip.
            return;
        }

        ComboEdit incFieldComboEdit = (ComboEdit) this.getControl(KEY_INC_FIELD);
        List<ComboItem> incFieldData = new ArrayList<>();
        List<EntityItem<?>> entryItems = getEntryItems(entityNumber);
        if (entryItems != null) {
            // Only DateTimeField items are offered, each shown by its name with its key as the
            // stored value. An entity with no such fields gets an empty combo.
            entryItems.stream().filter(entityItem -> entityItem instanceof DateTimeField).forEach(entityItem -> incFieldData.add(new ComboItem(entityItem.getName(), entityItem.getKey())));
        }
        incFieldComboEdit.setComboItems(incFieldData);

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);
        // Set here, before afterBindData applies any saved condition to the same grid.
        filterGrid.setEntityNumber(entityNumber);

        super.beforeBindData(e);
    }

    private static List<EntityItem<?>> getEntryItems(String number) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        // Resolves the metadata ID from the main type's name and reads the runtime entity
        // metadata. Its item list is what both the combo filling and the incFieldName lookup
        // search.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);

        return entityMetadata.getItems();
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityConfig = (String) fsp.getCustomParam(KEY_ENTITY_CONFIG);

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);

        // With no saved config, the controls keep their defaults. Otherwise each saved value
        // replaces the control value, and the two fields are refreshed one by one.
        if (StringUtils.isNotEmpty(entityConfig)) {
            JSONObject entityConfigJo = JSONObject.parseObject(entityConfig);
            this.getModel().setValue(KEY_INC_FIELD, entityConfigJo.getString(INC_FIELD));
            this.getModel().setValue(KEY_ENABLE_BREAK_POINT, entityConfigJo.getBoolean(ENABLE_BREAK_POINT));
            this.getView().updateView(KEY_INC_FIELD);
            this.getView().updateView(KEY_ENABLE_BREAK_POINT);

            FilterCondition filterCondition = SerializationUtils.fromJsonString(entityConfigJo.getString(KEY_FILTERS), FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }

        super.afterBindData(e);
    }

    /**
     * The body is empty and super.createNewData is not called, so this hook adds no data of its
     * own.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 获取过滤条件
     *
     * @return
     */
    private FilterCondition getFilter() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        return condition;
    }

    /**
     * 将过滤条件转换为字符串
     *
     * @param filterCondition
     * @return
     */
    private String transFilterToStr(FilterCondition filterCondition) {
        String filter = null;
        // A null condition stays null, and fastjson's default serialization then leaves the
        // filters key out of the stored JSON.
        if (filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        return filter;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().returnDataToParent(this.getCache().get(KEY_ENTITY_CONFIG));
    }
}
