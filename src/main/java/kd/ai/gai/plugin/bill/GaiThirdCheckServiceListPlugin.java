/*
 * This list plugin opens third-check service records in the form named by each record's type
 * instead of the default bill form. Clicking a number or name link loads the service and then its
 * type, and opens the type's formid in edit mode. The "new" operation looks up enabled, audited
 * types and acts on how many it finds. One type opens a blank form, several show a single-select
 * picker first, and none shows a tip. Every form opened here gets the type as a custom parameter,
 * and its close callback refreshes the list.
 */
package kd.ai.gai.plugin.bill;

import kd.ai.gai.plugin.card.action.ShowListAction;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GaiThirdCheckServiceListPlugin extends AbstractListPlugin
{
    /**
     * Action ids that let closedCallBack tell the type-picker return apart from an edit form
     * closing.
     */
    private static final String CACKBACK_THIRDCHECK_TYPE_F7LIST = "cackback_thirdcheck-type-F7List";
    private static final String CACKBACK_THIRDCHECK_LIST_REFRESH = "cackback_thirdcheck-list-refresh";

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args)
    {
        super.billListHyperLinkClick(args);

        if (args.getFieldName().equals("number") || args.getFieldName().equals("name"))
        {
            // The default open is cancelled because the form to show depends on the record's type.
            args.setCancel(true);
            final BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            final ListSelectedRow current = billList.getCurrentSelectedRowInfo();
            final Object selectedId = current.getPrimaryKeyValue();

            final DynamicObject dObj = BusinessDataServiceHelper.loadSingle(selectedId, "gai_thirdcheck_service");
            // "type.id" reads the primary key of the service's referenced type record.
            final DynamicObject dObjType = getThirdCheckType(dObj.get("type.id"));
            showForm(dObjType.getPkValue(), selectedId);
        }
    }

    private DynamicObject getThirdCheckType(final Object pkTypeId)
    {
        return BusinessDataServiceHelper.loadSingle(pkTypeId, "gai_thirdcheck_type");
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate, and only the "new" key is handled; other operations
        // proceed unchanged.
        final String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (operateKey.equals("new"))
        {
            // The standard new-bill action is cancelled, and a form for the chosen type is opened
            // instead.
            args.setCancel(true);
            // Only the id field is loaded, and the types must have enable "1" and status C.
            final DynamicObject[] dObjTypes = BusinessDataServiceHelper.load("gai_thirdcheck_type", "id", new QFilter[]
                    {
                        new QFilter("enable", "=", "1"), new QFilter("status", "=", BillStatus.C) });
            // 获取第一条记录的ID
            if (dObjTypes.length == 1)
            {
                showForm(dObjTypes[0].getPkValue(), null);
            }
            else if (dObjTypes.length > 1)
            {
                // 弹出列表选择页签
                final ShowListAction showListAction = new ShowListAction("gai_thirdcheck_type", "bos_listf7",
                        ShowType.Modal);
                // The picker is a single-select lookup list, 960 by 580 in size, whose choice
                // returns through CACKBACK_THIRDCHECK_TYPE_F7LIST.
                showListAction.getListShowParameter().setLookUp(true);
                showListAction.getListShowParameter().setMultiSelect(false);
                showListAction.getListShowParameter().setShowUsed(true);
                showListAction.getListShowParameter().setShowApproved(true);
                final StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("580");
                inlineStyleCss.setWidth("960");
                showListAction.getListShowParameter().getOpenStyle().setInlineStyleCss(inlineStyleCss);
                showListAction.getListShowParameter()
                        .setCloseCallBack(new CloseCallBack(this, CACKBACK_THIRDCHECK_TYPE_F7LIST));
                showListAction.operate(this.getView());
            }
            else
            {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂无支持的机审服务类型。", "GaiThirdCheckServiceListPlugin_15173690", "ai-gai-plugin"));
            }
        }
    }

    // 接收返回值
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals(CACKBACK_THIRDCHECK_TYPE_F7LIST))
        {
            final Object returnData = closedCallBackEvent.getReturnData();
            // Return data is null when the picker is closed without a choice, and nothing is
            // opened then.
            if (returnData == null)
            {
                return;
            }
            // Multi-select is off, so the first selected row is the chosen type.
            final Object pkTypeId = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            showForm(pkTypeId, null);
        }
        else if (closedCallBackEvent.getActionId().equals(CACKBACK_THIRDCHECK_LIST_REFRESH))
        {
            // Refreshing after the edit form closes makes the list show records saved there.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Loads the type again to read its formid and opens that form as a modal. A null pkId opens it
     * in ADDNEW status, and otherwise the given record opens in EDIT status.
     */
    private void showForm(final Object pkTypeId, final Object pkId)
    {
        final DynamicObject dObjType = getThirdCheckType(pkTypeId);
        final BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(dObjType.getString("formid"));
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (pkId != null)
        {
            billShowParameter.setPkId(pkId);
            billShowParameter.setStatus(OperationStatus.EDIT);
        }
        else
        {
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        // The type id goes along as a custom parameter; GaiThirdCheckServiceEditPlugin copies it
        // into new records.
        billShowParameter.setCustomParam("type", pkTypeId);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, CACKBACK_THIRDCHECK_LIST_REFRESH));
        this.getView().showForm(billShowParameter);
    }
}
