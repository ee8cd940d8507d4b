/*
 * Edits an outline's content requirement, its strict repository-reference flag and its indicator
 * list in one dialog, with the "mode" custom parameter choosing which part is shown and returned.
 * afterCreateNewData builds the title from the outline title and the mode, toggles the two flex
 * panels and loads earlier values from the "outlinecfg" JSONObject parameter. The btnok click
 * reads the fields back for the same mode and returns a JSON object to the parent before closing;
 * that object always carries the mode.
 */
package kd.ai.gai.plugin.aicreator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 大纲内容要求
 */
public class GaiOutlineCfgPlugin extends AbstractFormPlugin {
    private static final Log log;
    private static final String BTN_OK = "btnok";
    private static final String OUTLINE_CFG = "outlinecfg";
    private static final String INDICATOR = "indicator";
    private static final String REPO_REFER_STRICT = "reporeferstrict";
    private static final String REQUIRE = "require";
    private static final String REQUIRE_TAG = "require_tag";
    public static final String PARAM_MODE = "mode";
    public static final String MODE_REQUIRE = "require";
    public static final String MODE_INDICATOR = "indicator";
    private static final String FLEX_REQUIRE = "flexrequire";
    private static final String FLEX_INDICATOR = "flexindicator";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btnok")) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // Both checks call equalsIgnoreCase on the literal, so a null or unknown mode does not
            // throw and falls to the last branch, which returns all three settings.
            String mode = (String)fsp.getCustomParams().get("mode");
            JSONObject outlineAllCfgJo = new JSONObject();
            if ("require".equalsIgnoreCase(mode)) {
                String require = (String)this.getModel().getValue("require_tag");
                Boolean repoReferStrict = (Boolean)this.getModel().getValue("reporeferstrict");
                outlineAllCfgJo.put("require", require);
                outlineAllCfgJo.put("reporeferstrict", repoReferStrict);
            } else if ("indicator".equalsIgnoreCase(mode)) {
                DynamicObjectCollection indicatorDoc = (DynamicObjectCollection)this.getModel().getValue("indicator");
                // Each indicator row yields the masterid of the object at property index 1, so the
                // parent gets a list of ids in row order; a null collection is put as null rather
                // than an empty list.
                outlineAllCfgJo.put("indicator", indicatorDoc != null ? indicatorDoc.stream().map((dynamicObject) -> {
                    return dynamicObject.getDynamicObject(1).getLong("masterid");
                }).collect(Collectors.toList()) : null);
            } else {
                String require = (String)this.getModel().getValue("require_tag");
                Boolean repoReferStrict = (Boolean)this.getModel().getValue("reporeferstrict");
                DynamicObjectCollection indicatorDoc = (DynamicObjectCollection)this.getModel().getValue("indicator");
                outlineAllCfgJo.put("require", require);
                outlineAllCfgJo.put("indicator", indicatorDoc != null ? indicatorDoc.stream().map((dynamicObject) -> {
                    return dynamicObject.getDynamicObject(1).getLong("masterid");
                }).collect(Collectors.toList()) : null);
                outlineAllCfgJo.put("reporeferstrict", repoReferStrict);
            }

            // Echoing the mode means the result describes which keys were filled: for example,
            // mode "indicator" yields only the indicator and mode keys.
            outlineAllCfgJo.put("mode", mode);
            this.getView().returnDataToParent(outlineAllCfgJo);
            this.getView().close();
        }

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        // The localized fallback is used only when the opener passes no outlineTitle; an outline
        // titled "Chapter 1" opened in indicator mode gets the title "Chapter 1 - " followed by
        // the indicator suffix.
        String emptyTitle = ResManager.loadKDString("未设置大纲", "GaiOutlineCfgPlugin_1", "ai-gai-plugin", new Object[0]);
        String outlineTitle = (String)customParams.getOrDefault("outlineTitle", emptyTitle);
        String suffixTitle = null;
        String mode = (String)customParams.get("mode");
        if ("indicator".equalsIgnoreCase(mode)) {
            suffixTitle = ResManager.loadKDString("指标", "GaiOutlineCfgPlugin_2", "ai-gai-plugin", new Object[0]);
        } else {
            suffixTitle = ResManager.loadKDString("大纲内容要求", "GaiOutlineCfgPlugin_0", "ai-gai-plugin", new Object[0]);
        }

        this.getView().setFormTitle(new LocaleString(String.format("%s - %s", outlineTitle, suffixTitle)));
        // With no mode or an unknown mode, neither panel is toggled, so both keep their designed
        // visibility, which matches the click branch that returns every setting.
        if ("require".equalsIgnoreCase(mode)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexrequire"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexindicator"});
        } else if ("indicator".equalsIgnoreCase(mode)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexrequire"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexindicator"});
        }

        // The parameter is cast to a JSONObject, not parsed from a string as in the all-chapters
        // dialog, so a String value here would fail the cast.
        JSONObject outlineCfgJo = (JSONObject)this.getView().getFormShowParameter().getCustomParam("outlinecfg");
        if (outlineCfgJo != null) {
            // The stored "require" value goes into require_tag, the same field click reads it
            // from.
            this.getModel().setValue("require_tag", outlineCfgJo.getString("require"));
            JSONArray indicatorJa = outlineCfgJo.getJSONArray("indicator");
            // A missing indicator key leaves the indicator field as it is; otherwise the saved ids
            // are set on it as a Long array.
            if (indicatorJa != null) {
                List<Long> indicatorIdList = indicatorJa.toJavaList(Long.class);
                this.getModel().setValue("indicator", indicatorIdList.toArray(new Long[0]));
            }

            // getBoolean gives null when the key is absent, so the flag is then set to null.
            this.getModel().setValue("reporeferstrict", outlineCfgJo.getBoolean("reporeferstrict"));
        }

    }

    static {
        log = LogFactory.getLog(GaiOutlineCfgPlugin.class);
    }
}
