/*
 * Shows a confirmation text for switching privacy-policy signing off or on, then reports the
 * choice to the parent form. The notsign custom parameter selects the text: true gives the
 * switch-off warning and false the switch-on notice. Confirming returns notsign and closes the
 * form; the close operation returns its negation.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 隐私政策签署开关确认页面
 */
public class GaiPrivacyConformPlugin extends AbstractFormPlugin {
    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        boolean sign = (boolean)this.getView().getFormShowParameter().getCustomParam("notsign");
        Label labelap = this.getControl("labelap");
        labelap.setText(getLabelText(sign));
    }

    /**
     * True joins two localized sentences, the switch-off notice and the liability statement; false
     * yields the single switch-on sentence.
     */
    protected static String getLabelText(boolean sign) {
        StringBuilder builder = new StringBuilder();
        if (sign) {
            builder.append(ResManager.loadKDString("关闭签署，平台将不再校验用户是否已签署平台隐私政策。您关闭隐私签署功能的行为应视为获得企业授权同意，关闭场景仅适用于企业内部使用。",
                    "GaiPrivacyConformPlugin_0", AI_GAI_PLUGIN, new Object[0]));
            builder.append(ResManager.loadKDString("如因企业违规向外部用户提供服务而导致的各类风险，由企业自行承担相应法律责任。",
                    "GaiPrivacyConformPlugin_1", AI_GAI_PLUGIN, new Object[0]));
            return builder.toString();
        }
        builder.append(ResManager.loadKDString("开启签署，用户使用平台功能时，平台会校验用户是否已签署平台隐私政策。",
                "GaiPrivacyConformPlugin_2", AI_GAI_PLUGIN, new Object[0]));
        return builder.toString();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        boolean sign = (boolean)this.getView().getFormShowParameter().getCustomParam("notsign");
        String operateKey = eventArgs.getOperateKey();
        // Close returns !sign, so the parent reads the opposite of the requested switch; for
        // example, notsign true yields false.
        if ("close".equals(operateKey)) {
            this.getView().returnDataToParent(!sign);
        }
        // Confirm returns sign unchanged and then closes the form itself.
        if ("doconform".equals(operateKey)) {
            this.getView().returnDataToParent(sign);
            this.getView().close();
        }
    }
}
