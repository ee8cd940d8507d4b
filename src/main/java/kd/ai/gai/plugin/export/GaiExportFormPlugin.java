/*
 * Runs a tabbed export wizard. The wizard collects record IDs for configured export targets, turns
 * them into ExportTarget objects and hands them to ExportService, which writes an export file.
 * When a new form is created, the plugin checks permission, fills a group tree and a target entry
 * (one row per group), loads the preset-value rows, and places the tab navigator on its start
 * page. Clicking a leaf group opens that group's entity list in a panel. The list's selections
 * come back through onSelected and are stored as a joined ID string in the row's selectids_tag.
 * When the auto-append option is checked, the IDs of records that the selection depends on are
 * added to other rows, recursively. On finish, the main targets are combined with the related
 * non-main targets of the same group and exported. A task record is then saved with the file as an
 * attachment, and the file is downloaded. Each page's validate() runs on forward navigation and
 * can stop the user on an earlier page.
 */
package kd.ai.gai.plugin.export;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.plugin.export.ksqlbuilder.ExportConfig;
import kd.ai.gai.plugin.export.ksqlbuilder.ExportContext;
import kd.ai.gai.plugin.export.ksqlbuilder.ExportService;
import kd.ai.gai.plugin.export.ksqlbuilder.UserProfile;
import kd.ai.gai.plugin.export.objects.DataUpdateMode;
import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.objects.ExportTarget;
import kd.ai.gai.plugin.export.objects.KBExportType;
import kd.ai.gai.plugin.export.objects.SQLType;
import kd.ai.gai.plugin.export.objects.SettableFieldType;
import kd.ai.gai.plugin.export.utils.ArrayUtils;
import kd.ai.gai.plugin.export.utils.DBUtils;
import kd.ai.gai.plugin.export.utils.EntityUtils;
import kd.ai.gai.plugin.export.utils.HtmlUtils;
import kd.ai.gai.plugin.export.utils.MetaUtils;
import kd.ai.gai.plugin.export.utils.PermUtils;
import kd.ai.gai.plugin.export.utils.ResourceUtils;
import kd.ai.gai.plugin.export.utils.ShowUtils;
import kd.ai.gai.plugin.export.utils.ValidateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * GAI 导出表单插件
 */
public class GaiExportFormPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, TabSelectListener, TreeNodeClickListener, SelectService {

	/**
	 * Keys of form controls. These are the same keys that PageState.showControls toggles and that
	 * click() switches on.
	 */
	private static final String CTL_SELECTDATA = "btnselectids";
	private static final String CTL_PREVIOUS = "btnprevious";
	private static final String CTL_NEXT = "btnnext";
	private static final String CTL_FINISH = "btncomplete";
	private static final String CTL_CANCEL = "btncancel";
	private static final String CTL_GROUPTREE = "tvtargets";
	private static final String CTL_CLEARALL = "btnclearall";
	/**
	 * Used both as a control whose visibility the page states toggle and as a boolean model value
	 * that onSelected reads to decide whether dependencies are appended.
	 */
	private static final String CTL_CHECKALL = "chkautoappend";

	/**
	 * ENTRY_TARGETS gets one row per group in loadGroupAndTarget, or one row per export option in
	 * loadTargets. Code elsewhere turns a row's 1-based seq into a 0-based index into this entry.
	 */
	private static final String ENTRY_TARGETS = "targetentry";
	private static final String ENTRY_VALUES = "setvalueentry";
	private static final String PROP_PAGEID = "inpageid";
	/**
	 * Per-row field holding the selected record IDs of that target as a single joined string.
	 * ArrayUtils.split and join convert it to and from arrays.
	 */
	private static final String PROP_SELECTIDS_TAG = "selectids_tag";
	/**
	 * Close-callback id given to both embedded lists, the option list and each group's record
	 * list.
	 */
	private static final String ACTIONID_SELECTARGETS = "select_targets";

	// 日志
	private final Log log = LogFactory.getLog(GaiExportFormPlugin.class);

	// ObjectMapper
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Registers this instance on the view under SelectService. onSelected below is this plugin's
	 * implementation of that service.
	 */
	@Override
	public void initialize() {
		super.initialize();
		getView().addService(SelectService.class, this);
	}

	/**
	 * Wires the tab switch to tabSelected, the wizard buttons to click, and the group tree to
	 * treeNodeClick. The auto-append checkbox gets no click listener because it is only read as a
	 * model value.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = getControl("tabap");
		tab.addTabSelectListener(this);
		addClickListeners(CTL_SELECTDATA, CTL_CANCEL, CTL_FINISH, CTL_PREVIOUS, CTL_NEXT, CTL_CLEARALL);

		TreeView treeView = getView().getControl(CTL_GROUPTREE);
		treeView.addTreeNodeClickListener((TreeNodeClickListener) this);
	}

	/**
	 * 设置所有预置值行的勾选状态
	 * @param enable
	 */
	private void selectAllSetValues(boolean enable) {
		// Writes the selected2 flag on every row of the preset-value entry. The row count is read
		// once before the loop.
		int rowCount = getModel().getEntryRowCount(ENTRY_VALUES);
		for (int i = 0; i < rowCount; i++) {
			getModel().setValue("selected2", enable, i);
		}
	}

	/**
	 * 左侧导出对象分组，点击事件
	 * @param evt
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Tree node ids are the group primary keys as strings (see buildNode), so they parse as
		// longs. A non-numeric id would throw NumberFormatException.
		long groupId = Long.parseLong(evt.getNodeId().toString());
		showF7Page(groupId);
	}

	/**
	 * 切换用户选择界面（右侧）
	 * @param groupId
	 */
	private void showF7Page(long groupId) {
		// get target
		DynamicObjectCollection col = getModel().getEntryEntity(ENTRY_TARGETS);
		// Finds the first target row whose groupid matches. seq is 1-based, so a row with seq 3
		// gives index 2. target receives the table name of that row's export target.
		int idx = -1;
		String target = "";
		for (DynamicObject item : col) {
			if (item.getLong("groupid") == groupId) {
				idx = item.getInt("seq") - 1;
				target = item.getString("exporttarget.tablename");
				break;
			}
		}
		// No row carries this group id, for example when the entry was rebuilt by loadTargets,
		// which sets no groupid. An error is shown and nothing opens.
		if (idx < 0) {
			// fatal
			showError(ResManager.loadKDString("\u8be5\u5206\u7ec4\u914d\u7f6e\u914d\u7f6e\u4fe1\u606f\u5f02\u5e38\uff0c\u8bf7\u9000\u51fa\u540e\u91cd\u65b0\u5237\u65b0\u9875\u9762", "GaiExportFormPlugin_15176050", "ai-gai-plugin", new Object[] {}));
			return;
		}
		DynamicObject current = col.get(idx);
		// Only leaf groups open a record list; clicking a non-leaf group does nothing. A leaf
		// without an export target only gets an error notification.
		if (current.getBoolean("isleaf")) {
			if (current.getDynamicObject("exporttarget") == null) {
				showError(ResManager.loadKDString("\u8be5\u5206\u7ec4\u672a\u914d\u7f6e\u4e3b\u4e1a\u52a1\u5bf9\u8c61\uff0c\u8bf7\u914d\u7f6e\u540e\u91cd\u8bd5", "GaiExportFormPlugin_15176051", "ai-gai-plugin", new Object[] {}));
			} else {
				// show F7
				showF7InContainer(idx, target);
			}
		}

	}

	/**
	 * 在容器中显示选择
	 * @param idx
	 * @param target
	 */
	private void showF7InContainer(int idx, String target) {
		// Opens the list of the target entity inside the "datapanel" container. It passes this
		// form's page id as "mainpage" and preselects the IDs already stored for the row. The
		// returned list page id is saved in f7pageid so that findIndexByPageId can route later
		// selections back to this row.
		String pageId = ShowUtils.showList(target, "gai_export_listf7", getView(), (p) ->{
			p.getOpenStyle().setShowType(ShowType.InContainer);
			p.getOpenStyle().setTargetKey("datapanel");
			p.getOpenStyle().setInlineStyleCss(ShowUtils.getInContainerSize());
			// 传递参数
			p.setCustomParam("mainpage", getView().getPageId());
			p.setCloseCallBack(new CloseCallBack(this, ACTIONID_SELECTARGETS));
			String ids = (String)getModel().getValue(PROP_SELECTIDS_TAG, idx);
			p.getOpenStyle().setInlineStyleCss(null);
			p.setSelectedRows(ArrayUtils.split(ids));
		});
		getModel().setValue("f7pageid", pageId, idx);
	}


	@Override
	public void onSelected(String listPageId, Object[] ids) {
		// Maps the reporting list page back to its target row. Unknown pages (index -1) are
		// ignored.
		int idx = findIndexByPageId(listPageId);
		if (idx >= 0) {
			// Replaces the row's stored IDs with the given array rather than merging into it.
			getModel().setValue(PROP_SELECTIDS_TAG, ArrayUtils.join(ids), idx);
			getModel().updateCache();
			boolean autoSelectDepends = (boolean)getModel().getValue(CTL_CHECKALL);
			if (autoSelectDepends) {
				// visited is reset for each selection event, so every event expands dependencies
				// from scratch. Inside one expansion it stops a row/ID pair from being processed
				// twice, which also ends cycles where A references B and B references A.
				visited.clear();
				appendDependencyIds(idx, ids);
			}
			getModel().updateCache();
		}
	}

	// 避免重复递归，判断后续是否有新ID需要递归，若依然有，则继续递归
	Set<String> visited = new HashSet<>();
	/**
	 * 过滤已访问过的id
	 * @param idx
	 * @param ids
	 * @return
	 */
	private Object[] filterVisited(int idx, Object[] ids) {
		// Keeps the input order and drops IDs whose row/ID pair is already in visited, as well as
		// duplicates within ids. Null or empty input yields an empty array without touching
		// visited.
		if (ArrayUtils.isNullOrEmpty(ids)) return new Object[] {};
		Set<Object> newIds = new LinkedHashSet<>();
		for (Object id : ids) {
			String visitKey = idx + "_" + id;
			if (visited.add(visitKey)) {
				newIds.add(id);
			}
		}
		return newIds.toArray();
	}

	/**
	 * 追加依赖，自动按照业务意义将数据ID追加到上下文中
	 * @param idx 当前所在的导出对象位置索引
	 * @param ids 当前输入Id
	 */
	private void appendDependencyIds(int idx, Object[] ids) {
		// Recursively pushes the IDs of records referenced by the given records into the rows of
		// the targets they belong to. Recursion ends when filterVisited leaves nothing new.
		if (idx < 0) {
			throw new RuntimeException("index less than 0");
		}
		Object[] filterIds = filterVisited(idx, ids);
		if (ArrayUtils.isNullOrEmpty(filterIds)) return;

		// Uses the cached target entry. Rows without an export target, or whose target is in TABLE
		// mode, contribute no dependencies.
		DynamicObject exportTarget = getTargetEntry().get(idx).getDynamicObject("exporttarget");
		if (exportTarget == null) return;
		ExportMode exportMode = ExportMode.from(exportTarget.getString("exportmode"));
		if (exportMode == ExportMode.TABLE) return;


		// Table name to row index for every main export target. Only references to these entities
		// are followed.
		Map<String, Integer> mainTargets = getMainTargetNameIndex();

		// 1. 基础资料字段依赖：找出引用其他主导出对象的基础资料字段，并将依赖放到对应的导出对象中
		String entityName = exportTarget.getString("tablename");
		// get bd properties, query Ids
		Map<String, BasedataProp> bdProperties = MetaUtils.getBDProperties(entityName);
		// Picks the basedata fields of this entity that point at another main target's entity;
		// self-references are skipped. An empty ID set is created per referenced entity so the add
		// in the value loop always finds a set.
		Set<String> dependFields = new HashSet<>(bdProperties.keySet());
		Map<String, Set<Object>> dependIds = new HashMap<>();
		Map<String, String> fieldEntityTypeMap = new HashMap<>();
		Set<String> selectFields = new HashSet<>();
		for (String fieldName : dependFields) {
			BasedataProp bdProperty = bdProperties.get(fieldName);
			String bdEntityName = bdProperty.getBaseEntityId();
			if (mainTargets.containsKey(bdEntityName) && !entityName.equals(bdEntityName)) {
				selectFields.add(fieldName);
				fieldEntityTypeMap.put(fieldName, bdEntityName);
				dependIds.computeIfAbsent(bdEntityName, (k) -> new HashSet<>());
			}
		}

		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		// Loads the new IDs through the cache. If none load, the method returns before the flow,
		// assistant and LLM extractors run.
		Map<Object, DynamicObject> col = BusinessDataServiceHelper.loadFromCache(filterIds, entityType.getName());
		if (col.size() == 0) {
			return;
		}
		ExtendedDataEntitySet extDataEntitySet = new ExtendedDataEntitySet();
		// Parse flattens the loaded objects into lists keyed by entity name (header and entry
		// entities). The loop below uses this to read fields on entry rows through the property's
		// parent name.
		extDataEntitySet.Parse(col.values().toArray(new DynamicObject[0]), entityType);

		// get prop value
		for (String fieldName : selectFields) {
			BasedataProp prop = (BasedataProp)entityType.findProperty(fieldName);
			String parentEntryName = prop.getParent().getName();
			List<ExtendedDataEntity> dyns = extDataEntitySet.getExtDataEntityMap().get(parentEntryName);
			for (ExtendedDataEntity dyn : dyns) {
				// Only set basedata values count. The referenced primary key is read from the
				// "<field>_id" value and added under the referenced entity's name.
				if (dyn.getValue(fieldName) != null) {
					dependIds.get(fieldEntityTypeMap.get(fieldName)).add(dyn.getValue(fieldName + "_id"));
				}
			}
		}

		// 2. 流程依赖
		FlowDependExtractor.appendAll(entityName, filterIds, dependIds);

		// 3. 智能助手依赖
		AssistantDependExtractor.appendAll(entityName, filterIds, dependIds);

		// 3. LLM Number依赖
		String llmFields = exportTarget.getString("llmfields");
		// LLM-number dependencies are gathered only when the target lists llmfields, split from a
		// joined string.
		if (StringUtils.isNotEmpty(llmFields)) {
			LLMNumberExctractor.append(entityName, filterIds, ArrayUtils.split(llmFields), dependIds);
		}

		// 4. 根据依赖将对应ID放到目标的ID上下文中
		// 4.1 逐个根据依赖类型Id append到导出目标中
		for (Map.Entry<String, Set<Object>> entry : dependIds.entrySet()) {
			Set<Object> value = entry.getValue();
			if (!ArrayUtils.isNullOrEmpty(value)) {
				int depIdx = mainTargets.get(entry.getKey()).intValue();
				// 将依赖加到对应的存储ID上下文中去。
				String stringIds = (String)getModel().getValue(PROP_SELECTIDS_TAG, depIdx);
				Set<String> linkedIds = new LinkedHashSet<>(Arrays.asList(ArrayUtils.split(stringIds)));
				linkedIds.addAll(value.stream().map(v -> v.toString()).collect(Collectors.toList()));
				getModel().setValue(PROP_SELECTIDS_TAG, ArrayUtils.join(linkedIds), depIdx);

				// 4.2 对该新加入的进行递归append
				appendDependencyIds(depIdx, value.toArray());

			}
		}
	}

	// 主实体索引
	Map<String, Integer> mainTargets;
	/**
	 * Built once per plugin instance from the target entry and then reused. If two main rows share
	 * a table name, the later row's index wins.
	 */
	private Map<String, Integer> getMainTargetNameIndex() {
		if (mainTargets == null) {
			mainTargets = new HashMap<>();
			for (DynamicObject item : getTargetEntry()) {
				if (item.getBoolean("exporttarget.ismain")) {
					String targetName = item.getString("exporttarget.tablename");
					mainTargets.put(targetName, item.getInt("seq") - 1);
				}
			}
		}
		return mainTargets;
	}

	// 目标导出实体集合缓存
	DynamicObjectCollection targetEntry;
	/**
	 * 获取导出对象集合
	 * @return
	 */
	private DynamicObjectCollection getTargetEntry() {
		// Caches the first entry collection it obtains and returns that reference on later calls.
		if (targetEntry == null) {
			targetEntry = getModel().getEntryEntity(ENTRY_TARGETS);
		}
		return targetEntry;
	}

	/**
	 * 根据页面id找到相应的树形选项位置
	 * @param listPageId
	 * @return
	 */
	private int findIndexByPageId(String listPageId) {
		// find index
		DynamicObjectCollection col = getTargetEntry();
		// Linear scan by f7pageid that returns the first matching row, or -1. Rows from
		// loadGroupAndTarget start with "" here, so the comparison has a string to work on.
		for (int i = 0; i < col.size(); i++) {
			DynamicObject item = col.get(i);
			if (item.getString("f7pageid").equals(listPageId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 开始导出
	 * @throws SqlTranslateException
	 * @throws IOException
	 */
	private void doExport() throws IOException, SqlTranslateException {
		// 1. gather params
		String basedir = (String)getModel().getValue("txtdir");
		String filename = (String)getModel().getValue("txtfile");
		String version = (String)getModel().getValue("txtversion");

		List<DynamicObject> selectedRows = getSelectedEntryData(ENTRY_VALUES, "selected2", getView());

		// prepare detail
		List<String> valueIds = new ArrayList<>();
		Map<String, Object> setValues = new HashMap<>();
		// Every checked preset row must carry a value. Empty ones are collected by display name
		// and abort the export. Filled ones are keyed by field number for the context's
		// replacement values.
		for (DynamicObject row : selectedRows) {
			String fieldValue = row.getString("fieldvalue");
			String fieldName = row.getString("fieldname");
			String fieldnumber = row.getString("fieldnumber");
			if (StringUtils.isEmpty(fieldValue)) {
				valueIds.add(fieldName);
			} else {
				setValues.put(fieldnumber, fieldValue);
			}
		}
		if (valueIds.size() > 0) {
			showError(ResManager.loadKDString("\u9884\u7f6e\u503c\u5b57\u6bb5%1$s\u4e0d\u80fd\u4e3a\u7a7a", "GaiExportFormPlugin_15176052", "ai-gai-plugin", new Object[] {Arrays.toString(valueIds.toArray())}));
			return;
		}

		// The SQL type combo must hold a numeric string; otherwise Integer.parseInt throws before
		// anything is exported.
		DataUpdateMode updateMode = DataUpdateMode.from(String.valueOf(getModel().getValue("cmbexporttype")));
		SQLType type = SQLType.from(Integer.parseInt((String)getModel().getValue("cmbsqltype")));
		KBExportType kbExportType = KBExportType.from((String)getModel().getValue("cmbkbexporttype"));
		ExportContext ctx = new ExportContext(version, setValues, updateMode, type, kbExportType);

		Collection<ExportTarget> targets = buildTargets(ctx);

		// The export returns a file URL. writeTaskInfo stores that file as an attachment and
		// starts the download.
		String url = ExportService.export(ctx, basedir, filename, targets);
		writeTaskInfo(url, targets, selectedRows);
		UserProfile.increaseExportTimes();
		// Clearing the changed flag lets a later cancel close without the confirm prompt. The view
		// stays open only when ExportConfig reports isKDDev.
		this.getModel().setDataChanged(false);
		if (!ExportConfig.current().isKDDev()) {
			getView().close();
		}
	}

	/**
	 * Builds one ExportTarget per row that has IDs, then adds the related non-main targets of each
	 * row's group. Related targets with the same name share one object, with their IDs appended.
	 */
	private Collection<ExportTarget> buildTargets(ExportContext ctx) {
		// 构建需要导出的目标对象
		Map<Integer, List<String>> mainTargets = new HashMap<>();	// target entry index --> ids

		DynamicObjectCollection col = getModel().getEntryEntity(ENTRY_TARGETS);
		if (col != null && col.size() > 0) {
			for (DynamicObject row : col) {
				String[] selectIds = ArrayUtils.split(row.getString(PROP_SELECTIDS_TAG));
				if (!ArrayUtils.isNullOrEmpty(selectIds) && selectIds.length > 0) {
					// A key can repeat only when two rows share a seq. The later row is then
					// reported and skipped.
					Integer targetIndex = row.getInt("seq") - 1;
					if (mainTargets.containsKey(targetIndex)) {
						showError(ResManager.loadKDString("\u6570\u636e\u5f02\u5e38\uff0c\u5b58\u5728\u5305\u542b\u76f8\u540c\u5bfc\u51fa\u5bf9\u8c61\u7684\u5206\u7ec4", "GaiExportFormPlugin_15176053", "ai-gai-plugin", new Object[] {}));
						continue;
					}else {
						mainTargets.put(targetIndex, Arrays.asList(selectIds)); // 显示页选择的ids
					}
				}
			}
		}
		Map<String, ExportTarget> targets = new LinkedHashMap<>(mainTargets.size());
		for (Map.Entry<Integer, List<String>> entry : mainTargets.entrySet()) {
			// Relies on seq - 1 equalling the row's position in the collection.
			DynamicObject row = col.get(entry.getKey().intValue());
			ExportTarget target = buildTarget(ctx, row.getDynamicObject("exporttarget"));
			// row get export ids, restore exported ids
			target.appendExportIds(entry.getValue());
			targets.put(target.getTargetName(), target);
			Collection<? extends ExportTarget> relates = buildGroupTargets(ctx, target);

			for (ExportTarget related : relates) {
				// A related target with a name already present adds its IDs to the existing one. A
				// new related target is kept only if it found at least one ID.
				if (targets.containsKey(related.getTargetName())) {
					targets.get(related.getTargetName()).appendExportIds(related.getExportIds());
				} else {
					if (related.getExportIds().length > 0) {
						targets.put(related.getTargetName(), related);
					}
				}
			}
		}
		// The LinkedHashMap keeps insertion order, which the returned set preserves.
		return new LinkedHashSet<>(targets.values());
	}

	/**
	 * 根据主对象，查询关联对象导出信息
	 * @param ctx 导出上下文
	 * @param mainTarget 主目标
	 * @return
	 */
	private Collection<? extends ExportTarget> buildGroupTargets(ExportContext ctx, ExportTarget mainTarget) {
		// get main target info
		String group = mainTarget.getGroupId();

		// The main target's group id must parse as a long. The query returns that group's non-main
		// options, with the enable/status filters added by queryExportTargets.
		DynamicObject[] col = queryExportTargets(new QFilter("group", "=", Long.parseLong(group)) ,new QFilter("ismain", "=", false));

		List<ExportTarget> targets = new ArrayList<>(col.length);
		for (DynamicObject row : col) {
			// Each related target's IDs are the records whose foreign key matches any of the main
			// target's export IDs.
			ExportTarget target = buildTarget(ctx, row);
			String foreignKey = row.getString("foreignkey");
			// query ids
			target.appendExportIds(queryRelatedTargetIds(target, foreignKey, mainTarget.getExportIds()));

			targets.add(target);
		}

		return targets;
	}

	/**
	 * 查询相关联的实体或者数据表的Id
	 * @param target 对象
	 * @param foreignKey 对象关联字段
	 * @param pkids 关联的主对象ids
	 * @return
	 */
	private Collection<String> queryRelatedTargetIds(ExportTarget target, String foreignKey, String[] pkids) {
		// A related option without a foreign key throws a KDBizException naming the target, which
		// aborts the whole buildTargets call.
		if (StringUtils.isEmpty(foreignKey)) {
			throw new KDBizException(ResManager.loadKDString("\u5bfc\u51fa\u5bf9\u8c61%1$s\u5173\u8054\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a", "GaiExportFormPlugin_15176054", "ai-gai-plugin", new Object[] {target.getTargetName()}));
		}
		// TABLE targets are queried through DBUtils using the target's route key; entity targets
		// go through EntityUtils by entity name.
		if (target.getExportMode() == ExportMode.TABLE) {
			String[] ids = DBUtils.queryIds(target.getRouteKey(), target.getTargetName(), foreignKey, pkids);
			return Arrays.asList(ids);
		} else {
			String[] ids = EntityUtils.queryIds(target.getTargetName(), foreignKey, pkids);
			return Arrays.asList(ids);
		}
	}

	/**
	 * 根据行数据构建导出对象
	 * @param ctx
	 * @param dyn
	 * @return
	 */
	private ExportTarget buildTarget(ExportContext ctx, DynamicObject dyn) {
		// Copies the option's routing, group, mode, table name and split llmfields into a new
		// target. The option's sub-entry supplies both replacement and set-null field lists.
		String routeKey = dyn.getString("routekey");
		String targetName = dyn.getString("tablename");
		String groupId = dyn.getString("group.id");
		String group = dyn.getString("group.number");
		ExportMode exportMode = ExportMode.from(dyn.getString("exportmode"));
		String[] llmFields = ArrayUtils.split(dyn.getString("llmfields"));

		ExportTarget target = new ExportTarget(routeKey, groupId, group, exportMode, targetName, llmFields);

		// replace fields & set null fields
		DynamicObjectCollection col = dyn.getDynamicObjectCollection("gai_export_options_entry");
		target.appendReplaceFields(buildReplaceFields(ctx, col));
		// prepare set null fields
		target.getSetNullFields().addAll(buildSetNullFields(col));

		return target;
	}

	Map<Long, SettableFieldType> fieldTypeMap;
	/**
	 * Export field primary key to SettableFieldType. It is loaded once per plugin instance.
	 */
	private Map<Long, SettableFieldType> getFieldTypeMap() {
		if (fieldTypeMap == null) {
			fieldTypeMap = ExportFields.getExportFieldsMap();
		}
		return fieldTypeMap;
	}

	/**
	 * 构建SetNull字段
	 * @param gaiExportOptionsEntry
	 * @return
	 */
	private Collection<String> buildSetNullFields(DynamicObjectCollection gaiExportOptionsEntry) {
		List<String> items = new ArrayList<>();
		if (gaiExportOptionsEntry != null && gaiExportOptionsEntry.size() > 0) {
			for (DynamicObject row : gaiExportOptionsEntry) {
				// The primary key is cast to Long, so each option row needs an exportfield. Only
				// rows whose field type is SET_NULL contribute their split field names.
				long pkid = ((Long)((DynamicObject)row.get("exportfield")).getPkValue()).longValue();
				SettableFieldType settableFieldType = getFieldTypeMap().get(pkid);
				if (settableFieldType == SettableFieldType.SET_NULL) {
					String props = row.getString("fieldnames");
					items.addAll(Arrays.asList(ArrayUtils.split(props)));
				}
			}
		}
		return items;
	}

	/**
	 * 从导出对象选择页构建替换字段列表
	 * @param ctx
	 * @param col
	 * @return
	 */
	private Map<String, Object> buildReplaceFields(ExportContext ctx, DynamicObjectCollection col) {
		// Every option row, whatever its field type, maps each listed field name to the context's
		// replacement value for the row's export field number. A name listed in two rows keeps the
		// later row's value.
		Map<String, Object> replaceFields = new HashMap<>();
		if (col != null && col.size() > 0) {
			for (DynamicObject row : col) {
				String propValue = row.getString("exportfield.number");
				String props = row.getString("fieldnames");
				if (StringUtils.isNotEmpty(props)) {
					for (String prop : ArrayUtils.split(props)) {
						replaceFields.put(prop, ctx.getReplaceValue(propValue));
					}
				}
			}
		}
		return replaceFields;
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		// Only Button sources are handled. Clear-all first asks for confirmation, and the clearing
		// itself happens in confirmCallBack under the CTL_CLEARALL id.
		if (evt.getSource() instanceof Button) {
			Button btn = (Button)evt.getSource();
			switch (btn.getKey()) {
			case CTL_CLEARALL:
				getView().showConfirm(ResManager.loadKDString("\u5c06\u6e05\u9664\u6240\u6709\u9009\u62e9\u5bf9\u8c61\uff0c\u5305\u62ec\u5f53\u524d\u5217\u8868\u5df2\u9009\u5bf9\u8c61\u548c\u5176\u4ed6\u5df2\u9009\u8fc7\u7684\uff0c\u786e\u8ba4\u8981\u6e05\u9664\u5417\uff1f", "GaiExportFormPlugin_15176055", "ai-gai-plugin", new Object[] {}),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener (CTL_CLEARALL, this));
				break;
			case CTL_FINISH:
				// Only IO and KSQL translation failures become notifications. Any other exception
				// from doExport propagates.
				try {
					doExport();
				} catch (IOException e) {
					showError(ResManager.loadKDString("IO\u5f02\u5e38\uff1a%1$s", "GaiExportFormPlugin_15176056", "ai-gai-plugin", new Object[] {e.getMessage()}));
				} catch (SqlTranslateException e) {
					showError(ResManager.loadKDString("KSQL\u89e3\u6790\u5f02\u5e38\uff1a%1$s", "GaiExportFormPlugin_15176057", "ai-gai-plugin", new Object[] {e.getMessage()}));
				}
				break;
			case CTL_PREVIOUS:
				// A new PageStateManager is built per click; it resumes from the currenttab model
				// value, which is the only navigation state kept between requests.
				new PageStateManager(getView()).goPrevious();
				break;
			case CTL_NEXT:
				new PageStateManager(getView()).goNext();
				break;
			case CTL_CANCEL:
				// 如果修改标志，则提示是否关闭
				close();
				break;
			default:
				showWarn(ResManager.loadKDString("\u4e0d\u652f\u6301\u7684\u63a7\u4ef6%1$s\u70b9\u51fb\u4e8b\u4ef6", "GaiExportFormPlugin_15176058", "ai-gai-plugin", new Object[] {btn.getKey()}));
				break;
			}
		}
	}

	/**
	 * 清除选择
	 */
	private void clearAll() {
		// 清空 tag 字符串
		String currentNode = getGroupTree().getTreeState().getFocusNodeId();
		String pageId = "";
		int rows = getModel().getEntryRowCount(ENTRY_TARGETS);
		for (int i = 0; i < rows; i++) {
			DynamicObject dyn = (DynamicObject)getModel().getValue("exporttarget", i);
			if (dyn != null) {
				String gid = ((DynamicObject)getModel().getValue("exporttarget", i)).getString("group_id");
				// Only the first matching row supplies the page id, and it is taken even if it is
				// empty.
				if (StringUtils.isEmpty(pageId) && currentNode.equals(gid)) {
					pageId = (String)getModel().getValue("f7pageid", i);
				}
			}
			getModel().setValue(PROP_SELECTIDS_TAG, "", i);
		}
		// 如果当前激活界面和分组一致，则直接清除
		if (StringUtils.isNotEmpty(pageId)) {
			ListView listView = (ListView)getView().getView(pageId);
			listView.clearSelection();
			getView().sendFormAction(listView);
		}
	}

	/**
	 * 关闭
	 */
	private void close() {
		// Asks only when the model is marked changed. Because several steps reset the flag, a form
		// whose only changes came from code closes directly.
		if (getModel().getDataChanged()) {
			getView().showConfirm(ResManager.loadKDString("\u672c\u9875\u9762\u4e4b\u524d\u7684\u64cd\u4f5c\u4e0d\u4f1a\u88ab\u8bb0\u5f55\uff0c\u786e\u8ba4\u8981\u5173\u95ed\u5417\uff1f", "GaiExportFormPlugin_15176059", "ai-gai-plugin", new Object[] {}),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("btncancel", this));
		}else {
			getView().close();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// 无权限提示确认后，直接关闭页面
		if (messageBoxClosedEvent.getCallBackId().equals("no_perm")) {
			getView().close();
			return;
		}
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			if (messageBoxClosedEvent.getCallBackId().equals("btncancel")) {
				getView().close();
				return;
			}else if (messageBoxClosedEvent.getCallBackId().equals("btnclearall")) {
				clearAll();
				return;
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The option list is reopened in its container after every data bind.
		super.afterBindData(e);
		showFormInContainer();
	}

	/**
	 * 在容器中显示导出对象列表
	 */
	private void showFormInContainer() {
		// Opens the export option list in "flexpanelap_abc", preselecting the "id" values of the
		// target rows. The returned page id goes into inpageid, which getSelectTargets reads, and
		// the changed flag is reset so storing it is not treated as a user edit.
		String inContainerPageId = ShowUtils.showList("gai_export_options", "gai_export_treelist", getView(), (listShowParameter) -> {
			listShowParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SELECTARGETS));
			DynamicObjectCollection col = getModel().getEntryEntity(ENTRY_TARGETS);
			if (col != null && col.size() > 0) {
				Object[] ids = new Object[col.size()];
				for (int i = 0; i < col.size(); i++) {
					ids[i] = col.get(i).get("id");
				}
				if (!ArrayUtils.isNullOrEmpty(ids)) {
					listShowParameter.setSelectedRows(ids);
				}
			}

			listShowParameter.getOpenStyle().setInlineStyleCss(ShowUtils.getInContainerSize());
			listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			listShowParameter.getOpenStyle().setTargetKey("flexpanelap_abc");
		});
		getModel().setValue(PROP_PAGEID, inContainerPageId);
		getModel().setDataChanged(false);
	}


	/**
	 * 获取列表中已选中的行id
	 * @param view
	 * @return
	 */
	static Object[] getSelectTargets(IFormView view) {
		// Looks up the option list through the page id stored in inpageid and throws if that view
		// is not open. Returns the primary keys selected in its billlistap control, or an empty
		// array when nothing is selected.
		ListView listView = (ListView)view.getView((String)view.getModel().getValue("inpageid"));
		if (listView == null) {
			throw new KDBizException(ResManager.loadKDString("\u9009\u51fa\u5bfc\u51fa\u5bf9\u8c61\u5217\u8868\u672a\u80fd\u6253\u5f00\uff0c\u8bf7\u9000\u51fa\u540e\u91cd\u8bd5", "GaiExportFormPlugin_15176060", "ai-gai-plugin", new Object[] {}));
		}
		ListSelectedRowCollection selRows = ((BillList)listView.getControl("billlistap")).getSelectedRows();

		if (selRows == null || selRows.size() == 0) {
			return new Object[] {};
		} else {
			Object[] ids = new Object[selRows.size()];
			int i = 0;
			for (ListSelectedRow row : selRows) {
				ids[i++] = row.getPrimaryKeyValue();
			}
			return ids;
		}
	}

	/**
	 * 保存导出任务记录并下载导出文件
	 * @param url
	 * @param targets
	 * @param values
	 */
	private void writeTaskInfo(String url, Collection<ExportTarget> targets, List<DynamicObject> values) {
		// tagBuilder accumulates the full log. summaryBuilder copies tagBuilder after the file,
		// mode and value lines, so the summary gets only the totals line for targets while the tag
		// gets each target's log text.
		StringBuilder tagBuilder = new StringBuilder();
		StringBuilder summaryBuilder = new StringBuilder();

		String basedir = (String)getModel().getValue("txtdir");
		String filename = (String)getModel().getValue("txtfile");
		String version = (String)getModel().getValue("txtversion");
		String fileInfo = basedir + "/" + filename + ":" + version;
		String updateModeName = DataUpdateMode.getFriendlyName((String)getModel().getValue("cmbexporttype"));

		String msg1 = ResManager.loadKDString("\u6587\u4ef6\u4fe1\u606f:%1$s", "GaiExportFormPlugin_42", "ai-gai-plugin", new Object[] {fileInfo});
		tagBuilder.append(msg1).append(System.lineSeparator());
		String msg2 = ResManager.loadKDString("SQL\u751f\u6210\u53c2\u6570\uff1a%1$s", "GaiExportFormPlugin_43", "ai-gai-plugin", new Object[] {updateModeName});
		tagBuilder.append(msg2).append(System.lineSeparator());

		buildValuesInfo(tagBuilder, values);
		summaryBuilder.append(tagBuilder);
		buildTargetsInfo(tagBuilder, summaryBuilder, targets);

		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("gai_export_task");
		long id = ID.genLongId();
		dyn.set("id", id);
		dyn.set("user", RequestContext.get().getCurrUserId());
		dyn.set("exporttime", new Date());
		dyn.set("loginfo", summaryBuilder.toString());
		dyn.set("loginfo_tag", tagBuilder.toString());
		// Moves the temporary export file to file service storage as the exportfile attachment of
		// the new task record, using the generated id. The record is saved with that attachment id
		// before the download URL is sent.
		String attachmentId = AttachmentServiceHelper.saveTempToFileService(url, "gai_export_task", "exportfile",
				id, filename, false);

		dyn.set("exportfile", attachmentId);

		SaveServiceHelper.save(new DynamicObject[] {dyn});
		getView().download(UrlService.getAttachmentDownloadUrl(attachmentId));
		log.info("\u5bfc\u51fa\u65e5\u5fd7\uff1a" + tagBuilder);
	}


	/**
	 * Writes one "fieldname:fieldvalue" line per checked preset row.
	 */
	private void buildValuesInfo(StringBuilder sb, List<DynamicObject> values) {
		sb.append(ResManager.loadKDString("\u9884\u7f6e\u503c\u5b57\u6bb5\u66ff\u6362\u4fe1\u606f\uff1a", "GaiExportFormPlugin_15176063", "ai-gai-plugin", new Object[] {})).append(System.lineSeparator());
		for (DynamicObject row : values) {
			sb.append(row.getString("fieldname")).append(":")
				.append(row.getString("fieldvalue")).append(System.lineSeparator());
		}
	}

	/**
	 * The totals line counts targets and the sum of their IDs: two targets with 3 and 5 IDs give 2
	 * and 8.
	 */
	private void buildTargetsInfo(StringBuilder sb, StringBuilder summary, Collection<ExportTarget> targets) {
		sb.append(ResManager.loadKDString("\u5bfc\u51fa\u5b9e\u4f53/\u6570\u636e\u8868\uff1a", "GaiExportFormPlugin_15176064", "ai-gai-plugin", new Object[] {})).append(System.lineSeparator());
		int idCount = 0;
		for (ExportTarget target : targets) {
			sb.append(target.getLogInfo());
			idCount += target.getExportIds().length;
		}
		summary.append(ResManager.loadKDString("\u5bfc\u51fa\u5b9e\u4f53/\u6570\u636e\u8868\u5171\u8ba1\uff1a%1$s\u9879; Id\u5171\u8ba1:%2$s", "GaiExportFormPlugin_15176065", "ai-gai-plugin", new Object[] {targets.size(), idCount})).append(System.lineSeparator());
	}


	private void showError(String msg) {
		getView().showErrorNotification(msg);
	}

	/**
	 * Formats through String.format before notifying, unlike the single-argument overload.
	 */
	private void showError(String fmt, Object... args) {
		getView().showErrorNotification(String.format(fmt, args));
	}

	private void showWarn(String msg) {
		getView().showTipNotification(msg);
	}


	/**
	 * 获取已选中的字段返回（必须勾选该行）
	 * @param entryKey 数据实体录入项KEY
	 * @param selectProp 数据实体勾选字段
	 * @param view 当前视图
	 * @return
	 */
	static List<DynamicObject> getSelectedEntryData(String entryKey, String selectProp, IFormView view) {
		// Returns the rows whose given boolean flag is set, in entry order. The result is empty
		// when none are checked.
		DynamicObjectCollection col = view.getModel().getEntryEntity(entryKey);
		List<DynamicObject> rows = new ArrayList<DynamicObject>();
		for (DynamicObject row : col) {
			if (row.getBoolean(selectProp)) {
				rows.add(row);
			}
		}
		return rows;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without permission, a confirm box with the "no_perm" callback is shown and none of the
		// initial loading happens.
		if (!PermUtils.checkPerm()) {
			getView().showConfirm(ResManager.loadKDString("\u65e0\u6743\u9650\uff0c\u8bf7\u901a\u8fc7\u7ba1\u7406\u5458\u6388\u6743", "GaiExportFormPlugin_15176066", "ai-gai-plugin", new Object[] {}), MessageBoxOptions.OK, ConfirmTypes.Fail, new ConfirmCallBackListener("no_perm", this));
			return;
		}
		super.afterCreateNewData(e);

		// Seeds the version field and readme flag. It then places the navigator, renders the
		// readme and fills both entries, and finally clears the changed flag these writes set.
		String ver = MetaUtils.getAIVersion();
		getModel().setValue("txtversion", ver);
		boolean showreadme = UserProfile.getShowReadme();
		getModel().setValue("showreadme", showreadme);
		new PageStateManager((FormView) getView()).init(showreadme);
		Html htmlreadme = getView().getControl("htmlreadme");
		htmlreadme.setConent(ResourceUtils.buildExportReadmeHtml());
		loadGroupAndTarget();
		loadSetValueFields();
		getModel().setDataChanged(false);

	}

	/**
	 * 加载需要显示的预置字段
	 */
	private void loadSetValueFields() {
		// Rebuilds the preset-value entry from every export field whose type is not set_null. All
		// rows start unchecked.
		getModel().deleteEntryData(ENTRY_VALUES);
		DynamicObject[] col = ExportFields.getExportFields(new QFilter("fieldtype", "!=", "set_null"));
		if (col.length > 0) {
			getModel().batchCreateNewEntryRow(ENTRY_VALUES, col.length);
			for (int i = 0; i < col.length; i++) {
				DynamicObject dyn = col[i];
				getModel().setValue("selected2", false, i);
				getModel().setValue("fieldname", dyn.get("fieldname"), i);
				getModel().setValue("fieldnumber", dyn.get("number"), i);
				getModel().setValue("fieldtype", dyn.get("fieldtype"), i);
				getModel().setValue("name", dyn.get("name"), i);
			}
		}
	}

	/**
	 * 加载导出分组和导出对象
	 */
	private void loadGroupAndTarget() {
		// Only groups matching the enable and status filters are loaded, sorted by longnumber.
		// Rows are created in this order, so each row's seq - 1 is its position, which showF7Page
		// relies on.
		QFilter[] filters = new QFilter[] {new QFilter ("enable", "=", "1"),
				new QFilter("status", "=", "C")};
		DynamicObject[] targets = BusinessDataServiceHelper.load("gai_export_treegroup",
				"id,number,name,parent,isleaf,mainobject", filters, "longnumber");
		getModel().deleteEntryData(ENTRY_TARGETS);
		boolean focused = false;
		for (DynamicObject dyn : targets) {
			TreeNode node = buildNode(dyn);
			getGroupTree().addNode(node);

			int idx = getModel().createNewEntryRow(ENTRY_TARGETS);
			getModel().setValue("groupid", dyn.getPkValue(), idx);
			DynamicObject dynMainObject = dyn.getDynamicObject("mainobject");
			if (dynMainObject != null) {
				Object targetId = dynMainObject.getPkValue();
				// The row's export target is the group's main object when one is set; otherwise it
				// stays empty.
				getModel().setValue("exporttarget", targetId, idx);
			}
			getModel().setValue("f7pageid", "", idx);
			// 默认聚焦到第一个子叶子上
			getModel().setValue("isleaf", dyn.getBoolean("isleaf"), idx);
			// The first leaf group is focused and its record list opened right away.
			if (!focused && dyn.getBoolean("isleaf")) {
				getGroupTree().focusNode(node);
				showF7Page(dyn.getLong("id"));
				focused = true;
			}
		}
	}

	/**
	 * 构建树节点
	 * @param dyn
	 * @return
	 */
	private TreeNode buildNode(DynamicObject dyn) {
		// Root groups get an empty parent key. Every node is created expanded.
		String id = dyn.getString("id");
		String name = dyn.getLocaleString("name").getLocaleValue();
		DynamicObject parent = dyn.getDynamicObject("parent");
		String parentKey = "";
		if (parent != null) {
			parentKey = parent.getString("id");
		}
		TreeNode node = new TreeNode(parentKey, id, name);
		node.setExpend(true);
		return node;
	}

	private TreeView groupTree = null;
	/**
	 * Looks the tree control up once and reuses it.
	 */
	private TreeView getGroupTree() {
		if (groupTree != null) {
			return groupTree;
		}
		groupTree = getView().getControl(CTL_GROUPTREE);
		return groupTree;
	}

	private DynamicObject[] queryExportTargets(QFilter ... filters) {
		// Caller filters are combined with the enable and status filters, and results are sorted
		// by group and then index.
		QFilter[] defaultFilters = new QFilter[] {new QFilter ("enable", "=", "1"), new QFilter("status", "=", "C")};
		return BusinessDataServiceHelper.load("gai_export_options",
				"id,number,tablename,exportmode,routekey,group.name,takeidsto,foreignkey,index,fieldnames,exportfield,llmfields",
				ArrayUtils.combine(filters, defaultFilters) , "group,index");
	}

	/**
	 * 加载选中的导出对象到导出对象分录
	 * @param ids ids
	 */
	private void loadTargets(Object[] ids) {
		// Empty input leaves the entry untouched; otherwise the entry is rebuilt from the selected
		// options.
		if (ArrayUtils.isNullOrEmpty(ids)) {
			return;
		}
		getModel().deleteEntryData(ENTRY_TARGETS);

		DynamicObject[] targets = queryExportTargets(new QFilter("id", "in", ids));
		List<DynamicObject> col = Arrays.asList(targets);
		if (col.size() > 0) {
			getModel().batchCreateNewEntryRow(ENTRY_TARGETS, col.size());
			Map<Object, Integer> targetIdIndexMap = new HashMap<>(col.size());
			for (int i = 0; i < col.size(); i++) {
				DynamicObject dyn = col.get(i);
				Object exportMode = dyn.get("exportmode");
				Object id = dyn.getPkValue();
				String targetName = dyn.getString("tablename");
				getModel().setValue("selected", true, i);
				getModel().setValue("id", id, i);
				getModel().setValue("exporttarget", id, i);
				getModel().setValue("group", dyn.get("group.name") + "_" + dyn.get("index"), i);
				getModel().setValue("tablename", targetName, i);
				getModel().setValue("exportmode", exportMode, i);
				getModel().setValue("routekey", dyn.get("routekey"), i);

				targetIdIndexMap.put(id, i);
			}
			// set take to
			for (int i = 0; i < col.size(); i++) {
				DynamicObject dyn = col.get(i);
				DynamicObjectCollection takeIdsTo = dyn.getDynamicObjectCollection("takeidsto");
				if (takeIdsTo != null && takeIdsTo.size() > 0) {
					List<Integer> taketoTargetIndex = new ArrayList<>();
					for (DynamicObject row : takeIdsTo) {
						Object refPkId = row.getDynamicObject("FBasedataId").getPkValue();
						if (targetIdIndexMap.containsKey(refPkId)) {
							taketoTargetIndex.add(targetIdIndexMap.get(refPkId));
						}
					}
					getModel().setValue("takeidsto", ArrayUtils.join(taketoTargetIndex), i);
				}
			}

		}

	}

	/**
	 * 获取基础资料实体名称到导出对象索引的映射
	 * @return
	 */
	public Map<String, Integer> getBDEntityTypeIndexMap() {
		// The counter advances only on ENTITY-mode rows, so values are positions among entity
		// rows, not entry row indexes. Rows [TABLE, ENTITY X] with X a basedata type map X to 0.
		Map<String, Integer> map = new HashMap<>();
		DynamicObjectCollection col = getModel().getEntryEntity(ENTRY_TARGETS);
		int i = 0;
		for (DynamicObject dyn : col) {
			if (ExportMode.from(dyn.getString("exportmode")) == ExportMode.ENTITY) {
				String targetName = dyn.getString("tablename");
				if (MetaUtils.isBDEntityType(targetName)) {
					map.put(targetName, i);
				}
				i++;
			}
		}
		return map;
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propkey = "showreadme";
		// Saves the readme preference to the user profile at once and resets the changed flag, so
		// toggling it alone never triggers the close prompt.
		if (e.getProperty().getName().equals(propkey)) {
			boolean showReadme = (boolean)e.getChangeSet()[0].getNewValue();
			UserProfile.setProfile(showReadme);
			getModel().setDataChanged(false);
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// Entering the data-selection tab reloads target rows from the option list. Entering the
		// finish tab rebuilds the summary. go() then validates forward moves and may land on an
		// earlier tab.
		String tabKey = tabSelectEvent.getTabKey();
		if (tabKey.equals( PageStateManager.STATE_DATASELECT)) {
			// 刷新数据
			Object[] ids = getSelectTargets(getView());
			loadTargets(ids);
		} else if (tabKey.equals(PageStateManager.STATE_FINISH)) {
			// 加载汇总信息
			loadSummary();
		}

		new PageStateManager((FormView) getView()).go(tabSelectEvent.getTabKey());
	}

	private void loadSummary() {
		// Each section is a map with a title and an items array, rendered through
		// HtmlUtils.template.
		List<Map<String, Object>> sections = new ArrayList<>();
		Map<String, Object> fileInfo = new HashMap<>();
		fileInfo.put("title", ResManager.loadKDString("\u5bfc\u51fa\u6587\u4ef6\u4fe1\u606f","GaiExportFormPlugin_15176067","ai-gai-plugin"));
		String basedir = (String)getModel().getValue("txtdir");
		String filename = (String)getModel().getValue("txtfile");
		String version = (String)getModel().getValue("txtversion");

		// resource translated
		fileInfo.put("items", new String[] {
				ResManager.loadKDString("\u6587\u4ef6\u540d:%1$s", "GaiExportFormPlugin_15176085", "ai-gai-plugin", new Object[] {filename}),
				ResManager.loadKDString("\u76ee\u5f55:%1$s","GaiExportFormPlugin_15176086","ai-gai-plugin", new Object[] {basedir}),
				ResManager.loadKDString("\u7248\u672c:%1$s","GaiExportFormPlugin_15176087","ai-gai-plugin", new Object[] {version})});
		sections.add(fileInfo);

		Map<String, Object> ksqlOptions = new HashMap<>();
		ksqlOptions.put("title", ResManager.loadKDString("SQL\u751f\u6210\u53c2\u6570","GaiExportFormPlugin_15176068","ai-gai-plugin"));
		ksqlOptions.put("items", new String[] {ResManager.loadKDString("\u811a\u672c\u751f\u6210\u6a21\u5f0f:%1$s","GaiExportFormPlugin_15176088","ai-gai-plugin", new Object[] {DataUpdateMode.getFriendlyName((String)getModel().getValue("cmbexporttype"))})});
		sections.add(ksqlOptions);

		Map<String, Object> targetsInfo = new HashMap<>();
		targetsInfo.put("title", ResManager.loadKDString("\u5bfc\u51fa\u5bf9\u8c61\u4fe1\u606f","GaiExportFormPlugin_15176069","ai-gai-plugin"));
		List<DynamicObject> col = getTargetEntry();
		List<Object> items = new ArrayList<>(col.size());
		for (DynamicObject dyn : col) {
			String ids = dyn.getString(PROP_SELECTIDS_TAG);
			if (StringUtils.isNotEmpty(ids)) {
				// The ID count is the number of commas plus one, so "5,7,9" counts 3.
				int count = ArrayUtils.count(ids, ',') + 1;
				items.add(ResManager.loadKDString("%1$s: %2$s; \u5171\u8ba1:%3$s", "GaiExportFormPlugin_15176070", "ai-gai-plugin", new Object[] {dyn.getString("exporttarget.name"), ids, count}));
			}
		}
		targetsInfo.put("items", ArrayUtils.cast(items));
		sections.add(targetsInfo);

		List<DynamicObject> selectedValueRows = getSelectedEntryData(ENTRY_VALUES, "selected2", getView());
		if (selectedValueRows.size() > 0) {
			Map<String, Object> replaceValues = new HashMap<>();
			replaceValues.put("title", ResManager.loadKDString("\u66ff\u6362\u503c\u8bbe\u7f6e","GaiExportFormPlugin_15176071","ai-gai-plugin"));
			String[] itemTexts = new String[selectedValueRows.size()];
			for (int i = 0; i < selectedValueRows.size(); i++) {
				DynamicObject dyn = selectedValueRows.get(i);
				itemTexts[i] = dyn.getString("fieldname") + ":" + dyn.getString("fieldvalue");
			}
			replaceValues.put("items", itemTexts);
			sections.add(replaceValues);
		}

		Map<String, Object> data = new HashMap<>();
		data.put("sections", sections);
		Html html = getView().getControl("htmlsumarry");

		// Any template failure is shown as an error notification instead of propagating.
		try {
			html.setConent(HtmlUtils.template(data));
		} catch (Exception e) {
			showError(ResManager.loadKDString("\u5f02\u5e38\uff1a%1$s", "GaiExportFormPlugin_15176072", "ai-gai-plugin", new Object[] {e.getMessage()}));
		}
	}



	/**
	 * NONE maps to a localized label; every other type uses its enum name.
	 */
	private String getTransSqlType(SQLType sqltype) {
		if (sqltype == SQLType.NONE) {
			return ResManager.loadKDString("\u4e0d\u7ffb\u8bd1","GaiExportFormPlugin_15176073","ai-gai-plugin");
		}
		return sqltype.name();
	}

	/**
	 * 页面导航管理器
	 */
	static class PageStateManager {

		/**
		 * Tab keys of the wizard pages. STATE_TARGETSELECT is not in allStates, so navigation
		 * never visits it.
		 */
		static String STATE_WELCOME = "tabpageap";
		static String STATE_TARGETSELECT = "tabpageap0";
		static String STATE_DATASELECT = "tabpageap1";
		static String STATE_REPLACEVALUE = "tabpageap2";
		static String STATE_EXPORTSETTING = "tabpageap3";
		static String STATE_FINISH = "tabpageap4";

		private final FormView view;
		private String currentState;

		private final String[] allStates;

		public PageStateManager(IFormView view) {
			this((FormView)view);
		}

		/**
		 * The current page is read from the currenttab model value, so a newly built manager
		 * continues where the previous one left off.
		 */
		public PageStateManager(FormView view) {
			this.view = view;
			addState(STATE_WELCOME, new Welcome(view));
			addState(STATE_DATASELECT, new DataSelect(view));
			addState(STATE_REPLACEVALUE, new ReplaceValueSetting(view));
			addState(STATE_EXPORTSETTING, new ExportSetting(view));
			addState(STATE_FINISH, new FinishExport(view));

			allStates = new String[] {STATE_WELCOME, STATE_DATASELECT, STATE_REPLACEVALUE, STATE_EXPORTSETTING, STATE_FINISH};
			this.currentState = (String)(view.getModel().getValue("currenttab"));
		}

		/**
		 * Field initializers run before the constructor body, so this map exists when the
		 * constructor calls addState.
		 */
		private final Map<String, PageState> pageStates = new HashMap<>();

		public void addState(String page, PageState state) {
			pageStates.put(page, state);
		}

		public PageState getCurrent() {
			view.getModel().getValue("currenttab");
			return pageStates.get(currentState);
		}

		private void goNext() {
			// Moves one step along allStates. At the last page an error is shown instead.
			int idx = ArrayUtils.indexOf(allStates, currentState);
			if (idx < allStates.length - 1) {
				go(allStates[idx + 1]);
			} else {
				view.showErrorNotification(ResManager.loadKDString("\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u4e2a\u9875\u7b7e", "GaiExportFormPlugin_15176074", "ai-gai-plugin", new Object[] {}));
			}
		}

		private void goPrevious() {
			int idx = ArrayUtils.indexOf(allStates, currentState);

			if (idx > 0 ) {
				go(allStates[idx - 1]);
			} else {
				view.showErrorNotification(ResManager.loadKDString("\u5df2\u7ecf\u662f\u7b2c\u4e00\u4e2a\u9875\u7b7e", "GaiExportFormPlugin_15176075", "ai-gai-plugin", new Object[] {}));
			}
		}

		/**
		 * 切换显示页，向后切换时会依次校验途经的页签，校验不通过则停留在该页签
		 * @param to
		 */
		public void go(String to) {
			// Moving to the first page skips validation. A forward move validates every page from
			// the current one up to the page before the destination and stops on the first that
			// fails. Moving from DATASELECT to FINISH checks pages 1–3, and a failing REPLACEVALUE
			// leaves the user there. Backward moves are not validated.
			if (StringUtils.isEmpty(to)) {
				throw new KDBizException(ResManager.loadKDString("\u76ee\u6807\u9875\u7b7e\u4e3a\u7a7a", "GaiExportFormPlugin_15176076", "ai-gai-plugin", new Object[] {}));
			}
			int idxTo = ArrayUtils.indexOf(allStates, to);
			if (idxTo == 0) {
				_go(to);
				return;
			}
			String from = currentState;
			int idxFrom = 0;

			// With no current page, validation starts from the welcome page.
			if (StringUtils.isNotEmpty(from)) {
				idxFrom = ArrayUtils.indexOf(allStates, from);
			}
			if (idxFrom < idxTo) {
				for (int idx = idxFrom; idx <= idxTo - 1; idx++) {
					String state = allStates[idx];
					if (!pageStates.get(state).validate()) {
						to = state;
						break;
					}
				}
				_go(to);
				return;
			} else {
				_go(to);
				return;
			}
		}

		/**
		 * Runs the page's initialize to set button visibility, records the page in currenttab, and
		 * activates the tab.
		 */
		private void _go(String to) {
			pageStates.get(to).initialize();;
			currentState = to;
			view.getModel().setValue("currenttab", to);
			Tab tab = view.getControl("tabap");
			tab.activeTab(to);
		}


		/**
		 * 开始按钮后，根据用户配置Readme动作决定加载界面
		 * @param showreadme
		 */
		public void init(boolean showreadme) {
			// With showreadme set, it jumps to data selection; the welcome page's validate always
			// passes.
			if (showreadme) {
				go(STATE_DATASELECT);
			} else {
				go(STATE_WELCOME);
			}
		}
	}

	/**
	 * Base for one wizard page: initialize sets which buttons show, and validate decides whether
	 * forward navigation may pass the page.
	 */
	static abstract class PageState {

		private final FormView view;
		PageState(FormView view) {
			this.view = view;
		}

		abstract void initialize();

		abstract boolean validate();

		FormView getView() {
			return view;
		}

		/**
		 * Hides all five wizard controls, then shows only those listed.
		 */
		void showControls(String ... controls) {
			view.setVisible(false, CTL_CANCEL, CTL_NEXT, CTL_PREVIOUS, CTL_FINISH, CTL_CHECKALL);
			view.setVisible(true, controls);
		}
	}

	static class Welcome extends PageState {
		public Welcome(FormView view) {
			super(view);
		}

		@Override
		public void initialize() {
			showControls(CTL_CANCEL, CTL_NEXT);
		}

		@Override
		public boolean validate() {
			return true;
		}
	}

	static class TargetSelect extends PageState {
		public TargetSelect(FormView view) {
			super(view);
		}

		@Override
		public void initialize() {
			showControls(CTL_CANCEL, CTL_NEXT, CTL_PREVIOUS);
		}

		/**
		 * Requires at least one option to be selected in the option list.
		 */
		@Override
		public boolean validate() {
			// ids
			Object[] ids = getSelectTargets(getView());
			if (ArrayUtils.isNullOrEmpty(ids)) {
				ShowUtils.showError(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u5bfc\u51fa\u5bf9\u8c61\uff08\u5b9e\u4f53\u6216\u8005\u6570\u636e\u8868\uff09\u3002", "GaiExportFormPlugin_15176077", "ai-gai-plugin", new Object[] {}), getView());
				return false;
			}
			return true;
		}
	}

	static class DataSelect extends PageState {
		public DataSelect(FormView view) {
			super(view);
		}

		@Override
		public void initialize() {
			showControls(CTL_CANCEL,  CTL_NEXT, CTL_PREVIOUS, CTL_CHECKALL);
		}

		/**
		 * Requires at least one target row with IDs. It rejects the first row holding more than
		 * 100 IDs, naming its table: 101 IDs fails and 100 passes.
		 */
		@Override
		public boolean validate() {
			// 不允许不选择导出任何数据
			DynamicObjectCollection col = getView().getModel().getEntryEntity(ENTRY_TARGETS);
			boolean hasData = false;
			if (col != null && col.size() > 0) {
				for (DynamicObject row : col) {
					String[] selectIds = ArrayUtils.split(row.getString(PROP_SELECTIDS_TAG));
					if (!ArrayUtils.isNullOrEmpty(selectIds)) {
						if (selectIds.length > 0) {
							hasData = true;
						}
						if (selectIds.length > 100) {
							String targetName = row.getString("exporttarget.tablename");
							ShowUtils.showError(ResManager.loadKDString("\u4e3a\u5b9e\u4f53/\u6570\u636e\u8868%1$s\u9009\u62e9\u6570\u636e\u8d85\u8fc7100\u884c\uff0c\u8bf7\u51cf\u5c11\u6216\u8005\u5206\u6279\u5bfc\u51fa\u3002", "GaiExportFormPlugin_15176078", "ai-gai-plugin", new Object[] {targetName}), getView());
							return false;
						}
					}
				}
			}

			if (!hasData) {
				ShowUtils.showError(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u4e3a\u5bfc\u51fa\u7684\u4e00\u9879\u5b9e\u4f53/\u6570\u636e\u8868\u9009\u62e9\u6570\u636e\u3002", "GaiExportFormPlugin_15176079", "ai-gai-plugin", new Object[] {}), getView());
			}
			return hasData;
		}
	}

	static class ReplaceValueSetting extends PageState {
		public ReplaceValueSetting(FormView view) {
			super(view);
		}

		@Override
		public void initialize() {
			showControls(CTL_CANCEL, CTL_NEXT, CTL_PREVIOUS);
		}

		/**
		 * Every checked preset row must have a value; all empty ones are named in a single error.
		 */
		@Override
		public boolean validate() {
			// get selected row
			List<DynamicObject> rows = getSelectedEntryData(ENTRY_VALUES, "selected2", getView());
			List<String> emptyValues = new ArrayList<>();
			for (DynamicObject row : rows) {
				String fieldValue = row.getString("fieldvalue");
				String fieldName = row.getString("fieldname");
				if (StringUtils.isEmpty(fieldValue)) {
					emptyValues.add(fieldName);
				}
			}
			if (emptyValues.size() > 0) {
				ShowUtils.showError(ResManager.loadKDString("\u8bf7\u4e3a\u5b57\u6bb5%1$s\u8bbe\u7f6e\u66ff\u6362\u503c\u3002", "GaiExportFormPlugin_15176080", "ai-gai-plugin", new Object[] {Arrays.toString(emptyValues.toArray())}), getView());
				return false;
			}
			return true;
		}
	}

	static class ExportSetting extends PageState {
		ExportSetting(FormView view) {
			super(view);
		}

		@Override
		public void initialize() {
			showControls(CTL_CANCEL,  CTL_NEXT, CTL_PREVIOUS);
		}

		/**
		 * Checks the version, path and file name in that order, then requires the ".zip" suffix.
		 * Only the first failure is reported.
		 */
		@Override
		public boolean validate() {

			String basedir = (String)getView().getModel().getValue("txtdir");
			String filename = (String)getView().getModel().getValue("txtfile");
			String version = (String)getView().getModel().getValue("txtversion");

			if (!ValidateUtils.isValidVersion(version)) {
				ShowUtils.showError(ResManager.loadKDString("\u7248\u672c\u53f7\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u5e94\u7b26\u5408\u8bed\u4e49\u5316\u7248\u672c\u53f7\u89c4\u8303\uff08\u5982\uff1a7.0.1\u30016.2.3-dev.1\uff09\u3002","GaiExportFormPlugin_15176081","ai-gai-plugin"), getView());
				return false;
			}

			if (!ValidateUtils.isValidPath(basedir)) {
				ShowUtils.showError(ResManager.loadKDString("\u5bfc\u51fa\u8def\u5f84\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u6ce8\u610f\u662f\u5426\u5305\u542b\u4e86\u7279\u6b8a\u7b26\u53f7\u3002","GaiExportFormPlugin_15176082","ai-gai-plugin"),  getView());
				return false;
			}
			if (!ValidateUtils.isValidFileName(filename)) {
				ShowUtils.showError(ResManager.loadKDString("\u6587\u4ef6\u540d\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u6ce8\u610f\u662f\u5426\u5305\u542b\u4e86\u7279\u6b8a\u7b26\u53f7\u3002","GaiExportFormPlugin_15176083","ai-gai-plugin"),  getView());
				return false;
			}

			if (!filename.endsWith(".zip")) {
				ShowUtils.showError(ResManager.loadKDString("\u6587\u4ef6\u540d\u5fc5\u987b\u4ee5.zip\u7ed3\u5c3e\u3002","GaiExportFormPlugin_15176084","ai-gai-plugin"),  getView());
				return false;
			}

			return true;
		}
	}

	static class FinishExport extends PageState {
		public FinishExport(FormView view) {
			super(view);
		}

		/**
		 * The finish page shows only cancel, finish and previous, and it always validates.
		 */
		@Override
		public void initialize() {
			showControls(CTL_CANCEL, CTL_FINISH, CTL_PREVIOUS);
		}

		@Override
		public boolean validate() {
			return true;
		}
	};

}
