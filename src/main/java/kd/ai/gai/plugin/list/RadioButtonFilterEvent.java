/*
 * Passes the checked radio button to listeners. A listener reads currentCheckKey and answers by
 * setting filters.
 */
package kd.ai.gai.plugin.list;

import java.util.EventObject;
import java.util.List;

import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.bos.orm.query.QFilter;

/**
 * 单选按钮筛选事件：插件按选中的按钮加列表过滤条件
 */
public class RadioButtonFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until a listener sets it.
     */
    private List<QFilter> filters;

    private String currentCheckKey;

    public RadioButtonFilterEvent(RadioButtonAp button) {
        // EventObject rejects a null source, so a plain Object is used when no button is given.
        super(button == null ? new Object() : button);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getCurrentCheckKey() {
        return currentCheckKey;
    }

    public void setCurrentCheckKey(String currentCheckKey) {
        this.currentCheckKey = currentCheckKey;
    }
}
