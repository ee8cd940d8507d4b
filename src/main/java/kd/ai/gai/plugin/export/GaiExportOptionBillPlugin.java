/*
 * Keeps one export-option record's options entry and field lists in step with the configurable
 * export fields, and keeps the group's single main record in the database after a save. The sync
 * toolbar item appends missing entry rows, and clicking any of the three field-list text boxes
 * opens a field picker. The picker's close callback carries the clicked control key as its action
 * id, so closedCallBack knows where to write the comma-joined result. After a successful save,
 * direct SQL on this form's table and the group table makes this record the group's only main one,
 * or clears the group's main pointer.
 */
package kd.ai.gai.plugin.export;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.utils.DBUtils;
import kd.ai.gai.plugin.export.utils.ShowUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.util.StringUtils;

import org.apache.logging.log4j.util.Strings;

public class GaiExportOptionBillPlugin extends AbstractBillPlugIn implements ClickListener {
    @Override
    public void registerListener(EventObject e) {
        // These text boxes are click targets so click() can open the picker for them; their values
        // are filled from the picker's result.
        addClickListeners(new String[]{GaiExportOptionConst.ENTRY_FIELDNAMES,GaiExportOptionConst.FIELD_FOREIGNKEY,GaiExportOptionConst.FIELD_LLMFIELDS});
        addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Sync only appends rows for export fields missing from the entry; existing rows keep
        // their field lists, and rows whose field is no longer returned stay. Example: fields 1, 2
        // and 3 against rows for 1 and 3 append one row, for 2.
        if(evt.getItemKey().equals("barsync")){
            DynamicObject[] settableFields = ExportFields.getExportFields();
            DynamicObjectCollection col = this.getModel().getEntryEntity(GaiExportOptionConst.ENTRY_EXPORTOPTIONS);
            Set<Long> selectedFieldIds = new HashSet<>();
            for(DynamicObject dyn : col){
                // The id of the referenced export field is read here so it can be compared with
                // the pk values of the fields returned above.
                selectedFieldIds.add(dyn.getLong("exportfield_id"));
            }

            for(DynamicObject ft:settableFields){
                // The cast requires the export fields to have Long primary keys.
                Long fieldId = (Long)ft.getPkValue();
                if(!selectedFieldIds.contains(fieldId)){//新增
                    int idx = this.getModel().createNewEntryRow(GaiExportOptionConst.ENTRY_EXPORTOPTIONS);
                    this.getModel().setValue("exportfield",fieldId,idx);
                    // New rows start with an empty field list, to be filled through the picker.
                    this.getModel().setValue(GaiExportOptionConst.ENTRY_FIELDNAMES, "",idx);
                }
            }
        }
    }
    @Override
    public void click(EventObject evt){
        if(evt.getSource() instanceof TextEdit){
            TextEdit edit = (TextEdit)evt.getSource();
            String ctlKey = edit.getKey();
            if(GaiExportOptionConst.ENTRY_FIELDNAMES.equals(ctlKey)
                    || GaiExportOptionConst.FIELD_FOREIGNKEY.equals(ctlKey)
                    || GaiExportOptionConst.FIELD_LLMFIELDS.equals(ctlKey)
                    )
            {
                // The picker needs both the export mode and the target name; if either is missing,
                // an error is shown and no form opens.
                String exportMode = (String)this.getModel().getValue("exportmode");
                if(StringUtils.isEmpty(exportMode)){
                    this.getView().showErrorNotification("exportmode is null");
                    return;
                }
                ExportMode exportMode1 = ExportMode.from(exportMode);
                String targetName = (String)this.getModel().getValue(GaiExportOptionConst.FIELD_TABLENAME);
                if(Strings.isEmpty(targetName)){
                    this.getView().showErrorNotification("Entity or Table Name is null");
                    return;
                }
                String selected = "";
                boolean singleSelect = false;
                // Only the field-names control reads from an entry row; foreign key and LLM fields
                // are header values, and only the foreign-key picker is single-select.
                if(GaiExportOptionConst.ENTRY_FIELDNAMES.equals(ctlKey)){
                    // closedCallBack looks the current row up again instead of carrying this
                    // index, so the result goes to whichever row is current when the picker
                    // closes.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(GaiExportOptionConst.ENTRY_EXPORTOPTIONS);
                    DynamicObject row = this.getModel().getEntryRowEntity(GaiExportOptionConst.ENTRY_EXPORTOPTIONS, rowIndex);
                    selected = (String) row.get(GaiExportOptionConst.ENTRY_FIELDNAMES);
                }
                if(GaiExportOptionConst.FIELD_LLMFIELDS.equals(ctlKey)){
                    selected = (String)this.getModel().getValue(GaiExportOptionConst.FIELD_LLMFIELDS);
                }
                if(GaiExportOptionConst.FIELD_FOREIGNKEY.equals(ctlKey)){
                    selected = (String)this.getModel().getValue(GaiExportOptionConst.FIELD_FOREIGNKEY);
                    singleSelect = true;
                }

                Map<String, Object> params = new HashMap<>();
                params.put("exportMode",ExportMode.to(exportMode1));
                params.put("selected",selected);
                params.put("targetId",targetName);
                params.put("singleSelect",singleSelect);
                params.put("routeKey",this.getModel().getValue("routekey") );
                // The control key is the callback action id, which closedCallBack uses to pick the
                // target field.
                ShowUtils.showForm(
                        "gai_exportfields_select",
                        ResManager.loadKDString("选择需要导出的字段", "GaiExportOptionBillPlugin_15176176", "ai-gai-plugin", new Object[0]),
                        params,
                        new CloseCallBack(this, ctlKey),
                        this.getView());
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        String ctlKey = evt.getActionId();
        List<String> selectedItems = (List<String>) evt.getReturnData();
        // A null result leaves every value unchanged, while an empty list writes "" and clears the
        // field; ["a","b"] becomes "a,b".
        if(selectedItems != null){
            String selected = "";
            if(selectedItems.size() > 0)
                selected = String.join(",", selectedItems);
            if(GaiExportOptionConst.ENTRY_FIELDNAMES.equals(ctlKey)){
                int rowIndex = this.getModel().getEntryCurrentRowIndex(GaiExportOptionConst.ENTRY_EXPORTOPTIONS);
                this.getModel().setValue(GaiExportOptionConst.ENTRY_FIELDNAMES,selected,rowIndex);
            }
            // For header fields the control key is also the field key, so it is set directly.
            if(GaiExportOptionConst.FIELD_FOREIGNKEY.equals(ctlKey) || GaiExportOptionConst.FIELD_LLMFIELDS.equals(ctlKey)){
                this.getModel().setValue(ctlKey,selected);
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // Failed saves and other operations leave the main flags and the group pointer untouched.
        if (operateKey.equals("save") && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            doAfterSave();
        }
    }
    /**
     * With ismain set, every other record of the same group in this table gets fismain='0' and the
     * group's fmainobject points to this id; otherwise fmainobject is reset to 0 only if no record
     * of the group is still main. For id 5 in group 9 the first case yields two update statements
     * in one batch, with fid<>5 and fmainobject=5 where fid=9.
     */
    private void doAfterSave(){
        DynamicObject dyn = this.getModel().getDataEntity();
        // The entity type's alias is used as the physical table name in the SQL.
        String table = dyn.getDynamicObjectType().getAlias();
        long id = (long)dyn.getPkValue();
        StringBuilder ksqlBuilder = new StringBuilder();
        // The record must have a group, since a null group fails here before any SQL runs.
        long groupId = (long)dyn.getDynamicObject("group").getPkValue();
        if(dyn.getBoolean("ismain")){//如果选中
            //设置其余ismain=0
            String ksql = "update %s set fismain='0' where fgroupid=%s and fid<>%s;";
            ksqlBuilder.append(String.format(ksql,table,groupId,id) );
            //设置 group中的 main 指
            String ksql2 = "update t_gai_export_treegroup set fmainobject=%s where fid=%s;";
            ksqlBuilder.append(String.format(ksql2,id,groupId) );
        }else{
            String ksql = "IF NOT EXISTS (select 1 from %s where fismain='1' and fgroupid=%s) " +
                    "update t_gai_export_treegroup set fmainobject=0 where fid=%s;";
            ksqlBuilder.append(String.format(ksql,table,groupId,groupId) );
        }
        DBUtils.executeKSql(ksqlBuilder.toString());
    }
}
