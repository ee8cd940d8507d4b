/*
 * Edits two free-text settings, a requirement and a data reference, in a child dialog. On creation
 * it fills both fields from the JSON string the opener passes as the "outlineallcfg" parameter.
 * Pressing btnok packs the current values into a JSON object with the same keys, returns it to the
 * parent and closes the view.
 */
package kd.ai.gai.plugin.aicreator;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 所有章节
 */
public class GaiOutlineCfgAllPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(GaiOutlineCfgAllPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String OUTLINE_ALL_CFG = "outlineallcfg";
    private static final String DATA_REFER = "datarefer";
    private static final String REQUIRE = "require";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("btnok")) {
            JSONObject outlineAllCfgJo = new JSONObject();
            String require = (String)this.getModel().getValue("require");
            String dataRefer = (String)this.getModel().getValue("datarefer");
            // The keys match the ones afterCreateNewData reads, so the returned object can be
            // serialized and passed back in to reopen the dialog with the same values.
            outlineAllCfgJo.put("require", require);
            outlineAllCfgJo.put("datarefer", dataRefer);
            this.getView().returnDataToParent(outlineAllCfgJo);
            this.getView().close();
        }
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String outlineCfgAll = (String)this.getView().getFormShowParameter().getCustomParam("outlineallcfg");
        // A missing or empty parameter leaves both fields at their defaults; a string that is not
        // valid JSON makes parseObject throw.
        if (StringUtils.isNotEmpty(outlineCfgAll)) {
            JSONObject outlineCfgAllJo = JSONObject.parseObject(outlineCfgAll);
            this.getModel().setValue("require", outlineCfgAllJo.getString("require"));
            this.getModel().setValue("datarefer", outlineCfgAllJo.getString("datarefer"));
        }
    }
}
