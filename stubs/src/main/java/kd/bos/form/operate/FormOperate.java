// Host platform stand-in: an operation invoked on a form: its key, type, view and options.
// Each type (Save, Delete, Donothing, StatusConvert, ...) is a subclass; standin.Operations runs it.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class FormOperate {
    private String operateKey;
    private String type;
    private String entityId;
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The focused row of the list the operation runs on. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        return view instanceof kd.bos.mvc.list.ListView ? ((kd.bos.mvc.list.ListView) view).getCurrentSelectedRowInfo() : null;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
