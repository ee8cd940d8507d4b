/*
 * Shows an assistant's share details in a form and copies them to the client clipboard. Before
 * binding, it reads the "assistantMsg" custom parameter, a map holding url, name, openingspeech
 * and optionally skillList (a fastjson JSONArray of JSONObjects), and fills the labels. The
 * "docopyurl" and "docopyall" operations read the same parameter again, build a text version in
 * copyUrl, and hand it to copy, which sends a "copyLocal" action to the client.
 */
package kd.ai.gai.plugin.ass;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiAssistantSharePlugin extends AbstractFormPlugin {
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_0 = "GaiAssistantConfigPlugin_0";
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_1 = "GaiAssistantConfigPlugin_1";
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_2 = "GaiAssistantConfigPlugin_2";

    private static final String GAI_ASSISTANT_SHARE_PLUGIN_0 = "GaiAssistantSharePlugin_0";

    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";

    /**
     * Each of these texts holds a %1s placeholder. copyUrl passes the localized text as the
     * fallback for a second loadKDString lookup under another key, then fills the placeholder with
     * String.format.
     */
    private static String getMsgDescription0() {
        return ResManager.loadKDString("URL地址：%1s",
                "GaiAssistantSharePlugin_15173685", AI_GAI_PLUGIN);
    }

    private static String getMsgDescription1() {
        return ResManager.loadKDString("名称：%1s",
                "GaiAssistantSharePlugin_15173686", AI_GAI_PLUGIN);
    }

    private static String getMsgDescription2() {
        return ResManager.loadKDString("描述：%1s",
                "GaiAssistantSharePlugin_15173687", AI_GAI_PLUGIN);
    }

    private static String getMsgDescription4() {
        return ResManager.loadKDString("智能体列表：",
                "GaiAssistantSharePlugin_15173688", AI_GAI_PLUGIN);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Unchecked cast: the caller must pass a map keyed by field name. When the parameter is
        // missing, the labels keep their design-time text.
        Map<String, Object> assistant = (Map<String, Object>) formShowParameter.getCustomParam("assistantMsg");
        if (assistant != null) {
            bindAssistantData(assistant);
        }

    }

    /**
     * The values are cast to String, so url, name and openingspeech must be strings or absent; an
     * absent key sets null text.
     */
    private void bindAssistantData(Map<String, Object> assistant) {
        Label url = (Label) this.getControl("url");
        url.setText((String) assistant.get("url"));

        Label name = (Label) this.getControl("name");
        name.setText((String) assistant.get("name"));

        // 描述
        Label describe = (Label) this.getControl("describe");
        describe.setText((String) assistant.get("openingspeech"));

        // 智能体列表
        Object skills = assistant.get("skillList");
        // There are three outcomes. If there is no skillList, the whole panel "flexpanelap3" is
        // hidden. An empty list keeps the "noneagent" hint visible and gives agentlist empty text.
        // A non-empty list hides the hint.
        if (skills != null) {

            JSONArray jsonArray = (JSONArray) skills;
            if (!jsonArray.isEmpty()) {
                this.getView().setVisible(false, "noneagent");
            }

            // Every skill line ends with a newline, including the last. For skills A (desc x) and
            // B (desc y) the text is "A：x\nB：y\n". A missing key appends the text null.
            StringBuilder builder = new StringBuilder(); // 名称：服务描述
            for (Object object : jsonArray) {
                JSONObject jsonObject = (JSONObject) object;
                builder.append(jsonObject.getString("name")).append("：").append(jsonObject.getString("serviceDes"));
                appendEnter(builder);
            }
            Label agentlist = (Label) this.getControl("agentlist");
            agentlist.setText(builder.toString());
        } else {
            getView().setVisible(false, "flexpanelap3");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Any other operation key is ignored.
        switch (args.getOperateKey()) {
            case "docopyurl": {

                copyUrl(false);
                break;
            }
            case "docopyall": {
                copyUrl(true);
                break;
            }
        }
    }

    /**
     * The lines are joined with a leading newline rather than a trailing one, so this text has no
     * final newline, unlike the label text. With includeSkill and skills A:x and B:y, the text
     * ends "...description\n\nheading\nA：x\nB：y".
     */
    private void copyUrl(boolean includeSkill) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> assistant = (Map<String, Object>) formShowParameter.getCustomParam("assistantMsg");

        StringBuilder builder = new StringBuilder();

        builder.append(String.format(ResManager.loadKDString(getMsgDescription0(), GAI_ASSISTANT_CONFIG_PLUGIN_0, AI_GAI_PLUGIN),
                assistant.get("url")));

        appendEnter(builder).append(String.format(ResManager.loadKDString(getMsgDescription1(), GAI_ASSISTANT_CONFIG_PLUGIN_1, AI_GAI_PLUGIN),
                assistant.get("name")));

        appendEnter(builder).append(String.format(ResManager.loadKDString(getMsgDescription2(), GAI_ASSISTANT_CONFIG_PLUGIN_2, AI_GAI_PLUGIN),
                assistant.get("openingspeech")));

        if (includeSkill) {
            Object skills = assistant.get("skillList");
            if (skills != null) {
                JSONArray jsonArray = (JSONArray) skills;
                // The blank line and heading appear only when at least one skill exists; an empty
                // list adds nothing after the description.
                if (!jsonArray.isEmpty()) {
                    appendEnter(builder);
                    appendEnter(builder).append(
                            ResManager.loadKDString(getMsgDescription4(), GAI_ASSISTANT_SHARE_PLUGIN_0, AI_GAI_PLUGIN));
                }
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject) object;
                    appendEnter(builder);
                    builder.append(jsonObject.getString("name")).append("：").append(jsonObject.getString("serviceDes"));
                }
            }
        }
        // 发送到当前端
        copy(builder.toString(), this.getView());

    }

    /**
     * Returns the same builder so calls can be chained.
     */
    private StringBuilder appendEnter(StringBuilder builder) {
        return builder.append("\n");
    }

    /**
     * Does not touch the clipboard itself. It queues a "copyLocal" client action carrying the page
     * id and the content, and the client writes the clipboard for that page.
     */
    public static void copy(String content, IFormView view) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);

        Map<String, String> data = new HashMap<>(16);
        data.put("content", content);

        Map<String, Object> params = new HashMap<>(16);
        params.put("pageId", view.getPageId());
        params.put("data", data);

        // 复制到客户端剪贴板
        proxy.addAction("copyLocal", params);
    }

}
