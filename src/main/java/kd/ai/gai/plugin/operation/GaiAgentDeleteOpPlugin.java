/*
 * Blocks deletion of preset agents: onPreparePropertys asks for the ispreset field to be loaded,
 * onAddValidators registers the validator, and the validator then attaches a refusal message to
 * every row whose flag is true.
 */
package kd.ai.gai.plugin.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class GaiAgentDeleteOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * 系统名称
     */
    private static final String SYSTEM = "ai-gai-plugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Listed so that the agent objects handed to the validator carry ispreset.
        e.getFieldKeys().add("ispreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GaiAgentDeleteValidator());
    }

    private static class GaiAgentDeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            if(dataEntities == null || dataEntities.length == 0) {
                return;
            }
            for(ExtendedDataEntity dataEntity: dataEntities) {
                DynamicObject agent = dataEntity.getDataEntity();
                Object isPreset = agent.get("ispreset");
                // Only a Boolean TRUE blocks; false, null or a non-Boolean value lets the row
                // through.
                if(Boolean.TRUE.equals(isPreset)) {
                    addMessage(dataEntity, ResManager.loadKDString("预置智能体不允许删除。",
                            "GaiAgentDeleteOpPlugin_0", SYSTEM, new  Object[0]));
                }
            }
        }
    }
}
