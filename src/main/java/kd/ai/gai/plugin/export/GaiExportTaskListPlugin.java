/*
 * Adds handling to the export task list for two no-op operations: "download" fetches the focused
 * task's saved export file, and "createtask" opens the "gai_export" form. When that form closes,
 * the list is refreshed through the close callback id ACTION_EXPORT.
 */
package kd.ai.gai.plugin.export;

import java.util.function.Consumer;

import kd.ai.gai.plugin.export.utils.EntityUtils;
import kd.ai.gai.plugin.export.utils.ShowUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.url.UrlService;

public class GaiExportTaskListPlugin extends AbstractListPlugin implements ClickListener {

    private static final String ACTION_EXPORT = "create_new_export_task";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Both buttons are bound to no-op operations, so their work is done here after the
        // operation finishes.
        if(e.getSource() instanceof Donothing){
            String operateKey = e.getOperateKey();
            switch(operateKey){
                case "download":
                    Object pk = ((Donothing) e.getSource()).getListFocusRow().getPrimaryKeyValue();
                    // Reads the stored attachment path from the task's "exportfile" field; the
                    // full URL is built only when it is not null.
                    String tmpUrl = (String) EntityUtils.queryEntityFieldValue("gai_export_task", pk, "exportfile");
                    if(tmpUrl!=null){
                        tmpUrl = UrlService.getAttachmentFullUrl(tmpUrl);
                        this.getView().download(tmpUrl);
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("保存的附件文件為空。", "GaiExportTaskListPlugin_auto_1", "ai-gai-plugin", new Object[0]));
                    }

                    break;
                case "createtask":
                    ShowUtils.showForm("gai_export", ResManager.loadKDString("新建导出任务", "GaiExportTaskListPlugin_15176177", "ai-gai-plugin", new Object[0]), this.getView(), (Consumer<FormShowParameter>) parameter ->{
                        parameter.getOpenStyle().setInlineStyleCss(ShowUtils.getXLSize());
                        // Registers this plugin with ACTION_EXPORT so closedCallBack can tell when
                        // the new-task form closes.
                        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_EXPORT));
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void entryHyperLinkClick(EntryHyperLinkClickEvent entryHyperLinkClickEvent) {
        super.entryHyperLinkClick(entryHyperLinkClickEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the new-task form's close triggers a refresh, which shows the newly created task.
        if(evt.getActionId().equals(ACTION_EXPORT)){
            this.getView().updateView();
        }
    }
}
