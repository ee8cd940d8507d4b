/*
 * Handles a click on a finished import task by passing the view and task info to the list plugin,
 * which shows the result the task stored.
 */
package kd.ai.gai.core.repo.exp;

import kd.ai.gai.plugin.repo.GaiTableRepoDataImportEntityListPlugin;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.TaskClickEvent;

/**
 * 表格知识数据导入（ImportTableRepoDataTask）转入后台后，用户点击已结束的任务时，展示导入结果。
 */
public class ImportTableRepoDataTaskClick extends AbstractTaskClick {
    @Override
    public void click(TaskClickEvent event) {
        GaiTableRepoDataImportEntityListPlugin.showImportBizObjectTaskResult(getView(), event.getTaskInfo());
    }
}
