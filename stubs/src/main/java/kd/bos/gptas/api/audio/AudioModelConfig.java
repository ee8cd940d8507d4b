// Host platform stand-in (GPT service): a speech model's configuration handed to the voice input:
// the (signed) URL, the frames, the recorder and how the recognised text is read.
package kd.bos.gptas.api.audio;

public class AudioModelConfig {
    private String url;
    private AudioConfigBody body;
    private AudioRecorder recorder;
    private AudioReturnValue returnValue;

    public static Builder builder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    public AudioConfigBody getBody() {
        return body;
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }

    public AudioReturnValue getReturnValue() {
        return returnValue;
    }

    public static class Builder {
        private final AudioModelConfig config = new AudioModelConfig();

        public Builder url(String url) {
            config.url = url;
            return this;
        }

        public Builder body(AudioConfigBody body) {
            config.body = body;
            return this;
        }

        public Builder recorder(AudioRecorder recorder) {
            config.recorder = recorder;
            return this;
        }

        public Builder returnValue(AudioReturnValue returnValue) {
            config.returnValue = returnValue;
            return this;
        }

        public AudioModelConfig build() {
            return config;
        }
    }
}
