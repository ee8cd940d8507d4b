/*
 * One operation that a navigation button runs against the form view it was clicked in.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.form.IFormView;

/**
 * 导航卡片或按钮点击后的动作。
 */
public interface NavigationAction {
    void operate(IFormView view);
}
