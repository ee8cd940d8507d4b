package kd.ai.gai.core.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模型服务配置（aicc_service）。
 */
public class AiccService {
    /** 已配置且启用的模型服务编码。 */
    public static List<String> getAiccInstanceList() {
        return QueryServiceHelper.query("aicc_service", "number", new QFilter[]{new QFilter("enable", "=", "1")})
                .stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }
}
