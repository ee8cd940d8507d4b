// Host platform stand-in (GPT service): the voice input's recorder (its chunk size).
package kd.bos.gptas.api.audio;

public class AudioRecorder {
    private final Recorder recorder;

    public enum Recorder {
        size1024
    }

    public AudioRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    public Recorder getRecorder() {
        return recorder;
    }
}
