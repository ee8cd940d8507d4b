/*
 * Settings of a recommended-questions node: an enable flag, the generation way, a count,
 * repository ids with a similarity threshold, a model number, a user prompt and model params.
 * Boxed types are used, so an unset value stays null and is distinct from false or 0. The nested
 * GenerateWay enum gives the stored string for the QA way.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 推荐问题节点：任务流回答后按问答知识库或大模型生成后续问题。它不出现在画布上，随每个设计器事件
 * 带入，保存时写进流程（关闭时移除）。
 */
public class RecommendAction extends Action {
    /**
     * Boolean rather than boolean, so null means never set; unboxing it in a condition such as if
     * (getEnable()) throws NullPointerException when it is null.
     */
    private Boolean enable;
    /**
     * Stored as a plain string; compare it with GenerateWay.QA.getValue(), and note that any way
     * other than QA is a string with no enum constant.
     */
    private String generateWay;
    /**
     * Null until set; auto-unboxing into an int throws if it was never given.
     */
    private Integer generateNum;
    private List<Long> repoIdList;
    /**
     * Null unless set, which is different from a threshold of 0.
     */
    private Float similarity;
    private String llmNumber;
    private String userPrompt;
    private String modelParams;

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getGenerateWay() {
        return generateWay;
    }

    public void setGenerateWay(String generateWay) {
        this.generateWay = generateWay;
    }

    public Integer getGenerateNum() {
        return generateNum;
    }

    public void setGenerateNum(Integer generateNum) {
        this.generateNum = generateNum;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public Float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    public String getLlmNumber() {
        return llmNumber;
    }

    public void setLlmNumber(String llmNumber) {
        this.llmNumber = llmNumber;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }

    /**
     * 推荐问题的生成方式。
     */
    public enum GenerateWay {
        /**
         * Its value is "qa" while name() gives "QA", so matching generateWay must use getValue(),
         * not name() or valueOf.
         */
        QA("qa");

        private final String value;

        GenerateWay(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
