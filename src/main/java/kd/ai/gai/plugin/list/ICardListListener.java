/*
 * Callbacks for filling a card list's config and for turning a checked radio button into list
 * filters.
 */
package kd.ai.gai.plugin.list;

/**
 * 卡片列表的监听：初始化卡片配置，按选中的单选按钮过滤（卡片列表插件 GaiToolCardListPlugin 调用）。
 */
public interface ICardListListener {

    void onInitCardListConfig(CardListConfig config);

    void onRadioButtonCheckFilter(RadioButtonFilterEvent event);
}
