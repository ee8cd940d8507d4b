package kd.ai.gai.core.service.tool;

import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.flow.misc.Pair;

/**
 * 工具及其接口的读取。
 */
public interface ToolProvider {
    /**
     * 工具 toolId 的定义与其接口 operationId；工具或接口不存在时抛出 KDBizException。
     */
    Pair<ToolDefinition, ToolOperation> getToolOperation(Long toolId, String operationId);
}
