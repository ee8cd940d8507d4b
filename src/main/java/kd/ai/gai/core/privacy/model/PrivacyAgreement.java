/*
 * An immutable pair of agreement content and version. Both values are set once in the constructor
 * and only read afterwards.
 */
package kd.ai.gai.core.privacy.model;

/**
 * 一份协议：HTML 内容与版本号。
 */
public class PrivacyAgreement {
    private final String content;
    private final String version;

    public PrivacyAgreement(String content, String version) {
        this.content = content;
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public String getVersion() {
        return version;
    }
}
