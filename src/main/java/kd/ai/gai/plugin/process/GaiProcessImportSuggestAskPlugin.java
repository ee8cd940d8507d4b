/*
 * Lets the user paste suggested questions, one per line, and adds the distinct new ones to an
 * entry of the parent form. Each change to suggestitems_tag goes through getSuggestItems, which
 * drops blank lines, truncates long lines and removes duplicates. The result is rebuilt into
 * newline-terminated text, written back when it differs from the input, and counted in the
 * lbllines label. isSetValueInPropertyChanged keeps that write-back from being validated again. On
 * OK the same normalization is applied, questions already in the parent entry are subtracted, and
 * the remainder is appended as new rows before the parent is refreshed and the dialog closes.
 */
package kd.ai.gai.plugin.process;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 导入推荐问题，明细一行一条数据，
 * 去掉空行，相同内容的推荐问题
 */
public class GaiProcessImportSuggestAskPlugin extends AbstractFormPlugin {
    private static final String KEY_SUGGESTITEMS="suggestitems";
    private static final String KEY_SUGGESTITEMS_TAG="suggestitems_tag";
    private static final String KEY_LBL_LINES="lbllines";
    private static final String KEY_BTN_OK="btnok";
    /**
     * Lines longer than this are cut to their first 255 characters before duplicates are removed.
     */
    private static final int MAX_LEN_PER_LINE=255;
    /**
     * Set just before the normalized text is written back, so the change event raised by that
     * write skips validation. propertyChanged clears it after every event.
     */
    private boolean isSetValueInPropertyChanged=false;
    private static final String PROCESS_ENTRY_SUGGESTED_ASK = "entryentity_suggestedask";
    private static final String PROCESS_ENTRY_PROP_QUESTION = "question";
    private static final String AGENT_ENTRY_GAI_AGENT_START = "gai_agent_start";
    private static final String AGENT_ENTRY_PROP_QUESTION = "question";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK);
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The target entry depends on the parent form's entity, gai_process or gai_agent. Any
        // other parent leaves the dialog open and nothing happens.
        if(key.equals(KEY_BTN_OK)){
            IFormView parentView = this.getView().getParentView();
            String entityName = parentView.getModel().getDataEntityType().getName();
            if ("gai_process".equals(entityName)) {
                importSuggestItemsToProcess();
            } else if ("gai_agent".equals(entityName)) {
                importSuggestItemsToAgent();
            }
        }
    }

    private void importSuggestItemsToAgent() {
        Set<String> setImportSuggestItems =getSuggestItems(this.getModel().getValue(KEY_SUGGESTITEMS_TAG).toString());
        IFormView agentView = this.getView().getParentView();
        DynamicObjectCollection suggestRows = agentView.getModel().getEntryEntity(AGENT_ENTRY_GAI_AGENT_START);
        Set<String> oldSuggestItems = new HashSet<>();
        List<Integer> arrEmptyRowIndex = new ArrayList<>();
        // Non-empty questions are collected for the duplicate check, and the indexes of blank rows
        // are gathered for deletion.
        for (int i = 0; i < suggestRows.getRowCount(); i++) {
            DynamicObject row = suggestRows.get(i);
            if (StringUtils.isNotEmpty(row.getString(AGENT_ENTRY_PROP_QUESTION))) {
                oldSuggestItems.add(row.getString(AGENT_ENTRY_PROP_QUESTION));
            } else {
                arrEmptyRowIndex.add(i);
            }
        }
        if (!arrEmptyRowIndex.isEmpty()) {
            // Blank rows are removed in one call. The collection is then fetched again, so new
            // rows are appended to the entry as it stands after the deletion.
            agentView.getModel().deleteEntryRows(AGENT_ENTRY_GAI_AGENT_START, arrEmptyRowIndex.stream().mapToInt(Integer::intValue).toArray());
            suggestRows = agentView.getModel().getEntryEntity(AGENT_ENTRY_GAI_AGENT_START);
        }
        // Only questions not already in the parent remain. If none remain, the user is asked to
        // enter questions and the dialog stays open.
        setImportSuggestItems.removeAll(oldSuggestItems);
        if (setImportSuggestItems.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入要导入的推荐问题", "GaiProcessImportSuggestAskPlugin_0",
                            "ai-gai-plugin"));
            return;
        }
        for (String newItem : setImportSuggestItems) {
            DynamicObject row = suggestRows.addNew();
            row.set(AGENT_ENTRY_PROP_QUESTION, new LocaleString(newItem));
        }
        // Updating the cache, refreshing the view and calling sendFormAction, in this order, push
        // the added rows from the parent model to its open view before this dialog closes.
        agentView.getModel().updateEntryCache(suggestRows);
        agentView.updateView(AGENT_ENTRY_GAI_AGENT_START);
        this.getView().sendFormAction(agentView);
        this.getView().close();
    }


    private void importSuggestItemsToProcess(){
        Set<String> setImportSuggestItems=getSuggestItems(this.getModel().getValue(KEY_SUGGESTITEMS_TAG).toString());
        IFormView processView=this.getView().getParentView();
        DynamicObjectCollection suggestRows=processView.getModel().getEntryEntity(PROCESS_ENTRY_SUGGESTED_ASK);
        Set<String> oldSuggestItems=new HashSet<>();
        // Unlike the agent import, blank rows are kept here, and every row's question, empty or
        // not, takes part in the comparison.
        for (DynamicObject row:suggestRows){
            oldSuggestItems.add(row.getString(PROCESS_ENTRY_PROP_QUESTION));
        }
        setImportSuggestItems.removeAll(oldSuggestItems);
        if(setImportSuggestItems.isEmpty()){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入要导入的推荐问题",
                            "GaiProcessImportSuggestAskPlugin_0",
                            "ai-gai-plugin"));
            return;
        }
        for (String newItem:setImportSuggestItems){
            DynamicObject row= suggestRows.addNew();
            row.set(PROCESS_ENTRY_PROP_QUESTION,new LocaleString(newItem));
        }
        processView.getModel().updateEntryCache(suggestRows);
        processView.updateView(PROCESS_ENTRY_SUGGESTED_ASK);
        this.getView().sendFormAction(processView);
        this.getView().close();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if(propertyName.equals(KEY_SUGGESTITEMS_TAG)&& !isSetValueInPropertyChanged){
            validateSuggestItemsInPropertyChanged(e);
        }
        isSetValueInPropertyChanged =false;
    }

    private void validateSuggestItemsInPropertyChanged(PropertyChangedArgs e){
        ChangeData changeData=e.getChangeSet()[0];
        String suggestItemsValue=changeData.getNewValue().toString();
        // Example: the input a, a blank line, b, a gives the set {a, b} and the text "a\nb\n".
        // Because that differs from the input, it is written back.
        Set<String> listSuggestItems=getSuggestItems(suggestItemsValue);
        String newWords= getSuggestItemsString(listSuggestItems);
        //值有改变，通知下view
        if (!newWords.equals(suggestItemsValue)){
            isSetValueInPropertyChanged =true;
            this.getModel().setValue(KEY_SUGGESTITEMS_TAG,newWords);
            this.getView().updateView(KEY_SUGGESTITEMS);
        }
        // The count label is refreshed on every validation, even when the text was already
        // normalized, and shows the number of distinct items.
        updateLineCount(listSuggestItems);
    }

    private void updateLineCount(Set<String> listSuggestItems){
        Label label=this.getControl(KEY_LBL_LINES);
        label.setText(ResManager.loadKDString("共%1$s行",
                "GaiProcessImportSuggestAskPlugin_1",
                "ai-gai-plugin",
                listSuggestItems.size()));
    }

    private Set<String> getSuggestItems(String suggestItemsValue){
        // Splitting on newline drops trailing empty pieces. Blank or whitespace-only lines are
        // skipped, and the LinkedHashSet keeps the first occurrence of each line in input order.
        String[] items=suggestItemsValue.split("\n");
        Set<String> setNewItems=new LinkedHashSet<>(items.length);
        for (String item:items){
            if (StringUtils.isNotEmpty(item) && StringUtils.isNotBlank(item)){
                // Truncation happens before insertion, so two long lines that share their first
                // 255 characters collapse into one item.
                if (item.length()>MAX_LEN_PER_LINE){
                    item=item.substring(0,MAX_LEN_PER_LINE);
                }
                setNewItems.add(item);
            }
        }

        return  setNewItems;
    }

    private String getSuggestItemsString(Set<String> listWords){
        StringBuilder sbNewItems=new StringBuilder();
        for (String newWord:listWords){
            // Every item, including the last, is followed by a newline, so input without a
            // trailing newline, such as a\nb, is rewritten as a\nb\n.
            sbNewItems.append(String.format("%s%s",newWord,"\n"));
        }
        return sbNewItems.toString();
    }


}
