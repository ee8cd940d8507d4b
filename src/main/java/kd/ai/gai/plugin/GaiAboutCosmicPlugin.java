/*
 * Fills the about form before binding. The version field gets the version that
 * IndustryVersionService reports for the given keys, with a V prefix (3.0 becomes V3.0), and the
 * description field gets a localized product text.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dbversion.IndustryVersionService;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiAboutCosmicPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String version = IndustryVersionService.getVersion("cosmic_ai", "kingdee").getVersion();
        this.getModel().setValue("version", String.format("V%s", version));
        this.getModel().setValue("description", ResManager.loadKDString("示例公司全新的AI管理助手，它具备感知、记忆、思考、行动四大能力，赋能企业管理从营销、研发、到财务、人力的方方面面，从管理者、到专员、到普通员工，让示例公司的每一个用户都有一个超级智能的AI管理助手。",
                "GaiAboutCosmicPlugin_1", "ai-gai-plugin", new Object[0]));
    }
}
