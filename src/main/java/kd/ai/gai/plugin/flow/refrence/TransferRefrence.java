/*
 * Checks the parameter references in a transfer's condition rows. setTransfer must run before
 * validation: it stores the transfer and sets a bare Node carrying the transfer's id, so getNode()
 * reports the transfer. Each referenced path goes through appendValidateMsg, which gets the row
 * index.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.bos.dataentity.resource.ResManager;

/**
 * 连线的条件对上游参数的引用：每行条件左边引用的参数，以及右边引用的参数（右边为参数时），
 * 可引用的是连线起点及其上游的参数。
 */
public class TransferRefrence extends AbstractNodeRefrence {
    private Transfer transfer;

    public void setTransfer(Transfer transfer) {
        this.transfer = transfer;
        Node node = new Node();
        node.setId(transfer.getId());
        setNode(node);
    }

    @Override
    public String validateInRefrenceParams() {
        // A transfer with no condition, or with no rows, has nothing to check, so the method
        // returns an empty message.
        if (transfer.getCondition() == null || transfer.getCondition().getConditionRows() == null) {
            return "";
        }
        List<Condition.Row> rows = transfer.getCondition().getConditionRows();
        StringBuilder sb = new StringBuilder();
        String label = ResManager.loadKDString("条件", "TransferRefrence_0", "ai-gai-plugin");
        for (int i = 0; i < rows.size(); i++) {
            Condition.Row row = rows.get(i);
            validate(label, row.getLeftParamPath(), sb, i);
            // The right side is checked only when its value type is PARAM; other value types are
            // not parameter references.
            if (row.getValueType() == Condition.ValueType.PARAM) {
                validate(label, row.getRightParamPath(), sb, i);
            }
        }
        return sb.toString();
    }

    private void validate(String label, NodeParamPath path, StringBuilder sb, int i) {
        // Only purely numeric node ids are checked before conversion to int. For example, "12" is
        // validated, while null, "" or "a1" are skipped.
        if (path != null && path.getNodeId() != null && path.getNodeId().matches("\\d+")) {
            appendValidateMsg(label, path.getNodeIdAtInt(), path.getOutputParamName(), sb, i, path);
        }
    }
}
