/*
 * Lets an OpenAPI test form send requests only to URLs under the current client context path, and
 * reports a normalized result to the parent view when the form closes. click runs the inherited
 * test action only when checkHost accepts the "url_text" field; otherwise it shows an error.
 * beforeClosed reads the JSON in the "jsonresult" editor, adds success defaults when no errorCode
 * is present, and returns errCode, status and the operationId passed in by the opener.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.ai.gai.dataentity.resource.ResManager;
import kd.bos.context.RequestContext;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.openapi.form.plugin.OpenApiTestApiPlugin;

import org.apache.commons.lang3.StringUtils;

public class GaiToolOpenAPITestFormPlugin extends OpenApiTestApiPlugin {

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
    }

    @Override
    public void click(EventObject evt) {
        if (checkHost()) {
            super.click(evt);
        } else {
            String message = ResManager.loadKDString("禁止访问非当前域的服务器地址。", "GaiToolOpenAPITestFormPlugin_0", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
        }
    }

    private boolean checkHost() {
        String url = getModel().getValue("url_text").toString();
        final String host = RequestContext.get().getClientFullContextPath();
        if (!url.startsWith(host)) {
            return false;
        }
        // A host ending in '/' already ends on a boundary, and an exact-length match has no next
        // character. This check also keeps charAt below from reading past the end.
        if (host.endsWith("/") || url.length() == host.length()) {
            return true;
        }
        char next = url.charAt(host.length());
        return next == '/' || next == '?' || next == '#';
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CodeEdit edit = getView().getControl("jsonresult");
        String data = edit.getText();
        // Both empty editor text and text that fastjson cannot parse return null to the parent.
        if (!StringUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(data);
                JSONObject returnData = new JSONObject();
                // Defaults are added only when errorCode is absent. A body with errorCode keeps
                // its own status value.
                if (!jsonObject.containsKey("errorCode")) {
                    jsonObject.put("errorCode", "0");
                    jsonObject.put("status", true);
                }
                // 构造返回数据格式，统一为固定格式
                returnData.put("errCode", jsonObject.getString("errorCode"));
                returnData.put("status", jsonObject.getBoolean("status"));
                String operationId = (String)this.getView().getFormShowParameter().getCustomParam("operationId");
                returnData.put("operationId", operationId);
                this.getView().returnDataToParent(returnData);
            } catch (JSONException jex) {
                // 数据不合法，返回空
                getView().returnDataToParent(null);
            }
        } else {
            this.getView().returnDataToParent(null);
        }
    }

}
