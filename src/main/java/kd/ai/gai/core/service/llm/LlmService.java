package kd.ai.gai.core.service.llm;

import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模型服务的使用：记录使用模型服务的来源（gai_aicc_source）。
 */
public class LlmService {
    public static void addAiccSourceColumn(SourceCodeEnum source, Object sourceId, String sourceNumber) {
        QFilter[] filters = new QFilter[]{new QFilter("sourcecode", "=", source.getCode()), new QFilter("sourceid", "=", sourceId)};
        if (!QueryServiceHelper.exists("gai_aicc_source", filters)) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_aicc_source");
            row.set("sourcecode", source.getCode());
            row.set("sourceid", sourceId);
            row.set("sourcenumber", sourceNumber);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
