/*
 * Plain bean for one assistant's id, number, name, prompt id and display texts, with no logic of
 * its own.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 助手（gai_gpt_assistant_config）：id、编码、名称，以及它的提示词 id（0 表示没有）。
 */
public class Assistant {
    /**
     * Primitive, so an assistant built without setId reads as 0.
     */
    private long id;
    private String number;
    private String name;
    private long promptId;
    /**
     * These three display strings are stored as given and stay null until set.
     */
    private String picture;
    private String introduce;
    private String openingSpeech;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }
}
