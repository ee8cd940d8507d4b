/*
 * Holds the serializable layout of a tool card list: a title, toolbar items, toolbar panels, and
 * two radio-button groups, one for filtering and one for tool groups. The list getters create
 * empty lists on first use, so callers can add to them directly. Each key lookup scans its list in
 * order and returns the first element whose key equals the argument, or null when none does.
 */
package kd.ai.gai.plugin.agent.tool.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;

public class ToolCardListConfig implements Serializable {

    private LocaleString title;

    private List<BarItemAp> barItems;

    public ToolRadioButtonGroup filterRadioButtonGroup;

    public ToolRadioButtonGroup toolGroupButtonGroup;

    private List<FlexPanelAp> barPanels;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    /**
     * Lazy creation means setBarItems(null) is replaced by a fresh empty list on the next get.
     */
    public List<BarItemAp> getBarItems() {
        if (barItems == null) {
            barItems = new ArrayList<>();
        }
        return barItems;
    }

    public List<FlexPanelAp> getPanels() {
        if (barPanels == null) {
            barPanels = new ArrayList<>();
        }
        return barPanels;
    }

    public void setBarItems(List<BarItemAp> barItems) {
        this.barItems = barItems;
    }

    public ToolRadioButtonGroup getFilterRadioButtonGroup() {
        return filterRadioButtonGroup;
    }

    public void setFilterRadioButtonGroup(ToolRadioButtonGroup filterRadioButtonGroup) {
        this.filterRadioButtonGroup = filterRadioButtonGroup;
    }

    public ToolRadioButtonGroup getToolGroupButtonGroup() {
        return toolGroupButtonGroup;
    }

    public void setToolGroupButtonGroup(ToolRadioButtonGroup toolGroupButtonGroup) {
        this.toolGroupButtonGroup = toolGroupButtonGroup;
    }

    /**
     * Calls getKey() on every item, so each bar item needs a non-null key.
     */
    public BarItemAp getBarItem(String key){
        List<BarItemAp> barItemApList=getBarItems();
        for(BarItemAp barItemAp:barItemApList){
            if(barItemAp.getKey().equals(key)){
                return barItemAp;
            }
        }
        return null;
    }

    /**
     * Unlike getBarItem, null entries in the panel list are skipped instead of dereferenced.
     */
    public FlexPanelAp getPanelItem(String key){
        List<FlexPanelAp> panels=getPanels();
        for(FlexPanelAp panel:panels){
            if(panel!=null){
                if(panel.getKey().equals(key)){
                    return panel;
                }
            }
        }
        return null;
    }

    /**
     * Requires the filter group to be set, because its button list is read without a null check.
     */
    public ToolRadioButtonAp getRadioButton(String key){
        List<ToolRadioButtonAp> radioButtonApList = getFilterRadioButtonGroup().getButtonApList();
        for(ToolRadioButtonAp radioButtonAp:radioButtonApList){
            if(radioButtonAp.getKey().equals(key)){
                return radioButtonAp;
            }
        }
        return null;
    }

    /**
     * Requires the tool group to be set; the lookup otherwise works the same way as
     * getRadioButton.
     */
    public ToolRadioButtonAp getToolGroupButton(String key) {
        List<ToolRadioButtonAp> radioButtonApList = getToolGroupButtonGroup().getButtonApList();
        for(ToolRadioButtonAp radioButtonAp:radioButtonApList){
            if(radioButtonAp.getKey().equals(key)){
                return radioButtonAp;
            }
        }
        return null;
    }

}
