/*
 * Holds the parse service code and a progress-display flag for a file parsing node; both are plain
 * fields with null and false defaults.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 文件解析节点：解析服务编码（fileParseWay）和是否显示解析进度。
 */
public class FileParseAction extends Action {
    private String fileParseWay;
    private boolean showProgress;

    public String getFileParseWay() {
        return fileParseWay;
    }

    public void setFileParseWay(String fileParseWay) {
        this.fileParseWay = fileParseWay;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
}
