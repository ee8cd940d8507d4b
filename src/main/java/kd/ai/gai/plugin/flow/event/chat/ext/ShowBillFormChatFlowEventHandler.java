/*
 * Opens a page the chat asks for. This is either a bill form identified by app, form and primary
 * key, or, when a menuId is given, the platform home, a workflow flowchart or a menu page. The
 * context cached for the chat session is read up front and used only to build the error sent back
 * when bill ids are missing. Requests with a menuId skip that check, so the home, openwf and menu
 * paths run with whatever ids are present.
 */
package kd.ai.gai.plugin.flow.event.chat.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.plugin.flow.event.chat.AbstractChatFlowEventHandler;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class ShowBillFormChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestData = JSON.parseObject(eventArgs);
        String appId = requestData.getString("appId");
        String billFormId = requestData.getString("billFormId");
        String billPkId = requestData.getString("billPkId");
        String type = requestData.getString("type");
        String crossPageData = requestData.getString("crossPageData");
        String menuId = requestData.getString("menuId");
        Context context = FlowCacheData.getContext(this.getChatSessionId());
        // A bill (no menuId) needs all three ids: without them the chat gets the input-empty error
        // and nothing opens.
        if (StringUtils.isEmpty(menuId) && (StringUtils.isEmpty(appId) || StringUtils.isEmpty(billFormId) || StringUtils.isEmpty(billPkId))) {
            this.playgroundSetData(ResultVoHelper.buildErrMsg(Errors.getINPUT_NOT_EMPTY_ERROR(), this.getChatSessionId(), context));
            return;
        }
        // The whole request is passed on as gaiParams, so the bill form can read any extra keys
        // besides the ones extracted above.
        Map<String, Object> gaiParams = (Map<String, Object>) requestData.toJavaObject(Map.class);
        if (StringUtils.isEmpty(menuId)) {
            GaiUtils.showBillForm(this.getView(), appId, billFormId, billPkId, crossPageData, gaiParams, type);
        } else {
            //如果打开平台主页
            if (menuId.equals("home")) {
                OpenPageUtils.openApp(appId, null, null, this.getView());
            } else if (menuId.equals("openwf")) { //打开流程图
                // For openwf, billPkId is used as the flowchart key, and the flowchart opens in a
                // new main tab.
                OpenStyle openStyle = new OpenStyle();
                String rootPageId = requestData.getString("rootPageId");
                openStyle.setShowType(ShowType.MainNewTabPage);

                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // The parent view is switched to a new main tab and detached from its parent page
                // id. This view then takes the app id and the request's rootPageId. These steps
                // run before the app is opened and the flowchart is viewed.
                this.getView().getParentView().getFormShowParameter().getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().getParentView().getFormShowParameter().setParentPageId(null);

                formShowParameter.setAppId(appId);
                formShowParameter.setRootPageId(rootPageId);

                OpenPageUtils.openApp(appId, null, null, this.getView());

                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billPkId, openStyle);
            } else {
                // Any other menuId is looked up in the menu_search app cache. A non-empty hit
                // replaces it; otherwise the id is used as given.
                IAppCache appCache = EngineCache.getAppCache("menu_search");
                String cacheMenuId = appCache.get(menuId, String.class);
                if (StringUtils.isNotEmpty(cacheMenuId)) {
                    menuId = cacheMenuId;
                }
                // openMenu receives the app id resolved through AppMetadataCache from the
                // request's appId, not the raw appId string.
                OpenPageUtils.openMenu(this.getView(), menuId, AppMetadataCache.getAppInfo(appId).getId());
            }
        }
    }
}
