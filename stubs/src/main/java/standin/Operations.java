// Host stand-in: runs operations. On a form: beforeDoOperation (may cancel), the operation's work,
// afterDoOperation. The work of save, submit, delete, enable, disable, audit and unaudit runs the
// entity's operation plug-ins (registry "op" lines) and validators around the store (a new object
// saved has its id from the transaction's start); close, refresh, new, view, copy (the data as new
// data, then afterCopyData; the page is then bound again: beforeBindData, afterBindData), newentry
// and insertentry (a child row under the selected row of a tree entry) and deleteentry (the selected
// rows, else the current row, with their child rows; plug-ins hear beforeDeleteRow) work on the entry
// of option "entryKey", else of the registry's optype line, else the form's first entry; exportlist
// acts on the view (on a list, new and view open a bill; close after afterDoOperation, so data
// returned there reaches the parent); any other key does nothing but run its operation plug-ins, if
// it has any.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Close;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.New;
import kd.bos.entity.operate.Refresh;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Operations {
    private Operations() {
    }

    /** The operation type of a key: the registry's "optype" line, or the key itself when it names one. */
    public static String type(String formId, String opKey) {
        String t = Registry.opType(formId, opKey);
        if (t != null) {
            return t;
        }
        switch (opKey) {
            case "save":
            case "submit":
            case "delete":
            case "close":
            case "refresh":
            case "new":
            case "enable":
            case "disable":
            case "audit":
            case "unaudit":
            case "newentry":
            case "insertentry":
            case "deleteentry":
            case "view":
            case "exportlist":
            case "copy":
                return opKey;
            default:
                return "donothing";
        }
    }

    private static FormOperate create(String type) {
        switch (type) {
            case "save":
            case "submit":
                return new Save();
            case "delete":
                return new Delete();
            case "close":
                return new Close();
            case "refresh":
                return new Refresh();
            case "new":
                return new New();
            case "view":
                return new Donothing();
            case "newentry":
                return new kd.bos.form.operate.formop.NewEntry();
            case "deleteentry":
                return new kd.bos.form.operate.formop.DeleteEntry();
            case "copy":
                return new kd.bos.form.operate.Copy();
            case "enable":
            case "disable":
            case "audit":
            case "unaudit":
                return new StatusConvert();
            default:
                return new Donothing();
        }
    }

    public static OperationResult invoke(FormView view, String opKey, OperateOption option) {
        String type = Registry.opType(view.getEntityId(), opKey) != null ? Registry.opType(view.getEntityId(), opKey) : type(view.getFormId(), opKey);
        FormOperate op = create(type);
        op.setOperateKey(opKey);
        op.setType(type);
        op.setView(view);
        op.setEntityId(view.getEntityId());
        op.setOption(option);
        if (view instanceof ListView) {
            op.setListSelectedData(((ListView) view).getSelectedRows());
        }
        if (op instanceof kd.bos.form.operate.formop.NewEntry) {
            ((kd.bos.form.operate.formop.NewEntry) op).getParameter().put("entryId", entryKey(view, opKey, option));
            op.setEntityId(entryKey(view, opKey, option));
        } else if (op instanceof kd.bos.form.operate.formop.DeleteEntry) {
            ((kd.bos.form.operate.formop.DeleteEntry) op).getParameter().put("entryId", entryKey(view, opKey, option));
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, op.getListSelectedData());
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null) {
                view.showTipNotification(before.getCancelMessage());
            }
            return cancelled;
        }
        OperationResult result = work(view, op, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result, op.getListSelectedData());
        view.fire(p -> p.afterDoOperation(after));
        if ("close".equals(type)) {
            view.close();
        }
        return result;
    }

    private static OperationResult work(FormView view, FormOperate op, OperateOption option) {
        OperationResult ok = new OperationResult();
        String type = op.getType();
        boolean list = view instanceof ListView;
        switch (type) {
            case "close":
                return ok;
            case "refresh":
                if (list) {
                    ((ListView) view).refresh();
                } else if (view.getModel().getDataEntity().isFromDatabase()) {
                    ((FormModel) view.getModel()).load(view.getModel().getDataEntity().getPkValue());
                }
                return ok;
            case "new":
                if (list) {
                    ((ListView) view).showBill(null, OperationStatus.ADDNEW);
                } else {
                    view.getModel().createNewData();
                }
                return ok;
            case "view":
                if (list && ((ListView) view).getFocusRowPkId() != null) {
                    ((ListView) view).showBill(((ListView) view).getFocusRowPkId(), OperationStatus.VIEW);
                }
                return ok;
            case "exportlist":
                try {
                    ((ListView) view).export();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                return ok;
            case "donothing":
                if (Registry.opPlugins(view.getEntityId(), op.getOperateKey()).isEmpty()) {
                    return ok;
                }
                break;
            case "newentry":
                view.getModel().createNewEntryRow(entryKey(view, op.getOperateKey(), option));
                return ok;
            case "insertentry":
                String parentEntry = entryKey(view, op.getOperateKey(), option);
                int[] selected = ((kd.bos.form.control.EntryGrid) view.getControl(parentEntry)).getSelectRows();
                view.getModel().insertEntryRow(parentEntry, selected.length > 0 ? selected[selected.length - 1]
                        : view.getModel().getEntryCurrentRowIndex(parentEntry));
                return ok;
            case "deleteentry":
                deleteEntry(view, entryKey(view, op.getOperateKey(), option));
                return ok;
            case "copy":
                if (list) {
                    if (((ListView) view).getFocusRowPkId() != null) {
                        ((ListView) view).showBill(((ListView) view).getFocusRowPkId(), OperationStatus.EDIT);
                        FormView bill = Pages.current();
                        return work(bill, op, option);
                    }
                    return ok;
                }
                DynamicObject copy = (DynamicObject) new CloneUtils(false, true).clone(view.getModel().getDataEntity());
                ((FormModel) view.getModel()).setDataEntity(copy);
                view.setStatus(OperationStatus.ADDNEW);
                view.getModel().setDataChanged(true);
                java.util.EventObject copied = new java.util.EventObject(view);
                view.fire(p -> p.afterCopyData(copied));
                view.bind();
                return ok;
            default:
        }
        List<DynamicObject> data = new ArrayList<>();
        if (list) {
            for (ListSelectedRow row : op.getListSelectedData()) {
                data.add(Store.load(Store.type(view.getEntityId()), row.getPrimaryKeyValue()));
            }
        } else {
            data.add(view.getModel().getDataEntity());
        }
        OperationResult result = execute(op.getOperateKey(), type, view.getEntityId(), data.toArray(new DynamicObject[0]), option);
        if (!result.isSuccess()) {
            List<String> messages = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
            if (result.getMessage() != null) {
                messages.add(result.getMessage());
            }
            view.say(op.getOperateKey() + " 失败: " + String.join("；", messages));
        } else if (list) {
            ((ListView) view).refresh();
        } else if ("delete".equals(type)) {
            view.say("删除成功");
        } else {
            view.getModel().setDataChanged(false);
            for (kd.bos.form.control.Control c : view.controls()) {
                if (c instanceof kd.bos.form.control.AttachmentPanel && ("save".equals(type) || "submit".equals(type))) {
                    ((kd.bos.form.control.AttachmentPanel) c).save(view.getModel().getDataEntity().getPkValue());
                }
            }
            if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                view.getFormShowParameter().setStatus(OperationStatus.EDIT);
            }
            view.say(op.getOperateKey() + " 成功: " + view.getEntityId() + " #" + view.getModel().getDataEntity().getPkValue());
        }
        return result;
    }

    /** The entry an entry operation works on. */
    private static String entryKey(FormView view, String opKey, OperateOption option) {
        String entryKey = option == null ? null : option.getVariableValue("entryKey");
        if (entryKey == null) {
            entryKey = Registry.opEntry(view.getFormId(), opKey);
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
            entryKey = entryKey == null && p instanceof kd.bos.entity.property.EntryProp ? p.getName() : entryKey;
        }
        return entryKey;
    }

    /** Deletes the selected rows (else the current row) of an entry and, in a tree entry, their child rows. */
    private static void deleteEntry(FormView view, String entryKey) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        int[] selected = ((kd.bos.form.control.EntryGrid) view.getControl(entryKey)).getSelectRows();
        if (selected.length == 0 || selected[selected.length - 1] >= rows.size()) {
            selected = new int[]{view.getModel().getEntryCurrentRowIndex(entryKey)};
        }
        kd.bos.entity.property.EntryProp prop = (kd.bos.entity.property.EntryProp) view.getModel().getDataEntityType().findProperty(entryKey);
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(prop, selected);
        view.fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        java.util.Set<Object> ids = new java.util.HashSet<>();
        java.util.TreeSet<Integer> gone = new java.util.TreeSet<>();
        for (int r : selected) {
            if (r >= 0 && r < rows.size()) {
                gone.add(r);
                ids.add(rows.get(r).getPkValue());
            }
        }
        boolean tree = prop.getDynamicCollectionItemPropertyType().getProperty("pid") != null;
        for (int i = 0; tree && i < rows.size(); i++) {
            if (!gone.contains(i) && ids.contains(rows.get(i).get("pid"))) {
                gone.add(i);
                ids.add(rows.get(i).getPkValue());
                i = -1;
            }
        }
        ((kd.bos.form.control.EntryGrid) view.getControl(entryKey)).selectRows(new int[0], -1);
        view.getModel().deleteEntryRows(entryKey, gone.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Runs an operation on data entities without a form (OperationServiceHelper, SaveServiceHelper.saveOperate). */
    public static OperationResult execute(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        return execute(opKey, type(entity, opKey), entity, data, option);
    }

    private static OperationResult execute(String opKey, String type, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : Registry.opPlugins(entity, opKey)) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Registry.create(cls);
            p.setOption(option == null ? OperateOption.create() : option);
            p.setOperationResult(result);
            plugins.add(p);
        }
        // The fields named here limit nothing: list rows come whole from Store.load and form data
        // is passed as it stands. The platform loads only the fields the plug-ins ask for, so a
        // field not asked for is present here but may be missing there.
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(entity);
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs(entity);
        plugins.forEach(p -> p.onAddValidators(validators));
        List<DynamicObject> passed = new ArrayList<>(java.util.Arrays.asList(data));
        // Only validators that plug-ins add run here; the platform also runs the checks set on the
        // operation in its metadata, such as required fields.
        for (AbstractValidator v : validators.getValidators()) {
            ExtendedDataEntity[] ext = new ExtendedDataEntity[passed.size()];
            for (int i = 0; i < ext.length; i++) {
                ext[i] = new ExtendedDataEntity(passed.get(i), i);
            }
            v.setDataEntities(ext);
            v.setOperateKey(opKey);
            v.validate();
            for (OperateErrorInfo info : v.getMessages()) {
                result.addError(info);
                passed.removeIf(d -> d.getPkValue() != null && d.getPkValue().equals(info.getPkValue()));
            }
        }
        if (passed.isEmpty() && !result.isSuccess()) {
            return result;
        }
        DynamicObject[] objs = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(entity, opKey, objs);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        for (DynamicObject obj : objs) {
            if ("save".equals(type) || "submit".equals(type)) {
                Store.assignId(obj);
            }
        }
        // The steps from beginOperationTransaction to endOperationTransaction run with no
        // transaction around them, so an exception part way leaves earlier objects stored. The
        // platform runs them in one database transaction, rolls it back and tells the plug-ins
        // through rollbackOperation.
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(entity, opKey, objs);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        MainEntityType t = Store.type(entity);
        for (DynamicObject obj : objs) {
            String field = type.endsWith("able") ? "enable" : "status";
            String value = "enable".equals(type) ? "1" : "disable".equals(type) ? "0" : "audit".equals(type) ? "C"
                    : "unaudit".equals(type) ? "A" : "submit".equals(type) ? "B" : null;
            if (value != null && t.getProperty(field) != null) {
                obj.set(field, value);
            }
            if ("delete".equals(type)) {
                Store.delete(t, obj.getPkValue());
            } else if (!"donothing".equals(type)) {
                Store.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(entity, opKey, objs);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(entity, opKey, objs);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }
}
