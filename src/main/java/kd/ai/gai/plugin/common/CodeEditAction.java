/*
 * Message object for the code-editor control. type holds one of the three action keys, data
 * carries the payload, and timeStamp records the creation time in epoch milliseconds.
 */
package kd.ai.gai.plugin.common;

import java.util.Date;

public class CodeEditAction implements FlowControlAction {

    public static final String ACTION_CODE_EDIT_INIT = "codeEditInit";
    public static final String ACTION_CODE_EDIT_MIRROR_CHANGE = "codeMirrorChange";
    public static final String ACTION_CODE_EDIT_GET_DATA = "codeEditGetData";

    public String type;
    public Object data;
    public long timeStamp;
    public Object actionBaseInfos;

    public CodeEditAction(String actionKey) {
        this.type = actionKey;
        this.timeStamp = new Date().getTime();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
    @Override
    public String getControlName() {
        return "ai_gai_gpt_flow_codeedit";
    }

    @Override
    public boolean supportBatch() {
        return false;
    }
}
