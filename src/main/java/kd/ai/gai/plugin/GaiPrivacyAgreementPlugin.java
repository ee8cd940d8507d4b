/*
 * Runs the agreement dialog for either the tenant service agreement or the user privacy policy,
 * chosen by the agreementType custom parameter. On creation it loads the agreement's HTML content
 * and keeps the agreement's version in the page cache. It then shows or hides the agree, disagree,
 * withdraw and close buttons according to type, view status and whether the current user has
 * signed. Each handled click saves or deletes a signing record, returns a result to the parent
 * form and closes the dialog. saveAgreementStatus writes the cached version, so
 * fillAgreementContent has to run before any signing click.
 */
package kd.ai.gai.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.PrivacyAgreementService;
import kd.ai.gai.core.privacy.PrivacyAgreementSignProvider;
import kd.ai.gai.core.privacy.model.PrivacyAgreement;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.ai.gai.core.util.AgentAppParamsUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiPrivacyAgreementPlugin extends AbstractFormPlugin {

    private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
    private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";
    private static final String BTN_AGREE = "btnok";
    private static final String BTN_DISAGREE = "btncancel";
    private static final String BTN_AGREEMENT_CANCEL = "btnagreementcancel";
    private static final String BTN_CLOSE = "btnclose";
    private static final String AGREEMENT_TYPE = "agreementType";
    private static final String TENANT_AGREEMENT = "tenantAgreement";
    private static final String USER_AGREEMENT = "userAgreement";
    private static final String USER_AGREEMENT_M = "userAgreementMobile";
    private static final String AGREEMENT_CONTENT = "agreement";
    private static final String AGREEMENT_VERSION = "version";
    /**
     * Page-cache key under which fillAgreementContent stores the version of the agreement shown,
     * for saveAgreementStatus to record.
     */
    private static final String PRIVACY_AGREEMENT_VERSION = "privacy_version";
    private static final String PARAM_AGREEMENT_TYPE = "agreementType";
    private static final String AGREE_OR_NO_FLEX = "agree_or_no_flex";
    private static final String AGREE_OR_NO_LABEL = "agree_or_no_label";
    private static final String LABEL_AP_MOBILE = "labelap";


    /**
     * Built once per plugin instance, and only isSuccess is used. When it is true for a user
     * agreement, afterCreateNewData hides all signing buttons.
     */
    private final PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();


    @Override
    public void registerListener(EventObject e) {
        // Click listeners are added for agree, withdraw and the two mobile toggle controls; click
        // switches on these keys.
        this.addClickListeners(new String[]{BTN_AGREE, BTN_AGREEMENT_CANCEL, AGREE_OR_NO_FLEX, AGREE_OR_NO_LABEL});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String agreementType = (String) fsp.getCustomParam(PARAM_AGREEMENT_TYPE);
        // 填充协议内容
        boolean fillAgreementResult = fillAgreementContent(agreementType);
        // With an empty type, pageProviderByType returns at once, so this close-only layout stays.
        // When content is missing for a known type, pageProviderByType rewrites the layout and the
        // branches below restore it.
        if (StringUtils.isEmpty(agreementType) || !fillAgreementResult) {
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_CLOSE});
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_AGREE, BTN_DISAGREE, BTN_AGREEMENT_CANCEL});
        }

        // 根据页面类型设置按钮的展示效果
        pageProviderByType(agreementType);

        // 判断是否查看状态，如果是，仅展示查看按钮，不展示同意/不同意按钮
        OperationStatus status = fsp.getStatus();
        // This runs last, so view mode, missing agreement content or a successful sign provider
        // overrides whatever pageProviderByType made visible.
        if (status == OperationStatus.VIEW || (USER_AGREEMENT.equalsIgnoreCase(agreementType) && agreementSignProvider.isSuccess())) {
            // 仅展示查看按钮
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_CLOSE});
            // All three signing buttons are hidden here, unlike the branch below, which leaves
            // withdraw untouched.
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_AGREE, BTN_DISAGREE, BTN_AGREEMENT_CANCEL});
        } else if (!fillAgreementResult) {
            // Nothing was shown, so nothing can be signed; a user who signed before can still withdraw.
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_CLOSE});
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_AGREE, BTN_DISAGREE});
        }
    }

    /**
     * 根据页面类型设置按钮的展示效果
     */
    private void pageProviderByType(String agreementType) {
        if (StringUtils.isEmpty(agreementType)) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // An unknown type matches no case and changes nothing, leaving the layout set by
        // afterCreateNewData.
        switch (agreementType) {
            case TENANT_AGREEMENT:
                getView().setFormTitle(new LocaleString(ResManager.loadKDString("服务协议",
                        "GaiPrivacyAgreementPlugin_15173749", "ai-gai-plugin", new Object[0])));
                // 管理员同意操作
                this.getView().setVisible(Boolean.TRUE, new String[]{BTN_AGREE, BTN_DISAGREE});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_CLOSE, BTN_AGREEMENT_CANCEL});
                break;
            case USER_AGREEMENT:
                getView().setFormTitle(new LocaleString(ResManager.loadKDString("隐私政策",
                        "GaiPrivacyAgreementPlugin_15173750", "ai-gai-plugin", new Object[0])));
                // 用户签订取消按钮处理
                boolean isUserAgree = GptPrivacyHelper.isUserAgree(currUserId);
                // A user who has signed sees withdraw and close; a user who has not sees agree and
                // disagree. The two groups are never shown together.
                this.getView().setVisible(isUserAgree, new String[]{BTN_AGREEMENT_CANCEL, BTN_CLOSE});
                this.getView().setVisible(!isUserAgree, new String[]{BTN_AGREE, BTN_DISAGREE});
                break;
            case USER_AGREEMENT_M: // 移动端用户签订控件切换
                // The mobile form swaps label texts instead of buttons: a signed user sees the
                // withdraw and cancel texts, an unsigned user the agree and not-now texts.
                boolean isUserAgreeM = GptPrivacyHelper.isUserAgree(currUserId);
                Label label = this.getControl(AGREE_OR_NO_LABEL);
                label.setText(isUserAgreeM ? new LocaleString(ResManager.loadKDString("解除协议",
                        "GaiPrivacyAgreementPlugin_15173752", "ai-gai-plugin", new Object[0])).toString() :
                        new LocaleString(ResManager.loadKDString("同意协议",
                                "GaiPrivacyAgreementPlugin_15173751", "ai-gai-plugin", new Object[0])).toString());
                Label labelAp = this.getControl(LABEL_AP_MOBILE);
                labelAp.setText(isUserAgreeM ? new LocaleString(ResManager.loadKDString("取消",
                        "GaiPrivacyAgreementPlugin_15173754", "ai-gai-plugin", new Object[0])).toString() :
                        new LocaleString(ResManager.loadKDString("暂不签署",
                                "GaiPrivacyAgreementPlugin_15173753", "ai-gai-plugin", new Object[0])).toString());
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String agreementType = (String) fsp.getCustomParam(PARAM_AGREEMENT_TYPE);
        // For the agree button, the type taken from the show parameters decides what is saved.
        // Withdraw acts only for the desktop user agreement type. The mobile toggles always write
        // the user agreement with the opposite of the current signed state; for example, a signed
        // user who taps gets isAgree false, which deletes that user's records.
        switch (key) {
            case BTN_AGREE:
                saveAgreementStatus(agreementType, true);
                break;
            case BTN_AGREEMENT_CANCEL:
                // 隐私协议取消
                if (USER_AGREEMENT.equals(agreementType))
                    saveAgreementStatus(USER_AGREEMENT, false);
                break;
            case AGREE_OR_NO_FLEX: // 移动端用户签订控件切换
            case AGREE_OR_NO_LABEL:
                boolean isUserAgreeM = GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId());
                saveAgreementStatus(USER_AGREEMENT, !isUserAgreeM);
                break;
            default:
        }
        // Runs after every handled click, including those where saveAgreementStatus returned early
        // or did nothing.
        this.getView().close();
    }

    /**
     * 保存协议签署状态
     *
     * @param agreementType 协议类型
     */
    private void saveAgreementStatus(String agreementType, boolean isAgree) {
        // Tenant signing always appends a new record, storing isAgree as given together with the
        // tenant, the user, the time and the cached version. The parent receives tenantAgree only
        // when isAgree is true, otherwise null.
        if (TENANT_AGREEMENT.equals(agreementType)) {
            // 添加租户签署状态记录
            DynamicObject tenantAgreement = BusinessDataServiceHelper.newDynamicObject(ENTITY_TENANT_AGREEMENT);
            tenantAgreement.set("tenantid", RequestContext.get().getTenantId());
            tenantAgreement.set("user", RequestContext.get().getCurrUserId());
            tenantAgreement.set("isagree", isAgree);
            Date agreetime = new Date();
            tenantAgreement.set("agreetime", agreetime);
            // The same instant is stored both as a date and as epoch milliseconds.
            tenantAgreement.set("agreetimestamp", agreetime.getTime());
            // The version comes from the page cache that fillAgreementContent filled when the
            // content was shown.
            Object customParam = this.getView().getPageCache().get(PRIVACY_AGREEMENT_VERSION);
            tenantAgreement.set("version", customParam);
            SaveServiceHelper.save(new DynamicObject[]{tenantAgreement});
            this.getView().returnDataToParent(isAgree ? "tenantAgree" : null);
        } else if (USER_AGREEMENT.equals(agreementType)) {
            // When AgentAppParamsUtils.privacyAgreementNotSign() is true, signing and withdrawing
            // the user agreement both stop here, and nothing is returned to the parent.
            if (AgentAppParamsUtils.privacyAgreementNotSign()) {
                return;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            if (!isAgree) {
                // Withdrawing deletes every user-agreement record of the current user, not only
                // the latest one, before returning userDisagree.
                DeleteServiceHelper.delete(ENTITY_USER_AGREEMENT, new QFilter[]{new QFilter("user", "=", currUserId)});
                this.getView().returnDataToParent("userDisagree");
                return;
            }
            // 添加用户签署状态记录
            DynamicObject userAgreement = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_AGREEMENT);
            userAgreement.set("user", currUserId);
            userAgreement.set("isagree", Boolean.TRUE);
            Date agreetime = new Date();
            userAgreement.set("agreetime", agreetime);
            userAgreement.set("agreetimestamp", agreetime.getTime());
            Object customParam = this.getView().getPageCache().get(PRIVACY_AGREEMENT_VERSION);
            userAgreement.set("version", customParam);
            SaveServiceHelper.save(new DynamicObject[]{userAgreement});
            this.getView().returnDataToParent("userAgree");

        }
    }

    /**
     * 根据协议类型填充页面内容
     *
     * @param agreementType 协议类型
     */
    private boolean fillAgreementContent(String agreementType) {
        Html agreementHtml = this.getControl(AGREEMENT_CONTENT);
        // An empty type shows a fixed no-matching-agreement message and returns false. When the
        // service has no agreement for a given type, the method returns false without touching the
        // HTML control or the cache.
        if (StringUtils.isEmpty(agreementType)) {
            agreementHtml.setConent(String.format("<html> <head> <title></title> </head> <body> <p class=\"c3\" pstyle=\"margin:20px\"> %s </p> </body> </html>",
                    ResManager.loadKDString("无匹配协议，请联系管理员！", "GaiPrivacyAgreementPlugin_15173755", "ai-gai-plugin", new Object[0])));
            return false;
        }
        
        PrivacyAgreement agreement = PrivacyAgreementService.getPrivacyAgreement(PrivacyAgreementType.fromKey(agreementType));
        if (agreement == null) {
            return false;
        }
        agreementHtml.setConent(agreement.getContent());
        // Cached so that saveAgreementStatus records the version of the content actually shown.
        this.getView().getPageCache().put(PRIVACY_AGREEMENT_VERSION, agreement.getVersion());
        return true;
    }

}
