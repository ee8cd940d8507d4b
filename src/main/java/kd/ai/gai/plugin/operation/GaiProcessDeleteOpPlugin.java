/*
 * Guards and cleans up task flow deletion. The validator flags each flow whose ispreset is true,
 * using the field that onPreparePropertys asks to load. beginOperationTransaction passes the
 * primary keys of the entities in the transaction to ProcessService.deleteProcessRefOperation in
 * one call.
 */
package kd.ai.gai.plugin.operation;

import java.util.Arrays;

import kd.ai.gai.core.service.ProcessService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class GaiProcessDeleteOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Resource project name for the localized refusal message.
     */
    private static final String SYSTEM = "ai-gai-plugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ispreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new GaiProcessDeleteValidator());
    }

    /**
     * The flows that passed the validators are deleted: their custom operations and references go
     * with them; a refused flow keeps its own.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The pk values are collected in entity order into a plain Object[]; an empty batch still
        // makes the call, with an empty array.
        ProcessService.deleteProcessRefOperation(Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue).toArray());
    }

    private static class GaiProcessDeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            if(dataEntities == null || dataEntities.length == 0) {
                return;
            }
            for(ExtendedDataEntity dataEntity: dataEntities) {
                DynamicObject process = dataEntity.getDataEntity();
                Object isPreset = process.get("ispreset");
                // Boolean.TRUE.equals keeps a null or false flag from blocking the deletion.
                if(Boolean.TRUE.equals(isPreset)) {
                    addMessage(dataEntity, ResManager.loadKDString("预置任务流不允许删除。",
                                    "GaiProcessDeleteOpPlugin_0", SYSTEM, new  Object[0]));
                }
            }
        }
    }
}
