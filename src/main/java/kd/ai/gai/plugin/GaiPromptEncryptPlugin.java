/*
 * Encrypts a chosen prompt record. Selecting a prompt copies its text into the plain-text field,
 * or a fixed notice if it is already encrypted, and clears the cipher field. OK runs check and
 * then encrypt. encrypt builds ciphertext from the Prompt loaded through PromptService and shows
 * it. Only when "prompt_replace" is set does it save the "gai_prompt" record with placeholder
 * text, the ciphertext in prompt_tag, and the preset and encrypted flags. Cancel closes the form.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.util.Encrypt;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 提示词加密插件
 */
public class GaiPromptEncryptPlugin extends AbstractFormPlugin {

	private final static String KEY_PROMPT = "prompt";
	private final static String KEY_PROMPT_TEXT = "prompttext";
	private final static String KEY_CIPHER_TEXT = "ciphertext";
	private final static String KEY_CANCEL = "exit";
	private final static String KEY_OK = "ok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(KEY_CANCEL, KEY_OK);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (KEY_PROMPT.equals(propertyName)) {
			DynamicObject prompt = (DynamicObject) this.getModel().getValue(KEY_PROMPT);
			if (prompt != null) {
				// Reads the text from the selected record's own "prompt" property, which shares
				// its name with the form field.
				String text = prompt.getString(KEY_PROMPT); // 提示文本
				String cipherText = "";
				boolean isEncrypted = prompt.getBoolean("isencrypted"); //是否已加密
				if (isEncrypted) {
					// The stored text of an encrypted prompt is only a placeholder, so a notice is
					// shown instead.
					text = ResManager.loadKDString("该提示词已被加密", "GaiPromptEncryptPlugin_15173795", "ai-gai-plugin") + "";
				}
				this.getModel().setValue(KEY_PROMPT_TEXT, text);
				// Clears any ciphertext left over from a previous selection.
				this.getModel().setValue(KEY_CIPHER_TEXT, cipherText);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case KEY_CANCEL:
				this.getView().close();
				break;
			case KEY_OK:
				if (check()) {
					encrypt();
				}
				break;
			default:
		}
	}

	private void encrypt() {
		Boolean replace = (Boolean) this.getModel().getValue("prompt_replace");
		DynamicObject promptObj = (DynamicObject) this.getModel().getValue(KEY_PROMPT);
		// The encryption input is the full Prompt loaded by id, not the text shown on the form.
		Prompt prompt = PromptService.getById((Long) promptObj.getPkValue());
		String ciphertext = Encrypt.encrypt(prompt);

		// A fresh copy is loaded for saving; the values set on it stay in memory unless replace is
		// on.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(promptObj.getPkValue(), "gai_prompt");
		if (obj != null) {
			obj.set("prompt", ResManager.loadKDString("该提示词已被加密", "GaiPromptEncryptPlugin_15173795", "ai-gai-plugin"));
			obj.set("prompt_tag", ciphertext);
			obj.set("ispreset", true);
			obj.set("isencrypted", true);
		}
		// The ciphertext is always shown to the user, even when the record is not replaced.
		this.getModel().setValue(KEY_CIPHER_TEXT, ciphertext);
		if (replace) {
			SaveServiceHelper.save(new DynamicObject[]{obj});
			// Marking the form's selected object as well makes check reject a second OK on the
			// same prompt.
			promptObj.set("isencrypted", true);
			this.getModel().setValue(KEY_PROMPT_TEXT, ResManager.loadKDString("该提示词已被加密", "GaiPromptEncryptPlugin_15173795", "ai-gai-plugin"));
		}
	}

	private boolean check() {
		DynamicObject prompt = (DynamicObject) this.getModel().getValue(KEY_PROMPT);
		if (prompt == null) {
			String message = ResManager.loadKDString("请选择GPT提示。", "GaiPromptEncryptPlugin_0", "ai-gai-plugin");
			this.getView().showTipNotification(message);
			return false;
		}
		// Tests the form's text field, which propertyChanged filled from the selected prompt.
		String text = (String) this.getModel().getValue(KEY_PROMPT_TEXT);
		if (StringUtils.isBlank(text)) {
			String message = ResManager.loadKDString("GPT提示的提示词为空，无需加密。", "GaiPromptEncryptPlugin_1", "ai-gai-plugin");
			this.getView().showTipNotification(message);
			return false;
		}
		// Checked last, after the null and blank-text cases have been handled.
		boolean isEncrypted = prompt.getBoolean("isencrypted"); //是否已加密
		if (isEncrypted) {
			String message = ResManager.loadKDString("GPT提示的提示词已加密，无需加密。", "GaiPromptEncryptPlugin_2", "ai-gai-plugin");
			this.getView().showTipNotification(message);
			return false;
		}
		return true;
	}
}
