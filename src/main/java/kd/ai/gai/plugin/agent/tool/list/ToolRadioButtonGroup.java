/*
 * Holds a list of tool radio buttons and the key of the checked one, and keeps each button's
 * checked flag in line with that key. Adding a button that is already checked makes it the current
 * one and unchecks the rest. updateControlMetadata then pushes each button's regenerated
 * definition to a view so the new styles show.
 */
package kd.ai.gai.plugin.agent.tool.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * 工具卡片列表的单选按钮组
 */
public class ToolRadioButtonGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * May match no button; setting a key that matches none leaves every button unchecked.
     */
    private String currentCheckButtonKey;

    private List<ToolRadioButtonAp> buttonApList;

    public String getCurrentCheckButtonKey() {
        return currentCheckButtonKey;
    }

    /**
     * 设置当前选中按钮，其余按钮取消选中
     */
    public void setCurrentCheckButtonKey(String currentCheckButtonKey) {
        this.currentCheckButtonKey = currentCheckButtonKey;
        for (ToolRadioButtonAp buttonAp : getButtonApList()) {
            // The key match is exact and case-sensitive, so with unique keys at most one button
            // ends up checked.
            buttonAp.setChecked(buttonAp.getKey().equals(currentCheckButtonKey));
        }
    }

    /**
     * 设置当前选中按钮，按钮组为给出的按钮
     */
    public void setCurrentCheckButtonKey(String currentCheckButtonKey, List<ToolRadioButtonAp> radioButtonApList) {
        // Records the key but changes only the flags of the list passed in; the group's own
        // buttons keep their previous flags.
        this.currentCheckButtonKey = currentCheckButtonKey;
        for (ToolRadioButtonAp buttonAp : radioButtonApList) {
            buttonAp.setChecked(buttonAp.getKey().equals(currentCheckButtonKey));
        }
    }

    public List<ToolRadioButtonAp> getButtonApList() {
        if (buttonApList == null) {
            // Created on first use, so buttons can be added without calling the setter first.
            buttonApList = new ArrayList<>(1);
        }
        return buttonApList;
    }

    public void setButtonApList(List<ToolRadioButtonAp> buttonApList) {
        this.buttonApList = buttonApList;
    }

    public void addButton(ToolRadioButtonAp buttonAp) {
        getButtonApList().add(buttonAp);
        // When several checked buttons are added in turn, the last one added wins and the earlier
        // ones are unchecked.
        if (buttonAp.isChecked()) {
            setCurrentCheckButtonKey(buttonAp.getKey());
        }
    }

    public void addButtons(List<ToolRadioButtonAp> buttonAps) {
        for (ToolRadioButtonAp buttonAp : buttonAps) {
            addButton(buttonAp);
        }
    }

    /**
     * 刷新按钮组中各按钮的定义
     */
    public void updateControlMetadata(IFormView view, ToolRadioButtonGroup radioButtonGroup) {
        // Iterates the group passed in as the argument, not this instance's own list.
        for (ToolRadioButtonAp radioButtonAp : radioButtonGroup.getButtonApList()) {
            view.updateControlMetadata(radioButtonAp.getKey(), radioButtonAp.createControl());
        }
    }
}
