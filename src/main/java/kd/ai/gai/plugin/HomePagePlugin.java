/*
 * Gates the home page on the tenant's acceptance of the AI service terms. On new data, if the
 * tenant has not agreed, an admin gets the service agreement form and any other user gets a
 * confirmation form, each modal and tied to its own close callback. closedCallBack either finishes
 * setup after an admin agrees or closes the home page. On agreement it starts a fresh chat session
 * in the page whose id was cached for the global session, then clears that cache entry.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 首页插件
 *
 */
public class HomePagePlugin extends AbstractFormPlugin {

    /**
     * Form, parameter and callback identifiers; the two CLOSE_CALL_BACK values tell closedCallBack
     * which dialog closed.
     */
    private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
    private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";
    private static final String PARAM_AGREEMENT_TYPE = "agreementType";
    private static final String AGREEMENT_TYPE_TENANT = "tenantAgreement";
    private static final String AGREEMENT_TYPE_USER = "userAgreement";
    private static final String FORM_PRIVACY_POLICY = "gai_services_arrangement";
    private static final String CONFIRM_AGREEMENT = "agreementConfirm";
    private static final String CLOSE_CALL_BACK_AGREEMENT = "agreementClose";
    private static final String CLOSE_CALL_BACK_NOT_ADMIN = "agreement_not_admin_Close";
    private static final String GAI_PRIVACY_CONFIRM = "gai_privacy_confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        long currUserId = RequestContext.get().getCurrUserId();
        String tenantId = RequestContext.get().getTenantId();
        // Admin status is computed before the agreement check, even though it is only used when
        // the tenant has not yet agreed.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        // 已经同意
        if (GptPrivacyHelper.isTenantAgree(tenantId)) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        if (!isAdmin) {
            // show 弹窗提示
            fsp.setFormId(GAI_PRIVACY_CONFIRM);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_NOT_ADMIN));
        } else {
            // show 服务协议
            fsp.setFormId(FORM_PRIVACY_POLICY);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_AGREEMENT));
            // Marks the agreement form as the tenant-level agreement rather than the user one.
            fsp.setCustomParam(PARAM_AGREEMENT_TYPE, AGREEMENT_TYPE_TENANT);
        }
        this.getView().showForm(fsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (CONFIRM_AGREEMENT.equals(callBackId)) {
            // Only Cancel on the agreementConfirm box closes the page; any other result or
            // callback id leaves it open.
            if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                this.getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CALL_BACK_AGREEMENT.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only the exact return value "tenantAgree" counts as agreement; null or any other
            // value falls to the else branch and closes the page.
            if (returnData != null && "tenantAgree".equals(returnData)) {
                String rootPageId = GaiUtils.getRootPageId(this.getView());
                String pageId = FlowCacheData.getCache(RequestContext.get().getGlobalSessionId(), "pageId");
                // With no cached pageId nothing is initialized and the home page stays open.
                if (StringUtils.isNotEmpty(pageId)) {
                    IFormView view = SessionManager.getCurrent().getView(pageId);

                    // A random UUID with hyphens removed gives a 32-character hex session id,
                    // shared by the new slide context and the sidebar config.
                    String chatSessionId = UUID.randomUUID().toString().replace("-", "");
                    GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.TRUE, Boolean.FALSE, SLIDEENV.MAIN);
                    // Assistant id "10000" must match the DEFAULT_ASSISTANT_ID passed to
                    // newContextInSlide below.
                    gaiInitConfig.setAssistantId("10000");
                    gaiInitConfig.setChatSessionId(chatSessionId);

                    // 构造新session
                    GaiUtils.newContextInSlide(view, chatSessionId, AssistantService.DEFAULT_ASSISTANT_ID);

                    DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit", new Object[]{
                            rootPageId,
                            JSON.toJSONString(gaiInitConfig)
                    });
                    // Removing the cached pageId means a later agreement callback in the same
                    // global session finds no page and skips this setup.
                    FlowCacheData.clearCache(RequestContext.get().getGlobalSessionId(), "pageId");
                }
            } else {
                this.getView().close();
            }

        }
        if (CLOSE_CALL_BACK_NOT_ADMIN.equals(actionId)) {

            this.getView().close();

        }

    }
}
