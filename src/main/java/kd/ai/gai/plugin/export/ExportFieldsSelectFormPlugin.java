/*
 * Fills a field-picking grid for an export and returns the picked field names to the calling form.
 * Before data binding, the export mode passed by the caller chooses the source: the field list of
 * an entity's metadata, or the columns of a database table reached through a route key. Fields
 * named in the caller's "selected" list start checked. When the caller asks for single selection,
 * checking a row unchecks every other row. Pressing OK hands back the names of the checked rows,
 * in grid order, and closes the view.
 */
package kd.ai.gai.plugin.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.utils.ArrayUtils;
import kd.ai.gai.plugin.export.utils.DBUtils;
import kd.ai.gai.plugin.export.utils.MetaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.meta.Column;

public class ExportFieldsSelectFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the OK button; it is the only click this plugin handles.
     */
    public static final String BTN_OK = "btnok";
    /**
     * Entry grid with one row per field, filled through the selected, fieldname, caption and
     * fieldtype columns.
     */
    public static final String ENTRY_FIELDS = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only changes to the check column matter here; edits to other columns pass through
        // untouched.
        if(e.getProperty().getName().equals("selected")){
            //判断是否单选
            if(singleSelect()){
                // Only the first change is read; it carries the new state of the check box on the
                // current row.
                boolean selected = (Boolean) e.getChangeSet()[0].getNewValue();
                if(selected){
                    //如果是选中，则取消其他行的选中状态
                    int idx = this.getModel().getEntryCurrentRowIndex(ENTRY_FIELDS);
                    for(int i=0;i<this.getModel().getEntryRowCount(ENTRY_FIELDS);i++){
                        if(i!=idx){
                            this.getModel().setValue("selected", false, i);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // All four values come from the caller's custom parameters. "selected" is a list parsed by
        // ArrayUtils.split, and targetId is an entity name in ENTITY mode or a table name in TABLE
        // mode.
        String strMode = (String) this.getView().getFormShowParameter().getCustomParam("exportMode");
        String selected = (String) this.getView().getFormShowParameter().getCustomParam("selected");
        String routekey = (String) this.getView().getFormShowParameter().getCustomParam("routeKey");
        String targetId = (String) this.getView().getFormShowParameter().getCustomParam("targetId");

        // Without a mode the grid is not filled at all.
        if(StringUtils.isEmpty(strMode)){
            showError("exportMode is null.");
            return;
        }
        ExportMode exportMode = ExportMode.from(strMode);
        Set<String> selectedFields = new HashSet<>();
        selectedFields.addAll(Arrays.asList(ArrayUtils.split(selected)));
        // Any mode other than ENTITY or TABLE leaves the grid unfilled and shows an error.
        if(exportMode == ExportMode.ENTITY){
            appendItemByEntity(selectedFields, targetId);
        }else if(exportMode == ExportMode.TABLE){
            appendItemByTable(selectedFields,routekey, targetId);
        }else{
            showError("exportMode is not support.");
        }
    }

    /**
     * Single selection is on only when the caller passed a real Boolean true; a missing parameter
     * or a string such as "true" keeps multi-selection.
     */
    private boolean singleSelect() {
        Object singleSelect = this.getView().getFormShowParameter().getCustomParam("singleSelect");
        if(singleSelect == null)
            return false;
        return singleSelect instanceof Boolean && (Boolean)singleSelect;
    }

    private void showError(String msg) {
        this.getView().showErrorNotification(msg);
    }

    /**
     * Row i of the grid mirrors column i of the query result, so the rows are created in one batch
     * first and then filled by index. Tables carry no display names, so the caption repeats the
     * column name, and the type is the column's data type.
     */
    private void appendItemByTable(Set<String> selectedFields, String routekey, String tableName) {
        // Clearing first keeps old rows from lingering if the view is bound again.
        this.getModel().deleteEntryData(ENTRY_FIELDS);
        List<Column> columns = DBUtils.queryColumns(routekey, tableName);
        this.getModel().batchCreateNewEntryRow(ENTRY_FIELDS, columns.size());
        for(int i=0;i<columns.size();i++){
            Column column = columns.get(i);
            String columnName = column.getColumnName();
            if(selectedFields.contains(columnName)){
                this.getModel().setValue("selected", true, i);
            }
            this.getModel().setValue("fieldname", columnName, i);
            this.getModel().setValue("caption", columnName, i);
            this.getModel().setValue("fieldtype", column.getDataType(), i);
        }

    }

    /**
     * Uses the same create-in-batch-then-fill-by-index scheme as the table case, over every
     * property returned by MetaUtils.getAllFields for the entity.
     */
    private void appendItemByEntity(Set<String> selectedFields, String entityName) {
        this.getModel().deleteEntryData(ENTRY_FIELDS);
        List<IDataEntityProperty> props = MetaUtils.getAllFields(entityName);
        this.getModel().batchCreateNewEntryRow(ENTRY_FIELDS, props.size());

        for(int i=0;i<props.size();i++){
            IDataEntityProperty prop = props.get(i);
            String propName = prop.getName();
            if(selectedFields.contains(propName)){
                this.getModel().setValue("selected", true, i);
            }
            this.getModel().setValue("fieldname", propName, i);
            // A property whose parent entity has a parent of its own sits in a nested entity, so
            // its caption is prefixed with that entity's name. For example, a property shown as
            // Qty inside an entity shown as Details gets the caption Details.Qty.
            if(prop.getParent().getParent()!=null){
                this.getModel().setValue("caption", prop.getParent().getDisplayName()+"."+prop.getDisplayName(), i);
            }else{
                this.getModel().setValue("caption", prop.getDisplayName(), i);
            }
            // The type column holds the simple class name of the property's value type, for
            // example String or BigDecimal.
            this.getModel().setValue("fieldtype", prop.getPropertyType().getSimpleName(), i);
        }
    }

    @Override
    public void click(EventObject evt) {
        if(evt.getSource() instanceof Button && BTN_OK.equals(((Button)evt.getSource()).getKey())){
            // The result keeps the grid order and holds field names rather than captions; with
            // nothing checked, an empty list is returned.
            DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRY_FIELDS);
            List<String> fields = new ArrayList<>();
            for(int i=0;i<col.getRowCount();i++){
                if(col.get(i).getBoolean("selected")){
                    fields.add(col.get(i).getString("fieldname"));
                }
            }
            this.getView().returnDataToParent(fields);
            this.getView().close();
        }
    }
}
