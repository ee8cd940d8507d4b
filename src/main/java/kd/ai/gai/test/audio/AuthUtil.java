/*
 * Turns a service URL, key and secret into a signed URL. It formats the current GMT time and signs
 * a three-line text of host, date and GET request line with HMAC-SHA256. Key, algorithm, header
 * list and signature are then wrapped into a Base64 authorization string, which is appended with
 * the date and host as query parameters.
 */
package kd.ai.gai.test.audio;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 语音服务的鉴权：用 HMAC-SHA256 对 host、date 和请求行签名，签名和日期、host 作为参数拼到服务地址上。
 */
public class AuthUtil {

    public static String assembleAuthUrl(String hostUrl, String apiKey, String apiSecret) {
        URI uri = URI.create(hostUrl);
        // The US locale keeps day and month names in English whatever the default locale is, and
        // the fixed GMT zone keeps the text independent of the server's zone.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // Only the path goes into the request line, so no query is signed. hostUrl must carry no
        // query of its own, since ? is appended to it below.
        String signatureOrigin = "host: " + uri.getHost() + "\n"
                + "date: " + date + "\n"
                + "GET " + uri.getPath() + " HTTP/1.1";
        try {
            // A checked failure from the Mac or the URL encoder is rethrown unchecked as
            // IllegalStateException, so callers need no throws clause.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(signatureOrigin.getBytes(StandardCharsets.UTF_8)));
            String authorizationOrigin = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                    apiKey, "hmac-sha256", "host date request-line", signature);
            String authorization = Base64.getEncoder().encodeToString(authorizationOrigin.getBytes(StandardCharsets.UTF_8));
            // URLEncoder turns the spaces, commas and colons in the date into +, %2C and %3A. In
            // the Base64 values it turns + / = into %2B, %2F and %3D.
            return hostUrl + "?authorization=" + URLEncoder.encode(authorization, "UTF-8")
                    + "&date=" + URLEncoder.encode(date, "UTF-8")
                    + "&host=" + URLEncoder.encode(uri.getHost(), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
