/*
 * Plain bean of report generation settings. All fields are primitives, so a setting absent from
 * the source reads as false or 0 rather than null.
 */
package kd.ai.gai.core.aicreator.dto;

/**
 * 报告生成参数（参数配置 reportGenParamsConfig 的 JSON）：流程配置区是否可见，三个默认流程，新建时是否复制流程。
 */
public class ReportGenParamsConfig {
    private boolean processCfgVisible;
    /**
     * Each of the three process ids reads as 0 until set, so callers checking for a configured
     * process must treat 0 as unset.
     */
    private long outlineParseProcessId;
    private long reportGenProcessId;
    private long highLightProcessId;
    /**
     * Read by the name getCopyProcess rather than isCopyProcess, like processCfgVisible.
     */
    private boolean copyProcess;

    public boolean getProcessCfgVisible() {
        return processCfgVisible;
    }

    public void setProcessCfgVisible(boolean processCfgVisible) {
        this.processCfgVisible = processCfgVisible;
    }

    public long getOutlineParseProcessId() {
        return outlineParseProcessId;
    }

    public void setOutlineParseProcessId(long outlineParseProcessId) {
        this.outlineParseProcessId = outlineParseProcessId;
    }

    public long getReportGenProcessId() {
        return reportGenProcessId;
    }

    public void setReportGenProcessId(long reportGenProcessId) {
        this.reportGenProcessId = reportGenProcessId;
    }

    public long getHighLightProcessId() {
        return highLightProcessId;
    }

    public void setHighLightProcessId(long highLightProcessId) {
        this.highLightProcessId = highLightProcessId;
    }

    public boolean getCopyProcess() {
        return copyProcess;
    }

    public void setCopyProcess(boolean copyProcess) {
        this.copyProcess = copyProcess;
    }
}
