/*
 * Refuses deletion of preset task flow templates: ispreset is requested in onPreparePropertys, and
 * the validator attaches a localized message to each template whose flag is true.
 */
package kd.ai.gai.plugin.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class GaiProcessTemplateDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes ispreset available on the templates the validator inspects.
        e.getFieldKeys().add("ispreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GaiProcessTemplateDeleteValidator());
    }

    private static class GaiProcessTemplateDeleteValidator extends AbstractValidator {
        /**
         * 系统名称
         */
        private static final String SYSTEM = "ai-gai-plugin";

        @Override
        public void validate() {
            // An empty or missing batch leaves nothing to check.
            if(dataEntities == null || dataEntities.length == 0) {
                return;
            }
            for(ExtendedDataEntity dataEntity: dataEntities) {
                DynamicObject process = dataEntity.getDataEntity();
                Object isPreset = process.get("ispreset");
                // A null or false flag lets the template be deleted.
                if(Boolean.TRUE.equals(isPreset)) {
                    addMessage(dataEntity, ResManager.loadKDString("预置任务流模板不允许删除。",
                            "GaiProcessTemplateDeleteOpPlugin_0", SYSTEM, new  Object[0]));
                }
            }
        }
    }
}
