/*
 * Maps each notification kind to the method name carried in the request, e.g.
 * SHOW_ERROR_NOTIFICATION to showErrorNotification.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 对话请求页面显示的提示：id 是请求中的 method。
 */
public enum TipsTypeEnum {
    SHOW_TIP_NOTIFICATION("showTipNotification"),
    SHOW_SUCCESS_NOTIFICATION("showSuccessNotification"),
    SHOW_ERROR_NOTIFICATION("showErrorNotification");

    private final String id;

    TipsTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
