package kd.ai.gai.core.code;

/**
 * 平台的错误码。
 */
public enum GaiErrorCode {
    REPO_DEL_ERR("gai.repo.delete.error");

    private final String code;

    GaiErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
