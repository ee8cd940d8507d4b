/*
 * Converts request fields between their transport form and plain text. Each decode overload
 * gunzips its named string fields in place as UTF-8, and encode serializes any object to JSON and
 * gzips it. A failure in either direction is rethrown as a KDException with a gai.i18n error code.
 */
package kd.ai.gai.plugin.i18n.objects;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.inte.service.utils.GzipUtils;
import kd.bos.util.StringUtils;

public class EncoderUtils {
    /**
     * Only appId is decoded; tlangs is left as received.
     */
    public static void decode(QueryRequest request) {
        request.setAppId(decodeString(request.getAppId()));
    }

    public static void decode(ExtractRequest request) {
        request.setFilename(decodeString(request.getFilename()));
        request.setUnique(decodeString(request.getUnique()));
    }

    /**
     * The decoded localeData text is parsed as a JSON array, and setLocaleObjects requires each of
     * its elements to be a map.
     */
    public static void decode(ApplyRequest request) {
        request.setFilename(decodeString(request.getFilename()));
        request.setUnique(decodeString(request.getUnique()));
        request.setLocaleObjects(JSON.parseArray(decodeString(request.getLocaleData())));
    }

    public static void decode(BuildRequest request) {
        request.setFilename(decodeString(request.getFilename()));
        request.setUnique(decodeString(request.getUnique()));
    }


    /**
     * Null or empty input yields null instead of reaching the decompressor. Each decode overwrites
     * the field, so a second run would feed already decoded text back in.
     */
    private static String decodeString(String content) {
        try {
            if (StringUtils.isEmpty(content)) {
                return null;
            }
            return GzipUtils.uncompress(content, "utf-8");
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("gai.i18n.error.decode", "decode error"));
        }
    }

    private static String encodeString(String content) {
        try {
            return GzipUtils.compress(content, "utf-8");
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("gai.i18n.error.encode", "encode error"));
        }
    }

    private static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static String encode(Object ret) {
        return encodeString(toJson(ret));
    }
}
