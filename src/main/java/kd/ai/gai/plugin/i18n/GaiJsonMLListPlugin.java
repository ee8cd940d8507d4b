/*
 * Lets a user pick one or more gai_process records from the tbmain toolbar and copies the flow
 * entries of each into gai_json_mlang rows. itemClick opens a multi-select process list whose
 * close callback is keyed by CALLBACK_SELECT_FLOW; closedCallBack matches that key, collects the
 * primary keys of the returned rows, passes them to insertMLObject and refreshes the list. Paths
 * already stored for a process are skipped, so picking the same process again adds only new paths.
 */
package kd.ai.gai.plugin.i18n;

import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.mservice.GaiMLServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiJsonMLListPlugin extends AbstractListPlugin {
    private static final String ENTITY_MLANG = "gai_json_mlang";
    /**
     * Shared by the callback set in itemClick and the check in closedCallBack; if the two differ,
     * the returned selection is ignored.
     */
    private static final String CALLBACK_SELECT_FLOW = "callBackSelectFlow";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("extractflow".equals(itemKey)) {
            // Opens gai_process as a list dialog; multi-select is switched on below so several
            // rows can come back.
            ListShowParameter processF7 = ShowFormHelper.createShowListForm("gai_process", true, 0, true);
            processF7.setCloseCallBack(new CloseCallBack(this, CALLBACK_SELECT_FLOW));
            processF7.setMultiSelect(true);
            this.getView().showForm(processF7);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (CALLBACK_SELECT_FLOW.equals(actionId)) {
            Object returnData = evt.getReturnData();
            // Null return data skips both the insert and the refresh.
            if (returnData == null) {
                return;
            }

            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            // Each primary key is cast to Long, so keys of another type throw ClassCastException
            // here.
            long[] pkIds = selectedRows.stream().mapToLong(row -> (Long)row.getPrimaryKeyValue()).toArray();
            insertMLObject(pkIds);
            this.getView().updateView();
        }
    }

    /**
     * For each process with a non-blank flow, decodes the Base64 flow, extracts its entries and
     * saves one row per entry not yet stored, tagged "tf" with the process id. Each process is saved by its own
     * call.
     */
    private void insertMLObject(long[] pkIds) {
        DynamicObjectCollection processCol = QueryServiceHelper.query("gai_process", "id,flow", new QFilter[] {new QFilter("id", "in", pkIds)});

        if (processCol == null || processCol.isEmpty()) {
            return;
        }

        GaiMLServiceImpl gaiMLService =  new GaiMLServiceImpl();
        for (DynamicObject process : processCol) {
            long id = process.getLong("id");
            String flowStr = process.getString("flow");
            if (StringUtils.isBlank(flowStr)) {
                continue;
            }
            // Invalid Base64 throws here, after earlier processes in the loop have already been
            // saved.
            flowStr = new String(Base64.getDecoder().decode(flowStr));

            Map<String,String> mlMap = gaiMLService.extractFlow(flowStr);
            List<DynamicObject> objs = new ArrayList<>(mlMap.size());
            Set<String> existingPaths = new HashSet<>();
            // Loads the paths already stored for this process under tf; e.g. if the flow yields a,
            // b and c and a is stored, only b and c are saved.
            for (DynamicObject row : QueryServiceHelper.query(ENTITY_MLANG, "entrypath", new QFilter[] {new QFilter("pkid", "=", id), new QFilter("resourcetype", "=", "tf")})) {
                existingPaths.add(row.getString("entrypath"));
            }
            for(Map.Entry<String,String> entry : mlMap.entrySet() ){
                if (existingPaths.contains(entry.getKey())) {
                    continue;
                }
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_MLANG);
                obj.set("pkid", id);
                obj.set("resourcetype","tf");
                obj.set("entrypath",entry.getKey());
                obj.set("translatedentry", new LocaleString(entry.getValue()));
                objs.add(obj);
            }
            // Called even when every path already exists, in which case the array is empty.
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }
}
