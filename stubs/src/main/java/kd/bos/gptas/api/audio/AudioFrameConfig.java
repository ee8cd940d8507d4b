// Host platform stand-in (GPT service): one frame sent to a speech model: its template, its type,
// whether it carries audio and how the audio is encoded.
package kd.bos.gptas.api.audio;

public class AudioFrameConfig {
    private AudioEncoding audioEncoding;
    private boolean includeAudio;
    private FrameConfigType type;
    private Object template;

    public enum AudioEncoding {
        base64
    }

    public enum FrameConfigType {
        json
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioEncoding getAudioEncoding() {
        return audioEncoding;
    }

    public boolean isIncludeAudio() {
        return includeAudio;
    }

    public FrameConfigType getType() {
        return type;
    }

    public Object getTemplate() {
        return template;
    }

    public static class Builder {
        private final AudioFrameConfig config = new AudioFrameConfig();

        public Builder audioEncoding(AudioEncoding audioEncoding) {
            config.audioEncoding = audioEncoding;
            return this;
        }

        public Builder includeAudio(boolean includeAudio) {
            config.includeAudio = includeAudio;
            return this;
        }

        public Builder type(FrameConfigType type) {
            config.type = type;
            return this;
        }

        public Builder template(Object template) {
            config.template = template;
            return this;
        }

        public AudioFrameConfig build() {
            return config;
        }
    }
}
