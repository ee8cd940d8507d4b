/*
 * Drives an embedded AI chat panel from a form: after one of three operations it stores a mode
 * marker and that mode's context in the page cache, then opens the panel in a container. Later,
 * custom events raised by the panel read that cache to build chat parameters or to act on chat
 * results. afterDoOperation has to run before the "chat" event, because the "operation" key, the
 * file tags and the material JSON only exist once it has. Results for "doOk" and "doCopy" are
 * fetched by trace id and passed one by one to execute, which routes them by event name to
 * saveData or copyData; each of those then filters by the result's type field.
 */
package kd.ai.gai.test.embedctrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.gptas.api.embedctrl.EmbeddedControlService;
import kd.bos.gptas.api.embedctrl.dto.Agent;
import kd.bos.gptas.api.embedctrl.dto.ShowStyle;
import kd.bos.gptas.api.embedctrl.dto.user.AgentParameter;
import kd.bos.gptas.embctrl.AbstractEmbeddedPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class PmRequireApplyPlugin extends AbstractEmbeddedPlugin {
    private static final Log log = LogFactory.getLog(PmRequireApplyPlugin.class);
    /**
     * A single static service instance, shared by every plugin instance, used for show, chat,
     * getChatData and close.
     */
    private static final EmbeddedControlService embeddedControlService = EmbeddedControlService.create();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // Switching on a String means a null operate key would throw a NullPointerException; keys
        // other than the three cases fall to the default branch and do nothing.
        switch (operateKey) {
            case "doshowfile" :{
                AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                // With no attachments the method stops before any file is saved or the panel is
                // shown.
                if (attachmentData.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先上传附件。", "PmRequireApplyPlugin_0", "ai-gai-plugin", new Object[0]));
                    return;
                }
                StringBuilder builder = new StringBuilder();
                // Each attachment is saved and its returned id is wrapped in tags. For example,
                // ids 11 and 12 give "[gaifile]11[/gaifile][gaifile]12[/gaifile]", and a save that
                // returns null contributes 0 inside the tags.
                for (Map<String, Object> attachmentDatum : attachmentData) {
                    Long gaiFile = saveGaiFile(attachmentDatum);
                    builder.append("[gaifile]").append(gaiFile).append("[/gaifile]");
                }
                List<Agent> agents = getAgents();
                // getHostUrl always ends with "/", so the relative icon path can be appended
                // directly.
                AgentParameter agentParameter = new AgentParameter(agents, getHostUrl() + "kingdee/gai/images/pc/icon/Cosmic_48_48.png", ResManager.loadKDString("苍穹", "PmRequireApplyPlugin_1", "ai-gai-plugin", new Object[0]));
                // The three operations build the panel the same way and differ only in the target
                // container: flexpanelap1, kdtest_advconbaritemap or flexpanelap2.
                ShowStyle showStyle = new ShowStyle("customcontrolap", "flexpanelap1", true, null);
                embeddedControlService.show(getView(), agentParameter, showStyle);
                // The cache entries are written after the panel is shown; the "chat" event reads
                // "operation" to choose parameters and appends "fileData" to the user's input.
                getPageCache().put("operation", "doshowfile");
                getPageCache().put("fileData", builder.toString());
                break;
            }
            case "docreateentry":{
                String comment = (String) this.getModel().getValue("comment");
                if (StringUtils.isBlank(comment)) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写备注。", "PmRequireApplyPlugin_2", "ai-gai-plugin", new Object[0]));
                    return;
                }
                List<Agent> agentList = getAgents();
                AgentParameter parameter = new AgentParameter(agentList, getHostUrl() + "kingdee/gai/images/pc/icon/Cosmic_48_48.png", ResManager.loadKDString("苍穹", "PmRequireApplyPlugin_1", "ai-gai-plugin", new Object[0]));
                ShowStyle style = new ShowStyle("customcontrolap", "kdtest_advconbaritemap", true, null);
                // A preset quick question is offered in the panel for the create-entry mode.
                parameter.setFastQuestion(ResManager.loadKDString("根据备注快速创建分录", "PmRequireApplyPlugin_3", "ai-gai-plugin", new Object[0]));
                embeddedControlService.show(getView(), parameter, style);
                getPageCache().put("operation", "docreateentry");
                break;
            }
            case "aiquotation":{
                EntryGrid control = this.getControl("entryentity");
                int[] selectRows = control.getSelectRows();
                if (selectRows.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一条分录。", "PmRequireApplyPlugin_4", "ai-gai-plugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                JSONArray jsonArray = new JSONArray();
                // Every selected row is checked. The first row without a material aborts the whole
                // operation and shows a 1-based row number (grid index 2 is reported as row 3),
                // and nothing is cached in that case.
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = entity.get(selectRow);
                    DynamicObject material = dynamicObject.getDynamicObject("kdtest_materielfield");
                    if (material == null) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("第%s条分录的物料为空。", "PmRequireApplyPlugin_5", "ai-gai-plugin", new Object[0]), selectRow+1));
                        return;
                    }
                    JSONObject object = new JSONObject();
                    object.put("number",material.getString("number"));
                    object.put("name",material.getString("name"));
                    object.put("id",material.get("id"));
                    jsonArray.add(object);
                }
                // The cache holds an array of {number, name, id} objects, read again by the "chat"
                // event and by getQuotationData.
                getPageCache().put("materie",jsonArray.toJSONString());
                AgentParameter parameter = new AgentParameter(getAgents(), getHostUrl() + "kingdee/gai/images/pc/icon/Cosmic_48_48.png", ResManager.loadKDString("苍穹", "PmRequireApplyPlugin_1", "ai-gai-plugin", new Object[0]));
                ShowStyle style = new ShowStyle("customcontrolap", "flexpanelap2", true, null);
                embeddedControlService.show(getView(), parameter, style);
                getPageCache().put("operation", "aiquotation");
                break;
            }
            default:break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // The payload is parsed before the switch, so this happens for every event, including
        // those handed to the superclass.
        JSONObject request = JSON.parseObject(eventArgs);
        switch (eventName){
            case "chat":{
                String chatSessionId = request.getString("id");
                String input = request.getString("input");
                HashMap<String, String> params = new HashMap<>();
                params.put("pageId",this.getView().getPageId());
                // When no operation has run yet, none of the three branches below match, and only
                // pageId is sent with the unchanged input.
                String op = this.getPageCache().get("operation");
                if("docreateentry".equals(op)){
                    params.put("pageContext",(String) this.getModel().getValue("comment"));
                    params.put("pageType","C");
                }
                if("doshowfile".equals(op)){
                    // String concatenation turns a missing cache value into the text "null"
                    // appended to the input.
                    input+=this.getPageCache().get("fileData");
                    params.put("pageType","D");
                }
                if("aiquotation".equals(op)){
                    String materialData = this.getPageCache().get("materie");
                    // Quotation data is queried at chat time, so it reflects the bills as they are
                    // when the message is sent, not when the operation ran.
                    JSONArray jsonArray = getQuotationData(materialData);
                    params.put("quotationData",jsonArray.toJSONString());
                    params.put("material",materialData);
                }
                // A failed chat call is only logged; the user gets no notification.
                try {
                    embeddedControlService.chat(chatSessionId, request.getLong("skillId"), input, params);
                }catch (Exception ex){
                    log.error(ex);
                }
                break;
            }
            case "doOk":
            case "doCopy": {
                // The chat result for the trace id is expected to be a JSON array; each element is
                // handled separately, in order.
                String data = embeddedControlService.getChatData(request.getString("chatTraceId"));
                log.info("调用 ：{}", data);
                JSONArray results = JSON.parseArray(data);
                for (Object result : results) {
                    JSONObject jsonObject = (JSONObject) result;
                    execute(eventName, jsonObject);
                }
                break;
            }
            default:super.customEvent(e);
        }
    }

    /**
     * The two checks are independent; any other event name leaves the result unhandled.
     */
    private void execute(String eventName, JSONObject jsonObject) {
        if ("doOk".equals(eventName)) {
            saveData(jsonObject);
        }
        if ("doCopy".equals(eventName)) {
            copyData(jsonObject);
        }
    }

    private void copyData(JSONObject jsonObject) {
        // Only results of type "1" are copied: their contentTag is sent to the client as a
        // "copyLocal" action addressed to this page.
        if (!"1".equals(jsonObject.getString("type"))) {
            return;
        }
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, String> data = new HashMap<>(16);
        data.put("content", jsonObject.getString("contentTag"));


        Map<String, Object> params = new HashMap<>(16);
        params.put("pageId", getView().getPageId());
        params.put("data", data);

        proxy.addAction("copyLocal", params);
    }

    private void saveData(JSONObject jsonObject) {
        try {
            // Only results of type "2" are applied. contentTag is parsed as JSON, and its "data"
            // object's "promptOutput" string is parsed again. Any exception in this chain is
            // logged and shown as an error notification carrying the exception message.
            if (!"2".equals(jsonObject.getString("type"))) {
                return;
            }
            String contentTag = jsonObject.getString("contentTag");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(contentTag)) {
                JSONObject data = JSON.parseObject(contentTag).getJSONObject("data");
                JSONObject output = JSON.parseObject(data.getString("promptOutput"));
                // A parsed output refreshes the view and closes the panel hosted in
                // "customcontrolap"; a null output leaves both untouched.
                if (output != null) {
                    getView().updateView();
                    embeddedControlService.close(getView(), "customcontrolap");
                }
            }
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "LabelDefineListPlugin_0", "ai-gai-plugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     *
     * @Title: getQuotationData
     * @Description: 获取物料相关的报价单
     * @param json 物料数据
     * @return: JSONArray
     */
    private JSONArray getQuotationData(String json) {
        // A blank input yields an empty array without querying.
        JSONArray array = new JSONArray();
        if (StringUtils.isBlank(json)) {
            return array;
        }
        // The ids are taken as raw objects from the cached material JSON and are reused below to
        // filter entries.
        List<Object> ids = JSON.parseArray(json).stream().map(item -> {
            JSONObject object = (JSONObject) item;
            return object.get("id");
        }).collect(Collectors.toList());
        // Loads "kdtest_pur_cyf" bills that have at least one entry whose material is among the
        // ids, limited to the header and entry fields listed.
        DynamicObject[] load = BusinessDataServiceHelper.load(
                "kdtest_pur_cyf",
                "billstatus,kdtest_basedatafield,kdtest_userfield,kdtest_telephonefield,entryentity.kdtest_materielfield,entryentity.kdtest_materiename,entryentity.kdtest_pricefield,entryentity.kdtest_pricefield1"
                , new QFilter[]{new QFilter("entryentity.kdtest_materielfield", "in", ids)});
        //2. 处理结果
        if (load != null) {
            for (DynamicObject dynamicObject : load) {
                String billstatus = dynamicObject.getString("billstatus");
                //2.1 只取审核态的
                if ("C".equals(billstatus)) {
                    JSONObject object = new JSONObject();
                    JSONArray objects = new JSONArray();
                    // The supplier comes from the bill's kdtest_basedatafield header field.
                    DynamicObject basedatafield = dynamicObject.getDynamicObject("kdtest_basedatafield");
                    JSONObject supplier = new JSONObject();
                    supplier.put("id", basedatafield.get("id"));
                    Object name1 = basedatafield.get("name");
                    String supplierName = "";
                    // Multilingual names arrive as OrmLocaleValue and are reduced to the current
                    // locale's text; any other type uses toString.
                    if (name1 instanceof OrmLocaleValue) {
                        supplierName = ((OrmLocaleValue) name1).getLocaleValue();
                    } else {
                        supplierName = name1.toString();
                    }
                    supplier.put("name", supplierName);
                    DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryEntity) {
                        //2.2 只取查询到的物料分录
                        if (ids.contains(entry.get("kdtest_materielfield.id"))) {
                            JSONObject e = new JSONObject();
                            e.put("id", entry.get("id"));
                            // The price reported is kdtest_pricefield1, not kdtest_pricefield,
                            // even though both are loaded.
                            Object nameValue = entry.getDynamicObject("kdtest_materielfield").get("name");
                            String name = "";
                            if (nameValue instanceof OrmLocaleValue) {
                                name = ((OrmLocaleValue) nameValue).getLocaleValue();
                            } else {
                                name = nameValue.toString();
                            }
                            e.put("name", name);
                            e.put("price", entry.get("kdtest_pricefield1"));
                            objects.add(e);
                        }
                    }
                    // Each audited bill adds one element of the form {supplier: {id, name},
                    // supplierMaterial: [{id, name, price}]}; supplierMaterial can be empty.
                    object.put("supplier", supplier);
                    object.put("supplierMaterial", objects);
                    array.add(object);
                }
            }
        }
        return array;
    }

    /**
     * Maps attachment panel keys onto a FileInfo. "size" must be an Integer and "attPkId" a Long,
     * or the casts throw. Returns the saved id, or 0L when the save returns null.
     */
    private Long saveGaiFile(Map<String,Object> attachmentDatum) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileType((String) attachmentDatum.get("type"));
        fileInfo.setFileSize(((Integer)attachmentDatum.get("size")).longValue());
        fileInfo.setName((String) attachmentDatum.get("name"));
        fileInfo.setFileUrl((String) attachmentDatum.get("url"));
        fileInfo.setDescription((String) attachmentDatum.get("description"));
        fileInfo.setSource((String) attachmentDatum.get("entityNum"));
        fileInfo.setSourceId((Long) attachmentDatum.get("attPkId"));
        fileInfo.setRealUrl((String) attachmentDatum.get("relativeUrl"));
        FileInfo save = FileService.save(fileInfo);
        if (save != null) {
            return save.getId();
        }
        return 0L;
    }

    /**
     * 返回域名地址， 总是以/结尾。
     */
    private static String getHostUrl() {


        String domainContextUrl = UrlService.getDomainContextUrl();


        // For example, a context URL ending in "ierp" becomes "ierp/", and one already ending in
        // "ierp/" is returned as is.
        if (domainContextUrl.endsWith("/")) {
            return domainContextUrl;
        } else {
            return domainContextUrl + "/";
        }
    }

    /**
     * Always returns a single process-type agent with a fixed id; every operation uses this same
     * list.
     */
    private List<Agent> getAgents(){
        List<Agent> agents = new ArrayList<>(2);
        Agent agent = new Agent("2306835697304081408", Agent.Type.PROCESS);
        agents.add(agent);
        return agents;
    }
}
