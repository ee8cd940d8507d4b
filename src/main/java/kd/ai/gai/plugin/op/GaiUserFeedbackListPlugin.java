/*
 * Adds behaviour to the user-feedback list. Two routes, the "tracelog"/"monitorlog" operations and
 * clicks on the traceid/chattraceid columns, reload the focused feedback record by primary key.
 * Depending on the route, they either open the gai_log_view form in a new main tab or open the
 * monitor log-query page for the record's chat trace id. beforeCreateListDataProvider installs
 * BillListDataProvider, which rewrites queries on "content" so they also match "contenttype". The
 * provider then reshapes each fetched row: overlong answers are cut to fit an Excel cell, a
 * leading blank line pair is stripped, and type and content are merged into one display text.
 */
package kd.ai.gai.plugin.op;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GaiUserFeedbackListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Object source = args.getSource();
		// Only Donothing operations carry the operate keys handled here; any other source is left
		// untouched.
		if (source instanceof Donothing) {
			Donothing donothing = (Donothing) source;// 操作处理完的danothing
			String operateKey = donothing.getOperateKey();// 动作标识
			ListSelectedRow listFocusRow = donothing.getListFocusRow(); // 选择的行
			Object primaryKeyValue = listFocusRow.getPrimaryKeyValue();// 获取主键
			long pk = (long) primaryKeyValue;
			// The record is loaded by the focused row's primary key, so the trace fields come from
			// stored data.
			DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(pk, GaiFormIdEnum.GAI_USER_FEEDBACK.getId());
			if (StringUtils.equalsIgnoreCase(operateKey, "tracelog")) {
				// The numeric traceid is passed as the "id" parameter and ends the caption; for
				// example, traceid 1001 gives the localized "Trace详情" text followed by "-1001".
				long traceId = fbDo.getLong("traceid");
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("gai_log_view");
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setCustomParam("chatSessionId", fbDo.getString("chatsessionid"));
				// origin "trace" travels with the session id and chat trace id so the log view
				// knows how it was opened.
				showParameter.setCustomParam("origin", "trace");
				showParameter.setCustomParam("id", traceId);
				showParameter.setCustomParam("chatTraceId", fbDo.getString("chattraceid"));
				String message = ResManager.loadKDString("Trace详情", "GaiUserFeedbackListPlugin_2", "ai-gai-plugin");
				showParameter.setCaption(String.format(message + "-%s", traceId));
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showParameter); // 显示页面
			} else if (StringUtils.equalsIgnoreCase(operateKey, "monitorlog")) {
				String monitorTraceId = fbDo.getString("chattraceid");
				String clientFullContextPath = RequestContext.get().getClientFullContextPath();
				if (StringUtils.isNotEmpty(clientFullContextPath)) {
					// A trailing slash is trimmed so the joined URL has no double slash, e.g.
					// "ctx/" becomes "ctx" before "/monitor/eye/..." is appended.
					clientFullContextPath =
							StringUtils.endsWith(clientFullContextPath, "/") ? clientFullContextPath.substring(0, clientFullContextPath.length() - 1) : clientFullContextPath;
					this.getView().openUrl(String.format("%s/monitor/eye/#/logQuery-new?traceId=%s", clientFullContextPath, monitorTraceId));
				} else {
					// Without a client context path no monitor URL can be built, so the user gets
					// a tip instead.
					this.getView().showTipNotification(
							ResManager.loadKDString("clientFullContextPath为空，无法跳转至monitor", "GaiUserFeedbackListPlugin_15173823",
									"ai-gai-plugin"));
				}

			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getFieldName();
		// Field names are compared case-insensitively; the traceid link repeats the "tracelog"
		// operation's behaviour.
		if (StringUtils.equalsIgnoreCase(fieldName, "traceid")) {
			ListView view = (ListView) this.getView(); // 获取单据视图
			ListSelectedRow selectedRow = view.getCurrentSelectedRowInfo();
			Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
			long pk = (long) primaryKeyValue;
			DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(pk, GaiFormIdEnum.GAI_USER_FEEDBACK.getId());
			long traceId = fbDo.getLong("traceid");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("gai_log_view");
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.setCustomParam("chatSessionId", fbDo.getString("chatsessionid"));
			showParameter.setCustomParam("origin", "trace");
			showParameter.setCustomParam("id", traceId);
			showParameter.setCustomParam("chatTraceId", fbDo.getString("chattraceid"));
			String message = ResManager.loadKDString("Trace详情", "GaiUserFeedbackListPlugin_2", "ai-gai-plugin");
			showParameter.setCaption(String.format(message + "-%s", traceId));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter); // 显示页面
			// Cancelling stops the list's default hyperlink action once the log view has been
			// opened.
			args.setCancel(true);
		} else if (StringUtils.equalsIgnoreCase(fieldName, "chattraceid")) {
			ListView view = (ListView) this.getView(); // 获取单据视图
			ListSelectedRow selectedRow = view.getCurrentSelectedRowInfo();
			Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
			long pk = (long) primaryKeyValue;
			DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(pk, GaiFormIdEnum.GAI_USER_FEEDBACK.getId());
			String monitorTraceId = fbDo.getString("chattraceid");
			String clientFullContextPath = RequestContext.get().getClientFullContextPath();
			if (StringUtils.isNotEmpty(clientFullContextPath)) {
				clientFullContextPath =
						StringUtils.endsWith(clientFullContextPath, "/") ? clientFullContextPath.substring(0, clientFullContextPath.length() - 1) : clientFullContextPath;
				this.getView().openUrl(String.format("%s/monitor/eye/#/logQuery-new?traceId=%s", clientFullContextPath, monitorTraceId));
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("clientFullContextPath为空，无法跳转至monitor", "GaiUserFeedbackListPlugin_15173824",
								"ai-gai-plugin"));
			}

			args.setCancel(true);
		}
	}

	/**
	 * Excel最大支持长度
	 */
	public static final int EXCEL_MAX_CELL_LENGTH = 32767;

	/**
	 * Data provider for this list; it rewrites the query filters and post-processes each row of
	 * fetched data.
	 */
	public static class BillListDataProvider extends ListDataProvider {

		/**
		 * 获取 内容 字段过滤条件
		 * @return
		 */
		@Override
		public List<QFilter> getQFilters() {
			List<QFilter> qFilters = super.getQFilters();

			//处理高级查询内容字段条件，主兼容而处理 内容 字段查询 转为 contenttype + content 组合查询 优化
			List<QFilter> contentQFilterList = qFilters.stream().filter(qFilter -> StringUtils.equalsIgnoreCase(qFilter.getProperty(), "content")).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(contentQFilterList)) {
				QFilter contentQFilter = contentQFilterList.get(0);
				// The copy on "contenttype" keeps the same compare operator and value, e.g.
				// content like "abc" yields contenttype like "abc".
				QFilter contentTypeQFilter = new QFilter("contenttype", contentQFilter.getCP(), contentQFilter.getValue());

				qFilters = qFilters.stream().filter(qFilter -> !StringUtils.equalsIgnoreCase(qFilter.getProperty(), "content")).collect(Collectors.toList());

				// Nested conditions of the content filter are mirrored onto the contenttype copy,
				// keeping each one's and/or link.
				List<QFilter.QFilterNest> nests = contentQFilter.getNests(true);
				if (CollectionUtils.isNotEmpty(nests)) {
					for (QFilter.QFilterNest nest : nests) {
						QFilter contentNestQFilter = nest.getFilter();
						if (nest.isAnd()) {
							contentTypeQFilter.and(new QFilter("contenttype", contentNestQFilter.getCP(), contentNestQFilter.getValue()));
						} else {
							contentTypeQFilter.or(new QFilter("contenttype", contentNestQFilter.getCP(), contentNestQFilter.getValue()));
						}
					}
				}
				// The appended filter matches rows where either the content condition or the
				// mirrored contenttype condition holds.
				qFilters.add(contentQFilter.or(contentTypeQFilter));
			}
			return qFilters;
		}

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			rows.stream().forEach(fbDo -> {
				String answer = fbDo.getString("answer");
				// Cells are limited to 32767 characters. Keeping the first 32667 leaves 100
				// characters for "..." and the localized warning, which names the limit.
				if (StringUtils.length(answer) > EXCEL_MAX_CELL_LENGTH) {
					// 截断后预留告警信息的长度
					answer = String.format("%s...%s", answer.substring(0, 32667),
							String.format(ResManager.loadKDString("告警：内容长度超出Excel单元格支持的最大长度（%s），请在系统内查看完整内容。", "GaiUserFeedbackListPlugin_1",
									"ai-gai-plugin"), EXCEL_MAX_CELL_LENGTH));
					fbDo.set("answer", answer);
				}
				// This check runs after truncation and removes exactly one leading "\n\n".
				if (StringUtils.startsWithIgnoreCase(answer, "\n\n")) {
					answer = answer.substring(2);
					fbDo.set("answer", answer);
				}
				String contentType = fbDo.getString("contenttype");
				String content = fbDo.getString("content");
				// content is cleared only when both contenttype and content are empty; otherwise
				// both are shown through the localized "类型/内容" template.
				fbDo.set("content", !StringUtils.isNotEmpty(contentType) && !StringUtils.isNotEmpty(content) ? null :
						String.format(ResManager.loadKDString("类型：%1$s\n内容：%2$s", "GaiUserFeedbackListPlugin_0", "ai-gai-plugin"),
								contentType, content));
			});
			return rows;
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Installing the provider here makes both the filter rewrite and the row reshaping apply
		// to this list.
		args.setListDataProvider(new BillListDataProvider());
	}
}
