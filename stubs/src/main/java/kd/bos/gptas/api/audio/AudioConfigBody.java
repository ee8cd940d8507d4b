// Host platform stand-in (GPT service): the first, middle and last frames sent to a speech model.
package kd.bos.gptas.api.audio;

public class AudioConfigBody {
    private AudioFrameConfig first;
    private AudioFrameConfig stream;
    private AudioFrameConfig last;

    public AudioFrameConfig getFirst() {
        return first;
    }

    public void setFirst(AudioFrameConfig first) {
        this.first = first;
    }

    public AudioFrameConfig getStream() {
        return stream;
    }

    public void setStream(AudioFrameConfig stream) {
        this.stream = stream;
    }

    public AudioFrameConfig getLast() {
        return last;
    }

    public void setLast(AudioFrameConfig last) {
        this.last = last;
    }
}
