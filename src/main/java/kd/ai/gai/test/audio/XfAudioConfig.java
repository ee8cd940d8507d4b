/*
 * Holds the three parts of a dictation request frame as beans for fastjson to serialise: common
 * settings with the app id, business settings, and one audio data chunk. JSONField maps appId and
 * vadEos to the keys app_id and vad_eos; every other field is written under its own name.
 */
package kd.ai.gai.test.audio;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 语音听写服务的帧内容：公共参数（应用 id）、业务参数（语种、领域、口音、静音断句时长）和音频数据（状态、格式、编码、音频）。
 */
public class XfAudioConfig {

    /**
     * Immutable: the app id is set once through the constructor and read through its getter when
     * the object is serialised.
     */
    public static class Common {
        @JSONField(name = "app_id")
        private String appId;

        public Common(String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }
    }

    /**
     * The only part that can be changed after construction, with a no-argument constructor and
     * setters so values can be filled in one at a time. vadEos is an Integer so it can stay unset,
     * and fastjson leaves null fields out of its output by default.
     */
    public static class Business {
        private String language;
        private String domain;
        private String accent;
        @JSONField(name = "vad_eos")
        private Integer vadEos;

        public Business() {
        }

        public Business(String language, String domain, String accent, Integer vadEos) {
            this.language = language;
            this.domain = domain;
            this.accent = accent;
            this.vadEos = vadEos;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getAccent() {
            return accent;
        }

        public void setAccent(String accent) {
            this.accent = accent;
        }

        public Integer getVadEos() {
            return vadEos;
        }

        public void setVadEos(Integer vadEos) {
            this.vadEos = vadEos;
        }
    }

    /**
     * Has no setters, so a new instance is needed for every different status or audio chunk.
     */
    public static class Data {
        /**
         * status is a primitive int, so it is always written, including the value 0.
         */
        private int status;
        private String format;
        private String encoding;
        private String audio;

        public Data(int status, String format, String encoding, String audio) {
            this.status = status;
            this.format = format;
            this.encoding = encoding;
            this.audio = audio;
        }

        public int getStatus() {
            return status;
        }

        public String getFormat() {
            return format;
        }

        public String getEncoding() {
            return encoding;
        }

        public String getAudio() {
            return audio;
        }
    }
}
