/*
 * Dialog for choosing the database tables to export. If the permission check passes,
 * beforeBindData fills the route dropdown and preselects the aidb route when it exists. Choosing a
 * route reloads the table grid. The OK button sends the route key and the checked table names back
 * to the parent view and closes the dialog. Validation errors raised while collecting the
 * selection are shown as notifications and the dialog stays open.
 */
package kd.ai.gai.plugin.export;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.plugin.export.utils.DBUtils;
import kd.ai.gai.plugin.export.utils.PermUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.DBObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExportByTableFormPlugin extends AbstractFormPlugin {

    /**
     * Control keys used for the click listener, the route dropdown and the table entry grid.
     */
    public static final String BTN_OK = "btnok";
    public static final String CTL_ROUTERS = "cmbrouters";
    public static final String ENTRY_TABLES = "entryentity";
    /**
     * Route number preselected on open; it is compared with each router number ignoring case.
     */
    public static final String AIDB_ROUTEKEY = "aidb";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void beforeBindData(EventObject e) {
        //权限检查
        if (PermUtils.checkPerm()) {
            List<DBObject> routers = DBUtils.queryDBRouters();
            ComboEdit comboEdit = this.getControl(CTL_ROUTERS);
            List<ComboItem> items = new ArrayList<>(routers.size());
            boolean includeDefault = false;
            for (DBObject router : routers) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(router.getName()));
                item.setValue(router.getNumber());
                items.add(item);
                if (router.getNumber().equalsIgnoreCase(AIDB_ROUTEKEY)) {
                    includeDefault = true;
                }
            }
            comboEdit.setComboItems(items);
            // If no router has the aidb number, nothing is selected and the grid stays empty until
            // the user picks a route.
            if (includeDefault) {
                this.getModel().setValue(CTL_ROUTERS, AIDB_ROUTEKEY);
                loadTables(AIDB_ROUTEKEY);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals(CTL_ROUTERS)) {
            String routerKey = this.getModel().getValue(CTL_ROUTERS).toString();
            // An empty route shows an error and leaves the current grid rows as they are.
            if (StringUtils.isEmpty(routerKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选数据路由为空",
                        "ExportByTableFormPlugin_auto_1", "ai-gai-plugin", new Object[0]));
            } else {
                loadTables(routerKey);
            }
        }
    }

    /**
     * Clears the grid, then creates one blank row per table and fills tablename by index, so row i
     * holds table i. updateView then refreshes the grid on screen.
     */
    private void loadTables(String routerKey) {
        List<String> tables = DBUtils.queryTables(routerKey);
        this.getModel().deleteEntryData(ENTRY_TABLES);
        this.getModel().batchCreateNewEntryRow(ENTRY_TABLES, tables.size());
        for (int i = 0; i < tables.size(); i++) {
            String table = tables.get(i);
            DynamicObject obj = this.getModel().getEntryEntity(ENTRY_TABLES).get(i);
            obj.set("tablename", table);
        }
        this.getView().updateView(ENTRY_TABLES);
    }

    /**
     * Collects checked rows in grid order. The first checked name longer than 30 characters, for
     * example one with 31 characters, throws IllegalArgumentException and the whole selection is
     * dropped; click turns that exception into a notification.
     */
    public List<String> getSelectedTables() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRY_TABLES);
        List<String> tables = new ArrayList<>();
        for (DynamicObject obj : coll) {
            if ((Boolean) obj.get("chkselect")) {
                String table = obj.getString("tablename");
                tables.add(table);
                if (table.length() > 30) {
                    throw new IllegalArgumentException(ResManager.loadKDString("表名%1$s长度不能超过30个字符," +
                                    "请选择合规的表。",
                            "ExportByTableFormPlugin_auto_2", "ai-gai-plugin",new Object[]{table}));
                }
            }
        }
        return tables;
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            try {
                Button btnView = (Button) evt.getSource();
                if (BTN_OK.equals(btnView.getKey())) {
                    // The parent view reads the result from the routeKey and tables keys.
                    Map<String, Object> ret = new HashMap<>();
                    ret.put("routeKey", this.getModel().getValue(CTL_ROUTERS).toString());
                    ret.put("tables", getSelectedTables());
                    this.getView().returnDataToParent(ret);
                    this.getView().close();
                }
            }
            catch (IllegalArgumentException ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }
}
