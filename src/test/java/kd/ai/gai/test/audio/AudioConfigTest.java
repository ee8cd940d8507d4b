/*
 * Seeds a speech model service whose config class is the test's audio config service, opens an
 * assistant, starts a chat and asks it for that model's voice-input configuration, then checks the
 * frames and the signed websocket URL. The signature is recomputed from the date carried in the
 * URL, so the check holds whatever time the host signs with. A parameter record added afterwards
 * changes the business settings the next request returns.
 */
package kd.ai.gai.test.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The chat's voice input: the host builds the speech model's configuration through its IAudioConfigService. */
class AudioConfigTest {
    private final Host host = new Host();

    /**
     * Returns the first capture group of the first match and fails the test, printing the text,
     * when nothing matches.
     */
    private static String group(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    @Test
    void voiceInputGetsASignedUrlAndTheFrames() throws Exception {
        // The data command's output carries the new record's id after a hash; that id is the audio
        // model id sent to the chat.
        String id = group("#(\\d+)", host.run("data aicc_service number=xf name=听写 configclass=kd.ai.gai.test.audio.AudioConfigExtServiceImpl "
                + "entryentity=[{\"modelurl\":\"wss://localhost/v2/iat\",\"clientid\":\"app1\",\"secretkey\":\"key1\",\"usersecretkey\":\"sec1\"}]"));
        host.run("data gai_gpt_assistant_config number=a1 name=助手 picture=x.png type=B");
        host.run("open gai_gpt_assistant_config type=list listform=gai_list_tool");
        host.run("link name 0");
        host.run("event gpt_gai newChat {}");
        String out = host.run("event gpt_gai openAudio {\"audioModelId\":\"" + id + "\",\"timestamp\":\"1\"}");
        // The openAudio reply echoes an audioModelId, and the configuration request uses that
        // echoed value.
        String modelId = group("\"type\":\"openAudio\",\"data\":\\{\"audioModelId\":\"(\\d+)\"", out);
        out = host.run("event gpt_gai audioConfig {\"audioModelId\":\"" + modelId + "\"}");
        // The first frame carries clientid as app_id, an empty audio string with status 0 and the
        // default business settings; keys are printed in alphabetical order, which these contains
        // checks rely on.
        assertTrue(out.contains("\"first\":{\"audioEncoding\":\"base64\",\"includeAudio\":false,\"template\":{\"common\":{\"app_id\":\"app1\"},")
                && out.contains("\"data\":{\"audio\":\"\",\"encoding\":\"raw\",\"format\":\"audio/L16;rate=16000\",\"status\":0}")
                && out.contains("\"business\":{\"accent\":\"mandarin\",\"domain\":\"iat\",\"language\":\"zh_cn\",\"vad_eos\":5000}"), out);
        assertTrue(out.contains("\"last\":{\"audioEncoding\":\"base64\",\"includeAudio\":true,\"template\":{\"data\":{\"audio\":\"{{AUDIO}}\""), out);
        assertTrue(out.contains("\"returnValue\":{\"arrayMode\":\"last\",\"finishFlag\":{\"status\":2},\"parentNodeName\":\"cw\",\"targetFieldName\":\"w\"}"), out);

        // The URL carries the key and an HMAC-SHA256 signature of host, date and request line under the secret.
        String url = group("\"url\":\"(wss://localhost/v2/iat\\?[^\"]+)\"", out);
        // date and authorization are URL-encoded query values, so each is decoded first;
        // authorization then is Base64 of the header string.
        String date = URLDecoder.decode(group("&date=([^&]+)", url), "UTF-8");
        String auth = new String(Base64.getDecoder().decode(URLDecoder.decode(group("authorization=([^&]+)", url), "UTF-8")), StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the setting's usersecretkey, while api_key in the header carries its
        // secretkey.
        mac.init(new SecretKeySpec("sec1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(("host: localhost\ndate: " + date + "\nGET /v2/iat HTTP/1.1").getBytes(StandardCharsets.UTF_8)));
        assertEquals("api_key=\"key1\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"" + signature + "\"", auth);
        assertTrue(url.endsWith("&host=localhost"), url);

        // The app parameter's business settings stand in for the defaults.
        host.run("data gai_param_config number=xunfei_audio_config value={\"language\":\"en_us\",\"domain\":\"iat\",\"accent\":\"mandarin\",\"vad_eos\":3000}");
        out = host.run("event gpt_gai audioConfig {\"audioModelId\":\"" + modelId + "\"}");
        // en_us and vad_eos 3000 replace zh_cn and 5000; domain and accent keep the same values.
        assertTrue(out.contains("\"business\":{\"accent\":\"mandarin\",\"domain\":\"iat\",\"language\":\"en_us\",\"vad_eos\":3000}"), out);
    }
}
