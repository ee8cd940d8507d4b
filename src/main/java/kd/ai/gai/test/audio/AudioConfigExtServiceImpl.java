/*
 * Builds the model configuration for streaming speech recognition: a signed URL, three JSON frame
 * templates, a recorder size, and rules for extracting recognized words from replies. The first
 * frame carries the common and business settings with no audio. The stream and last frames carry
 * only a data section whose audio is base64-encoded into the {{AUDIO}} placeholder. The data
 * status values 0, 1 and 2 mark the first, middle and last frame.
 */
package kd.ai.gai.test.audio;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.bos.gptas.api.audio.AudioConfigBody;
import kd.bos.gptas.api.audio.AudioFrameConfig;
import kd.bos.gptas.api.audio.AudioModelConfig;
import kd.bos.gptas.api.audio.AudioRecorder;
import kd.bos.gptas.api.audio.AudioReturnValue;
import kd.bos.gptas.api.audio.IAudioConfigService;

import org.apache.commons.lang3.StringUtils;

public class AudioConfigExtServiceImpl implements IAudioConfigService {

    @Override
    public AudioModelConfig buildConfig(Map<String, Object> param) {
        // The key named "secretkey" feeds appKey and "usersecretkey" feeds secret, and both are
        // used only to sign the URL.
        String clientId = (String) param.get("clientid");
        String appKey = (String) param.get("secretkey");
        String modelUrl = (String) param.get("modelurl");
        String secret = (String) param.get("usersecretkey");

        AudioConfigBody audioConfigBody = new AudioConfigBody();

        XfAudioConfig.Common common = new XfAudioConfig.Common(clientId);
        //业务配置
        XfAudioConfig.Business business = null;

        // 业务配置优先从应用参数加载，未配置时使用默认值
        String config = N2aParamConfig.getAppConfig("xunfei_audio_config");
        // A non-empty app parameter must be JSON matching the Business fields; when it is null or
        // empty, the defaults zh_cn, iat, mandarin and 5000 apply.
        if(StringUtils.isNotEmpty(config)){
            business = JSON.parseObject(config,XfAudioConfig.Business.class);
        }else{
            business = new XfAudioConfig.Business("zh_cn", "iat", "mandarin", 5000);
        }
        // The first frame's audio field is empty because its config sets includeAudio to false.
        XfAudioConfig.Data first = new XfAudioConfig.Data(0, "audio/L16;rate=16000", "raw", "");
        XfAudioConfig.Data stream = new XfAudioConfig.Data(1, "audio/L16;rate=16000", "raw", "{{AUDIO}}");
        XfAudioConfig.Data last = new XfAudioConfig.Data(2, "audio/L16;rate=16000", "raw", "{{AUDIO}}");


        HashMap<String, Object> firstMap = new HashMap<>(4);
        firstMap.put("common", common);
        firstMap.put("business", business);
        firstMap.put("data", first);
        AudioFrameConfig firstConfig = AudioFrameConfig.builder()
                .audioEncoding(AudioFrameConfig.AudioEncoding.base64)
                .includeAudio(false)
                .type(AudioFrameConfig.FrameConfigType.json)
                .template(firstMap)
                .build();


        HashMap<String, Object> streamMap = new HashMap<>(4);
        streamMap.put("data", stream);
        AudioFrameConfig streamConfig = AudioFrameConfig.builder()
                .audioEncoding(AudioFrameConfig.AudioEncoding.base64)
                .includeAudio(true)
                .type(AudioFrameConfig.FrameConfigType.json)
                .template(streamMap)
                .build();


        HashMap<String, Object> lastMap = new HashMap<>(4);
        lastMap.put("data", last);
        AudioFrameConfig lastConfig = AudioFrameConfig.builder()
                .audioEncoding(AudioFrameConfig.AudioEncoding.base64)
                .includeAudio(true)
                .type(AudioFrameConfig.FrameConfigType.json)
                .template(lastMap)
                .build();


        // The URL is signed once here, so every frame of a session shares the same authenticated
        // address.
        String url = AuthUtil.assembleAuthUrl(modelUrl, appKey, secret);


        audioConfigBody.setFirst(firstConfig);
        audioConfigBody.setStream(streamConfig);
        audioConfigBody.setLast(lastConfig);


        // The recorder reads audio in size1024 chunks, and each chunk fills one stream frame.
        AudioRecorder audioRecorder = new AudioRecorder(AudioRecorder.Recorder.size1024);

        // 音频返回模板实例化
        AudioReturnValue audioReturnValue = new AudioReturnValue();
        // Recognized text is read from the w fields under the cw nodes in array mode last.
        audioReturnValue.setParentNodeName("cw");
        audioReturnValue.setTargetFieldName("w");
        audioReturnValue.setArrayMode(AudioReturnValue.ArrayModeEnum.last);

        // A reply with status 2 ends recognition, matching the status of the last data frame.
        HashMap<String, Object> end = new HashMap<>(2);
        end.put("status",2);
        audioReturnValue.setFinishFlag(end);

        return AudioModelConfig.builder()
                .url(url)
                .body(audioConfigBody)
                .recorder(audioRecorder)
                .returnValue(audioReturnValue)
                .build();
    }
}
