/*
 * Flattens an operation result into one newline-separated text for display.
 */
package kd.ai.gai.core.util;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果的提示文本。
 */
public class OperationResultUtil {
    /**
     * 结果的消息和各条错误或校验信息，逐行。
     */
    public static String getOperationResultMessage(OperationResult result) {
        // Each error or validation message goes on its own line, and the newline is skipped while
        // the text is still empty: a null summary with infos "A" and "B" gives "A\nB", and summary
        // "Failed" gives "Failed\nA\nB".
        StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage());
        }
        return sb.toString();
    }
}
