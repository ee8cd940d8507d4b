/*
 * Prompt template form plugin that forces edit status when the form is opened from the
 * "gai_process" form; everything else is inherited from GaiPromptTemplatePlugin.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.ai.gai.plugin.prompt.GaiPromptTemplatePlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiPromptPlugin extends GaiPromptTemplatePlugin implements ClickListener {

	private static final Log logger = LogFactory.getLog(GaiPromptPlugin.class);

	private static final String FORM_PROCESS = "gai_process";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter fsp = e.getFormShowParameter();
		String parentFormId = fsp.getParentFormId();
		// 从任务流打开时以编辑状态展示
		if (FORM_PROCESS.equals(parentFormId)) {
			// Status is changed only for that parent form; other callers keep the status they
			// passed.
			fsp.setStatus(OperationStatus.EDIT);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Adds nothing to the parent's binding logic.
		super.afterBindData(e);
	}
}
