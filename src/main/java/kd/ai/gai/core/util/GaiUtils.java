package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对话相关的页面工具。
 */
public class GaiUtils {
    /**
     * 页面所在的根页面 id；页面本身就是根页面时为它自己的 id。
     */
    public static String getRootPageId(IFormView view) {
        FormShowParameter fsp = view.getFormShowParameter();
        String rootPageId = fsp.getRootPageId();
        return rootPageId == null || rootPageId.isEmpty() ? view.getPageId() : rootPageId;
    }

    /**
     * 在页面所在根页面的侧边栏中开始一个新对话，并记下根页面与该对话的对应关系。
     */
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId, long assistantId) {
        RootPageIdContext context = new RootPageIdContext(chatSessionId, System.currentTimeMillis());
        FlowCacheData.putRootPageId2ChatSessionId(getRootPageId(view), context);
        return context;
    }

    /**
     * 页面所在根页面的对话正在服务的业务页面；没有对话时是页面自身。
     */
    public static String getCurrentBizPageId(IFormView view) {
        RootPageIdContext rootContext = FlowCacheData.getContextByRootPageId(getRootPageId(view));
        Context context = rootContext == null ? null : FlowCacheData.getContext(rootContext.getChatSessionId());
        return context == null || context.getBizPageId() == null ? view.getPageId() : context.getBizPageId();
    }

    /**
     * 按用户是否已同意用户隐私协议（gai_user_agreement）设置配置。
     */
    public static void setUserAgree(GaiInitConfig config, long userId) {
        config.setUserAgree(QueryServiceHelper.exists("gai_user_agreement",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("isagree", "=", Boolean.TRUE)}));
    }

    /**
     * 在新页签中打开单据：type 为 "edit" 时可修改，否则查看；跨页面数据和其余参数作为自定义参数传给单据。
     */
    public static void showBillForm(IFormView view, String appId, String billFormId, String billPkId, String crossPageData,
            Map<String, Object> gaiParams, String type) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(billPkId);
        parameter.setAppId(appId);
        parameter.setStatus("edit".equalsIgnoreCase(type) ? OperationStatus.EDIT : OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("crossPageData", crossPageData);
        parameter.setCustomParam("gaiParams", gaiParams);
        view.showForm(parameter);
    }

    /**
     * 服务的地址（不以 / 结尾）。
     */
    public static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * 文件类型选择树（customcontrolap）的初始化数据，在返回值的 "data" 中：可选的文档、图片类型，
     * 已选的类型（fileTypes 是 JSON 数组，解析不了时为空），是否禁用。
     */
    public static JSONObject loadFileTypes(String fileTypes, boolean disable) {
        JSONArray options = new JSONArray();
        options.add(fileTypeGroup("mainword", ResManager.loadKDString("文档", "GaiUtils_0", "ai-gai-core"),
                "doc", "docx", "xlsx", "xls", "ppt", "pptx", "wps", "pdf", "txt", "csv", "json"));
        options.add(fileTypeGroup("pic", ResManager.loadKDString("图片", "GaiUtils_1", "ai-gai-core"), "jpg", "jpeg", "png", "bmp"));
        JSONArray selected;
        try {
            selected = fileTypes == null ? new JSONArray() : JSONArray.parseArray(fileTypes);
        } catch (RuntimeException e) {
            selected = new JSONArray();
        }
        JSONObject params = new JSONObject();
        params.put("options", options);
        params.put("defaultValue", selected == null ? new JSONArray() : selected);
        params.put("invokeKey", "toolTagSelect");
        params.put("disabled", disable);
        JSONObject component = new JSONObject();
        component.put("component", "tree_select");
        component.put("params", params);
        JSONObject data = new JSONObject();
        data.put("type", "init");
        data.put("timestamp", System.currentTimeMillis());
        data.put("data", component);
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }

    private static JSONObject fileTypeGroup(String key, String title, String... types) {
        JSONArray children = new JSONArray();
        for (String type : types) {
            JSONObject child = new JSONObject();
            child.put("title", type);
            child.put("value", type);
            child.put("key", type);
            children.add(child);
        }
        JSONObject group = new JSONObject();
        group.put("title", title);
        group.put("value", key);
        group.put("key", key);
        group.put("children", children);
        return group;
    }
}
