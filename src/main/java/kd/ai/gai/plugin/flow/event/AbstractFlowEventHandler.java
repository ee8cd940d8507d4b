/*
 * Base class for flow designer event handlers that resolves each service through
 * FlowEditingContext.get() on every call instead of caching it, so it works against whatever
 * context is current. The designer view comes from ViewService. The chat session id lives in that
 * view's page cache. sendNotice sends only the debug flags it is given, wrapped in a "notice"
 * action through FlowActionService. sendFileTypeControl reads the saved "filetypes" value from the
 * view model. It builds a tree_select init payload with a document group and an image group of
 * extensions, marks the saved values as selected, and pushes it into the "customcontrolap"
 * control.
 */
package kd.ai.gai.plugin.flow.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.FlowEventService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractFlowEventHandler implements IEventHandler {
    /**
     * Shared by every subclass, so log lines from any handler carry this base class as their
     * logger name.
     */
    protected final static Log log = LogFactory.getLog(AbstractFlowEventHandler.class);

    protected final static String DESIGN_NODE_CODE_NUMBER = "gai_flow_config_code";

    protected static final String KEY_WORKFLOW_INPUT_PARAMS = "workflowInputParams";
    protected static final String KEY_FILE_RESOURCE_INFO = "resourceVO";
    protected static final String KEY_PROCESS_INFO = "processInfo";

    protected final FlowActionService getFlowActionService(){
        return FlowEditingContext.get().getService(FlowActionService.class);
    }

    protected final ModelService getModelService(){
        return FlowEditingContext.get().getService(ModelService.class);
    }

    protected final FlowEventService getFlowEventService(){
        return FlowEditingContext.get().getService(FlowEventService.class);
    }


    protected final ViewService getViewService(){
       return  FlowEditingContext.get().getService(ViewService.class);
    }

    /**
     * Callers other than sendFileTypeControl dereference the result directly, so they need a
     * designer view to be present.
     */
    protected final IFormView getView(){
        return  getViewService().getDesignerView();

    }


    /**
     * Stored under the page-cache key "chatSessionId", which getChatSessionId reads back from the
     * same view.
     */
    protected final void setChatSessionId(String sessionId){
        getView().getPageCache().put("chatSessionId",sessionId);
    }

    protected final String getChatSessionId (){
        return getView().getPageCache().get("chatSessionId");
    }

    /**
     * Null arguments are left out of the payload, so the client receives only the flags the caller
     * set; for example sendNotice(true, null, null, null) sends a single "notice" action whose
     * value is {"debugMode": true}.
     */
    protected final void sendNotice(Boolean debugMode, String debugRoundId,Boolean debugStartToQueryConciseInfo,Boolean debugStopFlow) {
        CustomControlAction action = new CustomControlAction("notice");

        Map<String, Object> action_value = new HashMap<>(3);
        if (debugMode != null) {
            action_value.put("debugMode", debugMode);
        }

        if (debugRoundId != null) {
            action_value.put("debugRoundId", debugRoundId);
        }

        if (debugStartToQueryConciseInfo != null) {
            action_value.put("debugStartToQueryConciseInfo", debugStartToQueryConciseInfo);
        }

        if (debugStopFlow != null) {
            action_value.put("debugStopFlow", debugStopFlow);
        }

        action.setValue(action_value);
        FlowEditingContext.get().getService(FlowActionService.class).sendActionList(Collections.singletonList(action));
    }

    /**
     * Every failure is logged rather than thrown. A missing view, model or control returns early
     * and leaves the control as it was, and any other exception is caught and logged at error
     * level.
     */
    protected final void sendFileTypeControl(boolean disable) {
        try {

            IFormView view = getView();
            if (view == null) {
                log.warn("Failed to get view object");
                return;
            }

            if (view.getModel() == null) {
                log.warn("View model is null");
                return;
            }

            // Expected to hold a JSON array of the selected option values. A null value is treated
            // as "[]", meaning nothing is selected.
            String filesType = (String) view.getModel().getValue("filetypes");
            if (filesType == null) {
                filesType = "[]";
            }
            JSONObject data = loadFileTypes(filesType, disable);

            // 获取自定义控件
            CustomControl custom = (CustomControl) view.getControl("customcontrolap");
            if (custom == null) {
                log.warn("Failed to get custom control: customcontrolap");
                return;
            }

            // 设置控件数据
            custom.setData(data);
        } catch (Exception e) {
            log.error("Exception occurred while setting file type control data", e);
        }
    }

    /**
     * 加载文件类型数据
     * @param filesType 已选择的文件类型JSON字符串
     * @param disable 是否禁用
     * @return 文件类型配置对象
     */
    private JSONObject loadFileTypes(String filesType, Boolean disable) {
        // The outer envelope carries type "init" and the current time in milliseconds. The
        // tree_select component description is nested under "data".
        JSONObject data = new JSONObject();
        data.put("type", "init");
        data.put("timestamp", System.currentTimeMillis());

        JSONObject innerData = new JSONObject();
        innerData.put("component", "tree_select");

        JSONObject params = new JSONObject();
        params.put("options", buildOptions());

        // 尝试安全地解析JSON，失败时使用默认值
        try {
            // A string that fastjson cannot parse as an array falls into the catch, and the
            // default selection then becomes an empty array instead of failing the whole payload.
            JSONArray defaultValue = JSONArray.parseArray(filesType);
            params.put("defaultValue", defaultValue);
        } catch (Exception e) {
            log.warn("Failed to parse default file types, using empty array", e);
            params.put("defaultValue", new com.alibaba.fastjson.JSONArray());
        }

        params.put("invokeKey", "toolTagSelect");
        // Comes from the primitive boolean of sendFileTypeControl, so it is always true or false
        // here, never null.
        params.put("disabled", disable);

        innerData.put("params", params);
        data.put("data", innerData);

        return data;
    }

    /**
     * 构建文件类型选项树
     * @return 树形结构的选项列表
     */
    private List<JSONObject> buildOptions() {
        // Builds exactly two top-level nodes with values "mainword" and "pic". Their titles are
        // localized through ResManager, while the values and keys stay fixed strings.
        List<JSONObject> list = new ArrayList<>();

        // 构建文档类型节点
        JSONObject mainword = new JSONObject();
        mainword.put("title", ResManager.loadKDString("文档", "AbstractFlowEventHandler_803_1", "ai-gai-plugin"));
        mainword.put("value", "mainword");
        mainword.put("key", "mainword");
        mainword.put("children", buildDocumentChildren());
        list.add(mainword);

        // 构建图片类型节点
        JSONObject imgs = new JSONObject();
        imgs.put("title", ResManager.loadKDString("图片", "AbstractFlowEventHandler_803_2", "ai-gai-plugin"));
        imgs.put("value", "pic");
        imgs.put("key", "pic");
        imgs.put("children", buildImageChildren());
        list.add(imgs);

        return list;
    }

    /**
     * 构建文档类型子节点
     * @return 文档类型子节点列表
     */
    private List<JSONObject> buildDocumentChildren() {
        // Each row is title, value and key. All three are equal, so the label shown in the tree is
        // also the stored value; eleven document extensions in total.
        String[][] docTypes = {
            {"doc", "doc", "doc"},
            {"docx", "docx", "docx"},
            {"xlsx", "xlsx", "xlsx"},
            {"xls", "xls", "xls"},
            {"ppt", "ppt", "ppt"},
            {"pptx", "pptx", "pptx"},
            {"wps", "wps", "wps"},
            {"pdf", "pdf", "pdf"},
            {"txt", "txt", "txt"},
            {"csv", "csv", "csv"},
            {"json", "json", "json"}
        };

        List<JSONObject> documentChildren = new ArrayList<>(docTypes.length);
        for (String[] docType : docTypes) {
            documentChildren.add(createChild(docType[0], docType[1], docType[2]));
        }
        return documentChildren;
    }

    /**
     * 构建图片类型子节点
     * @return 图片类型子节点列表
     */
    private List<JSONObject> buildImageChildren() {
        // Four image extensions, using the same title/value/key layout as the document rows.
        String[][] imageTypes = {
            {"jpg", "jpg", "jpg"},
            {"jpeg", "jpeg", "jpeg"},
            {"png", "png", "png"},
            {"bmp", "bmp", "bmp"}
        };

        List<JSONObject> imageChildren = new ArrayList<>(imageTypes.length);
        for (String[] imageType : imageTypes) {
            imageChildren.add(createChild(imageType[0], imageType[1], imageType[2]));
        }
        return imageChildren;
    }

    /**
     * 创建子节点对象
     * @param title 显示标题
     * @param value 值
     * @param key 键
     * @return 子节点JSON对象
     */
    private JSONObject createChild(String title, String value, String key) {
        // No "children" entry is set, so these nodes are the leaves under the two group nodes.
        JSONObject child = new JSONObject();
        child.put("title", title);
        child.put("value", value);
        child.put("key", key);
        return child;
    }


}
