/*
 * Builds the home page navigation cards from NavigationCardData and wires up their two buttons. On
 * new data it creates one entry row per card and copies the name, the description and each
 * button's label into the row. After binding, a button is shown only on cards that have an action
 * for it. On a click it looks the card up again by name and runs that card's action against this
 * view.
 */
package kd.ai.gai.plugin.card;

import java.util.EventObject;
import java.util.List;

import kd.ai.gai.plugin.card.action.NavigationAction;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 首页导航卡片：卡片分录（entryentity）每行一张卡片，显示名称、简介和按钮名称；卡片上的按钮（buttonap_one、buttonap_two）
 * 执行所在卡片的按钮动作，卡片没有的按钮不显示。
 */
public class GaiCardNavigationPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (NavigationButtonKey key : NavigationButtonKey.values()) {
            // Only these two keys get listeners, so click only receives keys whose upper-case form
            // is a NavigationButtonKey name.
            this.addClickListeners(buttonKey(key));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<NavigationCardData> cards = NavigationCardData.getNavigationCardDataList();
        this.getModel().batchCreateNewEntryRow(ENTRY, cards.size());
        for (int row = 0; row < cards.size(); row++) {
            NavigationCardData card = cards.get(row);
            this.getModel().setValue("name", card.getName(), row);
            this.getModel().setValue("desc", card.getDesc(), row);
            for (NavigationButtonKey key : NavigationButtonKey.values()) {
                // Field names are built from the button key; for example, BUTTONAP_ONE becomes
                // "buttonap_one_name".
                this.getModel().setValue(buttonKey(key) + "_name", card.getButtonName(key), row);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry cardEntry = this.getControl(ENTRY);
        for (int row = 0; row < this.getModel().getEntryRowCount(ENTRY); row++) {
            // The card name stored in the row is the key used to look the card up again in
            // NavigationCardData.
            NavigationCardData card = NavigationCardData.getNavigationCardData((String) this.getModel().getValue("name", row));
            for (NavigationButtonKey key : NavigationButtonKey.values()) {
                cardEntry.setChildVisible(card.getButtonAction(key) != null, row, buttonKey(key));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The entry's current row decides which card's action runs.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY);
        NavigationCardData card = NavigationCardData.getNavigationCardData((String) this.getModel().getValue("name", row));
        NavigationAction action = card == null ? null : card.getButtonAction(NavigationButtonKey.valueOf(key.toUpperCase()));
        if (action != null) {
            action.operate(this.getView());
        }
    }

    private static String buttonKey(NavigationButtonKey key) {
        return key.name().toLowerCase();
    }
}
