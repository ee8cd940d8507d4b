package kd.ai.gai.mservice;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.FileService;

/**
 * 对话服务（GaiService）。
 */
public class GaiServiceImpl {
    /**
     * 保存对话中产生的文件（{name, fileType, fileSize, fileUrl}）到文件（gai_file），把保存后的文件推送到该会话。
     */
    public void saveFile(String chatSessionId, String fileJson) {
        FileInfo fileInfo = FileService.save(JSON.parseObject(fileJson, FileInfo.class));
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            PushMsgService.pushResult(context, ResultActionType.saveFileResult.name(), fileInfo);
        }
    }
}
