/*
 * Drives a dialog that edits a retrieval data-source configuration: a repository type ("universal"
 * or "meta"), one entry grid of repositories per type, an optional label filter per row, and
 * vector retrieval settings. afterCreateNewData parses the JSON passed in the "datasourceconfig"
 * custom parameter, fills the grids and fields, and activates the matching tab. The OK button
 * rebuilds the same JSON shape from the model and returns it to the parent view before closing.
 * Label-filter buttons open a modal filter form whose result returns through closedCallBack, is
 * stored on the current row, and is turned into a short readable summary by
 * updateLabelFilterRuleDesc. propertyChanged keeps each row's mode and count in step with its
 * chosen repository.
 */
package kd.ai.gai.plugin.aicreator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.MetaRepoConfig;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.enuz.CompareType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据源配置
 */
public class GaiRepoSearchConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(GaiRepoSearchConfigPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String RE_RANK = "rerank";
    private static final String RE_RANK_MODEL_LIST = "rerankmodellist";
    private static final String TOPK = "topk";
    private static final String SIMILARITY = "similarity";
    private static final String KEY_TAB_REPO = "tabrepo";
    private static final String KEY_TAB_PAGE_META = "tabpagemeta";
    private static final String KEY_TAB_PAGE_UNIVERSAL = "tabpageuniversal";
    private static final String KEY_SELECT_REPO_TYPE = "selectrepotype";
    private static final String KEY_ENTRY_META = "metaentry";
    private static final String KEY_ENTRY_UNIVERSAL = "universalentry";
    private static final String KEY_ID = "id";
    private static final String KEY_ENTRY_UNIVERSAL_NUMBER = "universalreponumber";
    private static final String KEY_ENTRY_UNIVERSAL_COUNT = "universalrepocount";
    private static final String KEY_ENTRY_UNIVERSAL_MODE = "universalrepomode";
    private static final String KEY_ENTRY_UNIVERSAL_PRIORITY = "universalrepopriority";
    private static final String KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER = "enablelabelfilter";
    private static final String KEY_ENTRY_UNIVERSAL_LABEL_FILTER_TYPE = "labelfiltertype";
    private static final String KEY_ENTRY_UNIVERSAL_LABEL_FILTER = "labelfilter";
    /**
     * The "_tag" fields hold the serialized FilterCondition JSON, while the matching plain
     * label-filter fields hold only the readable summary that updateLabelFilterRuleDesc derives
     * from that JSON.
     */
    private static final String KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR = "labelfilterstr_tag";
    private static final String KEY_ENTRY_META_NUMBER = "metareponumber";
    private static final String KEY_ENTRY_META_COUNT = "metarepocount";
    private static final String KEY_ENTRY_META_MODE = "metarepomode";
    private static final String KEY_ENTRY_META_PRIORITY = "metarepopriority";
    private static final String KEY_ENTRY_META_ENABLE_LABEL_FILTER = "metaenablelabelfilter";
    private static final String KEY_ENTRY_META_LABEL_FILTER_TYPE = "metalabelfiltertype";
    private static final String KEY_ENTRY_META_LABEL_FILTER = "metalabelfilter";
    private static final String KEY_ENTRY_META_LABEL_FILTER_STR = "metalabelfilterstr_tag";
    private static final String KEY_DATA_SOURCE_CONFIG = "datasourceconfig";
    private static final String ENTITY_LABEL_CONFIG = "aikm_labelconfig";
    /**
     * Same value as the action id literal used when opening both filter forms and matched in
     * closedCallBack.
     */
    private static final String CALLBACK_LABEL_FILTER = "labelFilterSettings";
    private static final String KEY_FILTERS = "filters";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, "labelfilter", KEY_ENTRY_META_LABEL_FILTER);
        BasedataEdit universalRepoBD = (kd.bos.form.field.BasedataEdit) this.getView().getControl(KEY_ENTRY_UNIVERSAL_NUMBER);
        universalRepoBD.addBeforeF7SelectListener(this);
        BasedataEdit metaRepoBD = (kd.bos.form.field.BasedataEdit)this.getView().getControl(KEY_ENTRY_META_NUMBER);
        metaRepoBD.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Narrows each repository picker so a repository already in its grid cannot be chosen
        // again, by adding an "id not in" filter built from the primary keys of the rows already
        // filled.
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        if (KEY_ENTRY_UNIVERSAL_NUMBER.equalsIgnoreCase(name)) {
            DynamicObjectCollection universalRepoDoc = this.getModel().getEntryEntity(KEY_ENTRY_UNIVERSAL);
            // Rows with no repository yet are skipped; for example, rows holding ids 101 and 102
            // plus one empty row give the array [101, 102].
            Object[] idArray = universalRepoDoc.stream().filter(obj -> obj != null && obj.getDynamicObject(KEY_ENTRY_UNIVERSAL_NUMBER) != null)
                    .map(obj -> obj.getDynamicObject(KEY_ENTRY_UNIVERSAL_NUMBER).getPkValue()).toArray();
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setQFilters(Arrays.asList(new QFilter(KEY_ID, "not in", idArray).toArray()));
        } else if (KEY_ENTRY_META_NUMBER.equalsIgnoreCase(name)) {
            DynamicObjectCollection metaRepoDoc = this.getModel().getEntryEntity(KEY_ENTRY_META);
            Object[] idArray = metaRepoDoc.stream().filter(obj -> obj != null && obj.getDynamicObject(KEY_ENTRY_META_NUMBER) != null)
                    .map(obj -> obj.getDynamicObject(KEY_ENTRY_META_NUMBER).getPkValue()).toArray();
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // The meta picker also limits the list to KMModel entities that are not templates and
            // whose application number is not "tpl", on top of excluding the ids already chosen.
            listShowParameter.getListFilterParameter().setQFilters(Arrays.asList(new QFilter("modeltype", "=", "KMModel").and("istemplate", "=", "0")
                    .and("bizappid.number", "not in", "tpl").and(KEY_ID, "not in", idArray).toArray()));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // OK serializes the form into the JSON shape that afterCreateNewData reads back: repoType,
        // one repository list per type, and a retrievalConfig object.
        if (control.getKey().equals(BTN_OK)) {
            JSONObject dataSourceConfigJo = new JSONObject();
            String repoType = (String)this.getModel().getValue(KEY_SELECT_REPO_TYPE);
            dataSourceConfigJo.put("repoType", repoType);
            if (StringUtils.equals(repoType, "universal")) {
                DynamicObjectCollection universalRepoCol = this.getModel().getEntryEntity(KEY_ENTRY_UNIVERSAL);
                // When the grid is empty no "universalRepoConfigs" entry is written for this
                // branch at all.
                if (universalRepoCol != null && !universalRepoCol.isEmpty()) {
                    // Rows whose repository has no kmentityid are dropped; the id is resolved
                    // through the metadata cache to the entity name stored as the knowledge entity
                    // number.
                    List<UniversalRepoConfig> repoConfigs = (List) universalRepoCol.stream().filter(repo1 -> {
                        return StringUtils.isNotBlank(repo1.getString("universalreponumber.kmentityid"));
                    }).map(repo1 -> {
                        String kmEntityName = EntityMetadataCache.getDataEntityTypeById(repo1.getString("universalreponumber.kmentityid")).getName();
                        UniversalRepoConfig repoConfig1 = new UniversalRepoConfig();
                        repoConfig1.setKmManagerId(repo1.getLong("universalreponumber.id"));
                        repoConfig1.setKmEntityNumber(kmEntityName);
                        repoConfig1.setPriority(repo1.getString("universalrepopriority"));
                        repoConfig1.setEnableLabelFilter(repo1.getBoolean("enablelabelfilter"));
                        repoConfig1.setLabelFilterType(repo1.getString("labelfiltertype"));
                        repoConfig1.setLabelFilterStr(repo1.getString("labelfilterstr_tag"));
                        return repoConfig1;
                    }).collect(Collectors.toList());
                    dataSourceConfigJo.put("universalRepoConfigs", repoConfigs);
                }
            } else {
                // The list belonging to the type that is not selected is written as null, so rows
                // left in the other grid are not returned.
                dataSourceConfigJo.put("universalRepoConfigs", null);
            }
            if (StringUtils.equals(repoType, "meta")) {
                DynamicObjectCollection metaRepoCol = this.getModel().getEntryEntity(KEY_ENTRY_META);
                if (metaRepoCol != null && !metaRepoCol.isEmpty()) {
                    // Unlike the universal branch, no row is filtered out here; every grid row
                    // becomes one MetaRepoConfig in grid order.
                    List<MetaRepoConfig> repoConfigs = new ArrayList(metaRepoCol.size());
                    Iterator repoIterator = metaRepoCol.iterator();

                    while(repoIterator.hasNext()) {
                        DynamicObject repo = (DynamicObject)repoIterator.next();
                        MetaRepoConfig repoConfig = new MetaRepoConfig();
                        repoConfig.setMetaId(repo.getString(KEY_ENTRY_META_NUMBER + ".id"));
                        repoConfig.setPriority(repo.getString(KEY_ENTRY_META_PRIORITY));
                        repoConfig.setEnableLabelFilter(repo.getBoolean(KEY_ENTRY_META_ENABLE_LABEL_FILTER));
                        repoConfig.setLabelFilterType(repo.getString(KEY_ENTRY_META_LABEL_FILTER_TYPE));
                        repoConfig.setLabelFilterStr(repo.getString(KEY_ENTRY_META_LABEL_FILTER_STR));
                        repoConfigs.add(repoConfig);
                    }

                    dataSourceConfigJo.put("metaRepoConfigs", repoConfigs);
                }
            } else {
                dataSourceConfigJo.put("metaRepoConfigs", null);
            }

            // The casts require topk and similarity to hold BigDecimal values and rerank a
            // Boolean; a null in any of them throws before anything is returned.
            int topk = ((BigDecimal)this.getModel().getValue("topk")).intValue();
            float similarity = ((BigDecimal)this.getModel().getValue("similarity")).floatValue();
            boolean rerank = (Boolean)this.getModel().getValue("rerank");
            String rerankModel = (String)this.getModel().getValue("rerankmodellist");
            JSONObject retrievalConfigJo = new JSONObject();
            // The retrieval mode is always written as "vector"; the form offers no other choice.
            retrievalConfigJo.put("mode", "vector");
            retrievalConfigJo.put("topK", topk);
            retrievalConfigJo.put("similarity", similarity);
            retrievalConfigJo.put("reRank", rerank);
            retrievalConfigJo.put("rerankModelNumber", rerankModel);
            dataSourceConfigJo.put("retrievalConfig", retrievalConfigJo);
            // The data is handed to the parent before the view closes so the parent's close
            // callback can read it.
            this.getView().returnDataToParent(dataSourceConfigJo);
            this.getView().close();
        } else if ("labelfilter".equals(control.getKey())) {
            this.showLabelFilterSettingsForm();
        } else if (KEY_ENTRY_META_LABEL_FILTER.equalsIgnoreCase(control.getKey())) {
            this.showMetaLabelFilterSettingsForm();
        }

    }

    private void showLabelFilterSettingsForm() {
        // Works on whichever universal row is current, so the filter being edited belongs to the
        // row the user last focused.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_UNIVERSAL);
        Object repo = this.getModel().getValue(KEY_ENTRY_UNIVERSAL_NUMBER, currentRowIndex);
        if (repo == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择知识库。", "RepoFlowConfigPlugin_1", "ai-gai-plugin", new Object[0]));
        } else {
            // The repository's kmentityid is resolved to an entity name, and the form only opens
            // if a label configuration record has knl.id equal to that name.
            String kmEntityNumber = EntityMetadataCache.getDataEntityTypeById(((DynamicObject) repo).getString("kmentityid")).getName();
            if (!QueryServiceHelper.exists("aikm_labelconfig", new QFilter[]{new QFilter("knl.id", "=", kmEntityNumber)})) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到知识库对应的标签设置，请先在知识库设置标签。", "RepoFlowConfigPlugin_2", "ai-gai-plugin", new Object[0]));
            } else {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(GaiFormIdEnum.GAI_AGENT_REPO_FILTER_CFG.getId());
                fsp.setCloseCallBack(new CloseCallBack(this, "labelFilterSettings"));
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // The current filter JSON is passed so the filter form can show the existing
                // condition; entityNumber tells it which entity's labels to offer.
                fsp.setCustomParam("filters", this.getModel().getValue("labelfilterstr_tag"));
                fsp.setCustomParam("entityNumber", kmEntityNumber);
                this.getView().showForm(fsp);
            }
        }
    }

    private void showMetaLabelFilterSettingsForm() {
        // Same flow as the universal form but without the label-configuration check, and the
        // entity passed is the repository's own number.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_META);
        DynamicObject repo = (DynamicObject)this.getModel().getValue(KEY_ENTRY_META_NUMBER, currentRowIndex);
        if (repo == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择知识库。", "RepoFlowConfigPlugin_1", "ai-gai-plugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(GaiFormIdEnum.GAI_AGENT_REPO_FILTER_CFG.getId());
        fsp.setCloseCallBack(new CloseCallBack(this, "labelFilterSettings"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The stored filter JSON is read without a row index, from the model's current meta entry
        // value.
        fsp.setCustomParam("filters", this.getModel().getValue(KEY_ENTRY_META_LABEL_FILTER_STR));
        fsp.setCustomParam("entityNumber", repo.getString("number"));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("labelFilterSettings".equalsIgnoreCase(actionId)) {
            Object returnData = event.getReturnData();
            // A blank result, such as a cancelled dialog, leaves the row's stored filter and
            // summary unchanged.
            if (StringUtils.isBlank(returnData)) {
                return;
            }

            String repoType = (String)this.getModel().getValue(KEY_SELECT_REPO_TYPE);
            // Stays -1 when the repository type is neither value, in which case nothing is stored
            // and no summary is built.
            int rowIndex = -1;
            if (StringUtils.equals(repoType, "universal")) {
                rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_UNIVERSAL);
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR, returnData.toString(), rowIndex);
            } else if (StringUtils.equals(repoType, "meta")) {
                rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_META);
                this.getModel().setValue(KEY_ENTRY_META_LABEL_FILTER_STR, returnData.toString(), rowIndex);
            }

            if (rowIndex >= 0) {
                this.updateLabelFilterRuleDesc(returnData.toString(), rowIndex);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initRerankList();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String dataSourceConfig = (String)fsp.getCustomParam("datasourceconfig");
        // With no configuration passed, the form keeps its defaults and no tab is switched by this
        // method.
        if (StringUtils.isNotBlank(dataSourceConfig)) {
            JSONObject dataSourceConfigJo = JSONObject.parseObject(dataSourceConfig);
            String repoType = dataSourceConfigJo.getString("repoType");
            this.getModel().setValue(KEY_SELECT_REPO_TYPE, repoType);
            this.selectRepoTab(repoType);
            if (StringUtils.equals(repoType, "universal")) {
                JSONArray universalRepoConfigJa = dataSourceConfigJo.getJSONArray("universalRepoConfigs");
                if (universalRepoConfigJa != null) {
                    List<UniversalRepoConfig> repoConfigs = universalRepoConfigJa.toJavaList(UniversalRepoConfig.class);
                    this.loadUniversalRepoInfo(repoConfigs);
                }
            }

            if (StringUtils.equals(repoType, "meta")) {
                JSONArray metaRepoConfigJa = dataSourceConfigJo.getJSONArray("metaRepoConfigs");
                if (metaRepoConfigJa != null) {
                    List<MetaRepoConfig> metaRepoConfigs = metaRepoConfigJa.toJavaList(MetaRepoConfig.class);
                    this.loadMetaRepoInfo(metaRepoConfigs);
                }
            }

            // When a configuration is passed, retrievalConfig must be present in it, since its
            // fields are read without a null check.
            JSONObject retrievalConfigJo = dataSourceConfigJo.getJSONObject("retrievalConfig");
            this.getModel().setValue("topk", retrievalConfigJo.getIntValue("topK"));
            this.getModel().setValue("similarity", retrievalConfigJo.getFloat("similarity"));
            // The rerank flag is set from its string form rather than as a Boolean.
            this.getModel().setValue("rerank", retrievalConfigJo.getString("reRank"));
            this.getModel().setValue("rerankmodellist", retrievalConfigJo.getString("rerankModelNumber"));
        }

    }

    /**
     * Creates one meta grid row per config, then fills row i from config i; modes and counts for
     * all ids are fetched with one RepoService call each rather than per row.
     */
    private void loadMetaRepoInfo(List<MetaRepoConfig> metaRepoConfigs) {
        if (metaRepoConfigs != null && !metaRepoConfigs.isEmpty()) {
            List<String> metaRepoIdList = (List)metaRepoConfigs.stream().map(MetaRepoConfig::getMetaId).collect(Collectors.toList());
            this.getModel().batchCreateNewEntryRow(KEY_ENTRY_META, metaRepoConfigs.size());
            int index = 0;
            Map<String, String> metaRepoModeMap = RepoService.getMetaRepoModes(metaRepoIdList);
            Map<String, Integer> metaRepoCountMap = RepoService.getMetaRepoCount(metaRepoIdList);
            Iterator configIterator = metaRepoConfigs.iterator();

            while(configIterator.hasNext()) {
                MetaRepoConfig repoConfig = (MetaRepoConfig)configIterator.next();
                String metaRepoId = repoConfig.getMetaId();
                this.getModel().setValue(KEY_ENTRY_META_NUMBER, metaRepoId, index);
                this.getModel().setValue(KEY_ENTRY_META_ENABLE_LABEL_FILTER, repoConfig.isEnableLabelFilter(), index);
                this.getModel().setValue(KEY_ENTRY_META_LABEL_FILTER_TYPE, repoConfig.getLabelFilterType(), index);
                this.getModel().setValue(KEY_ENTRY_META_LABEL_FILTER_STR, repoConfig.getLabelFilterStr(), index);
                // An id missing from the lookups gets count 0 and an empty mode instead of null.
                this.getModel().setValue(KEY_ENTRY_META_COUNT, metaRepoCountMap.getOrDefault(metaRepoId, 0), index);
                this.getModel().setValue(KEY_ENTRY_META_MODE, metaRepoModeMap.getOrDefault(metaRepoId, ""), index);
                // A summary is rebuilt only for rows whose label filter is enabled and of type
                // "custom"; other rows keep their stored JSON without a summary.
                if (repoConfig.isEnableLabelFilter() && "custom".equals(repoConfig.getLabelFilterType())) {
                    this.updateLabelFilterRuleDesc(repoConfig.getLabelFilterStr(), index);
                }

                ++index;
            }

        }
    }

    /**
     * Mirrors loadMetaRepoInfo for the universal grid, keyed by the Long kmManagerId; rows are
     * created in one batch and filled by position.
     */
    private void loadUniversalRepoInfo(List<UniversalRepoConfig> repoConfigs) {
        if (repoConfigs != null && !repoConfigs.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRY_UNIVERSAL, repoConfigs.size());
            int index = 0;
            List<Long> universalRepoIds = (List)repoConfigs.stream().map(UniversalRepoConfig::getKmManagerId).collect(Collectors.toList());
            Map<Long, String> repoModeMap = RepoService.getUniversalRepoModes(universalRepoIds);
            Map<Long, Integer> universalRepoCountMap = RepoService.getUniversalRepoCount(universalRepoIds);
            Iterator configIterator = repoConfigs.iterator();

            while(configIterator.hasNext()) {
                UniversalRepoConfig repoConfig = (UniversalRepoConfig)configIterator.next();
                Long repoId = repoConfig.getKmManagerId();
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_NUMBER, repoId, index);
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_PRIORITY, repoConfig.getPriority(), index);
                // Plain get is used here, so an id absent from the lookups leaves mode and count
                // null rather than defaulted.
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_MODE, repoModeMap.get(repoId), index);
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_COUNT, universalRepoCountMap.get(repoId), index);
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER, repoConfig.isEnableLabelFilter(), index);
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_TYPE, repoConfig.getLabelFilterType(), index);
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR, repoConfig.getLabelFilterStr(), index);
                if (repoConfig.isEnableLabelFilter() && "custom".equals(repoConfig.getLabelFilterType())) {
                    this.updateLabelFilterRuleDesc(repoConfig.getLabelFilterStr(), index);
                }

                ++index;
            }

        }
    }

    /**
     * Turns a serialized FilterCondition into a one-line summary of its first condition and writes
     * it to the label-filter field of the given row in the grid of the selected type.
     */
    private void updateLabelFilterRuleDesc(String filterConditionStr, int rowIndex) {
        String repoType = (String)this.getModel().getValue(KEY_SELECT_REPO_TYPE);
        if (StringUtils.isBlank(filterConditionStr)) {
            return;
        }

        // Both repository checks read the value without a row index, so they test the model's
        // current entry row rather than rowIndex; each check applies only when its type is
        // selected.
        Object universalRepo = this.getModel().getValue(KEY_ENTRY_UNIVERSAL_NUMBER);
        if (universalRepo == null && StringUtils.equals(repoType, "universal")) {
            return;
        }

        Object metaRepo = this.getModel().getValue(KEY_ENTRY_META_NUMBER);
        if (metaRepo == null && StringUtils.equals(repoType, "meta")) {
            return;
        }

        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
        // An absent or empty filter-row list writes nothing, leaving any existing summary in
        // place.
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        if (filterRows != null && !filterRows.isEmpty()) {
            StringBuilder desc = new StringBuilder();
            SimpleFilterRow filterRow = filterRows.get(0);
            // Only the first filter row and its first value are summarized; further conditions or
            // values are not shown.
            String filterValue = ((FilterValue)filterRow.getValue().get(0)).getValue().toString();
            desc.append(filterRow.getFieldName()).append(" ");
            desc.append(CompareType.getSymbolById(filterRow.getCompareType())).append(" ");
            // For example, field "tag", a compare type whose symbol is "=", and value "finance"
            // give "tag = finance".
            desc.append(filterValue);
            String filterStringDesc = desc.toString();
            // Summaries over 50 characters keep their first 50 and gain an ellipsis, so a
            // 62-character text becomes 51 characters.
            filterStringDesc = filterStringDesc.length() > 50 ? filterStringDesc.substring(0, 50) + "…" : filterStringDesc;
            if (StringUtils.equals(repoType, "universal")) {
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER, filterStringDesc, rowIndex);
            } else if (StringUtils.equals(repoType, "meta")) {
                this.getModel().setValue(KEY_ENTRY_META_LABEL_FILTER, filterStringDesc, rowIndex);
            }

        }
    }

    /**
     * Fills the rerank model combo from GaiFieldTypeInitUtils and selects the first item when no
     * model is chosen yet; with no items it clears both the options and the value.
     */
    private void initRerankList() {
        ComboEdit rerankComboEdit = (ComboEdit)this.getView().getControl(RE_RANK_MODEL_LIST);
        List<ComboItem> rerankComboItemList = GaiFieldTypeInitUtils.createRerankComboItem();
        if (!rerankComboItemList.isEmpty()) {
            rerankComboEdit.setComboItems(rerankComboItemList);
            String rerankModelNumber = (String)this.getModel().getValue(RE_RANK_MODEL_LIST);
            if (StringUtils.isBlank(rerankModelNumber)) {
                this.getModel().setValue(RE_RANK_MODEL_LIST, rerankComboItemList.get(0).getValue());
            }
        } else {
            rerankComboEdit.setComboItems(null);
            this.getModel().setValue(RE_RANK_MODEL_LIST, null);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Only delegates to the base class; no data is bound here.
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Switching type only changes the visible tab; rows in the other grid remain in the model,
        // but OK returns null for that type.
        if (KEY_SELECT_REPO_TYPE.equals(propertyName)) {
            String repoType = (String)e.getChangeSet()[0].getNewValue();
            this.selectRepoTab(repoType);
        } else {
            Object newValue;
            if (KEY_ENTRY_UNIVERSAL_NUMBER.equals(propertyName)) {
                newValue = changeData.getNewValue();
                if (newValue != null) {
                    // The mode comes from RepoService while the document count is read from the
                    // selected record's knlcount field; clearing the repository leaves the old
                    // mode and count in place.
                    long repoId = ((DynamicObject)newValue).getLong("id");
                    Map<Long, String> repoModeMap = RepoService.getUniversalRepoModes(Collections.singletonList(repoId));
                    // An empty lookup leaves any previous mode on the row unchanged instead of
                    // clearing it.
                    if (!repoModeMap.isEmpty()) {
                        this.getModel().setValue(KEY_ENTRY_UNIVERSAL_MODE, repoModeMap.get(repoId), rowIndex);
                    }

                    int knlCount = ((DynamicObject)newValue).getInt("knlcount");
                    this.getModel().setValue(KEY_ENTRY_UNIVERSAL_COUNT, knlCount, rowIndex);
                }
            } else if (KEY_ENTRY_META_NUMBER.equals(propertyName)) {
                newValue = changeData.getNewValue();
                if (newValue != null) {
                    String repoId = ((DynamicObject)newValue).getString("id");
                    Map<String, String> metaRepoModeMap = RepoService.getMetaRepoModes(Collections.singletonList(repoId));
                    if (!metaRepoModeMap.isEmpty()) {
                        this.getModel().setValue(KEY_ENTRY_META_MODE, metaRepoModeMap.get(repoId), rowIndex);
                    }

                    // Unlike the universal branch, the meta count comes from RepoService, and a
                    // missing id writes null.
                    Map<String, Integer> metaRepoCount = RepoService.getMetaRepoCount(Collections.singletonList(repoId));
                    this.getModel().setValue(KEY_ENTRY_META_COUNT, metaRepoCount.get(repoId), rowIndex);
                }
            } else if (KEY_ENTRY_UNIVERSAL_ENABLE_LABEL_FILTER.equals(propertyName)) {
                // Turning the filter off clears only the summary; the stored JSON is kept, so
                // turning it back on rebuilds the summary from it.
                if (Boolean.FALSE.equals(changeData.getNewValue())) {
                    this.getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER, (Object)null, rowIndex);
                } else {
                    this.updateLabelFilterRuleDesc((String) this.getModel().getValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR), rowIndex);
                }
            } else if (KEY_ENTRY_UNIVERSAL_LABEL_FILTER_TYPE.equals(propertyName)) {
                // Only the "custom" type shows a summary; any other type clears it but keeps the
                // stored JSON.
                if ("custom".equals(changeData.getNewValue())) {
                    this.updateLabelFilterRuleDesc((String) this.getModel().getValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR), rowIndex);
                } else {
                    this.getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER, (Object)null, rowIndex);
                }
            } else if (KEY_ENTRY_UNIVERSAL_LABEL_FILTER.equals(propertyName) && StringUtils.isBlank(changeData.getNewValue())) {
                this.getModel().setValue(KEY_ENTRY_UNIVERSAL_LABEL_FILTER_STR, (Object)null, rowIndex);
            }
        }

    }

    /**
     * Any repository type other than "meta" or "universal", including null, leaves the active tab
     * unchanged.
     */
    private void selectRepoTab(String repoType) {
        Tab tab = (Tab)this.getControl(KEY_TAB_REPO);
        if (StringUtils.equals(repoType, "meta")) {
            tab.activeTab(KEY_TAB_PAGE_META);
        } else if (StringUtils.equals(repoType, "universal")) {
            tab.activeTab(KEY_TAB_PAGE_UNIVERSAL);
        }

    }
}
