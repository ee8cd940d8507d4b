/*
 * Holds the target bill and the operation to run on it as two plain strings, both null until set
 * and never checked here.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 单据操作节点：对业务单据（bizBill，实体编码）执行操作 bizOperate。
 */
public class BillOperateAction extends Action {
    private String bizBill;
    private String bizOperate;

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public String getBizOperate() {
        return bizOperate;
    }

    public void setBizOperate(String bizOperate) {
        this.bizOperate = bizOperate;
    }
}
