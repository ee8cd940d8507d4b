/*
 * Collects what a card list shows. Both collections are final and created up front, so listeners
 * add toolbar items and radio buttons to the returned objects in place.
 */
package kd.ai.gai.plugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.plugin.control.RadioButtonGroup;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * 卡片列表的配置：工具栏按钮和筛选单选按钮组。
 */
public class CardListConfig {
    private final List<BarItemAp> barItems = new ArrayList<>();
    private final RadioButtonGroup filterRadioButtonGroup = new RadioButtonGroup();

    public List<BarItemAp> getBarItems() {
        return barItems;
    }

    public RadioButtonGroup getFilterRadioButtonGroup() {
        return filterRadioButtonGroup;
    }
}
