/*
 * Keeps an ordered list of RadioButtonAp descriptors and the key of the checked one, and rewrites
 * every button's checked flag by comparing keys whenever that key is set or a checked button is
 * added. updateControlMetadata then pushes each button's createControl map to a form view under
 * the button's key, so the checked state should be settled before that call.
 */
package kd.ai.gai.plugin.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * @Description RadioButton组
 **/
public class RadioButtonGroup {

    // 默认选中的按钮标识
    private String currentCheckButtonKey;

    /**
     * Only getButtonApList touches this field, and it creates the list on first use, so other code
     * goes through the getter.
     */
    private List<RadioButtonAp> buttonApList;

    public String getCurrentCheckButtonKey() {
        return currentCheckButtonKey;
    }

    /**
     * 设置当前选中按钮
     *
     * @param currentCheckButtonKey
     */
    public void setCurrentCheckButtonKey(String currentCheckButtonKey) {
        this.currentCheckButtonKey = currentCheckButtonKey;

        // 修改按钮状态
        List<RadioButtonAp> radioButtonApList = getButtonApList();
        for (RadioButtonAp buttonAp : radioButtonApList) {
            // Every button whose key equals the new key is checked and all others are unchecked. A
            // null key unchecks them all, and buttons sharing a key would all be checked. Each
            // button needs a non-null key, or getKey().equals throws.
            buttonAp.setChecked(buttonAp.getKey().equals(this.currentCheckButtonKey));
        }
    }

    /**
     * 设置当前选中按钮
     *
     * @param currentCheckButtonKey 默认选中按钮Key
     * @param radioButtonApList     原按钮组信息
     */
    public void setCurrentCheckButtonKey(String currentCheckButtonKey, List<RadioButtonAp> radioButtonApList) {
        // Changes the flags of the given list only, not this group's own list, though the stored
        // key still changes.
        this.currentCheckButtonKey = currentCheckButtonKey;

        // 修改按钮状态
        for (RadioButtonAp buttonAp : radioButtonApList) {
            buttonAp.setChecked(buttonAp.getKey().equals(this.currentCheckButtonKey));
        }
    }

    public List<RadioButtonAp> getButtonApList() {
        if (buttonApList == null) {
            buttonApList = new ArrayList<>(1);
        }
        return buttonApList;
    }

    /**
     * 新增单个按钮
     *
     * @param buttonAp
     */
    public void addButton(RadioButtonAp buttonAp) {
        getButtonApList().add(buttonAp);
        if (buttonAp.isChecked()) {
            // The setter unchecks every other button, so the most recently added checked button
            // wins: adding checked A and then checked B leaves only B checked.
            this.setCurrentCheckButtonKey(buttonAp.getKey());
        }
    }

    /**
     * 新增一组按钮
     *
     * @param buttonAps
     */
    public void addButtons(List<RadioButtonAp> buttonAps) {
        this.getButtonApList().addAll(buttonAps);
        // All buttons are appended before any flags are recomputed. Each checked one then resets
        // the whole group in turn, so the last checked button in the list is the one left checked.
        for (RadioButtonAp buttonAp : buttonAps) {
            if (buttonAp.isChecked()) {
                this.setCurrentCheckButtonKey(buttonAp.getKey());
            }
        }
    }

    public void addButton(String key, LocaleString name, String operateKey) {
        RadioButtonAp buttonAp = new RadioButtonAp(key, name, operateKey);
        this.addButton(buttonAp);
    }

    /**
     * 刷新RadioButton的定义
     *
     * @param view
     */
    public void updateControlMetadata(IFormView view) {
        List<RadioButtonAp> radioButtonApList = this.getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            Map<String, Object> map = radioButtonAp.createControl();
            view.updateControlMetadata(radioButtonAp.getKey(), map);
        }
    }

    /**
     * 刷新RadioButton的定义
     *
     * @param view
     * @param radioButtonGroup
     */
    public void updateControlMetadata(IFormView view, RadioButtonGroup radioButtonGroup) {
        // Reads the buttons of the passed group, not this one's, so this instance's list plays no
        // part here.
        List<RadioButtonAp> radioButtonApList = radioButtonGroup.getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            Map<String, Object> map = radioButtonAp.createControl();
            view.updateControlMetadata(radioButtonAp.getKey(), map);
        }
    }
}
