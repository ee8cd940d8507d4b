/*
 * Implements a single recognition action, "bill_ocr". It reads the image at params "file_path"
 * from the image file service into memory and hands the bytes to the OcrClient registered with
 * ServiceLoader. It returns that client's field-name-to-value map unchanged.
 */
package kd.ai.gai.core.engine.sys.action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.gpt.IGPTAction;

/**
 * 识别动作：单据识别（"bill_ocr"）识别图片文件服务中 file_path 的图片，给出识别出的字段（字段名 -> 值）。
 */
public class Ocr implements IGPTAction {
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // Any other action name fails at once, before any file is opened.
        if (!"bill_ocr".equals(action)) {
            throw new IllegalArgumentException(ResManager.loadKDString("不支持的识别动作：%s", "Ocr_0", "ai-gai-core", action));
        }
        // Try-with-resources closes the stream on every path, including the exceptions thrown
        // below.
        try (InputStream in = FileServiceFactory.getImageFileService().getInputStream(params.get("file_path"))) {
            // A null stream means the path did not resolve; this is reported with the path in the
            // message.
            if (in == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("图片不存在：%s", "Ocr_1", "ai-gai-core", params.get("file_path")));
            }
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream; the whole image is
            // held in memory.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                image.write(buffer, 0, n);
            }
            // A client is looked up again on each call rather than cached.
            return OcrClient.get().recognizeBill(image.toByteArray());
        } catch (IOException e) {
            // Read failures are rethrown unchecked with the IOException as cause.
            throw new IllegalStateException(e);
        }
    }
}
