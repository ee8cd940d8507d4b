// Host platform stand-in (GPT service): an extension that builds a speech model's configuration for
// the chat's voice input from the model's settings (the host calls it, see CustomControl).
package kd.bos.gptas.api.audio;

import java.util.Map;

public interface IAudioConfigService {
    AudioModelConfig buildConfig(Map<String, Object> param);
}
