/*
 * Backs the modal password dialog opened from the prompt list. It shows either the encrypt panel
 * or the decrypt panel, chosen by the endecrypt_type custom parameter. On OK it validates the
 * entered password and returns it to the opener. The list plugin's close callback reads the
 * returned map, so the keys user_input, endecrypt_type and promptPkValue must match on both sides.
 */
package kd.ai.gai.plugin.prompt;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 提示词列表 '加解密' 弹出的加解密内容plugin, 在该页面进行加密或解密操作
 */
public class GaiPromptEnDecryptContentPlugin extends AbstractFormPlugin {

    /**
     * Key of the OK button; click reacts only to this key.
     */
    private static final String BUTTON_OK = "btnok";
    //加密-输入框
    public static final String TEXTFLELD_FOR_ENCRYPT = "textfleld_for_encrypt";
    //加密-再次输入密码-输入框
    public static final String TEXTFLELD_FOR_ENCRYPT_AGAIN = "textfleld_for_encrypt1";
    //解密-输入框
    public static final String TEXTFLELD_FOR_DECRYPT = "textfleld_for_decrypt";
    public static final String FLEX_ENCRYPT = "flex_encrypt";
    public static final String FLEX_DECRYPT = "flex_decrypt";
    /**
     * Passed as the project argument of every ResManager.loadKDString call in this class.
     */
    private String systemType = "ai-gai-plugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Any value other than "encrypt" hides the encrypt panel, so the dialog falls back to
        // decrypt mode.
        String endecryptType = this.getView().getFormShowParameter().getCustomParam("endecrypt_type").toString();
        if (endecryptType.equals("encrypt")){
            getView().setVisible(false, FLEX_DECRYPT);
        }else {
            getView().setVisible(false, FLEX_ENCRYPT);
        }
    }


    @Override
    public void click(EventObject evt) {
        Button source = (Button)evt.getSource();
        if (source.getKey().equals(BUTTON_OK)) {
            Map<String, Object> map = new HashMap<>(16);
            String promptPkValue = this.getView().getFormShowParameter().getCustomParam("promptPkValue").toString();
            String endecryptType = this.getView().getFormShowParameter().getCustomParam("endecrypt_type").toString();
            // Both branches below assign this, so the empty default never reaches the returned
            // map.
            String input = "";


            if (endecryptType.equals("encrypt")){
                input = this.getModel().getValue(TEXTFLELD_FOR_ENCRYPT).toString();
                String inputAgain = this.getModel().getValue(TEXTFLELD_FOR_ENCRYPT_AGAIN).toString();
                // Checks run in order: empty password, empty confirmation, then mismatch. Each one
                // returns early and leaves the dialog open, with focus moved to the field to
                // correct.
                if (StringUtils.isEmpty(input)) {
                    this.getView().showTipNotification(ResManager.loadKDString("密码不能为空", "GaiPromptEnDecryptContentPlugin_0", systemType, new Object[0]));
                    this.setFocus(TEXTFLELD_FOR_ENCRYPT);
                    return;
                }
                if (StringUtils.isEmpty(inputAgain)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请再输入一遍密码", "GaiPromptEnDecryptContentPlugin_1", systemType, new Object[0]));
                    this.setFocus(TEXTFLELD_FOR_ENCRYPT_AGAIN);
                    return;
                }
                if (!input.equals(inputAgain)) {
                    this.getView().showTipNotification(ResManager.loadKDString("两次密码输入不一致，请重新输入密码", "GaiPromptEnDecryptContentPlugin_2", systemType, new Object[0]));
                    this.setFocus(TEXTFLELD_FOR_ENCRYPT_AGAIN);
                    return;
                }
            }else {
                // Decrypt mode has no emptiness or confirmation check; a wrong password is
                // rejected later by the list plugin's digest comparison.
                input = this.getModel().getValue(TEXTFLELD_FOR_DECRYPT).toString();
            }


            // GaiPromptListEnDecryptPlugin.closedCallBack reads exactly these three keys.
            map.put("user_input", input);
            map.put("endecrypt_type", endecryptType);
            map.put("promptPkValue", promptPkValue);
            // Data is returned before closing so the parent's close callback receives the map; a
            // close without it gives null, which the parent ignores.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * @description 设置焦点
     * @param controlKey
     */
    private void setFocus(String controlKey) {
        // The control may be absent, hence the null check before focusing.
        FieldEdit control = (FieldEdit)this.getControl(controlKey);
        if (control != null) {
            control.setFocus(true);
        }

    }
}
