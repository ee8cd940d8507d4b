/*
 * Log form plugin: after binding, it expands the tree from row 0 and disables the incvalue cell on
 * every row except row 0, the main entity. Before closing, it clears the changed flag.
 */
package kd.ai.gai.plugin.ergraph;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 描述 : 实体关系图谱化日志表单插件
 */
public class GraphizeSchemaLogFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(GraphizeSchemaLogFormPlugin.class);
    private static final String KEY_LOG_ENTITY_TREEENTRYENTITY = "logentity_treeentryentity";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(KEY_LOG_ENTITY_TREEENTRYENTITY);
        treeEntryGrid.expand(0);
        // 把增量值全部更新为不编辑，只有主实体可以编辑
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        if(dataEntitys != null){
            // Starts at 1 so row 0 stays editable. Example: with three rows, rows 1 and 2 are
            // disabled. No rows are disabled when there is at most one.
            for (int i = 1; i < dataEntitys.length; i++) {
                this.getView().setEnable(Boolean.FALSE, i, "incvalue");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the changed flag means the close proceeds without treating the form as having
        // pending edits.
        getModel().setDataChanged(false);
    }
}
