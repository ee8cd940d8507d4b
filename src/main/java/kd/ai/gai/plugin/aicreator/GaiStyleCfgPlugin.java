/*
 * Lets a user edit a JSON style configuration for generated documents in a code editor and hand it
 * back to the page that opened the form. After data binding, the editor shows the style passed in
 * the "customStyle" show parameter, or a built-in default, pretty-printed. Confirm accepts only
 * text that parses as a JSON object, or empty text, then returns it to the parent and closes.
 * Clear empties the editor without closing the form.
 */
package kd.ai.gai.plugin.aicreator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 自定义样式配置表单插件
 */
public class GaiStyleCfgPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(GaiStyleCfgPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String BTN_CLEAR = "btnclear";
    private static final String CODEEDITAP = "codeeditap";
    private static final String CUSTOM_STYLE = "customStyle";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CLEAR);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source is cast to Control; only the two buttons registered above are expected to
        // reach this handler.
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(BTN_OK)) {
            // 校验自定义样式是否为合法JSON，校验通过后返回给父页面
            CodeEdit codeEdit = (CodeEdit) this.getControl(CODEEDITAP);
            String customConfig = codeEdit.getText();
            // Parsing here only validates; the text returned is the user's own, not a
            // re-serialized copy. Invalid text keeps the form open and shows a tip.
            if (StringUtils.isNotEmpty(customConfig)) {
                try {
                    JSONObject.parseObject(customConfig);
                } catch (Exception e) {
                    String tips  = ResManager.loadKDString("JSON格式不正确",
                            "GaiStyleCfgPlugin_0", "ai-gai-plugin", new Object[0]);
                    this.getView().showTipNotification(tips);
                    return;
                }
            }else{
                // Null or empty editor text becomes "", so the parent always receives a string.
                customConfig = "";
            }

            this.getView().returnDataToParent(customConfig);
            this.getView().close();
        } else if (control.getKey().equalsIgnoreCase(BTN_CLEAR)) {
            CodeEdit codeEdit = (CodeEdit) this.getControl(CODEEDITAP);
            // Clearing only empties the editor and returns nothing; a later confirm with empty
            // text then returns "".
            codeEdit.setText("");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String customConfig = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_STYLE);
        // Default used when no style is passed. Headings 1 to 6 shrink from 16 to 10, paragraph
        // and toc use 10.5, and header and footer are grey and centered with 100×30 images. The
        // watermark is light grey, size 45, rotated -30.
        if (StringUtils.isEmpty(customConfig)) {
            customConfig = "{\"heading1\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":16,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0}," +
                    "\"heading2\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":14,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0}," +
                    "\"heading3\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":12,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0}," +
                    "\"heading4\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":11,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0}," +
                    "\"heading5\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0}," +
                    "\"heading6\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0}," +
                    "\"paragraph\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10.5,\"color\":\"#000000\",\"bold\":false,\"lineSpacing\":1.0}," +
                    "\"toc\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10.5,\"color\":\"#000000\",\"bold\":false,\"lineSpacing\":1.0}," +
                    "\"header\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#666666\",\"bold\":true,\"align\":\"center\",\"imageWidth\":100,\"imageHeight\":30}," +
                    "\"footer\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#666666\",\"bold\":false,\"align\":\"center\",\"imageWidth\":100,\"imageHeight\":30}," +
                    "\"watermark\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":45,\"color\":\"#dddddd\",\"bold\":true,\"rotation\":-30}}";
        }
        CodeEdit codeEdit = (CodeEdit) this.getControl(CODEEDITAP);
        // Parsing and then pretty-printing reformats the passed style, so the parameter must be
        // JSON object text. updateView then pushes the new text to the client.
        codeEdit.setText(JSONObject.toJSONString(JSON.parseObject(customConfig), true));
        this.getView().updateView(CODEEDITAP);
    }
}
