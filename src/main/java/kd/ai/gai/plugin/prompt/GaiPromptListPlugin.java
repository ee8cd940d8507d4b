/*
 * List plugin for prompt records. It swaps in a data provider that, for each page of rows, turns
 * the language_model service id into a display name and recomputes how many agents and processes
 * reference each prompt, saving any changed counts back to the database. Clicking a count
 * hyperlink opens a new tab listing the referencing agents or processes, and the tab is reused for
 * the same id set through the page cache. The static service name map is filled in initialize and
 * refreshed in pageRelease, and the provider reads it, so initialize must run before rows are
 * fetched. Copy, delete and disable operations are also checked or followed by a list refresh.
 */
package kd.ai.gai.plugin.prompt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.refrence.QueryRefrenceParam;
import kd.ai.gai.core.service.RefrenceRelationService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.Copy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiPromptListPlugin extends GaiPromptTemplateListPlugin {

    private static final Log logger = LogFactory.getLog(GaiPromptListPlugin.class);
    private static Map<String, List<Map<String, Object>>> mapAgentRef = new HashMap<>();
    private static Map<String, List<Map<String, Object>>> mapProcessRef = new HashMap<>();
    /**
     * Field names of the two count columns, used both as hyperlink field names and as the
     * properties written on prompt records.
     */
    private static final String AGENTREFCOUNT = "agentrefcount", PROCESSREFCOUNT = "processrefcount";

    private static final String GRIDVIEW = "gridview";

    private static final String BILLLISTAP = "billlistap";

    /**
     * Service id to display name map, shared by all instances of this plugin and read by
     * BillListDataProvider.getData.
     */
    private static Map<String, String> mapllmService = null;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        logger.info("ok");
    }


    @Override
    public void initialize() {
        super.initialize();
        // The name map is static and shared, so it is only rebuilt when missing or empty.
        if (mapllmService == null || mapllmService.size() == 0) {
            mapllmService = getLlmService();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Refreshed whatever its current state, so a list opened later sees current service names.
        mapllmService = getLlmService();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        super.billListHyperLinkClick(args);

        if (args.getFieldName().equals(AGENTREFCOUNT)) {

            // The click event's source is the bill list, and the selected row's primary key is the
            // prompt id.
            ListSelectedRow currentSelectedRowInfo = ((BillList) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getSource()).getCurrentSelectedRowInfo();
            Long promptId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            Set<Long> prompt_ids = new HashSet<>(1);
            prompt_ids.add(promptId);
            Map<String, List<Map<String, Object>>> mapAgentRef = getRefData(prompt_ids, "gai_agent");
            // With no references nothing opens, but the click is still cancelled below.
            if (mapAgentRef.containsKey(promptId.toString())) {
                List<Map<String, Object>> maps = mapAgentRef.get(promptId.toString());
                showForm(maps, "bos_list", "gai_agent");
            }
            // Cancelling stops the list's default hyperlink handling, so only the reference list
            // opens.
            args.setCancel(true);
        } else if (args.getFieldName().equals(PROCESSREFCOUNT))
        {
            ListSelectedRow currentSelectedRowInfo = ((BillList) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getSource()).getCurrentSelectedRowInfo();
            Long promptId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            Set<Long> prompt_ids = new HashSet<>(1);
            prompt_ids.add(promptId);
            Map<String, List<Map<String, Object>>> mapProcessRef = getRefData(prompt_ids, "gai_process");
            if (mapProcessRef.containsKey(promptId.toString())) {
                List<Map<String, Object>> maps = mapProcessRef.get(promptId.toString());
                // Processes open in a template tree list, while agents open in a plain list.
                showForm(maps, "bos_templatetreelist", "gai_process");
            }
            args.setCancel(true);
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every load of this list's data goes through the custom provider below.
        BillListDataProvider billListDataProvider = new BillListDataProvider();
        args.setListDataProvider(billListDataProvider);
    }

    /**
     * Post-processes each page from the standard provider: it maps service ids to names and keeps
     * the stored reference counts in step with the live reference data.
     */
    public static class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            DynamicObjectCollection rows = super.getData(start, limit);
            Set<Long> prompt_ids = new HashSet<>(1);
            rows.forEach(dynamicObject -> {
                Long promptId = (Long) dynamicObject.getPkValue();
                prompt_ids.add(promptId);

                // language_model holds a service id. A known id is replaced by its name and an
                // unknown id by an empty string, only in the returned rows.
                String serviceId = dynamicObject.getString("language_model");
                if (mapllmService.containsKey(serviceId)) {
                    String serviceName = mapllmService.get(serviceId);
                    dynamicObject.set("language_model", serviceName);
                } else {
                    dynamicObject.set("language_model", "");
                }
            });

            // An empty page makes no reference queries and no save.
            if (prompt_ids.size() > 0) {

                // Two batch queries cover every prompt on the page. Results are keyed by the
                // prompt id as a string, with one entry per referencing record.
                Map<String, List<Map<String, Object>>> mapAgentRef = getRefData(prompt_ids, "gai_agent");
                Map<String, List<Map<String, Object>>> mapProcessRef = getRefData(prompt_ids, "gai_process");

                // Primary key to field to new count, filled only for rows whose count changed.
                Map<Object, Map<String, Integer>> maps = new HashMap<>();
                rows.forEach(dynamicObject -> {

                    Long promptId = (Long) dynamicObject.getPkValue();
                    //智能体
                    int oldAgentRefCount = dynamicObject.getInt("agentrefcount");
                    // The new count is the number of referencing entries. For example, a stored 2
                    // with 3 entries returned makes the row show 3 and records agentrefcount=3 for
                    // saving.
                    if (mapAgentRef.containsKey(promptId.toString())) {
                        int newAgentRefCount = mapAgentRef.get(promptId.toString()).size();
                        dynamicObject.set("agentrefcount", newAgentRefCount);

                        updateAgentProcessRefCount(maps, "agentrefcount", oldAgentRefCount, newAgentRefCount, dynamicObject);
                    } else {
                        // A missing key means zero references. Only a positive stored count is a
                        // change worth recording.
                        if (oldAgentRefCount > 0) {
                            dynamicObject.set("agentrefcount", 0);
                            updateAgentProcessRefCount(maps, "agentrefcount", oldAgentRefCount, 0, dynamicObject);
                        }
                    }
                    //process
                    int oldProcessRefCount = dynamicObject.getInt("processrefcount");
                    if (mapProcessRef.containsKey(promptId.toString())) {
                        int newProcessRefCount = mapProcessRef.get(promptId.toString()).size();
                        dynamicObject.set("processrefcount", newProcessRefCount);
                        updateAgentProcessRefCount(maps, "processrefcount", oldProcessRefCount, newProcessRefCount, dynamicObject);
                    } else {
                        if (oldProcessRefCount > 0) {
                            dynamicObject.set("processrefcount", 0);
                            updateAgentProcessRefCount(maps, "processrefcount", oldProcessRefCount, 0, dynamicObject);
                        }
                    }

                });

                // The database is written only when at least one count differs from its stored
                // value.
                if (maps.size() > 0) {

                    // Full prompt records are reloaded by key and only the changed counts are set
                    // on them. The page rows now carry display names in language_model, so they
                    // are not saved directly.
                    DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("gai_prompt").getDynamicObjectType();
                    Object[] pkValueArray = maps.keySet().toArray();
                    DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(pkValueArray, dynamicObjectType);
                    for (DynamicObject dynamicObjectForUpdate : dynamicObjectArray) {

                        Map<String, Integer> map = maps.get(dynamicObjectForUpdate.getPkValue());
                        map.entrySet().forEach(entry -> {
                            String key = entry.getKey();
                            int value = entry.getValue();
                            dynamicObjectForUpdate.set(key, value);
                        });
                    }

                    // All changed prompts are saved in one batch call.
                    SaveServiceHelper.save(dynamicObjectArray);

                }
            }
            // The rows already show the new counts and names, whatever the save does.
            return rows;
        }

        /**
         * Merges changes per record, so an agent change and a process change on the same prompt
         * end up in one map entry, e.g. {agentrefcount=3, processrefcount=0}.
         */
        private void updateAgentProcessRefCount(Map<Object, Map<String, Integer>> maps, String key, int oldCount, int newCount, DynamicObject dynamicObject) {
            if (oldCount != newCount)//如果引用数量发生变化，则需要更新到数据库
            {
                //更新数据model
                Object pkValue = dynamicObject.getPkValue();
                Map<String, Integer> map = new HashMap<>();
                if (maps.containsKey(pkValue)) {
                    map = maps.get(pkValue);
                }
                map.put(key, newCount);
                maps.put(pkValue, map);
            }
        }

    }

    /**
     * Asks the reference service which records of refFormId point at the given gai_prompt ids. The
     * result is keyed by prompt id string, with a list of field maps per referencing record. It is
     * static so the nested provider can call it.
     */
    public static Map<String, List<Map<String, Object>>> getRefData(Set<Long> promptIds, String refFormId) {

        QueryRefrenceParam param = new QueryRefrenceParam();
        param.setDataIds(new ArrayList<>(promptIds));
        param.setFormId("gai_prompt");
        param.setRefrenceFormId(refFormId);

        Map<String, List<Map<String, Object>>> mapRef = RefrenceRelationService.queryRefrenceDetailDatas(param);
        return mapRef;
    }

    /**
     * Gathers the "id" value of each referencing record and opens the list of billFormid, with
     * those ids passed as the custom parameter "ids".
     */
    private void showForm(List<Map<String, Object>> maps, String formId, String billFormid) {
        List<Long> listIds = new ArrayList<>();
        if (maps != null && maps.size() > 0) {
            for (Map<String, Object> map : maps) {
                listIds.add((Long) map.get("id"));
            }
        }
        ListShowParameter billShowParameter = new ListShowParameter();
        billShowParameter.setBillFormId(billFormid);
        billShowParameter.setCustomParam("ids", listIds.toArray(new Long[0]));
        // The tag joins the form id and the id list text, e.g. "gai_agent[5, 9]", so the same set
        // of records maps to the same page id.
        String pageIdTag = billFormid + listIds.toString();
        //再次打开已经打开过的页面
        String pageId = getPageCache().get(pageIdTag);
        if (StringUtils.isNotEmpty(pageId)) {
            billShowParameter.setPageId(pageId);
        }
        //缓存打开过的页面
        getPageCache().put(pageIdTag, billShowParameter.getPageId());

        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(billShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // After a delete the list control is refreshed, so reference counts and rows are reloaded
        // through the provider.
        if (source instanceof Delete) {
            getView().updateView(BILLLISTAP);
        } else if (source instanceof StatusConvert) {
            // Of the status conversions, only the "disable" operation key triggers a refresh.
            if (((StatusConvert) source).getOperateKey().equals("disable"))
                getView().updateView(BILLLISTAP);
        } else if (source instanceof Copy) {
            ListSelectedRowCollection listSelectedData = ((Copy) source).getListSelectedData();
            if (listSelectedData != null && listSelectedData.size() > 0) {
                // Copy works on exactly one row. Selecting several shows a tip and cancels, and an
                // empty selection passes through unchecked.
                if (listSelectedData.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "GaiPromptListPlugin1", "ai-gai-plugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    // The prompt is loaded to read isencrypted. If it is not found, the copy goes
                    // ahead.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(listSelectedData.get(0).getPrimaryKeyValue(), "gai_prompt");
                    if (obj != null) {
                        boolean isEncryped = obj.getBoolean("isencrypted");
                        if (isEncryped) {
                            getView().showTipNotification(ResManager.loadKDString("加密的提示词不允许复制。", "GaiPromptListPlugin0", "ai-gai-plugin", new Object[0]));
                            args.setCancel(true);
                        }
                    }
                }
            }
        }
    }


}
