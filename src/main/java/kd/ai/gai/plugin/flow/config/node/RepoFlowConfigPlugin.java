/*
 * Configures a knowledge-repository retrieval node in the flow designer: the chosen repository
 * type decides which tab, fields and output tree the form shows, and the rows and retrieval
 * settings entered are written back into a RepoAction. initData reads the saved action into the
 * model through handleRepoTypeChange with loadData true, seeds a default string input and builds
 * the output tree when none exists. propertyChanged reacts to edits of the type, repository and
 * label-filter fields, refreshes per-row mode and count, and pushes the current repository names
 * to the canvas. check validates before saveDataToFlow, which calls saveInputData to rebuild the
 * action from the model. The type string held in selectrepotype is the key that every load, save
 * and validation branch dispatches on.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.enuz.CompareType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.enuz.repo.SelectRepoTypeEnum;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.converter.ParamDefinitionConverterUtil;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.repo.result.DocumentRepoResult;
import kd.ai.gai.core.repo.result.MetaRepoResult;
import kd.ai.gai.core.repo.result.StructuredRepoResult;
import kd.ai.gai.core.repo.result.UniversalRepoResult;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Property-form plugin for a repository node; the generic argument makes getAction hand back the
 * node's RepoAction.
 */
public class RepoFlowConfigPlugin extends AbstractFlowConfigPlugin<RepoAction> {

	private static final String KEY_ENTRYENTITY_REPO = "repo";
	private static final String KEY_ENTRYENTITY_STRUCTURE = "structure";
	private static final String KEY_TAB_REPO = "tabrepo";
	private static final String KEY_TAB_PAGE_SELECT = "tabpageselect";
	private static final String KEY_TAB_PAGE_DYNAMIC = "tabpagedynamic";
	private static final String KEY_TAB_PAGE_STRUCTURE = "tabpagestructure";
	private static final String KEY_TAB_PAGE_META = "tabpagemeta";
	private static final String KEY_TAB_PAGE_UNIVERSAL = "tabpageuniversal";
	private static final String KEY_TAB_PAGE_DYNAMIC_UNIVERSAL = "tabpagedynamicuniversal";
	private static final String KEY_TOOL_BAR_SELECT_REPO = "advcontoolbarselectrepo";
	private static final String KEY_MODE = "mode";
	private static final String KEY_UNIVERSAL_MODE = "universalmode";
	private static final String KEY_SELECT_REPO_TYPE = "selectrepotype";
	private static final String KEY_DY_REPO = "dyrepo";
	private static final String KEY_ENTRY_META = "metaentry";
	private static final String KEY_ENTRY_UNIVERSAL = "universalentry";
	/**
	 * Same key as KEY_ENTRYENTITY_STRUCTURE; used as the structure reference field read and
	 * written as a single value.
	 */
	private static final String KEY_DY_STRUCTURE = "structure";
	private static final String KEY_DY_UNIVERSAL_REPO = "dyuniversalrepo";

	private static final String KEY_ID = "id";

	private static final String KEY_ENTRY_UNIVERSAL_NUMBER = "universalreponumber";
	private static final String KEY_ENTRY_UNIVERSAL_COUNT = "universalrepocount";
	private static final String KEY_ENTRY_UNIVERSAL_MODE = "universalrepomode";
	private static final String KEY_ENTRY_UNIVERSAL_PRIORITY = "universalrepopriority";
	/**
	 * Per-row switch; turning it off clears the readable filter description in the same row.
	 */
	private static final String KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER = "enablelabelfilter";
	private static final String KEY_ENTRY_UNIVERSAL_LABEL_FILTER_TYPE = "labelfiltertype";
	/**
	 * Holds only the readable one-line description built by updateLabelFilterRuleDesc, not the
	 * filter itself.
	 */
	private static final String KEY_ENTRY_UNIVERSAL_LABEL_FILTER = "labelfilter";
    /**
     * Holds the serialized FilterCondition JSON returned by the label filter dialog; this is what
     * is saved and reopened.
     */
    private static final String KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR = "labelfilterstr_tag";
	private static final String KEY_ENTRY_META_NUMBER = "metareponumber";
	private static final String KEY_ENTRY_META_COUNT = "metarepocount";
	private static final String KEY_ENTRY_META_MODE = "metarepomode";
	/**
	 * Splits a dynamic reference value into node id and output parameter name, e.g. "5#query"
	 * gives "5" and "query".
	 */
	private static final String SEPERATOR = "#";

	/**
	 * Same field key as KEY_MODE; read as the retrieval mode for every type except
	 * dynamic_universal.
	 */
	private static final String MODE = "mode";
	private static final String RE_RANK = "rerank";
	private static final String RE_RANK_MODEL_LIST = "rerankmodellist";
	private static final String TOPK = "topk";
	private static final String SIMILARITY = "similarity";
	private static final String REPOID = "repoid";

	// 结构化知识库节点
	private static final String KEY_STRUCTURE_REPO_ENABLE = "structure_repo_enable";

	// 标签筛选设置表单
	private static final String FORM_LABLE_FILTER = "gai_flow_label_filter";
	// 标签设置表单标识
	private static final String ENTITY_LABEL_CONFIG = "aikm_labelconfig";
	/**
	 * Action id tying the modal label filter dialog to its handling in closedCallBack.
	 */
	private static final String CALLBACK_LABEL_FILTER = "labelFilterSettings";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Fetched once when listeners are registered and captured by the lambda, so every F7 open
		// uses this same list.
		List<String> universalRepoEntityIds = RepoService.getUniversalRepoEntityIds();
		BasedataEdit metaRepo = this.getControl(KEY_ENTRY_META_NUMBER);
		metaRepo.addBeforeF7SelectListener(evt -> {
			List<QFilter> qFilters = new ArrayList<>(16);
			// Excludes records whose dentityid belongs to a universal repository, so universal
			// repositories cannot be picked as meta ones.
			qFilters.add(new QFilter("dentityid", "not in", universalRepoEntityIds));
			evt.setCustomQFilters(qFilters);
		});
		// Without this the label filter text field never reaches click(), and the dialog cannot
		// open.
		addClickListeners(KEY_ENTRY_UNIVERSAL_LABEL_FILTER);
	}

	@Override
	protected void setComboItem() {
		super.setComboItem();
		// Narrows the input reference sources to custom and preset option nodes with string
		// parameters, and drops user input.
		RefrenceDataConfig referenceDataConfig = getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
		List<ProcessNodeType> nodeTypeList = new ArrayList<>(2);
		nodeTypeList.add(ProcessNodeType.CusOption);
		nodeTypeList.add(ProcessNodeType.PresetOption);

		List<String> paramTypeList = new ArrayList<>(1);
		paramTypeList.add(VarFieldType.STRING.getType());

		referenceDataConfig.setAddUserInput(false);
		referenceDataConfig.setOnlyNodeTypeList(nodeTypeList);
		referenceDataConfig.setOnlyParamTypeList(paramTypeList);

		List<ComboItem> paramItems = getComboItem(getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey()));
		ComboEdit dyRepo = this.getControl(KEY_DY_REPO);
		dyRepo.setComboItems(paramItems);

		// The dynamic universal combo uses its own looser source config rather than the one
		// adjusted above.
		setDyUniversalComboItems();
		// Runs last so the type combo is filled and a valid type is chosen before the form is
		// shown.
		knowledgeVersionSwitch();
	}

	@Override
	protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
		if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
			return GaiFieldTypeInitUtils.createParamTypeComboItem(ParamType.STRING);
		}
		return super.getParamTypeComboItem(entryEntityKey);
	}

	@Override
	protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
		RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entryEntityKey);
		referenceDataConfig.setAddUserChatHistory(false);
		return referenceDataConfig;
	}

	@Override
	public void initData() {
		super.initData();

		DynamicObjectCollection inputDoc = getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
		// A node without input rows gets one default string parameter named query as the retrieval
		// input.
		if (CollectionUtils.isEmpty(inputDoc)) {
			getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(), "query");
			getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), ParamType.STRING.getDesc());
			getModel().setValue(PARAM_TREE_INPUT_CONFIG.getDescKey(),
					ResManager.loadKDString("知识库检索入参", "GaiProcessKnowledgeSetPlugin_0", "ai-gai-plugin"));
		}

		Flow flow = getFlow();
		RepoAction repoAction = getAction(flow);

		String repoType = repoAction.getRepoType();

		getModel().setValue(KEY_SELECT_REPO_TYPE, repoType);
		// 知识库类型联动等逻辑
		handleRepoTypeChange(flow, repoType, true);

		RetrievalConfig retrievalConfig = repoAction.getRetrievalConfig();
		// Mode is copied to both mode fields because only one of them is shown, depending on the
		// type.
		if (retrievalConfig != null) {
			getModel().setValue(MODE, retrievalConfig.getMode());
			getModel().setValue(KEY_UNIVERSAL_MODE, retrievalConfig.getMode());
			getModel().setValue(TOPK, retrievalConfig.getTopK());
			getModel().setValue(SIMILARITY, retrievalConfig.getSimilarity());
			getModel().setValue(RE_RANK, retrievalConfig.isReRank());
			getModel().setValue(RE_RANK_MODEL_LIST, retrievalConfig.getRerankModelNumber());
		}

		// 重排模型
		initRerankList();

		// 初始化输出参数 临时写死输出出参类型
		List<ParamDefinition> outputParams = repoAction.getParamByGroup(repoAction.getOutputParamGroup());
		// The output tree is built only for an action with no output parameters; an unknown
		// repository type throws here.
		if (CollectionUtils.isEmpty(outputParams)) {
			outputParams = buildOutputTreeView(repoAction.getRepoType());
			ParamTreeLoader.create(ParamTreeConfig.createOutputConfig(), getView(), getModel())
					.loadTreeData(flow, outputParams);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Hides the must-input column of the input tree.
		getView().setVisible(Boolean.FALSE, new String[]{"input_mustinput"});
        String repoType = String.valueOf(getModel().getValue(KEY_SELECT_REPO_TYPE));
        selectRepoTab(repoType);
        if (getNodePropertyDesigner().isAddNew()) {
            List<String> repoNames = buildCurrentRepoNames(repoType);
            // A new node with no named repository yet sends nothing to the canvas.
            if (!repoNames.isEmpty()) {
                ActionBaseInfo actionBaseInfo = buildParamStructureInfo();
                if (actionBaseInfo != null) {
                    actionBaseInfo.setRepoType(repoType);
                    actionBaseInfo.setRepoName(repoNames);
                    sendNodeInfoToCanvas(actionBaseInfo);
                }
            }
        }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		if (KEY_SELECT_REPO_TYPE.equals(propertyName)) {
			Flow flow = getFlow();
			// A type switch reloads tabs without saved data, rebuilds the output tree, then sends
			// names even when the list is empty.
			String repoType = (String) e.getChangeSet()[0].getNewValue();
			knowledgeTypeSwitch(flow, repoType);
            ActionBaseInfo actionBaseInfo = buildParamStructureInfo();
            if (actionBaseInfo != null) {
                actionBaseInfo.setRepoType(repoType);
                actionBaseInfo.setRepoName(buildCurrentRepoNames(repoType));
                sendNodeInfoToCanvas(actionBaseInfo);
            }
        } else if (KEY_ENTRY_UNIVERSAL_NUMBER.equals(propertyName)) {
			Object newValue = changeData.getNewValue();
			if (newValue != null) {
				// Mode comes from a single-id lookup by the repository id; count is read from the
				// picked record's knlcount.
				long repoId = ((DynamicObject) newValue).getLong(KEY_ID);
				Map<Long, String> repoModeMap = RepoService.getUniversalRepoModes(Collections.singletonList(repoId));
				// With no mode found the row's mode cell keeps its previous value.
				if (!repoModeMap.isEmpty()) {
					getModel().setValue(KEY_ENTRY_UNIVERSAL_MODE, repoModeMap.get(repoId), rowIndex);
				}
				int knlCount = ((DynamicObject) newValue).getInt("knlcount");
				getModel().setValue(KEY_ENTRY_UNIVERSAL_COUNT, knlCount, rowIndex);
                ActionBaseInfo actionBaseInfo = buildParamStructureInfo();
                if (actionBaseInfo != null) {
                    String repoType = (String) getModel().getValue(KEY_SELECT_REPO_TYPE);
                    actionBaseInfo.setRepoType(repoType);
                    // The changed row's name is taken from the new value itself, while the other
                    // rows are read from the model.
                    actionBaseInfo.setRepoName(buildCurrentRepoNamesWithPending(KEY_ENTRY_UNIVERSAL, KEY_ENTRY_UNIVERSAL_NUMBER, rowIndex, ((DynamicObject) newValue).getString("name")));
                    sendNodeInfoToCanvas(actionBaseInfo);
                }
            }
		} else if (KEY_ENTRY_META_NUMBER.equals(propertyName)) {
			Object newValue = changeData.getNewValue();
			if (newValue != null) {
				// Meta repositories are keyed by string ids, unlike universal ones keyed by longs.
				String repoId = ((DynamicObject) newValue).getString(KEY_ID);
				Map<String, String> metaRepoModeMap = RepoService.getMetaRepoModes(Collections.singletonList(repoId));
				if (!metaRepoModeMap.isEmpty()) {
					getModel().setValue(KEY_ENTRY_META_MODE, metaRepoModeMap.get(repoId), rowIndex);
				}
				Map<String, Integer> metaRepoCount = RepoService.getMetaRepoCount(Collections.singletonList(repoId));
				getModel().setValue(KEY_ENTRY_META_COUNT, metaRepoCount.get(repoId), rowIndex);
                ActionBaseInfo actionBaseInfo = buildParamStructureInfo();
                if (actionBaseInfo != null) {
                    String repoType = (String) getModel().getValue(KEY_SELECT_REPO_TYPE);
                    actionBaseInfo.setRepoType(repoType);
                    actionBaseInfo.setRepoName(buildCurrentRepoNamesWithPending(KEY_ENTRY_META, KEY_ENTRY_META_NUMBER, rowIndex, ((DynamicObject) newValue).getString("name")));
                    sendNodeInfoToCanvas(actionBaseInfo);
                }
            }
		} else if (KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER.equals(propertyName)) {
			// Disabling the filter clears the description but keeps the stored JSON; enabling
			// redraws the description from that JSON.
			if (Boolean.FALSE.equals(changeData.getNewValue())) {
				getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER, null, rowIndex);
			} else {
				updateLabelFilterRuleDesc((String) getModel().getValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR), rowIndex);
			}
		} else if (KEY_ENTRY_UNIVERSAL_LABEL_FILTER_TYPE.equals(propertyName)) {
			// Only the custom filter type shows a description; any other type clears it.
			if ("custom".equals(changeData.getNewValue())) {
				updateLabelFilterRuleDesc((String) getModel().getValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR), rowIndex);
			} else {
				getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER, null, rowIndex);
			}
		} else if (KEY_ENTRY_UNIVERSAL_LABEL_FILTER.equals(propertyName)) {
			// Blanking the description also drops the stored JSON, so a cleared filter is not
			// saved again.
			if (StringUtils.isBlank(changeData.getNewValue())) {
				getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR, null, rowIndex);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			String key = textEdit.getKey();
			if (KEY_ENTRY_UNIVERSAL_LABEL_FILTER.equals(key)) {
				showLabelFilterSettingsForm();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if (CALLBACK_LABEL_FILTER.equals(actionId)) {
			Object returnData = evt.getReturnData();
			// A blank result, as when the dialog closes without data, keeps the existing filter.
			if (StringUtils.isBlank(returnData)) {
				return;
			}
			int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY_UNIVERSAL);
			getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR, returnData.toString(), rowIndex);
			updateLabelFilterRuleDesc(returnData.toString(), rowIndex);
		}
	}

	@Override
	public void saveDataToFlow(Flow flow) {
		// Base fields are saved first, then the repository fields and retrieval config for this
		// node.
		super.saveDataToFlow(flow);
		RepoAction repoAction = getAction(flow);
		saveInputData(repoAction);
	}

	@Override
	protected Optional<String> check() {
		String validMessage = checkUniversalRepo();
		if (StringUtils.isNotBlank(validMessage)) {
			return Optional.of(validMessage);
		}
		validMessage = checkMetaRepo();
		if (StringUtils.isNotBlank(validMessage)) {
			return Optional.of(validMessage);
		}
		validMessage = checkRerankModel();
		if (StringUtils.isNotBlank(validMessage)) {
			return Optional.of(validMessage);
		}
		return super.check();
	}

	/**
	 * Offers parameters from custom option, preset option and start nodes, with no parameter type
	 * limit, unlike the dynamic repository combo.
	 */
	public void setDyUniversalComboItems() {
		List<ProcessNodeType> nodeTypeList = new ArrayList<>(2);
		nodeTypeList.add(ProcessNodeType.CusOption);
		nodeTypeList.add(ProcessNodeType.PresetOption);
		nodeTypeList.add(ProcessNodeType.Start);

		RefrenceDataConfig config = new RefrenceDataConfig();
		config.setAddUserChatHistory(false);
		config.setAddUserInput(false);
		config.setOnlyNodeTypeList(nodeTypeList);
		List<ComboItem> paramItems = getComboItem(config);
		ComboEdit dyRepo = this.getControl(KEY_DY_UNIVERSAL_REPO);
		dyRepo.setComboItems(paramItems);
	}

	@Override
	protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
		return false;
	}

	@Override
	protected Map<String, List<String>> getNeedLockColumnMap() {
		Map<String, List<String>> map = new HashMap<>(1);
		map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(), Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(),
				AbstractFlowConfigPlugin.PARAM_TREE_INPUT_CONFIG.getTypeKey()));
		return map;
	}

	/**
	 * 构建当前知识库名称列表
	 */
	private List<String> buildCurrentRepoNames(String repoType) {
		List<String> repoNames = new java.util.ArrayList<>();
		try {
			if ("universal".equals(repoType)) {
				DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRY_UNIVERSAL);
				if (rows != null) {
					for (DynamicObject row : rows) {
						Object repoObj = row.get("universalreponumber");
						if (repoObj instanceof DynamicObject) {
							String name = ((DynamicObject) repoObj).getString("name");
							if (!StringUtils.isBlank(name)) {
								repoNames.add(name);
							}
						}
					}
				}
			} else if ("meta".equals(repoType)) {
				DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRY_META);
				if (rows != null) {
					for (DynamicObject row : rows) {
						Object repoObj = row.get("metareponumber");
						if (repoObj instanceof DynamicObject) {
							String name = ((DynamicObject) repoObj).getString("name");
							if (!StringUtils.isBlank(name)) {
								repoNames.add(name);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			log.warn("buildCurrentRepoNames failed: " + ex.getMessage());
		}
		return repoNames;
	}

	/**
	 * 构建当前知识库名称列表，包含正在选择的行（changedRowIndex 处使用 pendingName）
	 */
	private List<String> buildCurrentRepoNamesWithPending(String entryKey, String numberFieldKey, int changedRowIndex, String pendingName) {
		List<String> repoNames = new java.util.ArrayList<>();
		try {
			DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
			if (rows != null) {
				for (int i = 0; i < rows.size(); i++) {
					DynamicObject row = rows.get(i);
					String name;
					if (i == changedRowIndex) {
						name = pendingName;
					} else {
						Object repoObj = row.get(numberFieldKey);
						name = (repoObj instanceof DynamicObject) ? ((DynamicObject) repoObj).getString("name") : null;
					}
					if (!StringUtils.isBlank(name)) {
						repoNames.add(name);
					}
				}
			}
		} catch (Exception ex) {
			log.warn("buildCurrentRepoNamesWithPending failed: " + ex.getMessage());
		}
		return repoNames;
	}

	/**
	 * 知识库类型页签切换
	 *
	 * @param flow     :
	 * @param repoType : 知识库类型
	 */
	private void knowledgeTypeSwitch(Flow flow, String repoType) {
		// 页签切换
		handleRepoTypeChange(flow, repoType, false);
		// 输出参数列表更新
		ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel())
				.loadTreeData(flow, buildOutputTreeView(repoType));
	}


	/**
	 * Shared by the first load and by type switches; loadData decides whether saved action data is
	 * read into the form.
	 */
	private void handleRepoTypeChange(Flow flow, String repoType, boolean loadData) {

		Tab tab = this.getControl(KEY_TAB_REPO);
		// The similarity field is shown for every type.
		this.getView().setVisible(Boolean.TRUE, new String[]{SIMILARITY});
		// 本地知识库
		boolean isToolbarVisible = !loadData;
		this.getView().setVisible(isToolbarVisible, new String[]{KEY_TOOL_BAR_SELECT_REPO});

		// Each branch activates its tab and toggles which mode and rerank fields are shown; an
		// unknown type changes only similarity and the toolbar.
		if (StringUtils.equals(repoType, "select")) {
			tab.activeTab(KEY_TAB_PAGE_SELECT);
			this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
			this.getView().setVisible(true, MODE);

			if (loadData) {
				RepoAction repoAction = getAction(flow);
				List<Long> repoList = repoAction.getRepoList();
				if (CollectionUtils.isNotEmpty(repoList)) {
					// Saved repository ids are loaded as repository records, and one entry row is
					// created per returned record.
					DynamicObject[] doArr = BusinessDataServiceHelper.load(repoAction.getRepoList().toArray(),
							BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_REPO_INFO.getId())
									.getDynamicObjectType());
					if (doArr.length > 0) {
						getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_REPO, doArr.length);
						for (int i = 0; i < doArr.length; i++) {
							// Rows are filled in the order of the returned array.
							getModel().setValue(REPOID, doArr[i], i);
						}
					}
				}
			} else {
				getView().setVisible(true, KEY_TOOL_BAR_SELECT_REPO);
			}
		} else if (StringUtils.equals(repoType, "structure")) {
			tab.activeTab(KEY_TAB_PAGE_STRUCTURE);
			this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
			this.getView().setVisible(false, MODE);
			if (loadData) {
				RepoAction repoAction = getAction(flow);
				Long structureId = repoAction.getStructureId();
				if (structureId != null) {
					// A missing structure id leaves the structure reference empty.
					getModel().setValue(KEY_DY_STRUCTURE, structureId);
				}
			}
		} else if (StringUtils.equals(repoType, "dynamic")) {
			tab.activeTab(KEY_TAB_PAGE_DYNAMIC);
			this.getView().setVisible(false, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
			this.getView().setVisible(true, MODE);

			if (loadData) {
				RepoAction repoAction = getAction(flow);
				Optional<ParamDefinition> repoMapperDef = repoAction
						.getParamByName("DEFAULT_GROUP", "repoMapper");
				if (repoMapperDef.isPresent()) {
					// Rebuilds the combo value from the saved repoMapper reference, the reverse of
					// buildMapperDef.
					String dynRepoValue = RefrenceParam.getParamValue(repoMapperDef.get().getReferencePath().getNodeId(),
							repoMapperDef.get().getReferencePath().getOutputParamName());
					getModel().setValue(KEY_DY_REPO, dynRepoValue);
				}
			}
		} else if (StringUtils.equals(repoType, "meta")) {
			// Meta hides both mode fields but leaves the rerank list's visibility as it was.
			tab.activeTab(KEY_TAB_PAGE_META);
			this.getView().setVisible(false, KEY_UNIVERSAL_MODE);
			this.getView().setVisible(false, MODE);
			if (loadData) {
				RepoAction repoAction = getAction(flow);
				loadMetaRepoInfo(repoAction);
			}
		} else if (StringUtils.equals(repoType, "universal")) {
			// 通用知识库定义为检索模式优先级逻辑(不传参)
			activeUniversalRepoTab(tab);
			if (loadData) {
				RepoAction repoAction = getAction(flow);
				loadUniversalRepoInfo(repoAction);
            }
		} else if (StringUtils.equals(repoType, "dynamic_universal")) {
			// Unlike the universal tab, this tab shows the shared universal mode field.
			activeDyUniversalRepoTab(tab);
			if (loadData) {
				RepoAction repoAction = getAction(flow);
				Optional<ParamDefinition> universalRepoMapperDef = repoAction.getParamByName("DEFAULT_GROUP", "universalRepoMapper");
				if (universalRepoMapperDef.isPresent()) {
					String dynUniversalRepoValue = RefrenceParam.getParamValue(universalRepoMapperDef.get().getReferencePath().getNodeId(),
							universalRepoMapperDef.get().getReferencePath().getOutputParamName());
					getModel().setValue(KEY_DY_UNIVERSAL_REPO, dynUniversalRepoValue);
				}
			}
		}
	}

	/**
	 * Refreshes the type list and resets a saved type that is no longer offered to the first item.
	 */
	private void knowledgeVersionSwitch() {
		ComboEdit repoTypeComboEdit = this.getControl(KEY_SELECT_REPO_TYPE);
		// 获取版本数据
		List<ComboItem> comboItemList = this.getSelectRepoTypeComboItems();
		repoTypeComboEdit.setComboItems(comboItemList);
		if (CollectionUtils.isNotEmpty(comboItemList)) {
			String savedRepoType = (String) getModel().getValue(KEY_SELECT_REPO_TYPE);
			Set<String> comboItemValueSet = comboItemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
			// 默认赋值为第一个版本
			if (savedRepoType == null || !comboItemValueSet.contains(savedRepoType)) {
				getModel().setValue(KEY_SELECT_REPO_TYPE, comboItemList.get(0).getValue());
				getView().updateView(KEY_SELECT_REPO_TYPE);
			}
		}
	}

	private List<ComboItem> getSelectRepoTypeComboItems() {
		// Items follow enum order; SELECT and DYNAMIC are offered only while the old knowledge
		// base is in use.
		List<ComboItem> comboItemList = new ArrayList<>(16);
		for (SelectRepoTypeEnum typeEnum : SelectRepoTypeEnum.values()) {
			ComboItem comboItem = new ComboItem(new LocaleString(typeEnum.getName()), typeEnum.getId());
			boolean isOldKnowledge = typeEnum == SelectRepoTypeEnum.SELECT || typeEnum == SelectRepoTypeEnum.DYNAMIC;
			if (RepoService.isUsingOldKnowledge() || !isOldKnowledge) {
				comboItemList.add(comboItem);
			}
		}
		// The structured type is appended last, only when the parameter record enables it.
		if (structureRepoEnable()) {
			comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("结构化知识库",
					"SelectRepoTypeEnum_2", "ai-gai-plugin")), "structure"));
		}
		return comboItemList;
	}

	private boolean structureRepoEnable() {
		// Reads the first parameter record named structure_repo_enable; no record means disabled.
		DynamicObject[] configs = BusinessDataServiceHelper.load("gai_n2a_param_config",
				"name,value,value_tag", new QFilter("name", "=", KEY_STRUCTURE_REPO_ENABLE).toArray());
		if (configs.length > 0) {
			String value = configs[0].getString("value");
			String valueTag = configs[0].getString("value_tag");
			// A non-empty value_tag takes precedence over value; only "1" in either case enables.
			String paramValue = kd.bos.util.StringUtils.isNotEmpty(valueTag) ? valueTag : value;
			return "1".equalsIgnoreCase(paramValue);
		}
		return false;
	}

	/**
	 * Describes the node output as one public array outputList whose element item is derived from
	 * the item class of the result type for the repository type.
	 */
	private static List<ParamDefinition> buildOutputTreeView(String repoType) {
		ParamDefinition repoItemParamDef;
		String itemParamName = "item";
		switch (repoType) {
			// select and dynamic share the document result; universal and dynamic_universal share
			// the universal result.
			case "select":
			case "dynamic":
				repoItemParamDef = ParamDefinitionConverterUtil.fromAnnotatedJavaBean(
						new DocumentRepoResult().getItemsClass(), itemParamName
				);
				break;
			case "structure":
				repoItemParamDef = ParamDefinitionConverterUtil.fromAnnotatedJavaBean(
						new StructuredRepoResult().getItemsClass(), itemParamName
				);
				break;
			case "meta":
				repoItemParamDef = ParamDefinitionConverterUtil.fromAnnotatedJavaBean(
						new MetaRepoResult().getItemsClass(), itemParamName
				);
				break;
			case "universal":
			case "dynamic_universal":
				repoItemParamDef = ParamDefinitionConverterUtil.fromAnnotatedJavaBean(
						new UniversalRepoResult().getItemsClass(), itemParamName
				);
				break;
			default:
				// Any other type is rejected with a business exception.
				throw new KDBizException(Errors.notSupportRepoType(repoType));
		}
		return Collections.singletonList(
				ParamDefinitionBuilder.array("outputList", repoItemParamDef)
						.asOutput()
						.makePublic()
						.description(ResManager.loadKDString("知识库输出", "RepoFlowConfigPlugin_15173721", "ai-gai-plugin")+"")
						.build()
		);
	}

	/**
	 * Shows the rerank list and refreshes its items, leaving the universal mode field's visibility
	 * unchanged.
	 */
	private void activeUniversalRepoTab(Tab tab) {
		tab.activeTab(KEY_TAB_PAGE_UNIVERSAL);
		this.getView().setVisible(false, MODE);
		this.getView().setVisible(true, RE_RANK_MODEL_LIST);
		initRerankList();
	}

    private void activeDyUniversalRepoTab(Tab tab) {
        tab.activeTab(KEY_TAB_PAGE_DYNAMIC_UNIVERSAL);
        this.getView().setVisible(false, MODE);
        this.getView().setVisible(true, KEY_UNIVERSAL_MODE, RE_RANK_MODEL_LIST);
        initRerankList();
    }

	private String checkUniversalRepo() {
		// Applies only to the universal type: needs at least one row and a repository on every
		// row.
		String repoType = (String) getModel().getValue(KEY_SELECT_REPO_TYPE);
		if (StringUtils.equals(repoType, "universal")) {
			DynamicObjectCollection universalRepos = getModel().getEntryEntity(KEY_ENTRY_UNIVERSAL);
			if (universalRepos == null || universalRepos.isEmpty()) {
				return ResManager.loadKDString("请选择通用知识库。", "GaiProcessRepoSetPlugin_5", "ai-gai-plugin");
			}
			for (DynamicObject universalRepo : universalRepos) {
				Object universalRepoObj = universalRepo.get(KEY_ENTRY_UNIVERSAL_NUMBER);
				if (universalRepoObj == null) {
					return ResManager.loadKDString("知识库编码不能为空。", "RepoFlowConfigPlugin_0", "ai-gai-plugin");
				}
			}
		}
		return "";
	}

	private String checkMetaRepo() {
		// Same rule as the universal check, for meta rows.
		String repoType = (String) getModel().getValue(KEY_SELECT_REPO_TYPE);
		if (StringUtils.equals(repoType, "meta")) {
			DynamicObjectCollection metaEntry = getModel().getEntryEntity(KEY_ENTRY_META);
			if (metaEntry == null || metaEntry.isEmpty()) {
				return ResManager.loadKDString("请选择元模型知识库。", "GaiProcessRepoSetPlugin_4", "ai-gai-plugin");
			}
			for (DynamicObject metaRepo : metaEntry) {
				Object metaRepoObj = metaRepo.get(KEY_ENTRY_META_NUMBER);
				if (metaRepoObj == null) {
					return ResManager.loadKDString("知识库编码不能为空。", "RepoFlowConfigPlugin_0", "ai-gai-plugin");
				}
			}
		}
		return "";
	}

	private String checkRerankModel() {
		// Runs only when rerank is on and the type is universal, meta or dynamic_universal.
		Boolean reRank = (Boolean) getModel().getValue(RE_RANK);
		if (!reRank) {
			return "";
		}
        String repoType = (String) getModel().getValue(KEY_SELECT_REPO_TYPE);
        List<String> checkRerankRepoList = Arrays.asList("universal", "meta", "dynamic_universal");
        if (!checkRerankRepoList.contains(repoType)) {
            return "";
        }

		String rerankModelNumber = (String) getModel().getValue(RE_RANK_MODEL_LIST);
		List<ComboItem> rerankComboItems = GaiFieldTypeInitUtils.createRerankComboItem();
		Set<String> rerankModelNumbers = rerankComboItems.isEmpty() ? new HashSet<>(0) :
				rerankComboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
		// Passes only if the chosen model is among the models offered now; a model since removed
		// from the list fails.
		if (!StringUtils.isBlank(rerankModelNumber) && rerankModelNumbers.contains(rerankModelNumber)) {
			return "";
		}
		return ResManager.loadKDString("请配置重排序模型。", "GaiProcessRepoSetPlugin_9", "ai-gai-plugin");
	}

	private void saveInputData(RepoAction repoAction) {
		// Type and rerank flag are saved first, then the type-specific data, then one retrieval
		// config built from the shared fields.
		String repoType = (String) getModel().getValue(KEY_SELECT_REPO_TYPE);
		repoAction.setRepoType(repoType);
		Boolean reRank = (Boolean) getModel().getValue(RE_RANK);
		repoAction.setReRank(reRank);
		// The default mode field; dynamic_universal replaces it with the universal mode field
		// further down.
		String mode = (String) getModel().getValue(MODE);

		if (StringUtils.equals(repoType, "select")) {
			DynamicObjectCollection repoDoc = getModel().getEntryEntity(KEY_ENTRYENTITY_REPO);
			if (repoDoc != null) {
				List<Long> reopList = new ArrayList<>();
				for (DynamicObject row : repoDoc) {
					// Rows without a picked repository are skipped; the rest add their primary key
					// in row order.
					if (null != row.getDynamicObject(2)) {
						reopList.add((Long) row.getDynamicObject(2).getPkValue());
					}
				}
				repoAction.setRepoList(reopList);
			}
		} else if (StringUtils.equals(repoType, "structure")) {
			DynamicObject structure = (DynamicObject) getModel().getValue(KEY_DY_STRUCTURE);
			if (structure != null) {
				repoAction.setStructureId((Long) structure.get(KEY_ID));
			}
		} else if (StringUtils.equals(repoType, "dynamic")) {
			String dyRepo = (String) getModel().getValue(KEY_DY_REPO);
			// A mapper parameter is added to DEFAULT_GROUP only when a reference is chosen.
			buildMapperDef(dyRepo, "repoMapper")
					.ifPresent(paramDefinition -> repoAction.addParam("DEFAULT_GROUP", paramDefinition));
		} else if (StringUtils.equals(repoType, "meta")) {
			saveMetaRepoData(repoAction);
		} else if (StringUtils.equals(repoType, "universal")) {
			repoAction.setReRank(reRank);
			saveUniversalRepoData(repoAction);
		} else if (StringUtils.equals(repoType, "dynamic_universal")) {
            String dyRepo = (String) getModel().getValue(KEY_DY_UNIVERSAL_REPO);
            buildMapperDef(dyRepo, "universalRepoMapper").ifPresent(
                    paramDefinition ->
                            repoAction.addParam("DEFAULT_GROUP", paramDefinition));
			mode = (String) getModel().getValue(KEY_UNIVERSAL_MODE);
		}

		BigDecimal topK = (BigDecimal) getModel().getValue(TOPK);
		BigDecimal similarity = (BigDecimal) getModel().getValue(SIMILARITY);
		reRank = (Boolean) getModel().getValue(RE_RANK);
		// A null rerank flag is stored as false.
		reRank = reRank != null && reRank;
		String rerankModelNumber = (String) getModel().getValue(RE_RANK_MODEL_LIST);
		// topK and similarity are narrowed to int and float for the config.
		RetrievalConfig retrievalConfig = new RetrievalConfig(mode, topK.intValue(),
				similarity.floatValue(), reRank, rerankModelNumber);
		repoAction.setRetrievalConfig(retrievalConfig);
	}

	/**
	 * 初始化重排模型列表
	 *
	 */
	private void initRerankList() {

		ComboEdit rerankComboEdit = (ComboEdit) getView().getControl(RE_RANK_MODEL_LIST);
		List<ComboItem> rerankComboItemList = GaiFieldTypeInitUtils.createRerankComboItem();
		if (!rerankComboItemList.isEmpty()) {
			rerankComboEdit.setComboItems(rerankComboItemList);
			String rerankModelNumber = (String) getModel().getValue(RE_RANK_MODEL_LIST);
			if (StringUtils.isBlank(rerankModelNumber)) {
				getModel().setValue(RE_RANK_MODEL_LIST, rerankComboItemList.get(0).getValue());
			}
		} else {
			rerankComboEdit.setComboItems(null);
			getModel().setValue(RE_RANK_MODEL_LIST, null);
		}
	}

	/**
	 * Turns a "nodeId#paramName" combo value into a private string input referencing that node's
	 * output, e.g. "5#query" references param query of node "5".
	 */
	private Optional<ParamDefinition> buildMapperDef(String sourceParam, String newParamName) {
		if (StringUtils.isNotBlank(sourceParam)) {
			String[] arr = sourceParam.split(SEPERATOR);
			// The node id part must be numeric, since it is parsed as an integer before being
			// turned back into text.
			int selNodeId = Integer.parseInt(arr[0]);
			String param = arr[1];
			BasicParamDefinition paramDefinition = ParamDefinitionBuilder
					.string(newParamName)
					.reference(ParamPathBuilder
							.builder(String.valueOf(selNodeId), param)
							.build())
					.makePrivate()
					.asInput()
					.build();
			return Optional.of(paramDefinition);
		}
		return Optional.empty();
	}

	/**
	 * 保存通用知识库数据
	 *
	 * @param action :
	 */
	private void saveUniversalRepoData(RepoAction action) {
		DynamicObjectCollection universalRepoCol = getModel().getEntryEntity(KEY_ENTRY_UNIVERSAL);
		if (universalRepoCol != null && !universalRepoCol.isEmpty()) {
			// 直接通过结构体对象保存
			List<UniversalRepoConfig> repoConfigs = new ArrayList<>(universalRepoCol.size());
			for (DynamicObject repo : universalRepoCol) {
				UniversalRepoConfig repoConfig = new UniversalRepoConfig();
				repoConfig.setKmManagerId(repo.getLong("universalreponumber.id"));
				// The entity number is resolved from metadata using the repository's kmentityid.
				repoConfig.setKmEntityNumber(EntityMetadataCache
						.getDataEntityTypeById(repo.getString("universalreponumber.kmentityid")).getName());
				repoConfig.setPriority(repo.getString(KEY_ENTRY_UNIVERSAL_PRIORITY));
				repoConfig.setEnableLabelFilter(repo.getBoolean(KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER));
				repoConfig.setLabelFilterType(repo.getString(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_TYPE));
				repoConfig.setLabelFilterStr(repo.getString(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR));
				repoConfigs.add(repoConfig);
			}
			action.setUniversalRepoConfigs(repoConfigs);
		}
	}

	private void saveMetaRepoData(RepoAction action) {
		DynamicObjectCollection metaRepoCol = getModel().getEntryEntity(KEY_ENTRY_META);
		if (metaRepoCol != null && !metaRepoCol.isEmpty()) {
			// Saves the referenced meta repository ids as strings in row order; an empty entry
			// leaves the list unchanged.
			action.setMetaIdList(metaRepoCol.stream()
					.map(r -> r.getString("metareponumber.id"))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * 加载通用知识库信息
	 *
	 * @param action :
	 */
	private void loadUniversalRepoInfo(RepoAction action) {
		// 按知识库配置结构加载
		List<UniversalRepoConfig> repoConfigs = action.getUniversalRepoConfigs();
		Map<String, String> universalRepoPriorityMap = action.getUniversalRepoPriorityMap();
		List<String> universalIdStrList = action.getUniversalIdList();
		if (repoConfigs != null && !repoConfigs.isEmpty()) {
			getModel().batchCreateNewEntryRow(KEY_ENTRY_UNIVERSAL, repoConfigs.size());
			int index = 0;
			List<Long> universalRepoIds = repoConfigs.stream()
					.map(UniversalRepoConfig::getKmManagerId)
					.collect(Collectors.toList());
			Map<Long, String> repoModeMap = RepoService.getUniversalRepoModes(universalRepoIds);
			Map<Long, Integer> universalRepoCountMap = RepoService.getUniversalRepoCount(universalRepoIds);
			for (UniversalRepoConfig repoConfig : repoConfigs) {
				Long repoId = repoConfig.getKmManagerId();
				getModel().setValue(KEY_ENTRY_UNIVERSAL_NUMBER, repoId, index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_PRIORITY, repoConfig.getPriority(), index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_MODE, repoModeMap.get(repoId), index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_COUNT, universalRepoCountMap.get(repoId), index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER, repoConfig.isEnableLabelFilter(), index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_TYPE, repoConfig.getLabelFilterType(), index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR, repoConfig.getLabelFilterStr(), index);
				// The description is drawn only for enabled filters of the custom type.
				if (repoConfig.isEnableLabelFilter() && "custom".equals(repoConfig.getLabelFilterType())) {
					updateLabelFilterRuleDesc(repoConfig.getLabelFilterStr(), index);
				}
				index++;
			}
		} else if (universalRepoPriorityMap != null && !universalRepoPriorityMap.isEmpty()) {
			// 按优先级映射加载
			getModel().batchCreateNewEntryRow(KEY_ENTRY_UNIVERSAL, universalRepoPriorityMap.size());
			int index = 0;
			List<Long> universalRepoIds = universalRepoPriorityMap.keySet().stream()
					.map(Long::parseLong)
					.collect(Collectors.toList());
			Map<Long, String> repoModeMap = RepoService.getUniversalRepoModes(universalRepoIds);
			Map<Long, Integer> universalRepoCountMap = RepoService.getUniversalRepoCount(universalRepoIds);
			for (Map.Entry<String, String> entry : universalRepoPriorityMap.entrySet()) {
				Long repoId = Long.parseLong(entry.getKey());
				getModel().setValue(KEY_ENTRY_UNIVERSAL_NUMBER, entry.getKey(), index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_PRIORITY, entry.getValue(), index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_MODE, repoModeMap.get(repoId), index);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_COUNT, universalRepoCountMap.get(repoId), index);
				// The older layouts carry no label filter settings, so filtering starts disabled.
				getModel().setValue(KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER, false, index);
				index++;
			}
		} else if (universalIdStrList != null && !universalIdStrList.isEmpty()) {
			// 按知识库集合加载，按list顺序填入
			List<Long> universalIdList = universalIdStrList.stream()
					.map(Long::parseLong).collect(Collectors.toList());
			// mode统一按照retrievalConfig的mode赋值,如果retrievalConfig没有值，则默认text格式
			String mode = action.getRetrievalConfig().getMode();
			if (StringUtils.isBlank(mode)) {
				mode = "TEXT_QA";
			}
			getModel().batchCreateNewEntryRow(KEY_ENTRY_UNIVERSAL, universalIdStrList.size());
			Map<Long, String> repoModeMap = RepoService.getUniversalRepoModes(universalIdList);
			Map<Long, Integer> universalRepoCountMap = RepoService.getUniversalRepoCount(universalIdList);
			for (int i = 0; i < universalIdStrList.size(); i++) {
				getModel().setValue(KEY_ENTRY_UNIVERSAL_NUMBER, universalIdList.get(i), i);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_PRIORITY, mode, i);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_MODE, repoModeMap.get(universalIdList.get(i)), i);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_COUNT, universalRepoCountMap.get(universalIdList.get(i)), i);
				getModel().setValue(KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER, false, i);
			}
		}
	}

	/**
	 * 加载元模型知识库
	 *
	 * @param action :
	 */
	private void loadMetaRepoInfo(RepoAction action) {
		// Fills one meta row per saved id; a missing count shows 0 and a missing mode shows an
		// empty string.
		List<String> metaRepoIdList = action.getMetaIdList();
		if (metaRepoIdList != null && !metaRepoIdList.isEmpty()) {
			getModel().batchCreateNewEntryRow(KEY_ENTRY_META, metaRepoIdList.size());
			int index = 0;
			Map<String, String> metaRepoModeMap = RepoService.getMetaRepoModes(metaRepoIdList);
			Map<String, Integer> metaRepoCountMap = RepoService.getMetaRepoCount(metaRepoIdList);
			for (String metaRepoId : metaRepoIdList) {
				getModel().setValue(KEY_ENTRY_META_NUMBER, metaRepoId, index);
				getModel().setValue(KEY_ENTRY_META_COUNT, metaRepoCountMap.getOrDefault(metaRepoId, 0), index);
				getModel().setValue(KEY_ENTRY_META_MODE, metaRepoModeMap.getOrDefault(metaRepoId, ""), index);
				index++;
			}
		}
	}

	/**
	 * Opens the label filter dialog for the current universal row, but only once a repository is
	 * picked and its entity has label settings.
	 */
	private void showLabelFilterSettingsForm() {
		// 当前行
		int currentRowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY_UNIVERSAL);
		Object repo = getModel().getValue(KEY_ENTRY_UNIVERSAL_NUMBER, currentRowIndex);
		if (repo == null) {
			getView().showErrorNotification(ResManager.loadKDString("请先选择知识库。", "RepoFlowConfigPlugin_1", "ai-gai-plugin"));
			return;
		}
		String kmEntityNumber = EntityMetadataCache
				.getDataEntityTypeById(((DynamicObject) repo).getString("kmentityid")).getName();
		// Looks up label settings whose knl.id equals the repository's entity number.
		if (!QueryServiceHelper.exists(ENTITY_LABEL_CONFIG, new QFilter[]{new QFilter("knl.id", "=", kmEntityNumber)})) {
			getView().showErrorNotification(ResManager.loadKDString("未找到知识库对应的标签设置，请先在知识库设置标签。", "RepoFlowConfigPlugin_2", "ai-gai-plugin"));
			return;
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(FORM_LABLE_FILTER);
		fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_LABEL_FILTER));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// Passes the stored filter JSON, entity number, node id and process page id; the result
		// comes back in closedCallBack.
		fsp.setCustomParam("filterCondition", getModel().getValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR));
		fsp.setCustomParam("repoId", kmEntityNumber);
		fsp.setCustomParam("nodeId", getNodeId());
		fsp.setCustomParam("processPageId", getGaiProcessView().getPageId());
		getView().showForm(fsp);
	}

	/**
	 * Renders the first filter row as "field symbol value", e.g. category = finance; blank JSON,
	 * no repository or no rows leave the description as it was.
	 */
	private void updateLabelFilterRuleDesc(String filterConditionStr, int rowIndex) {
		if (StringUtils.isBlank(filterConditionStr)) {
			return;
		}
		Object universalRepo = getModel().getValue(KEY_ENTRY_UNIVERSAL_NUMBER);
		if (universalRepo == null) {
			return;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
		List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
		if (filterRows == null || filterRows.isEmpty()) {
			return;
		}
		StringBuilder desc = new StringBuilder();
		SimpleFilterRow filterRow = filterRows.get(0);
		String filterValue = ((FilterValue) filterRow.getValue().get(0)).getValue().toString();
		desc.append(filterRow.getFieldName()).append(" ");
		desc.append(CompareType.getSymbolById(filterRow.getCompareType())).append(" ");
		desc.append(filterValue);
		String filterStringDesc = desc.toString();
		// Example: a 60-character description keeps its first 50 characters followed by an
		// ellipsis.
		filterStringDesc = filterStringDesc.length() > 50 ? filterStringDesc.substring(0, 50) + "…" : filterStringDesc;
		getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER, filterStringDesc, rowIndex);
	}

    /**
     * Only switches the active tab for the type; visibility and data are untouched, and an unknown
     * type leaves the tab as it is.
     */
    private void selectRepoTab(String repoType) {
        Tab tab = this.getControl(KEY_TAB_REPO);

        if (StringUtils.equals(repoType, "select")) {
            tab.activeTab(KEY_TAB_PAGE_SELECT);
        } else if (StringUtils.equals(repoType, "structure")) {
            tab.activeTab(KEY_TAB_PAGE_STRUCTURE);
        } else if (StringUtils.equals(repoType, "dynamic")) {
            tab.activeTab(KEY_TAB_PAGE_DYNAMIC);
        } else if (StringUtils.equals(repoType, "meta")) {
            tab.activeTab(KEY_TAB_PAGE_META);
        } else if (StringUtils.equals(repoType, "universal")) {
            tab.activeTab(KEY_TAB_PAGE_UNIVERSAL);
        } else if (StringUtils.equals(repoType, "dynamic_universal")) {
            tab.activeTab(KEY_TAB_PAGE_DYNAMIC_UNIVERSAL);
        }
    }

}
