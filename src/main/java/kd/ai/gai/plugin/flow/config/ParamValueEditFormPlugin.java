/*
 * Lets the user edit one parameter value, either as plain text or through an embedded JSON editor
 * control, and hands the result back to the parent view. afterCreateNewData picks the mode from
 * the "paramType" custom parameter and stores it in the isjsonedit field, which beforeClick reads
 * again when OK is pressed. In text mode OK returns the text at once. In JSON mode OK only sends a
 * "save" message to the editor, whose reply arrives later through customEvent and is checked by
 * handleJsonSave, unless the parent is a session-variable form. When the structure differs but may
 * be overwritten, the content is parked in the page cache until confirmCallBack gets the user's
 * answer.
 */
package kd.ai.gai.plugin.flow.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ParamValueEditFormPlugin extends AbstractFormPlugin {

    /**
     * Model field holding the chosen edit mode; it is written once on creation so that every later
     * OK click takes the same branch.
     */
    private static final String KEY_IS_JSON_EDIT = "isjsonedit";

    private static final String KEY_PARAM_TEXT = "paramtext";

    private static final String KEY_PARAM_TEXT_TAG = "paramtext_tag";

    private static final String KEY_JSON_EDITOR = "jsoneditor";

    private static final String BTN_OK = "btnok";

    /**
     * Event name the editor control uses when it replies to the "save" message sent by
     * sendSaveJsonEvent.
     */
    private static final String EVENT_JSON_EDIT = "save";

    /**
     * Callback id that ties the confirmation shown at the end of handleJsonSave to the check in
     * confirmCallBack.
     */
    private static final String CALLBACK_UPDATE_PARAM_STRUCTURE = "updateParamStructure";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A missing paramType falls back to the STRING description.
        String paramType = (String) fsp.getCustomParams().getOrDefault("paramType", ParamType.STRING.getDesc());
        // JSON mode is chosen when the type description contains the OBJECT description anywhere,
        // or starts with the ARRAY description, so an array-of-object type passes both tests.
        boolean isJsonEdit = paramType.contains(ParamType.OBJECT.getDesc()) || paramType.startsWith(ParamType.ARRAY.getDesc());
        String paramValue = (String) fsp.getCustomParams().getOrDefault("paramValue", "");
        if (isJsonEdit) {
            this.getModel().setValue(KEY_IS_JSON_EDIT, true);

            // 设置输入值
            this.sendJsonEditorInitEvent(paramValue, paramType);
        } else {
            this.getModel().setValue(KEY_IS_JSON_EDIT, false);
            this.getModel().setValue(KEY_PARAM_TEXT_TAG, paramValue);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (BTN_OK.equals(key)) {
                // The flag was set in afterCreateNewData, so it is present by the time a button
                // can be clicked.
                boolean isJsonEdit = (Boolean) this.getModel().getValue(KEY_IS_JSON_EDIT);
                if (isJsonEdit) {
                    // The form stays open here, because the editor's content only comes back later
                    // as a custom event.
                    this.sendSaveJsonEvent();
                } else {
                    // In text mode the field value is returned as typed, with no checks.
                    this.getView().returnDataToParent(this.getModel().getValue(KEY_PARAM_TEXT_TAG));
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (KEY_JSON_EDITOR.equals(key)) {
            if (EVENT_JSON_EDIT.equals(eventName)) {
                // A blank reply is ignored and the form stays open.
                if (StringUtils.isNotBlank(eventArgs)) {
                    // The parent view's form decides the path: session-variable forms skip all
                    // validation, and other forms go through the full structure check.
                    boolean isInSessionVariableForm = SessionVariableHelper.isSessionVariableForm(this.getView().getParentView());
                    if (!isInSessionVariableForm)
                        this.handleJsonSave(eventArgs);
                    else {
                        this.handleJsonSaveForSessionVariable(eventArgs);
                    }


                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (CALLBACK_UPDATE_PARAM_STRUCTURE.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // The content was cached by handleJsonSave just before the confirmation was shown.
                // Any result other than Yes leaves the form open with the editor unchanged.
                String jsonContent = this.getView().getPageCache().get("jsonContent");
                this.getView().returnDataToParent(jsonContent);
                this.getView().close();
            }
        }
    }

    private void sendJsonEditorInitEvent(String paramValue, String paramType) {
        CustomControl customControl = this.getControl(KEY_JSON_EDITOR);
        // Without the editor control no init message is sent, and the editor shows nothing.
        if (customControl == null)
            return;
        Map<String, Object> initEvent = new HashMap<>(3);
        initEvent.put("type", "init");
        initEvent.put("timestamp", new Date().getTime());
        Map<String, Object> data = new HashMap<>(2);
        data.put("component", "json_editor");
        Map<String, Object> params = new HashMap<>(2);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The editor opens read-only only when the form was opened in VIEW status.
        params.put("readOnly", OperationStatus.VIEW.equals(status));
        // A blank value is seeded with an empty skeleton. The exact OBJECT description gives "{}",
        // other types containing it give "[{}]", and types starting with ARRAY give "[]". Any
        // other type stays blank.
        if (StringUtils.isBlank(paramValue)) {
            if (ParamType.OBJECT.getDesc().equals(paramType)) {
                paramValue = "{}";
            } else if (paramType.contains(ParamType.OBJECT.getDesc())) {
                paramValue = "[{}]";
            } else if (paramType.startsWith(ParamType.ARRAY.getDesc())) {
                paramValue = "[]";
            }
        }
        params.put("context", paramValue);
        // The editor is asked to format the initial content when it loads it.
        params.put("initFormat", true);
        data.put("params", params);
        initEvent.put("data", data);
        customControl.setData(initEvent);
    }

    private void sendSaveJsonEvent() {
        CustomControl customControl = this.getControl(KEY_JSON_EDITOR);
        if (customControl == null)
            return;
        // The message carries no content; the control answers with a "save" custom event whose
        // JSON holds an isJson flag and the content text.
        Map<String, Object> saveEvent = new HashMap<>(2);
        saveEvent.put("type", "save");
        saveEvent.put("timestamp", new Date().getTime());
        customControl.setData(saveEvent);
    }

    private void handleJsonSave(String jsonStr) {
        JSONObject eventJson = JSONObject.parseObject(jsonStr);
        Boolean isJson = eventJson.getBoolean("isJson");
        String content = eventJson.getString("content");
        // The editor's own syntax verdict is checked first, so invalid text never reaches the
        // parsing below.
        if (!isJson) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前参数值不符合JSON结构，请修改后再试。",
                    "ParamValueEditFormPlugin_0", "ai-gai-plugin"));
            return;
        }
        // Blank content clears the value: an empty string is returned to the parent.
        if (StringUtils.isBlank(content)) {
            this.getView().returnDataToParent("");
            this.getView().close();
            return;
        }
        Object contentJson = JSONObject.parse(content);
        FormShowParameter fsp = getView().getFormShowParameter();
        String paramValue = (String) fsp.getCustomParams().getOrDefault("paramValue", "");
        String paramStructureJson = (String) fsp.getCustomParams().getOrDefault("paramStructureJson", "");
        boolean paramStructureMutable = (Boolean) fsp.getCustomParams().getOrDefault("paramStructureMutable", false);
        // Compared as raw text, so reformatting alone counts as a change. An unchanged value
        // closes the form without returning data.
        if (StringUtils.equals(paramValue, content)) {
            this.getView().close();
            return;
        }
        String paramType = (String) fsp.getCustomParams().getOrDefault("paramType", ParamType.STRING.getDesc());
        // The top level must be an object or an array; a scalar such as 42 or "abc" is rejected.
        if (!(contentJson instanceof JSONArray) && !(contentJson instanceof JSONObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前参数值不符合JSON结构，请修改后再试。",
                    "ParamValueEditFormPlugin_0", "ai-gai-plugin"));
            return;
        } else if (contentJson instanceof JSONArray) {
            JSONArray contentArray = (JSONArray) contentJson;
            // An array is judged only by its first element. An empty array, or one like [1,2], is
            // returned at once without any structure comparison.
            Object contentItem = contentArray.isEmpty() ? null : contentArray.get(0);
            if (!(contentItem instanceof JSONObject)) {
                this.getView().returnDataToParent(content);
                this.getView().close();
                return;
            } else {
                // An array of objects needs a declared type whose description contains the OBJECT
                // description.
                if(!paramType.contains(ParamType.OBJECT.getDesc())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("参数值数据结构和已定义的参数结构不一致，请修改后再试。",
                            "ParamValueEditFormPlugin_1", "ai-gai-plugin"));
                    return;
                }
            }
        }
        // If JsonUtil finds the value's structure matches the defined parameter structure, the
        // value is returned unchanged.
        if (JsonUtil.compareJsonStructure(content, paramStructureJson)) {
            this.getView().returnDataToParent(content);
            this.getView().close();
            return;
        }
        // A mismatching structure is refused unless the caller passed paramStructureMutable as
        // true.
        if (!paramStructureMutable) {
            this.getView().showErrorNotification(ResManager.loadKDString("参数值数据结构和已定义的参数结构不一致，请修改后再试。",
                    "ParamValueEditFormPlugin_1", "ai-gai-plugin"));
            return;
        }
        // The content is cached because the confirm answer arrives in a later callback,
        // confirmCallBack, which reads it back from this key.
        this.getView().getPageCache().put("jsonContent", content);
        this.getView().showConfirm(ResManager.loadKDString("参数值结构与参数定义不符，将按参数值结构覆盖原参数定义，是否确定？",
                        "ParamValueEditFormPlugin_2", "ai-gai-plugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_UPDATE_PARAM_STRUCTURE));
    }

    private void handleJsonSaveForSessionVariable(String jsonStr) {
        JSONObject eventJson = JSONObject.parseObject(jsonStr);
        // Only the content is read here; the isJson flag and the structure are not checked for
        // session variables.
        String content = eventJson.getString("content");
        this.getView().returnDataToParent(content);
        this.getView().close();
    }

}
