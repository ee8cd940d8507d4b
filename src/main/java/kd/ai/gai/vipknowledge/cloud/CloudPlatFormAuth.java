/*
 * Links the current request's user to a cloud account through the CloudPlatformClient
 * implementation, and builds signed request headers. Both user methods read the user id from
 * RequestContext, so they must run inside a request.
 */
package kd.ai.gai.vipknowledge.cloud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.flow.script.encoding.EncryptUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * 云平台认证：当前用户是否绑定了云账号，以用户身份换取访问目标服务的授权码，以及请求头的签名。
 */
public class CloudPlatFormAuth {
    public static boolean hasCloudUserRelation() {
        return CloudPlatformClient.get().isBound(RequestContext.get().getCurrUserId());
    }

    /**
     * 当前用户访问目标服务（target）的授权码：成功时数据是 {"code": 授权码}。traceId 标识这次请求。
     */
    public static CloudPlatformResult identity2codeByCloudPlatform(String target, String traceId) {
        // A null code means the user has no bound account. The result then carries a localized
        // message and no data.
        String code = CloudPlatformClient.get().authCode(target, RequestContext.get().getCurrUserId());
        if (code == null) {
            return new CloudPlatformResult(false, ResManager.loadKDString("云账号认证失败，请重新绑定云账号。", "CloudPlatFormAuth_0", "ai-gai-core"), null);
        }
        // On success the data holds both code and traceId and is passed on as a JSON string.
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("traceId", traceId);
        return new CloudPlatformResult(true, null, data.toJSONString());
    }

    /**
     * 请求头：应用（配置 appKey）、时间戳与签名。签名是按键排序的参数 "k=v&…"、时间戳与应用密钥（配置 appSecret）
     * 连起来的 SHA-256（十六进制）。
     */
    public static Map<String, String> getHeader(JSONObject appConfig, TreeMap<String, String> params) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A TreeMap iterates its keys in ascending order, so the signed text is the same however
        // params was filled.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            text.append(param.getKey()).append('=').append(param.getValue()).append('&');
        }
        // For params {a=1, b=2} and timestamp 1000, the signed text is a=1&b=2&timestamp=1000
        // followed directly by the secret, with no separator in between.
        text.append("timestamp=").append(timestamp).append(appConfig.getString("appSecret"));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("appKey", appConfig.getString("appKey"));
        headers.put("timestamp", timestamp);
        // The timestamp is read once, so the header value matches the value that was signed.
        headers.put("sign", EncryptUtil.encrypt(text.toString(), "SHA-256"));
        return headers;
    }
}
