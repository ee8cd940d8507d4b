/*
 * Fills a large text field with a database check log passed in by the opening form. After data
 * binding it reads three custom parameters. If both the tester and the test time are empty, it
 * shows the log alone; otherwise it formats tester, time and log into one labelled block. It then
 * refreshes that field in the view.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiRepoShowDbLog extends AbstractFormPlugin {

    /**
     * 入参，测试人
     */
    private static final String show_testuser = "show_testuser";

    /**
     * 入参，测试时间
     */
    private static final String show_testtime = "show_testtime";

    /**
     * 入参，检查日志
     */
    private static final String show_log = "show_log";

    /**
     * 日志显示控件
     */
    private static final String largetext_dblog = "largetext_dblog";

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String testuser = (String)parameter.getCustomParam(show_testuser);
        String testtime = (String)parameter.getCustomParam(show_testtime);
        String dblog = (String)parameter.getCustomParam(show_log);

        // Both values must be empty to show the bare log; if only one is empty, the labelled form
        // is still used with a blank value.
        if (testuser.isEmpty() && testtime.isEmpty()) {
            this.getModel().setValue(largetext_dblog, dblog);
        } else {
            this.getModel().setValue(largetext_dblog, ResManager.loadKDString(
                "测试人: %1$s\n测试时间: %2$s\n检查日志: %3$s", "GaiRepoShowDbLog_15173878", "ai-gai-plugin",
                testuser, testtime, dblog));
        }
        this.getView().updateView(largetext_dblog);
    }

}
