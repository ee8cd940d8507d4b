/*
 * Interface for the OCR service; get() loads whichever implementation the host registers.
 */
package kd.ai.gai.core.engine.sys.action;

import java.util.Map;
import java.util.ServiceLoader;

/**
 * 识别（OCR）服务的客户端。实现由宿主提供（java.util.ServiceLoader 登记）。
 */
public interface OcrClient {
    static OcrClient get() {
        // Returns the first registered implementation, reloading on every call; with none
        // registered, next() throws NoSuchElementException.
        return ServiceLoader.load(OcrClient.class).iterator().next();
    }

    /** 单据图片上识别出的字段（字段名 -> 值）。 */
    Map<String, String> recognizeBill(byte[] image);
}
