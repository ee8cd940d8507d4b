package kd.ai.gai.plugin.agent.tool.list;

import kd.ai.gai.plugin.list.RadioButtonFilterEvent;

/**
 * 工具卡片列表的监听：初始化卡片配置、按选中按钮过滤、清除选中
 */
public interface IToolCardListListener {

    void onInitCardListConfig(ToolCardListConfig config);

    void onRadioButtonCheckFilter(RadioButtonFilterEvent event);

    void onClearCheckButton();
}
