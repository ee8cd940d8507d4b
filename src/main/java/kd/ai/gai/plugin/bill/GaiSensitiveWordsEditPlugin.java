/*
 * Keeps a newline-separated list of sensitive words normalized and within a line limit. The list
 * is checked when data is bound, when words_tag changes, and before a save. Each check splits the
 * text on "\n", drops empty lines, cuts lines to 100 characters and removes duplicates. It rejoins
 * the lines with a trailing newline each and writes the result back if it differs. The label shows
 * the count out of 100. Over the limit, the label and field border turn red, a tip appears and the
 * save is cancelled.
 */
package kd.ai.gai.plugin.bill;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.ListIterator;

import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class GaiSensitiveWordsEditPlugin extends AbstractBillPlugIn {
    private static final String KEY_WORDS = "words";
    private static final String KEY_WORDS_TAG = "words_tag";
    private static final String KEY_LBLLINES = "lbllines";
    private static final String NUMBER = "number";

    /**
     * Limit on the number of distinct non-empty lines after normalization.
     */
    private static final int MAX_LINE_COUNT = 100;
    /**
     * Lines longer than this are truncated rather than rejected.
     */
    private static final int MAX_LEN_PER_LINE = 100;

    /**
     * Set just before this plugin writes words_tag from propertyChanged, so that the change event
     * caused by its own write is not normalized again.
     */
    private boolean isSetValueInPropertyChanged = false;

    //region override
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Save is cancelled only when the line limit is exceeded; a save that goes ahead sets status C.
            args.setCancel(!validateSensitiveWords());
            if (!args.isCancel()) {
                this.getModel().setValue("status", BillStatus.C);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // On load the stored value is normalized and the counter and colors are set, and the
        // pass/fail result is ignored here.
        validateSensitiveWords();

        String outputanswer = this.getModel().getDataEntity().getString("outputanswer");
        // The output-answer field and its label are shown only when the record has a non-blank
        // value.
        if (StringUtils.isNotBlank(outputanswer)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "outputanswer", "label_outputanswer" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "outputanswer", "label_outputanswer" });
        }

        FormPulginUtil.setNumber(this.getModel(), "gai_sensitivewords");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case KEY_WORDS_TAG:
                // Skipped when the change came from this plugin's own setValue during
                // normalization.
                if (!isSetValueInPropertyChanged) {
                    validateSensitiveWordsInProertyChanged(e);
                }
                break;
            default:
                break;
        }
        // Cleared at the end of every call, so the flag only suppresses a change event that
        // arrives while it is set.
        isSetValueInPropertyChanged = false;
    }
    //endregion

    private boolean validateSensitiveWordsInProertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used, and its new value is converted with
        // toString.
        ChangeData changeData = e.getChangeSet()[0];
        String wordsValue = changeData.getNewValue().toString();

        // 敏感词除重
        List<String> listWords = getNewSensitiveWords(wordsValue);
        String newWords = getSensitiveWordsString(listWords);
        // Writes back only when normalization changed the text; identical text needs no setValue
        // or view refresh.
        if (!newWords.equals(wordsValue)) {
            isSetValueInPropertyChanged = true;
            this.getModel().setValue(KEY_WORDS_TAG, newWords);
            this.getView().updateView(KEY_WORDS);
        }
        return validateSensitiveWords(listWords);
    }

    private boolean validateSensitiveWords() {
        // Reads the current model value directly instead of from an event, so it works both on
        // load and before save.
        String wordsValue = this.getModel().getValue(KEY_WORDS_TAG).toString();

        // 敏感词除重
        List<String> listWords = getNewSensitiveWords(wordsValue);
        String newWords = getSensitiveWordsString(listWords);
        if (!newWords.equals(wordsValue)) {
            this.getModel().setValue(KEY_WORDS_TAG, newWords);
            this.getView().updateView(KEY_WORDS);
        }
        return validateSensitiveWords(listWords);
    }

    private boolean validateSensitiveWords(List<String> listWords) {
        Label label = (Label)this.getControl(KEY_LBLLINES);
        // The label shows the distinct line count against MAX_LINE_COUNT; three words give the
        // slots 3 and 100.
        label.setText(String.format(ResManager.loadKDString("%1$s/%2$s行", "GaiSensitiveWordsEditPlugin_15173689", "ai-gai-plugin"), listWords.size(), MAX_LINE_COUNT));
        // Exactly 100 lines passes and 101 fails.
        boolean bPass = listWords.size() <= MAX_LINE_COUNT;
        updateControlColor(bPass);
        if (!bPass) {
            String message = ResManager.loadKDString("超出敏感词行数限制，请按要求填写。", "GaiSensitiveWordsEditPlugin_0", "ai-gai-plugin");
            this.getView().showTipNotification(message);
        }
        return bPass;
    }

    private void updateControlColor(boolean bValidateStatus) {
        if (bValidateStatus) {
            FormPulginUtil.setForeColor(this.getView(), KEY_LBLLINES, Color.decode("#999999"));

            String sCustomStyleFieldBoderGray = "$>div.kd-cq-field-value-wrap{  border:1px solid #d9d9d9 }";
            FormPulginUtil.setCustomStyle(this.getView(), KEY_WORDS, sCustomStyleFieldBoderGray);
        } else {
            FormPulginUtil.setForeColor(this.getView(), KEY_LBLLINES, Color.red);

            String sCustomStyleFieldBoderRed = "$>div.kd-cq-field-value-wrap{  border:1px solid #ff0000 }";
            FormPulginUtil.setCustomStyle(this.getView(), KEY_WORDS, sCustomStyleFieldBoderRed);
        }
    }

    private List<String> getNewSensitiveWords(String wordsValue) {
        // Example: "a\n\nb\na" splits to ["a","","b","a"], the empty line is dropped and the
        // repeated "a" is skipped, so the result is ["a","b"].
        String[] words = wordsValue.split("\n");

        List<String> listWords = new ArrayList<>(words.length);
        Collections.addAll(listWords, words);

        ListIterator<String> iterator = listWords.listIterator();
        List<String> listNewWords = new ArrayList<>(listWords.size());
        while (iterator.hasNext()) {
            String word = iterator.next();
            if (StringUtils.isNotEmpty(word)) {
                // Truncation happens before the duplicate check, so two lines that share their
                // first 100 characters collapse into one.
                if (word.length() > MAX_LEN_PER_LINE) {
                    word = word.substring(0, MAX_LEN_PER_LINE);
                }
                if (!listNewWords.contains(word)) {
                    listNewWords.add(word);
                }
            }
        }
        return listNewWords;
    }

    private String getSensitiveWordsString(List<String> listWords) {
        StringBuilder sbNewWords = new StringBuilder();
        for (String newWord : listWords) {
            // Every word, including the last, is followed by "\n". So ["a","b"] becomes "a\nb\n",
            // and stored text without a final newline counts as changed and is rewritten.
            sbNewWords.append(String.format("%s%s", newWord, "\n"));
        }
        return sbNewWords.toString();
    }
}
