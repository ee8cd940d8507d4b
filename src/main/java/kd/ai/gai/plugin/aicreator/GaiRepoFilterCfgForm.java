/*
 * Lets the user build a filter condition for the entity named by the "entityNumber" parameter,
 * optionally preloaded from a serialized "filters" parameter. beforeBindData binds the filter grid
 * to that entity, and afterBindData restores the saved condition into it. The btnok click
 * serializes the grid's condition to JSON, keeps it in the cache and closes. beforeClosed then
 * hands the cached string to the parent, so the parent receives the filter whenever the dialog
 * closes.
 */
package kd.ai.gai.plugin.aicreator;

import java.util.EventObject;

import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeClosedEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 仓库过滤配置
 */
public class GaiRepoFilterCfgForm extends BaseFormPlugin {

    private static final String KEY_FILTERGRID = "filtergridap";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_FILTERS = "filters";

    private static final String KEY_ENTITY_NUMBER ="entityNumber";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String btnKey = ctl.getKey();
        if(KEY_BTN_OK.equals(btnKey)) {
            FilterCondition filterCondition = this.getFilter();
            String filterStr = transFilterToStr(filterCondition);
            // The string is cached instead of returned here so that beforeClosed returns it on
            // every close path; a close without pressing btnok returns whatever the cache already
            // holds.
            this.getCache().put(KEY_FILTERS, filterStr);
            this.getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = (String)fsp.getCustomParam(KEY_ENTITY_NUMBER);
        // Without an entity number only the tip is shown; the grid is not bound and
        // super.beforeBindData is skipped.
        if(StringUtils.isEmpty(entityNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("实体标识不能为空", "GaiRepoFilterCfgForm_auto_1", "ai-gai-plugin", new Object[0]));
            return;
        }
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);
        filterGrid.setEntityNumber(entityNumber);
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String filters = (String)fsp.getCustomParam(KEY_FILTERS);
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);
        if (StringUtils.isNotEmpty(filters)) {
            // The parameter must be JSON in the form SerializationUtils.toJsonString writes, the
            // same form click stores, so a value the dialog returned can be passed back in to
            // reopen it with that filter.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filters, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        super.afterBindData(e);
    }

    private FilterCondition getFilter() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        return condition;
    }
    private String transFilterToStr(FilterCondition filterCondition) {
        String filter = null;
        // A grid state with no condition yields null, and that null is what gets cached and
        // returned.
        if (filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        return filter;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This also runs for the close that click triggers, which happens after the cache was
        // filled, so the new filter reaches the parent.
        this.getView().returnDataToParent(this.getCache().get(KEY_FILTERS));
    }
    
}
