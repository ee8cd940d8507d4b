/*
 * Lists the button slots on a navigation card; each name, in lower case, is the key of a control.
 */
package kd.ai.gai.plugin.card;

/**
 * 导航卡片上的按钮：第一个、第二个。
 */
public enum NavigationButtonKey {
    BUTTONAP_ONE, BUTTONAP_TWO
}
