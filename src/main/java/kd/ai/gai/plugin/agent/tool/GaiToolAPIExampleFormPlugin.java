/*
 * Shows a pretty-printed sample API JSON in a code editor. On OK it returns the editor text, with
 * any edits, to the parent as a plain string and closes.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class GaiToolAPIExampleFormPlugin extends AbstractFormPlugin {

    public static final String CONTROL_RESULT_CODE_EDIT = "codeeditap";
    public static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CodeEdit codeEdit = getControl(CONTROL_RESULT_CODE_EDIT);
        // The constant is parsed and then serialized again so that it appears indented, with null
        // map values kept.
        JSONObject data = JSONObject.parseObject(ToolConstant.GAI_TOOL_API_EXAMPLE_STR);
        codeEdit.setText(JSONObject.toJSONString(data,
                SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty));
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctl = (Control) e.getSource();
        String key = ctl.getKey();
        if (StringUtils.equals(key, BTN_OK)) {
            CodeEdit codeEdit = getControl(CONTROL_RESULT_CODE_EDIT);
            // The text is not parsed again, so the parent receives whatever the user typed,
            // whether or not it is valid JSON.
            String example = codeEdit.getText();
            this.getView().returnDataToParent(example);
            this.getView().close();
        }
    }
}
