/*
 * Backs a list of gai_log records in two ways. When a hyperlink column is clicked, it loads the
 * stored record for that row and opens a detail tab, a modal agent or process form, or the monitor
 * trace page, then cancels the default link handling. Before a page is packaged, it finds rows
 * missing trace input, latency, or both agent and process references. It reloads those records in
 * full, fills the gaps from their step entries and reference ids, writes the values to both the
 * displayed row and the loaded record, and saves the loaded records. The static isZero helper is
 * public.
 */
package kd.ai.gai.plugin.trace;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.trace.util.SessionLogUtil;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 监控列表网关日志插件
 */
public class GaiMonitorLogBillListPlugin extends AbstractListPlugin {

    /**
     * Field names read from a gai_log record to get the id passed to gai_log_view: sessionid is
     * used by the session link and traceid by the trace link.
     */
    public static final String KEY_FIELD_SESSION_ID = "sessionid";
    public static final String KEY_FIELD_TRACE_ID = "traceid";
    public static final String KEY_FIELD_NUMBER = "number";


    /**
     * 超链接点击，打开对应详情
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String name = args.getFieldName();
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        // The record is loaded from storage rather than read from the list row, so the show
        // methods can read fields such as agentbd_id and monitortraceid.
        DynamicObject logData = BusinessDataServiceHelper.loadSingle(pkId, "gai_log");


        // Each handled column cancels the event so the list's own hyperlink behaviour does not
        // also run; any other column keeps the default handling.
        switch (name) {
            case "chatsessionid": {
                showSessionLog(logData);
                args.setCancel(Boolean.TRUE);
                break;
            }

            case "traceid": {
                showTraceLog(logData);
                args.setCancel(Boolean.TRUE);
                break;
            }

            case "monitortraceid": {
                showMonitorTrace(logData);
                args.setCancel(Boolean.TRUE);
                break;
            }

            case "agentbd_name": {
                showAgentForm(logData);
                args.setCancel(Boolean.TRUE);
                break;
            }

            case "processbd_name": {
                showProcessForm(logData);
                args.setCancel(Boolean.TRUE);
                break;
            }

            default:
                break;
        }
    }


    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection rows = event.getPageData();

        // Keyed by record id so each fully loaded record can be matched back to the page row it
        // fills.
        Map<Long, DynamicObject> emptyRows = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // A row is collected if its input or latency is blank, or if both its agent and
            // process are blank. For example, a row with input "hi", latency 3, no agent and a
            // process set is left alone. Columns missing from the page's row type never count as
            // blank.
            if ((isBlankValue(row, "traceinput")
                    || isBlankValue(row, "tracelatency")
                    || (isBlankValue(row, "agentbd")
                    && isBlankValue(row, "processbd")))
            ) {
                emptyRows.put(row.getLong("id"), row);
            }
        }

        if (!emptyRows.isEmpty()) {
            Object[] ids = emptyRows.keySet().toArray();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gai_log");
            // 查询完整日志数据
            Object[] datas = BusinessDataServiceHelper.load(ids, dataEntityType);
            for (Object data : datas) {
                DynamicObject row = (DynamicObject) data;
                DynamicObject srcRow = emptyRows.get(row.getLong("id"));
                if (srcRow != null) {
                    setComplexValueIfNotExists(srcRow, row, "agentbd", "agent");
                    setComplexValueIfNotExists(srcRow, row, "processbd", "process");

                    DynamicObjectCollection entryRows = row.getDynamicObjectCollection("entryentity");
                    if (!entryRows.isEmpty()) {
                        // Sorting by entry id ascending makes index 0 the first step and the last
                        // index the final step for both input and latency.
                        entryRows.sort((o1, o2) -> o1.getLong("id") > o2.getLong("id") ? 1 : -1);
                        String inputContent = entryRows.get(0).getString("stepinput_tag");
                        // When the extracted user input is non-empty it replaces the raw step
                        // input; otherwise the raw tag text is kept.
                        String userInput = SessionLogUtil.getUserInput(inputContent);
                        if (StringUtils.isNotEmpty(userInput)) {
                            inputContent = userInput;
                        }
                        // Input is cut to 50 characters, so a 120-character prompt shows only its
                        // first 50.
                        if (StringUtils.isNotEmpty(inputContent) && inputContent.length() > 50) {
                            inputContent = inputContent.substring(0, 50);
                        }
                        setValue(srcRow, row, "traceinput", inputContent);

                        // 耗时，需要计算
                        long tracelatency = 0L;
                        // Latency runs from the first step's begin time to the last step's finish
                        // time, truncated to whole seconds: a 7900 ms span gives 7. If either date
                        // is null it stays 0, which isBlankValue treats as blank, so the row is
                        // picked up again on the next page load.
                        Date beginDate = entryRows.get(0).getDate("stepbegintime");
                        Date finishDate = entryRows.get(entryRows.getRowCount() - 1).getDate("stepfinishtime");
                        if (beginDate != null && finishDate != null) {
                            tracelatency = TimeUnit.MILLISECONDS.toSeconds(finishDate.getTime() - beginDate.getTime());
                        }
                        setValue(srcRow, row, "tracelatency", tracelatency);
                    }
                }
            }
            // Saving writes the filled values back into gai_log, so rows that are now complete are
            // not reloaded on later page loads.
            SaveServiceHelper.save(dataEntityType, datas, true);
        }
    }

    /**
     * Skips when the page row has no complexKey property or the source id is 0. Otherwise it loads
     * the referenced object through the cache, using the property's own complex type, and sets it
     * on both rows whether or not complexKey already had a value.
     */
    private void setComplexValueIfNotExists(DynamicObject srcRow, DynamicObject row, String complexKey, String idKey) {
        if (!srcRow.getDynamicObjectType().getProperties().containsKey(complexKey) || row.getLong(idKey) == 0) {
            return;
        }
        IDataEntityType agentTye = ((IComplexProperty) srcRow.getDynamicObjectType().getProperties().get(complexKey)).getComplexType();
        Map<Object, DynamicObject> agentData = BusinessDataReader.loadFromCache(new Object[]{row.getLong(idKey)}, (DynamicObjectType) agentTye);
        if (!agentData.isEmpty()) {
            setValue(srcRow, row, complexKey, agentData.get(row.getLong(idKey)));
        }
    }

    /**
     * The page row gets the value for display, and the loaded record gets it so the later save
     * persists it.
     */
    private void setValue(DynamicObject srcRow, DynamicObject row, String key, Object value) {
        srcRow.set(key, value);
        row.set(key, value);
    }

    private boolean isBlankValue(DynamicObject row, String key) {
        // Returns false when the column is absent. Otherwise it returns true for null, a
        // whitespace-only string, or any zero number, and false for any other value.
        if (row.getDynamicObjectType().getProperties().containsKey(key)) {
            Object value = row.get(key);
            return value == null ||
                    (value instanceof String && (StringUtils.isBlank(value.toString())))
                    || value instanceof Number && isZero((Number) value)
                    ;
        }
        return false;
    }

    /**
     * 判断一个数字是否为0
     */
    public static boolean isZero(Number number) {
        // Null counts as not zero, so a null value is not reported as zero here; isBlankValue
        // checks for null on its own.
        if (number == null) {
            return false;
        }
        if (number instanceof Integer) {
            return number.intValue() == 0;
        } else if (number instanceof Double) {
            return number.doubleValue() == 0.0;
        } else if (number instanceof Float) {
            return number.floatValue() == 0.0f;
        } else if (number instanceof Long) {
            return number.longValue() == 0L;
        } else if (number instanceof Short) {
            return number.shortValue() == 0;
        } else if (number instanceof Byte) {
            return number.byteValue() == 0;
        } else if (number instanceof BigDecimal) {
            // compareTo ignores scale, so 0.00 counts as zero, which BigDecimal.equals would
            // reject against ZERO.
            return BigDecimal.ZERO.compareTo((BigDecimal) number) == 0;
        } else if (number instanceof BigInteger) {
            return BigInteger.ZERO.equals(number);
        } else {
            // Any other Number type is compared through its double value.
            return number.doubleValue() == 0.0;
        }
    }


    private void showAgentForm(DynamicObject logData) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // Opens the agent record whose id is stored in agentbd_id, as a modal dialog over the
        // list.
        baseShowParameter.setPkId(logData.getLong("agentbd_id"));
        baseShowParameter.setFormId("gai_agent");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(baseShowParameter);
    }

    private void showProcessForm(DynamicObject logData) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(logData.getLong("processbd_id"));
        baseShowParameter.setFormId("gai_process");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(baseShowParameter);
    }

    private void showMonitorTrace(DynamicObject logData) {
        String monitorTraceId = logData.getString("monitortraceid");
        String clientFullContextPath = RequestContext.get().getClientFullContextPath();
        if (StringUtils.isNotEmpty(clientFullContextPath)) {
            // A context path ending in "/" loses that slash, so joining it with "/monitor" does
            // not produce a double slash.
            clientFullContextPath = StringUtils.endsWith(clientFullContextPath, "/") ?
                    clientFullContextPath.substring(0, clientFullContextPath.length() - 1) : clientFullContextPath;
            this.getView().openUrl(String.format("%s/monitor/eye/#/logQuery-new?traceId=%s",
                    clientFullContextPath, monitorTraceId));
        } else {
            // Without a client context path there is no base to build the monitor URL on, so a tip
            // is shown instead.
            String message = ResManager.loadKDString(
                    "clientFullContextPath为空，无法跳转至monitor", "GaiTraceTabPlugin_1",
                    "ai-gai-plugin", new Object[]{});
            this.getView().showTipNotification(message);
        }
    }

    /**
     * Trace的点击事件，展示对应详细数据
     */
    private void showTraceLog(DynamicObject logData) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_log_view");
        // The trace id is read as a long; it appears in the caption, for example "Trace详情-42", and
        // is passed as the "id" parameter, with origin "trace" telling gai_log_view which kind of
        // opening this is.
        long id = logData.getLong(KEY_FIELD_TRACE_ID);
        fsp.setCustomParam("origin", "trace");
        String message = ResManager.loadKDString("Trace详情", "GaiMonitorLogBillListPlugin_1",
                "ai-gai-plugin", new Object[] {});
        fsp.setCaption(String.format(message + "-%s", id));
        fsp.setCustomParam("id", id);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * 会话的点击事件，展示对应详细数据
     */
    private void showSessionLog(DynamicObject logData) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_log_view");
        // Same as the trace view, but with the sessionid field and origin "session".
        long id = logData.getLong(KEY_FIELD_SESSION_ID);
        fsp.setCustomParam("origin", "session");
        String message = ResManager.loadKDString("会话详情", "GaiMonitorLogBillListPlugin_0",
                "ai-gai-plugin", new Object[] {});
        fsp.setCaption(String.format(message + "-%s", id));
        fsp.setCustomParam("id", id);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

}
