/*
 * Shows up to 100 rows of a database table in the entry grid "tabledata" so the user can tick rows
 * and return their primary key values to the parent form. The table name and route key come from
 * the form's custom parameters, and the table's columns are read once and cached in the columns
 * field. The columns drive four steps: properties on a cloned entity type, grid column metadata,
 * runtime field controls, and the control objects handed out on request. After binding, queryData
 * fills the grid, and the OK button returns the key values of the ticked rows.
 */
package kd.ai.gai.plugin.export;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.plugin.export.utils.DBUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.meta.Column;

import org.jetbrains.annotations.NotNull;

public class GaiExportTableDataFormPlugin extends AbstractFormPlugin implements
        ClickListener, ItemClickListener {

    // 表的字段信息
    private List<Column> columns;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }

    /**
     * Lazy loader: the first call queries the columns using the custom params "tablename" and
     * "routeKey", and later calls reuse the cached list.
     */
    private List<Column> getColumns() {
        if (this.columns == null) {
            String tablename = (String) this.getView().getFormShowParameter().getCustomParam("tablename");
            String routkey = (String) this.getView().getFormShowParameter().getCustomParam("routeKey");
            this.columns = DBUtils.queryColumns(routkey, tablename);
        }
        return this.columns;
    }

    @Override
    public void click(EventObject evt) {
        if(((Button)evt.getSource()).getKey().equals("btnok")){
            DynamicObjectCollection col = this.getModel().getEntryEntity("tabledata");
            List<String> selectedIds = new ArrayList<>();
            if(col!=null){
                // The key column name that queryData stored in "idfield"; when it is empty, no ids
                // are collected and an empty list is returned.
                String pkField = (String) this.getModel().getValue("idfield");
                for(DynamicObject dyn : col){
                    if(dyn.getBoolean("selected") && StringUtils.isNotEmpty(pkField)){
                        // Each ticked row adds its key value read as a string, in grid order, so a
                        // parent always gets a list, possibly empty.
                        selectedIds.add(dyn.getString(pkField));
                    }
                }
            }

            this.getView().returnDataToParent(selectedIds);
            this.getView().close();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (evt.getItemKey().equals("barrefresh")) {
            // Refreshing rebinds the view, which runs afterBindData again and so reloads the rows
            // with the current "where" value.
            this.getView().updateView();
        }
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();

        MainEntityType newMainType = null;
        try {
            // Properties are registered on a clone, and the clone is returned through
            // setNewEntityType at the end.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        // Assumes the entity defines an entry named "tabledata"; the cast and the register calls
        // below depend on it.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("tabledata");

        BooleanProp selProp = new BooleanProp(); // 创建一个布尔字段实例
        selProp.setName("selected"); // 设置属性名称
        selProp.setAlias("selected");
        selProp.setDisplayName(new LocaleString("")); // 设置展示名称
        //简单属性，不关联数据库
        selProp.setDbIgnore(true);
        entryType.registerSimpleProperty(selProp);


        for(Column column : getColumns()){
            // One text property per table column, named after the column, so setValue(columnName,
            // ...) in queryData and getString(pkField) in click find it.
            TextProp prop = new TextProp(); // 创建一个文本字段实例
            prop.setName(column.getColumnName()); // 设置属性名称
            prop.setDisplayName(new LocaleString(column.getColumnName())); // 设置展示名称
            prop.setDbIgnore(true);
            prop.setAlias(column.getColumnName());
            entryType.registerSimpleProperty(prop); // 注册到分录
        }
        e.setNewEntityType(newMainType);
    }

    /**
     * 加载自定义控件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // 获取表名
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        String tablename = (String) parameter.getCustomParam("tablename");
        String routekey = (String) parameter.getCustomParam("routeKey");
        // Always re-queries and overwrites the cache, so the grid metadata is built from the
        // current table.
        this.columns = DBUtils.queryColumns(routekey, tablename);

        // 调用父类方法
        super.loadCustomControlMetas(e);

        // 动态生成entryap
        EntryAp entryAp = createEntryAp();

        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "tabledata"); // 动态控件的ID
        // Only the "columns" part of the generated control is sent, keyed to the existing grid id
        // "tabledata".
        mapEntry.put("columns", entryAp.createControl().get("columns"));

        // 将内容加入视图
        e.getItems().add(mapEntry);
    }

    @NotNull
    private EntryAp createEntryAp() {
        // 创建EntryAp
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("tablename");
        EntryFieldAp chkFieldAp = new EntryFieldAp();
        chkFieldAp.setParentId("tabledata"); // 分录的key
        chkFieldAp.setId("selected"); // 字段的id
        chkFieldAp.setKey("selected"); // control的key

        chkFieldAp.setWidth(new LocaleString("50px")); // 字段宽度

        // 设置字段的标题
        chkFieldAp.setName(new LocaleString(ResManager.loadKDString("选择", "GaiExportTableDataFormPlugin_0", "ai-gai-plugin", new Object[0])));
        chkFieldAp.setFireUpdEvt(true); // 触发更新事件
        chkFieldAp.setShowHeaderCheckbox(false); // 不显示标题头的复选框

        // 创建字段
        CheckBoxField chkField = new CheckBoxField();
        chkField.setId("selected"); // 字段ID
        chkField.setName(new LocaleString(""));
        // Show style 2 is passed as is to the checkbox field.
        chkField.setShowStyle(2);
        chkFieldAp.setField(chkField);

        entryAp.getItems().add(chkFieldAp);

        // 为表的每一列添加字段
        for(Column column : columns){
            String columnName = column.getColumnName();
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setParentId("tabledata"); // 分录的key
            fieldAp.setId(columnName); // 字段的id，为列名
            fieldAp.setKey(columnName); // control的key
            // Data columns are locked in the new and edit states, so only the "selected" column
            // can be changed.
            fieldAp.setLock("new,edit");

            // 设置字段的标题
            fieldAp.setName(new LocaleString(columnName));
            fieldAp.setFireUpdEvt(true); // 触发更新事件

            // 创建字段
            TextField field = new TextField();
            field.setId(columnName); // 字段ID
            field.setName(new LocaleString(columnName)); // 字段显示名称
            fieldAp.setField(field);

            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    @Override
    public void beforeBindData(EventObject e) {
        EntryAp dynamicEntryAp = createEntryAp();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("tabledata");
        // Builds runtime controls from the same metadata used in loadCustomControlMetas; each one
        // gets this view before being added to the grid.
        List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        for(Control fieldEdit : fieldEdits){
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // Indexes the grid's new child controls so the view can find them by key.
        this.getView().createControlIndex(entryGrid.getItems());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if(e.getKey().equals("selected")){
            // 选择框
            FieldEdit checkBoxEdit = new FieldEdit();
            checkBoxEdit.setKey(e.getKey());
            checkBoxEdit.setView(this.getView());
            e.setControl(checkBoxEdit);
            return ;
        }

        // Any key matching a column name gets a TextEdit; other keys are left to the default
        // handling.
        Set<String> fields = getColumns().stream().map(column -> column.getColumnName()).collect(Collectors.toSet());
        if(fields.contains(e.getKey())){
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        queryData();
    }

    /**
     * 查询表的数据
     */
    private void queryData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String tablename = (String) parameter.getCustomParam("tablename");
        String routekey = (String) parameter.getCustomParam("routeKey");
        List<String> pks = DBUtils.queryPK(routekey, tablename);
        // A composite key cannot be stored in the single "idfield" value, so an error is shown and
        // no rows are loaded.
        if(pks.size() > 1 ) {
            String msg = String.format(ResManager.loadKDString("主键%s数量大于1", "GaiExportTableDataFormPlugin_1", "ai-gai-plugin", new Object[0]), pks.stream().collect(Collectors.joining(",")));
            this.getView().showErrorNotification(msg);
            return ;
        }
        if(!pks.isEmpty()) {
            // With no primary key, "idfield" keeps its current value.
            this.getModel().setValue("idfield", pks.get(0));
        }

        String fields = getColumns().stream().map(column -> column.getColumnName()).collect(Collectors.joining(","));

        StringBuilder sb = new StringBuilder();
        // Example: columns id and name on table t with where "a=1" give "select top 100 id,name
        // from t where a=1".
        sb.append("select top 100 ").append(fields).append(" from ").append(tablename);
        String where = (String) this.getModel().getValue("where");
        if(StringUtils.isNotEmpty(where)){
            sb.append(" where ").append(where);
        }
        DataSet ds = DBUtils.queryData(routekey, sb.toString());

        // Clears old rows first so a refresh replaces the data instead of appending.
        this.getModel().deleteEntryData("tabledata");

        // idx tracks the index of the row just created, because createNewEntryRow appends in
        // order.
        int idx=0;
        while (ds.hasNext()){
            Row row = ds.next();
            this.getModel().createNewEntryRow("tabledata");
            // Uses the field directly; the getColumns call above has already filled it.
            for(Column column : this.columns){
                String columnName = column.getColumnName();
                String value = row.getString(columnName);
                this.getModel().setValue(columnName, value, idx);
            }
            idx++;
        }
    }
}
