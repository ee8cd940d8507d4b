/*
 * Form plugin for indicator groups that overrides the new-data hook with an empty body and does
 * not call super.
 */
package kd.ai.gai.plugin.aicreator;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 指标分组表单插件
 */
public class GaiIndicatorGroupFormPlugin extends AbstractFormPlugin {
    private static final String PARENT = "parent";

    @Override
    public void afterCreateNewData(EventObject e) {
    }

}
