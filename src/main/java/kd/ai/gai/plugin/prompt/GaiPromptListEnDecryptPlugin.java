/*
 * Adds encrypt and decrypt toolbar actions to the gai_prompt list. itemClick requires exactly one
 * selected row and checks that the record's encrypt digest allows the requested action. It then
 * opens the gai_prompt_endecrypt_cont modal, passing the row key and the mode as custom
 * parameters. When that dialog closes with data, closedCallBack reloads the record. For encryption
 * it stores the ciphertext plus a SHA-256 digest of the id and password; for decryption it checks
 * the password against that digest and restores the plain text. A non-blank encrypt field means
 * the prompt is protected by a password; a blank one means it is not.
 */
package kd.ai.gai.plugin.prompt;

import java.util.EventObject;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.handler.Decrypt;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.util.Encrypt;
import kd.ai.gai.flow.script.encoding.EncryptUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiPromptListEnDecryptPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(GaiPromptListEnDecryptPlugin.class);
    /**
     * Passed as the project argument of every ResManager.loadKDString call in this class.
     */
    private String systemType = "ai-gai-plugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick also receives other toolbar items, such as tblrefresh, that are not registered
        // here.
        this.addClickListeners("baritemap_encrypt", "baritemap_decrypt");
    }


    /**
     * @description 监听加密 解密按钮
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // Refresh needs no selection, so it returns before the selection checks.
        if (evt.getItemKey().equals("tblrefresh")) {
            return;
        }
        if (currentSelectedRowInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的提示词", "GaiPromptListEnDecryptPlugin_0", systemType, new Object[0]));
            return;
        } else {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // More than one selected row is refused, because the dialog carries a single primary
            // key.
            if (selectedRows != null && selectedRows.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("操作加解密一次只允许选择一条数据", "GaiPromptListEnDecryptPlugin_11", systemType, new Object[0]));
                return;
            }

            // The key is parsed to Long for loadSingle, while the original Object is passed to the
            // dialog unchanged.
            Long pkValue = Long.valueOf(currentSelectedRowInfo.getPrimaryKeyValue().toString());
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, "gai_prompt");
            switch (evt.getItemKey()) {
                case "baritemap_encrypt":

                    // isencrypted true with a blank digest marks a prompt encrypted without a
                    // password digest; such records are refused here.
                    if (StringUtils.isBlank(obj.get("encrypt")) && obj.getBoolean("isencrypted")){
                        this.getView().showTipNotification(ResManager.loadKDString("抱歉，加密为COSMIC.V7.0.16_0724发布的新功能，在这之前加密的提示词不支持加密", "GaiPromptListEnDecryptPlugin_10", systemType, new Object[0]));
                        return;
                    }
                    // A non-blank digest means the prompt already has a password, so a second
                    // encryption is refused.
                    if (StringUtils.isNotBlank(obj.get("encrypt"))){
                        this.getView().showTipNotification(ResManager.loadKDString("该提示词已加密，无法重复加密", "GaiPromptListEnDecryptPlugin_1", systemType, new Object[0]));
                        return;
                    }
                    showEnDeCryptPromptContent(currentSelectedRowInfo.getPrimaryKeyValue(), "encrypt", ResManager.loadKDString("提示词加密", "GaiPromptListEnDecryptPlugin_3", systemType, new Object[0]));

                    break;
                case "baritemap_decrypt":
                    // This must come before the blank test below, which would also match these
                    // records and show the wrong tip.
                    if (StringUtils.isBlank(obj.get("encrypt")) && obj.getBoolean("isencrypted")){
                        this.getView().showTipNotification(ResManager.loadKDString("抱歉，解密为COSMIC.V7.0.16_0724发布的新功能，在这之前加密的提示词不支持解密", "GaiPromptListEnDecryptPlugin_2", systemType, new Object[0]));
                        return;
                    }
                    // Blank digest with isencrypted false: there is nothing to decrypt.
                    if (StringUtils.isBlank(obj.get("encrypt"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("该提示词未加密，无法解密", "GaiPromptListEnDecryptPlugin_9", systemType, new Object[0]));
                        return;
                    }
                    showEnDeCryptPromptContent(currentSelectedRowInfo.getPrimaryKeyValue(), "decrypt", ResManager.loadKDString("提示词解密", "GaiPromptListEnDecryptPlugin_4", systemType, new Object[0]));
                    break;
            }
        }
    }

    /**
     * @description 弹出加密或者解密页面
     * @param promptPkValue
     * @param endecryptType
     * @param caption
     */
    private void showEnDeCryptPromptContent(Object promptPkValue,String endecryptType, String caption) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("gai_prompt_endecrypt_cont");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("promptPkValue", promptPkValue);
        formShowParameter.setCustomParam("endecrypt_type", endecryptType);
        // The action id must equal the case label in closedCallBack, or the returned data is
        // ignored.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_prompt_endecrypt_cont_callback"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * @description 监听弹出框
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // The dialog returns data only on OK; any other close gives null, and nothing is changed.
        if (returnData != null) {
            switch (actionId) {
                case "gai_prompt_endecrypt_cont_callback":
                    // 加密：
                    //  - 提示词prompt替换成：“该提示词已被加密”
                    //  - 提示词prompt_tag替换为：加密后的tag
                    //  - 在encrypt字段保存由提示词id和密码生成的摘要

                    //解密
                    //  - 提示词prompt置空
                    //  - 提示词prompt_tag替换为：解密后的提示词
                    //  - 清空encrypt字段

                    try {
                        Map<String, Object> map = (Map<String, Object>)returnData;
                        // Keys come from the map built in GaiPromptEnDecryptContentPlugin.click.
                        String pkValue = map.get("promptPkValue").toString();
                        String endecryptType = map.get("endecrypt_type").toString();
                        String userInput = map.get("user_input").toString();
                        // The record is reloaded by key; if it no longer exists, nothing is saved
                        // and the view is not refreshed.
                        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkValue), "gai_prompt");
                        if (obj != null) {

                            // The Prompt object supplies the id, the content for Encrypt.encrypt,
                            // and the stored digest used at decrypt time.
                            Prompt prompt = PromptService.getById(Long.parseLong(pkValue));

                            if (endecryptType.equals("encrypt")){
                                String ciphertext = Encrypt.encrypt(prompt);

                                //加密
                                obj.set("prompt", ResManager.loadKDString("该提示词已被加密", " GaiPromptEncryptPlugin_15173795", systemType, new Object[0]));
                                // The ciphertext replaces the prompt_tag content, while prompt
                                // only holds the notice text.
                                obj.set("prompt_tag", ciphertext);
                                obj.set("isencrypted", Boolean.TRUE);

                                // 解密时校验密码用的摘要
                                String encryptKey = String.format("%s-%s", prompt.getId(), userInput);
                                String encrypt = EncryptUtil.encrypt(encryptKey, "SHA-256");
                                obj.set("encrypt", encrypt);
                                // The success tip appears only if the save returns without
                                // throwing; otherwise the catch below reports the error.
                                SaveServiceHelper.save(new DynamicObject[]{ obj });
                                this.getView().showSuccessNotification(ResManager.loadKDString("加密成功", "GaiPromptListEnDecryptPlugin_5", systemType, new Object[0]));
                            }else {

                                // This is the digest stored when the prompt was encrypted.
                                String sourceEncrypt = prompt.getEncryptContent();

                                String encryptKey = String.format("%s-%s", prompt.getId(), userInput);
                                String encrypt = EncryptUtil.encrypt(encryptKey, "SHA-256");
                                // Equal digests mean the same id and password were used. Any other
                                // password gives a different hash and leaves the record untouched.
                                if (sourceEncrypt.equals(encrypt)) {
                                    //解密
                                    Decrypt.decrypt(prompt);
                                    // After Decrypt.decrypt, getPrompt on the same object supplies
                                    // the text written to prompt_tag. Clearing the digest returns
                                    // the record to the state itemClick treats as unencrypted.
                                    obj.set("prompt", "");
                                    obj.set("prompt_tag", prompt.getPrompt());
                                    obj.set("isencrypted", Boolean.FALSE);
                                    obj.set("encrypt", "");
                                    SaveServiceHelper.save(new DynamicObject[]{ obj });
                                    this.getView().showSuccessNotification(ResManager.loadKDString("解密成功", "GaiPromptListEnDecryptPlugin_6", systemType, new Object[0]));
                                } else {
                                    this.getView().showTipNotification(ResManager.loadKDString("解密失败，密码不正确", "GaiPromptListEnDecryptPlugin_7", systemType, new Object[0]));
                                }


                            }

                            // Runs after either branch, including a wrong password, so the list
                            // shows the record as saved.
                            this.getView().updateView();
                        }
                    } catch (Exception ex) {
                        // Any exception in the block, such as a failed cast, a missing key, or a
                        // failed load or save, is reported with its message appended.
                        String errorMsg = ResManager.loadKDString("操作加解密失败,原因：", "GaiPromptListEnDecryptPlugin_8", systemType, new Object[0]);
                        this.getView().showErrorNotification(errorMsg + ex.getLocalizedMessage());
                    }
                    break;
                default:
            }
        }
    }
}
