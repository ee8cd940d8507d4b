// Host platform stand-in (GPT service): where the recognised text stands in a speech model's answer
// and which answer marks the end.
package kd.bos.gptas.api.audio;

import java.util.Map;

public class AudioReturnValue {
    private String parentNodeName;
    private String targetFieldName;
    private ArrayModeEnum arrayMode;
    private Map<String, Object> finishFlag;

    public enum ArrayModeEnum {
        last
    }

    public String getParentNodeName() {
        return parentNodeName;
    }

    public void setParentNodeName(String parentNodeName) {
        this.parentNodeName = parentNodeName;
    }

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName) {
        this.targetFieldName = targetFieldName;
    }

    public ArrayModeEnum getArrayMode() {
        return arrayMode;
    }

    public void setArrayMode(ArrayModeEnum arrayMode) {
        this.arrayMode = arrayMode;
    }

    public Map<String, Object> getFinishFlag() {
        return finishFlag;
    }

    public void setFinishFlag(Map<String, Object> finishFlag) {
        this.finishFlag = finishFlag;
    }
}
