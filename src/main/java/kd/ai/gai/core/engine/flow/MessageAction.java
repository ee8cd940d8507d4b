/*
 * Settings of a reply-message node, held as plain fields: the content lines as a Var list plus
 * four flags that all default to false. This class has no logic, so how the flags combine is left
 * to whatever reads them.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 回复消息节点：要显示的内容行，是否替换上一条消息，是否保存消息。
 */
public class MessageAction extends Action {
    private List<Var> varList;
    private boolean replaceLastMessage;
    private boolean saveMessage;
    /**
     * Independent of replaceLastMessage here: nothing in this class stops both from being true, so
     * the reader decides which one applies.
     */
    private boolean mergeLastMessage;
    /**
     * Defaults to false, like the other flags, when the node does not set it.
     */
    private boolean streamEffect;

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }

    public boolean isSaveMessage() {
        return saveMessage;
    }

    public void setSaveMessage(boolean saveMessage) {
        this.saveMessage = saveMessage;
    }

    public boolean isMergeLastMessage() {
        return mergeLastMessage;
    }

    public void setMergeLastMessage(boolean mergeLastMessage) {
        this.mergeLastMessage = mergeLastMessage;
    }

    public boolean isStreamEffect() {
        return streamEffect;
    }

    public void setStreamEffect(boolean streamEffect) {
        this.streamEffect = streamEffect;
    }
}
