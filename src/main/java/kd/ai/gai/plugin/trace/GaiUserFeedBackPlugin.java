/*
 * Drives the user feedback list over gai_chat_msg_feedback. Before the list is built, it installs
 * FeedBackDataProvider. On each page, that provider turns an assistant filter given by name into
 * an id "in" filter, runs the base query, and replaces each row's assistantid with the assistant's
 * name for display. Clicking the chat session link finds the gai_log with the same chatsessionid
 * and opens gai_log_view on that log's sessionid in a new tab.
 */
package kd.ai.gai.plugin.trace;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户反馈列表
 * method：beforeCreateListDataProvider 设置数据提供者 => getData查数据库
 *         billListHyperLinkClick 列表超链接点击事件
 */
public class GaiUserFeedBackPlugin extends AbstractListPlugin {
    /**
     * 分页查询前的处理插件
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
        // A new provider is installed each time the list creates its data provider, so getData
        // below serves every page query.
        args.setListDataProvider(new FeedBackDataProvider());

    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("chatsessionid".equals(fieldName)) {
            HyperLinkClickEvent clickEvent = args.getHyperLinkClickEvent();
            BillList billList =  (BillList) clickEvent.getSource();
            ListSelectedRow selectedRow =billList.getCurrentSelectedRowInfo();
            // The selected row's primary key is unboxed directly as a long.
            long pkId = (long)selectedRow.getPrimaryKeyValue();
            DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId,"gai_chat_msg_feedback");
            if (rowData != null){
                String chatSessionId = rowData.getString("chatsessionid"); // get 反馈列表关联的会话id
                QFilter qFilter = new QFilter("chatsessionid","=",chatSessionId);
                // Only one gai_log is loaded for the chat session id; if none matches, the
                // exception below is shown to the user instead of opening a form.
                DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle("gai_log",qFilter.toArray());
                if (logDynamicObject == null){
                    throw new KDBizException(ResManager.loadKDString("没有对应的chatsessionid",
                            "GaiUserFeedBackPlugin_15173926",
                            "ai-gai-plugin", new Object[]{}));
                }
                String sessionId = logDynamicObject.getString("sessionid");// get日志列表网关日志
                // sessionid is stored as a string, so a non-numeric value throws
                // NumberFormatException here.
                long session = Long.parseLong(sessionId); // 转换为long
                FormShowParameter showParameter = new FormShowParameter(); // 新建表单
                showParameter.setFormId("gai_log_view"); // 绑定表单
                showParameter.setStatus(OperationStatus.VIEW); // 状态为view
                showParameter.setCustomParam("id",session); // 传网关日志id
                showParameter.setCustomParam("chatSessionId", chatSessionId);
                showParameter.setCustomParam("origin", "session");

                // 设置标题
                String message = ResManager.loadKDString("会话详情", "GaiUserFeedBackPlugin_0",
                        "ai-gai-plugin", new Object[]{});

                // The caption shows only the first 8 characters of the chat session id, so
                // "abcdef123456" gives "会话详情-abcdef12".
                showParameter.setCaption(String.format(message + "-%s", chatSessionId.substring(0, 8)));

                // 设置打开的方式

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
            // The event is cancelled whenever the chatsessionid link is clicked, even if the
            // feedback row was not found.
            args.setCancel(true);
    }
}

    public static  class FeedBackDataProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 获取列表筛选条件
            List<QFilter> QFilters= getQFilters();


            List<QFilter> newFilterList = new ArrayList<>(5); // 不含智能体条件的筛选器集合

            List<String> assistantIds = new ArrayList<>(); // 匹配到的智能体id
            boolean hasAssistantFilter = false; // 是否存在智能体筛选条件
            for (QFilter qFilters : QFilters) {
                String properties = qFilters.getProperty(); // get 筛选器中的属性字段
                switch (properties) {
                    case "assistantid": { // 如果是 assistantid，按智能体名称查出对应id
                        hasAssistantFilter = true;
                        String assistantProperties = "id,name";
                        // The user's filter object is changed in place to use the name property,
                        // then reused against gai_gpt_assistant_config. A name condition on the
                        // list thus yields the matching assistant ids.
                        qFilters.setProperty("name"); // 设置筛选属性为智能体名称
                        DynamicObject[] assistantCollection = BusinessDataServiceHelper.load("gai_gpt_assistant_config", assistantProperties, qFilters.toArray());
                        for (DynamicObject assistantDynamicObject : assistantCollection) {
                            String id = assistantDynamicObject.getString("id"); // 拿到id 用于新建id型的筛选器
                            String name = assistantDynamicObject.getString("name");
                            assistantIds.add(id); // 加到用于下面筛选器过滤的里面
                        } break;
                    }
                    default: newFilterList.add(qFilters); // 其他条件原样保留
                }
            }

            // The original filters are cleared and replaced, so the assistantid-by-name condition
            // never reaches the base query.
            getQFilters().clear(); // 清空原筛选条件

            // When no assistant name matches, the id condition has an empty list, so no rows
            // match.
            if (hasAssistantFilter){ // 有智能体条件时按id过滤
                // Ids from every assistant condition go into one list, so several such conditions
                // act as one combined "in" filter.
                QFilter agentQfilter = new QFilter("assistantid","in",assistantIds);
                newFilterList.add(agentQfilter); // 重置筛选器
            }
            setQFilters(newFilterList);

            // The base query runs with the rewritten filters and the given paging window.
            DynamicObjectCollection rows = super.getData(start, limit); // 父类的查询出来的
            // 将智能体id转换为名称显示
            for (DynamicObject childDynamicObject: rows) {
                String assistantId = childDynamicObject.getString("assistantid"); // 获得字段返回的智能体id
                // 不为空时查询名称
                if (StringUtils.isNotEmpty(assistantId)) {
                    // Each row with an assistant id issues its own lookup to get the name.
                    long assistantInt = Long.parseLong(assistantId); // 转参的
                    // 新建过滤器 QFilter
                    QFilter assistantQFilter = new QFilter("id","=",assistantInt);
                    DynamicObject assistantDynamic = BusinessDataServiceHelper.loadSingle("gai_gpt_assistant_config",assistantQFilter.toArray());
                    // 从他查出来的对象拿到智能体名称
                    if (assistantDynamic != null){
                        String assistantName = assistantDynamic.getString("name");
                        // 写回列表行，用于显示
                        childDynamicObject.set("assistantid",assistantName);
                    }else {
                        // An id with no matching assistant, or an empty id, is shown as an empty
                        // name rather than the raw id.
                        childDynamicObject.set("assistantid","");
                    }
                }else {
                    childDynamicObject.set("assistantid","");
                }
            }

            // A number format provider is attached using the returned rows and an empty list.
            getQueryResult().setNumberFormatProvider(new NumberFormatProvider(new ArrayList<>(), rows));
            return rows;
        }
    }
}
