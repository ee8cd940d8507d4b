/*
 * An audio configuration service whose buildConfig ignores its parameters and always returns null.
 */
package kd.ai.gai.test.audio.huoshan;

import java.util.Map;

import kd.bos.gptas.api.audio.AudioModelConfig;
import kd.bos.gptas.api.audio.IAudioConfigService;

public class HuoShanConfigExtServiceImpl implements IAudioConfigService {
    @Override
    public AudioModelConfig buildConfig(Map<String, Object> param) {

        return null;
    }
}
