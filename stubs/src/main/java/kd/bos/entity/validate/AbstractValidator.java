// Host platform stand-in: an operation validator: validate() checks dataEntities and adds a
// message for each one that fails; a failed entity is not handled by the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<OperateErrorInfo> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new OperateErrorInfo(message, dataEntity.getBillPkId()));
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message);
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }
}
