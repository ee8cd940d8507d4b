/*
 * Adjusts the entry grid of a newly created form: after new data is created, it renames the header
 * of one column and hides another, both through column properties on the entryentity grid.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 修改表头名称
 *
 */
public class GaiRepoTestPlugin extends AbstractFormPlugin {
    public static final String KEY_ENTRYENTITY = "entryentity";


    /**
     * 修改表头名称并隐藏列
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.changeHeaderNames("datafield1", ResManager.loadKDString(
            "指标名称", "GaiRepoTestPlugin_15173879", "ai-gai-plugin"));
        // 隐藏字段
        this.hiddenColumn("datafield3");
    }


    /**
     * 修改表头名称
     * @param field 列Key
     * @param name 列名称
     */
    private void changeHeaderNames(final String field, final String name) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        // Sets the column's header property to the localized text the caller loaded.
        entryGrid.setColumnProperty(field, "header", new LocaleString(name));
    }

    /**
     * 修改列显示
     * @param field 列Key
     */
    private void hiddenColumn(final String field) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        // Setting the vi property to false is what hides the column.
        entryGrid.setColumnProperty(field, "vi", false);
    }
}
