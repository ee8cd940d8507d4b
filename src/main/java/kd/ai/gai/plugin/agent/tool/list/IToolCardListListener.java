/*
 * Callbacks a tool card list uses to set up its bar and radio-button filter and to react to filter
 * changes; of adapts a general card-list listener to these callbacks.
 */
package kd.ai.gai.plugin.agent.tool.list;

import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.ai.gai.plugin.list.CardListConfig;
import kd.ai.gai.plugin.list.ICardListListener;
import kd.ai.gai.plugin.list.RadioButtonFilterEvent;

/**
 * 工具卡片列表的监听：初始化卡片配置、按选中按钮过滤、清除选中
 */
public interface IToolCardListListener {

    void onInitCardListConfig(ToolCardListConfig config);

    void onRadioButtonCheckFilter(RadioButtonFilterEvent event);

    void onClearCheckButton();

    /**
     * 一般卡片列表的监听（如助手列表）由工具卡片列表插件驱动：它的配置转为工具卡片列表的配置。
     */
    static IToolCardListListener of(ICardListListener listener) {
        return new IToolCardListListener() {
            @Override
            public void onInitCardListConfig(ToolCardListConfig config) {
                // The general listener fills a fresh CardListConfig. Its bar items, buttons and
                // checked key are then copied into the tool config.
                CardListConfig cardListConfig = new CardListConfig();
                listener.onInitCardListConfig(cardListConfig);
                config.getBarItems().addAll(cardListConfig.getBarItems());
                for (RadioButtonAp button : cardListConfig.getFilterRadioButtonGroup().getButtonApList()) {
                    // Each button is rebuilt as a ToolRadioButtonAp with the same key, name and
                    // operation key.
                    config.getFilterRadioButtonGroup().addButton(new ToolRadioButtonAp(button.getKey(), button.getName(), button.getOperationKey()));
                }
                config.getFilterRadioButtonGroup().setCurrentCheckButtonKey(cardListConfig.getFilterRadioButtonGroup().getCurrentCheckButtonKey());
            }

            @Override
            public void onRadioButtonCheckFilter(RadioButtonFilterEvent event) {
                // Filter events pass straight through to the wrapped listener.
                listener.onRadioButtonCheckFilter(event);
            }

            @Override
            public void onClearCheckButton() {
            }
        };
    }
}
