package kd.ai.gai.plugin.operation;

import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 机审服务启用时，如果已有机审服务已启用，则取消启用
 */
public class GaiThirdCheckServiceEnableOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Cancels if this operation holds more than one record or any service record already has enable = YES,
     * so at most one is enabled at a time.
     * The filter covers every record, including those in this operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if(e.getDataEntities().length > 1 || QueryServiceHelper.exists("gai_thirdcheck_service",
                new QFilter[]{
                        new QFilter("enable", "=", EnableEnum.YES.getKeyStr())})) {
            e.setCancelMessage(ResManager.loadKDString("已有启用的机审服务，不能再启用别的机审服务。",
                    "GaiThirdCheckServiceEnableOpPlugin_15173830", "ai-gai-plugin", new Object[0]));
            e.setCancel(true);
        }
    }
}
