/*
 * Shows the user privacy agreement to the chat user. If the signing provider reports that a
 * signature is still needed, its sign page is shown instead and nothing else happens. Otherwise a
 * modal agreement form is opened once per page. It is the desktop or mobile form, by the request's
 * isMobile flag. It opens on the parent view for BOS slide environments and on the chat view
 * otherwise, with a close callback that matches that host.
 */
package kd.ai.gai.plugin.flow.event.chat.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.privacy.PrivacyAgreementSignProvider;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.ai.gai.plugin.ShowCloseCallBack;
import kd.ai.gai.plugin.flow.event.chat.AbstractChatFlowEventHandler;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ShowAgreementChatFlowEventHandler extends AbstractChatFlowEventHandler {
    // 协议签署
    private final PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();

    @Override
    public void handleEvent(String eventArgs) {
        JSONObject requestData = JSON.parseObject(eventArgs);
        showUserAgreement(requestData);
    }

    private void showUserAgreement(JSONObject requestData) {
        // 检查协议签署状态，如果需要签署，直接显示签署页面
        if (agreementSignProvider.needSign()) {
            agreementSignProvider.showSignPage(this.getView(), "kd.ai.gai.plugin.GaiProcessPlugin");
            return;
        }
        // A non-empty showAgreement entry means this page has already opened the dialog, so
        // repeated events show it only once. The flag is set before the form is built and is never
        // cleared here.
        String pageId = this.getView().getPageCache().get("showAgreement");
        if (StringUtils.isNotEmpty(pageId)) {
            return;
        }
        this.getView().getPageCache().put("showAgreement", "true");

        String formId = "gai_privacy_agreement";
        String agreementType = PrivacyAgreementType.USER_PRIVACY_POLICY.getKey();
        FormShowParameter fsp = new FormShowParameter();
        // Mobile requests switch both the form id and the agreement type together. For example,
        // isMobile true gives gai_privacy_agreement_m with USER_PRIVACY_POLICY_M.
        if (isMobile(requestData)) {
            formId = "gai_privacy_agreement_m";
            agreementType = PrivacyAgreementType.USER_PRIVACY_POLICY_M.getKey();
        }
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", agreementType);

        Context context = FlowCacheData.getContext(this.getChatSessionId());
        IFormView baseView;
        // For a BOS slide environment, the modal opens on the parent view and closes back to
        // ShowCloseCallBack keyed by this page id. Otherwise it opens on the chat view and closes
        // back to GaiProcessPlugin with the agreementClose action id.
        if (context.getSlideenv().toString().startsWith(("BOS"))) {
            CloseCallBack closecallBack = new CloseCallBack(ShowCloseCallBack.class.getName(), this.getView().getPageId());
            fsp.setCloseCallBack(closecallBack);
            baseView = this.getView().getParentView();
        } else {
            CloseCallBack closecallBack = new CloseCallBack("kd.ai.gai.plugin.GaiProcessPlugin", "agreementClose");
            fsp.setCloseCallBack(closecallBack);
            baseView = this.getView();
        }

        baseView.showForm(fsp);
        // The form is shown on baseView, but its pending actions are sent through the chat view,
        // so the client receives them in this request.
        this.getView().sendFormAction(baseView);
    }

    /**
     * A missing isMobile means desktop. A present value must be a Boolean, because it is cast
     * directly.
     */
    private boolean isMobile(JSONObject requestData) {
        Object mobile = requestData.get("isMobile");
        if (mobile != null) {
            return (Boolean) mobile;
        }
        return false;
    }
}
