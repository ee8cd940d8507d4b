// Host platform stand-in: the workflow service: shows a bill's workflow chart (shown as a line: the
// workflow engine is not part of the stand-in).
package kd.bos.servicehelper.workflow;

import kd.bos.form.OpenStyle;
import standin.Screen;

public class WorkflowServiceHelper {
    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        Screen.say("  打开流程图 " + businessKey + " " + openStyle.getShowType());
    }
}
