/*
 * Message object for the flow-designer control. It names one action by key, such as an icon or
 * name change, validation, save, template loading or debugging, and carries an arbitrary value
 * payload. It records its creation time in epoch milliseconds and can turn itself into a fastjson
 * JSONObject for sending. Unlike CodeEditAction, it allows batching.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class CustomControlAction implements FlowControlAction{

    public static final String ACTION_NODE_MODIFYICON = "modifyIcon";
    public static final String ACTION_NODE_MODIFYNAME = "modifyName";
    public static final String ACTION_NODE_VALIDATE = "nodeValidate";

    public static final String ACTION_FLOW_BEFORE_SAVEFLOW = "beforeSaveFlow";
    public static final String ACTION_FLOW_SAVEFLOW = "saveFlow";
    public static final String ACTION_FLOW_INITFLOW = "init";
    public static final String ACTION_FLOW_LOCKFLOW = "lockFlow";
    public static final String ACTION_FLOW_GETFLOWTEMPLATELIST= "getFlowTemplateList";
    public static final String ACTION_FLOW_LOADFLOWTEMPLATE= "loadFlowTemplate";
    public static final String ACTION_FLOW_REFRESH_PARAMS= "refreshFLowParams";
    public static final String ACTION_NOTICE = "notice";


    /**
     * The debug-related keys below send front-end names that differ from their constant names; for
     * example, ACTION_NODE_DETAIL_DATA sends "queryDebugCompleteInfo".
     */
    public static final String ACTION_FLOW_EXECUTION_STATUS = "debugConciseInfo";
    public static final String ACTION_NODE_DETAIL_DATA = "queryDebugCompleteInfo";
    public static final String ACTION_MODIFY_CONDITION = "modifyConditionNode";
    public static final String ACTION_NODE_PRE_CHECK = "preSaveNodeCheck";
    public static final String ACTION_NODE_PRE_CHECK_END = "preSaveNodeCheckEnd";
    public static final String ACTION_DEBUG_PRE_START = "preStartFlowDebug";
    public static final String ACTION_MODIFY_INFO = "modifyInfo";
    public String key;
    public Object value;
    public long timeStamp;
    public Object actionBaseInfos;

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public CustomControlAction(String actionKey) {
        this.key = actionKey;
        this.timeStamp = new Date().getTime();
    }

    /**
     * Serializes this object to JSON text and parses it back. The result is a separate JSONObject
     * built from the public fields and getters, not a view onto this object.
     */
    public JSONObject toJSONObject() {
        return JSONObject.parseObject(JSONObject.toJSONString(this));
    }

    public Object getActionBaseInfos() {
        return actionBaseInfos;
    }

    public void setActionBaseInfos(Object actionBaseInfos) {
        this.actionBaseInfos = actionBaseInfos;
    }
    @Override
    public String getControlName() {
        return "ai_gai_gpt_flow";
    }

    @Override
    public boolean supportBatch() {
        return true;
    }
}
