/*
 * Prefills a new prompt template group with an organization and no parent.
 */
package kd.ai.gai.plugin.prompt;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PromptTemplateGroupFormPlugin extends AbstractFormPlugin {

    private static final String USE_ORG = "createOrg";
    private static final String PROP_ORG = "org";
    private static final String PARENT = "parent";

    @Override
    public void afterCreateNewData(EventObject e) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        long useOrgId = RequestContext.get().getOrgId();
        String useOrg = parentView.getPageCache().get(USE_ORG);
        // The org defaults to the request's organization; a non-blank createOrg in the opening
        // page's cache overrides it and must parse as a long. Setting parent to null leaves the
        // new group without a parent.
        if (StringUtils.isNotBlank(useOrg)) {
            useOrgId = Long.parseLong(useOrg);
        }
        this.getModel().setValue(PROP_ORG, useOrgId);
        this.getModel().setValue(PARENT, null);
    }
}
