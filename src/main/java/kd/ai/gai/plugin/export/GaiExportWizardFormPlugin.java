/*
 * Runs a tabbed export wizard. The user picks export option records in an embedded tree list, then
 * picks record ids for each resulting target row. The export writes a zip through ExportService,
 * logs it as a gai_export_task record with the file attached, and downloads it. PageStateManager
 * and its PageState subclasses decide which navigation buttons show on each tab, and they validate
 * every earlier tab before allowing a forward jump. Ids picked for one target row spread to rows
 * linked through takeidsto and, for entity rows, to rows of referenced basedata types. The form
 * model carries the shared state: targetids_tag holds each row's full id list, targetids its
 * display text, inpageid the embedded list page and currenttab the wizard tab.
 */
package kd.ai.gai.plugin.export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.ai.gai.plugin.export.ksqlbuilder.ExportConfig;
import kd.ai.gai.plugin.export.ksqlbuilder.ExportContext;
import kd.ai.gai.plugin.export.ksqlbuilder.ExportService;
import kd.ai.gai.plugin.export.ksqlbuilder.UserProfile;
import kd.ai.gai.plugin.export.objects.DataUpdateMode;
import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.objects.ExportTarget;
import kd.ai.gai.plugin.export.objects.KBExportType;
import kd.ai.gai.plugin.export.objects.SQLType;
import kd.ai.gai.plugin.export.utils.ArrayUtils;
import kd.ai.gai.plugin.export.utils.HtmlUtils;
import kd.ai.gai.plugin.export.utils.MetaUtils;
import kd.ai.gai.plugin.export.utils.PermUtils;
import kd.ai.gai.plugin.export.utils.ResourceUtils;
import kd.ai.gai.plugin.export.utils.ShowUtils;
import kd.ai.gai.plugin.export.utils.ValidateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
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
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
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
 * Form plugin handling toolbar item clicks, button clicks and tab switches. Apart from the logger
 * and linkingRows, all wizard state lives in the form model, so helper objects such as
 * PageStateManager can be created fresh on every event.
 */
public class GaiExportWizardFormPlugin extends AbstractFormPlugin
        implements ItemClickListener, ClickListener, TabSelectListener {
    private static final String BAR_EXPORT = "barexport";
    private static final String BAR_EXPORTLOG = "barexportlog";
    private static final String BAR_REFRESH = "barrefresh";
    private static final String BAR_SELECT = "barselect";
    private static final String BAR_SELECTALL = "barselectall";
    private static final String BAR_DISSELECT = "bardisselect";
    private static final String CTL_SELECTDATA = "btnselectids";
    private static final String CTL_PREVIOUS = "btnprevious";
    private static final String CTL_NEXT = "btnnext";
    private static final String CTL_FINISH = "btncomplete";
    private static final String CTL_CANCEL = "btncancel";
    /**
     * One row per loaded export option; rows are rebuilt by loadTargets, and row indexes are what
     * takeidsto and getBDEntityTypeIndexMap refer to.
     */
    private static final String ENTRY_TARGETS = "targetentry";
    /**
     * One row per preset field from ExportFields; only rows with selected2 checked are validated
     * and used as replacements.
     */
    private static final String ENTRY_VALUES = "setvalueentry";
    /**
     * Display text of a row's picked ids, shortened to the first four ids plus a total when more
     * were picked; shown in the summary.
     */
    private static final String PROP_TARGETIDS = "targetids";
    /**
     * Full id list of a row; doExport, DataSelect and buildTargetsInfo check this value, and
     * countChar treats it as comma separated.
     */
    private static final String PROP_TARGETIDS_TAG = "targetids_tag";
    /**
     * Page id of the tree list embedded by showFormInContainer; getSelectTargets reads it back to
     * reach that list view.
     */
    private static final String PROP_PAGEID = "inpageid";
    /**
     * Close callback action ids; closedCallBack dispatches on these to decide how to read the
     * returned data.
     */
    private static final String ACTIONID_SELECTENTITYIDS = "select_entityids";
    private static final String ACTIONID_SELECTTABLEIDS = "select_tabledata";
    private static final String ACTIONID_SELECTARGETS = "select_targets";
    private final Log log = LogFactory.getLog(GaiExportWizardFormPlugin.class);
    /**
     * Keys of row index and id text already visited in the current propagation chain of
     * setRelatedTargetsIds; emptied once the outermost call finishes.
     */
    private final Set<String> linkingRows = new HashSet<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        addItemClickListeners("toolbarap", "advcontoolbarap");
        addClickListeners("buttonap1", CTL_SELECTDATA, CTL_CANCEL, CTL_FINISH, CTL_PREVIOUS, CTL_NEXT);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the two checked exceptions thrown by doExport are turned into error notifications;
        // any other exception propagates to the framework. Unknown item keys are ignored.
        try {
            String itemKey = evt.getItemKey();
            switch (itemKey) {
                case BAR_EXPORT:
                    doExport();
                    break;
                case BAR_SELECT:
                    selectTargets();
                    break;
                case BAR_EXPORTLOG:
                    showExportLog();
                    break;
                case BAR_REFRESH:
                    this.getView().updateView();
                    break;
                case BAR_SELECTALL:
                    selectAllSetValues(true);
                    break;
                case BAR_DISSELECT:
                    selectAllSetValues(false);
                    break;
                default:
                    break;
            }
        } catch (IOException e1) {
            showError(ResManager.loadKDString("IO异常：%1$s", "GaiExportWizardFormPlugin_15176010", "ai-gai-plugin",
                    e1.getMessage()));
        } catch (SqlTranslateException e) {
            showError(ResManager.loadKDString("KSQL解析异常：%1$s", "GaiExportWizardFormPlugin_15176011", "ai-gai-plugin",
                    e.getMessage()));
        }
    }

    /**
     * Sets selected2 on every values row, so select all makes every preset field mandatory for
     * doExport and ReplaceValueSetting.
     */
    private void selectAllSetValues(boolean enable) {
        int rowCount = this.getModel().getEntryRowCount(ENTRY_VALUES);
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue("selected2", enable, i);
        }
    }

    /**
     * 第1步，选择导出的Targets
     */
    private void selectTargets() {
        // Opens the option list as a tree F7 popup with the ids of the current target rows
        // preselected; the choice returns through closedCallBack under ACTIONID_SELECTARGETS and
        // reloads the targets entry.
        ShowUtils.showList("gai_export_options", "bos_treelistf7", this.getView(), (Consumer<ListShowParameter>) listShowParameter -> {
            listShowParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SELECTARGETS));
            DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRY_TARGETS);
            Object[] ids = new Object[col.size()];
            for (int i = 0; i < col.size(); i++) {
                ids[i] = col.get(i).get("id");
            }
            if(!ArrayUtils.isNullOrEmpty(ids)){
                listShowParameter.setSelectedRows(ids);
            }
        });
    }

    /**
     * The toolbar export reaches this without going through the tab validations, so the target and
     * value checks of DataSelect and ReplaceValueSetting are repeated here before anything is
     * written.
     */
    private void doExport() throws IOException, SqlTranslateException {
        String basedir = (String) this.getModel().getValue("txtdir");
        String filename = (String) this.getModel().getValue("txtfile");
        String version = (String) this.getModel().getValue("txtversion");


        // Only target rows whose selected box is checked are exported; an empty selection stops
        // here with an error.
        List<DynamicObject> rows = getSelectedEntryData(ENTRY_TARGETS, "selected", this.getView());
        if (rows.size() == 0) {
            showError(ResManager.loadKDString("请选择至少一个需要导出实体/数据表", "GaiExportWizardFormPlugin_15176012", "ai-gai-plugin"));
            return;
        }
        // Every selected target must carry a full id list; all offending table names are gathered
        // so one message lists them together.
        List<String> emptyIdTargets = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (StringUtils.isEmpty(row.getString(PROP_TARGETIDS_TAG))) {
                emptyIdTargets.add(row.getString("tablename"));
            }
        }
        if (emptyIdTargets.size() > 0) {
            showError(ResManager.loadKDString("请为导出的实体/数据表%1$s选择数据", "GaiExportWizardFormPlugin_15176013", "ai-gai-plugin",
                    Arrays.toString(emptyIdTargets.toArray())));
            return;
        }

        List<DynamicObject> rows2 = getSelectedEntryData(ENTRY_VALUES, "selected2", this.getView());
        List<String> valueIds = new ArrayList<>();
        Map<String, Object> setValues = new HashMap<>();

        // Selected preset rows with an empty value are reported by their display name; the others
        // go into setValues keyed by field number, which is the key the export context receives.
        for (DynamicObject row : rows2) {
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
            showError(ResManager.loadKDString("预置值字段%1$s不能为空", "GaiExportWizardFormPlugin_15176014", "ai-gai-plugin",
                    Arrays.toString(valueIds.toArray())));
            return;
        }

        // Combo values are read as strings; cmbsqltype is parsed with Integer.parseInt, so a
        // non-numeric value throws NumberFormatException instead of a handled error.
        DataUpdateMode updateMode = DataUpdateMode.from(String.valueOf(this.getModel().getValue("cmbexporttype")));
        SQLType type = SQLType.from(Integer.parseInt((String) this.getModel().getValue("cmbsqltype")));
        KBExportType kbExportType = KBExportType.from((String) this.getModel().getValue("cmbkbexporttype"));
        ExportContext ctx = new ExportContext(version, setValues, updateMode, type, kbExportType);

        // Target rows become ExportTarget objects under the same context; ExportService.export
        // then writes the file and returns the url of the temporary result.
        Collection<ExportTarget> targets = ExportTarget.Builder.build(ctx, rows);

        String url = ExportService.export(ctx, basedir, filename, targets);
        // writeLog moves the temporary file to the file service and returns the attachment id,
        // which is then used for both the log record and the download url.
        String attachmentId = writeLog(url, rows, rows2);
        UserProfile.increaseExportTimes();

        this.getView().download(UrlService.getAttachmentDownloadUrl(attachmentId));
        // The form stays open after the download only when the export configuration reports KD
        // development mode.
        if (!ExportConfig.current().isKDDev()) {
            this.getView().close();
        }

    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            Button btn = (Button) evt.getSource();
            switch (btn.getKey()) {
                case CTL_FINISH:
                    try {
                        doExport();
                    } catch (IOException e) {
                        showError(
                                ResManager.loadKDString("IO异常：%1$s", "GaiExportWizardFormPlugin_15176010", "ai-gai-plugin", e.getMessage()));
                    } catch (SqlTranslateException e) {
                        showError(ResManager.loadKDString("KSQL解析异常：%1$s", "GaiExportWizardFormPlugin_15176011", "ai-gai-plugin",
                                e.getMessage()));
                    }
                    break;
                case CTL_PREVIOUS:
                    new PageStateManager(this.getView()).goPrevious();
                    break;
                case CTL_NEXT:
                    new PageStateManager(this.getView()).goNext();
                    break;
                case CTL_SELECTDATA:
                    selectExportIds();
                    break;
                case CTL_CANCEL:
                    // Cancel asks for confirmation under callback id btncancel; the actual close
                    // happens in confirmCallBack.
                    this.getView().showConfirm(
                            ResManager.loadKDString("本页面之前的操作不会被记录，确认要关闭吗？", "GaiExportWizardFormPlugin_15176015", "ai-gai-plugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btncancel", this));
                    break;
                default:
                    showWarn(ResManager.loadKDString("不支持的控件%1$s点击事件", "GaiExportWizardFormPlugin_15176016", "ai-gai-plugin", btn.getKey()));
                    break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getCallBackId().equals("no_perm")) {
            this.getView().close();
            return;
        }
        if (messageBoxClosedEvent.getCallBackId().equals("btncancel")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().close();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // 检查是否有权限
        if (!PermUtils.checkPerm()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("无权限，请通过管理员授权", "GaiExportWizardFormPlugin_15176017", "ai-gai-plugin"),
                    MessageBoxOptions.OK, ConfirmTypes.Fail, new ConfirmCallBackListener("no_perm", this));
            return;
        }
        super.afterBindData(e);
        showFormInContainer();
    }

    private void showFormInContainer() {
        // Embeds the same option list as selectTargets, using the gai_export_treelist form inside
        // the flexpanelap_abc container. The returned page id is kept in inpageid so the selection
        // can later be read from outside the list.
        String inContainerPageId = ShowUtils.showList("gai_export_options", "gai_export_treelist", this.getView(), (Consumer<ListShowParameter>) listShowParameter -> {
            listShowParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SELECTARGETS));

            DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRY_TARGETS);
            if (col != null && col.size() > 0) {
                Object[] ids = new Object[col.size()];
                for (int i = 0; i < col.size(); i++) {
                    ids[i] = col.get(i).get("id");
                }
                if(!ArrayUtils.isNullOrEmpty(ids)){
                    listShowParameter.setSelectedRows(ids);
                }
            }
            listShowParameter.getOpenStyle().setInlineStyleCss(ShowUtils.getInContainerSize());
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("flexpanelap_abc");
        });

        this.getModel().setValue(PROP_PAGEID, inContainerPageId);
    }

    /**
     * Static so TargetSelect.validate can call it with only a view. Looks up the embedded list
     * through the page id stored in inpageid and throws KDBizException when that page is gone.
     * Returns the primary keys of the rows selected there, or an empty array when none are.
     */
    static Object[] getSelectTargets(IFormView view){
        ListView listView = (ListView) view.getView((String) view.getModel().getValue(PROP_PAGEID));
        if (listView == null) {
            throw new KDBizException(
                    ResManager.loadKDString("选出导出对象列表未能打开，请退出后重试", "GaiExportWizardFormPlugin_15176018", "ai-gai-plugin"));
        }
        BillList billListAp = listView.getControl("billlistap");
        ListSelectedRowCollection selRows = billListAp.getSelectedRows();
        if (selRows == null || selRows.size() == 0) {
            return new Object[0];
        }
        Object[] ids = new Object[selRows.size()];
        int i = 0;
        for (ListSelectedRow row : selRows) {
            ids[i++] = row.getPrimaryKeyValue();
        }
        return ids;
    }

    /**
     * Builds two log texts. The tag text holds file info, SQL and KB parameters, replacement
     * values, per-target id lists and the attachment id; the summary holds the header and the
     * counts. For example, dir /out, file a.zip and version 1.0.0 give the file line
     * /out/a.zip:1.0.0.
     */
    private String writeLog(String url, List<DynamicObject> targets, List<DynamicObject> values) {
        StringBuilder tagBuilder = new StringBuilder();
        StringBuilder summaryBuilder = new StringBuilder();
        String basedir = (String) this.getModel().getValue("txtdir");
        String filename = (String) this.getModel().getValue("txtfile");
        String version = (String) this.getModel().getValue("txtversion");
        String fileInfo = basedir + "/" + filename + ":" + version;
        String sqlTransInfo1 = DataUpdateMode.getFriendlyName((String) this.getModel().getValue("cmbexporttype"));
        String sqlTransInfo2 =
                SQLType.from(Integer.parseInt((String) this.getModel().getValue("cmbsqltype"))).name();
        String kbExportInfo = KBExportType.getFriendlyName((String) this.getModel().getValue("cmbkbexporttype"));

        tagBuilder.append(ResManager.loadKDString("文件信息:", "GaiExportWizardFormPlugin_15176019", "ai-gai-plugin")).append(fileInfo).append(System.lineSeparator());
        tagBuilder.append(ResManager.loadKDString("SQL生成参数：", "GaiExportWizardFormPlugin_15176020", "ai-gai-plugin")).append(sqlTransInfo1).append("/")
                .append(sqlTransInfo2).append(System.lineSeparator());
        tagBuilder.append(ResManager.loadKDString("KB导出参数：", "GaiExportWizardFormPlugin_15176021", "ai-gai-plugin")).append(kbExportInfo)
                .append(System.lineSeparator());
        buildValuesInfo(tagBuilder, values);
        // The summary takes a snapshot of the header at this point. It therefore carries the
        // counts, but not the per-target id lists or the file path appended to the tag text
        // afterward.
        summaryBuilder.append(tagBuilder);
        buildTargetsInfo(tagBuilder, summaryBuilder, targets);
        // The temporary export file is moved to the file service under this task id, so the task
        // log downloads it as an attachment.
        long id = ID.genLongId();
        String attachmentId = AttachmentServiceHelper.saveTempToFileService(url, "gai_export_task", "exportfile", id, filename, false);
        tagBuilder.append(ResManager.loadKDString("导出文件：", "GaiExportWizardFormPlugin_15176022", "ai-gai-plugin")).append(attachmentId).append(System.lineSeparator());

        // The task record reuses the id under which the attachment was saved, and records the
        // current user and the export time next to both log texts.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("gai_export_task");
        dyn.set("id", id);
        dyn.set("user", RequestContext.get().getUid());
        dyn.set("exporttime", new Date());
        dyn.set("exportfile", attachmentId);
        dyn.set("loginfo", summaryBuilder.toString());
        dyn.set("loginfo_tag", tagBuilder.toString());
        SaveServiceHelper.save(new DynamicObject[]{dyn});

        // The server log receives the full tag text, including every exported id.
        log.info("导出日志：" + tagBuilder);
        return attachmentId;

    }

    /**
     * Writes one fieldname:fieldvalue line per selected preset row under a heading; no lines
     * follow the heading when none are selected.
     */
    private void buildValuesInfo(StringBuilder sb, List<DynamicObject> values) {
        sb.append(ResManager.loadKDString("预置值字段替换信息：", "GaiExportWizardFormPlugin_15176023", "ai-gai-plugin")).append(System.lineSeparator());
        for (DynamicObject row : values) {
            sb.append(row.getString("fieldname")).append(":").append(row.getString("fieldvalue")).append(System.lineSeparator());
        }
    }

    /**
     * Per-target lines go only into the full text, for rows with a non-empty id list. The id total
     * is counted as commas plus one per row: 11,22,33 has two commas and so counts three ids. The
     * target count is targets.size(), including any row without ids.
     */
    private void buildTargetsInfo(StringBuilder sb, StringBuilder sb2, List<DynamicObject> targets) {
        sb.append(ResManager.loadKDString("导出实体/数据表：", "GaiExportWizardFormPlugin_15176024", "ai-gai-plugin")).append(System.lineSeparator());
        int idCount = 0;
        for (DynamicObject row : targets) {
            String idstr = row.getString(PROP_TARGETIDS_TAG);
            if (StringUtils.isNotEmpty(idstr)) {
                idCount += countChar(idstr, ',') + 1;

                sb.append(row.getString("tablename")).append(":").append(idstr).append(System.lineSeparator());
            }
        }
        sb2.append(ResManager.loadKDString("导出实体/数据表共计：%1$s项; Id共计:%2$s", "GaiExportWizardFormPlugin_15176025", "ai-gai-plugin", targets.size(),
                idCount)).append(System.lineSeparator());
    }

    /**
     * Linear scan counting exact matches; an empty string yields zero.
     */
    public static int countChar(String str, char target) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == target) {
                count++;
            }
        }
        return count;
    }

    private void showError(String msg) {
        this.getView().showErrorNotification(msg);
    }

    private void showWarn(String msg) {
        this.getView().showTipNotification(msg);
    }

    /**
     * Static so the PageState validators can share it. Returns rows whose boolean selectProp is
     * true, in entry order; the list is empty when no row is checked.
     */
    static List<DynamicObject> getSelectedEntryData(String entryKey, String selectProp, IFormView view) {
        DynamicObjectCollection col = view.getModel().getEntryEntity(entryKey);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : col) {
            if (row.getBoolean(selectProp)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Opens the saved gai_export_task records in a standard list so earlier exports and their
     * attachments can be found.
     */
    private void showExportLog() {
        ShowUtils.showList("gai_export_task", "bos_list", null,this.getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        loadSetValueFields();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String ver = MetaUtils.getAIVersion();
        this.getModel().setValue("txtversion", ver);
        boolean showreadme = UserProfile.getShowReadme();
        this.getModel().setValue("showreadme", showreadme);

        new PageStateManager((FormView) this.getView()).init(showreadme);

        Html htmlreadme = this.getView().getControl("htmlreadme");
        htmlreadme.setConent(ResourceUtils.buildExportReadmeHtml());
    }

    private void loadSetValueFields() {
        // The entry is cleared first so repeated binds do not stack rows; new rows start unchecked
        // with no value, which the user must supply before selecting them.
        this.getModel().deleteEntryData(ENTRY_VALUES);

        DynamicObject[] col = ExportFields.getExportFields();
        if (col.length > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRY_VALUES, col.length);
            for (int i = 0; i < col.length; i++) {
                DynamicObject dyn = col[i];
                this.getModel().setValue("selected2", false, i);
                this.getModel().setValue("fieldname", dyn.get("fieldname"), i);
                this.getModel().setValue("fieldnumber", dyn.get("number"), i);
                this.getModel().setValue("fieldtype", dyn.get("fieldtype"), i);
                this.getModel().setValue("name", dyn.get("name"), i);
            }
        }
        
    }

    /**
     * Null or empty ids leave the entry untouched. Only enabled options with status C among the
     * ids are loaded, so other ids are dropped silently. Every loaded row starts selected, and its
     * caption is the friendly export mode name plus the table name.
     */
    private void loadTargets(Object[] ids) {
        if (ArrayUtils.isNullOrEmpty(ids)) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("status", "=", "C"),
                new QFilter("id", "in", ids)};

        // Previous id choices are saved before the entry is cleared and restored for any option
        // that is still loaded, so switching tabs does not lose picked data.
        Map<String, Tuple<String, String>> selectedTargetIds = this.getSelectTargetIds();        // 备份ids。

        this.getModel().deleteEntryData(ENTRY_TARGETS);
        // The query asks for group,index order; the rows follow the iteration order of the
        // returned map.
        Map<Object, DynamicObject> targets = BusinessDataServiceHelper.loadFromCache("gai_export_options",
                "id,number,tablename,exportmode,routekey,group.name,takeidsto,index", filters, "group,index");
        List<DynamicObject> col = new ArrayList<>(targets.values());
        if (col.size() > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRY_TARGETS, col.size());
            Map<Object, Integer> targetIdIndexMap = new HashMap<>(col.size());
            for (int i = 0; i < col.size(); i++) {
                DynamicObject dyn = col.get(i);
                Object exportMode = dyn.get("exportmode");
                Object id = dyn.getPkValue();
                String targetName = dyn.getString("tablename");
                this.getModel().setValue("selected", true, i);
                this.getModel().setValue("id", id, i);
                this.getModel().setValue("exporttarget", id, i);
                // The group column combines the group name and the option index, for example
                // Finance_3.
                this.getModel().setValue("group", dyn.get("group.name") + "_" + dyn.get("index"), i);
                this.getModel().setValue("tablename", targetName, i);
                this.getModel().setValue("exportmode", exportMode, i);
                this.getModel().setValue("routekey", dyn.get("routekey"), i);
                String strId = id.toString();
                if (selectedTargetIds.containsKey(strId)) {
                    Tuple<String, String> prevIds = selectedTargetIds.get(strId);
                    this.getModel().setValue(PROP_TARGETIDS_TAG, prevIds.item2, i);
                    this.getModel().setValue(PROP_TARGETIDS, prevIds.item1, i);
                }
                String exportModeFriendlyName = ExportMode.getFriendlyName(ExportMode.from(exportMode.toString()));
                this.getModel().setValue("caption", exportModeFriendlyName + "/" + targetName, i);

                targetIdIndexMap.put(id, i);
            }

            // 联动
            for (int i = 0; i < col.size(); i++) {
                DynamicObject dyn = col.get(i);
                DynamicObjectCollection col2 = dyn.getDynamicObjectCollection("takeidsto");
                if (col2 != null && col2.size() > 0) {
                    List<Integer> taketoTargetIndex = new ArrayList<>();
                    for (DynamicObject row : col2) {
                        Object refPkId = row.getDynamicObject("FBasedataId").getPkValue();
                        if (targetIdIndexMap.containsKey(refPkId)) {
                            taketoTargetIndex.add(targetIdIndexMap.get(refPkId));
                        }
                    }
                    this.getModel().setValue("takeidsto", ArrayUtils.join(taketoTargetIndex), i);
                }
            }
        }
    }

    // 缓存目前所有之前选过的Targets和Ids，供恢复用。
    private Map<String, Tuple<String, String>> getSelectTargetIds() {
        DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRY_TARGETS);
        Map<String, Tuple<String, String>> map = new HashMap<>();
        if (col == null || col.size() == 0) {
            return map;
        }
        for (DynamicObject dyn : col) {
            String targetName = dyn.getString("id");
            String ids = dyn.getString(PROP_TARGETIDS);
            String tag = dyn.getString(PROP_TARGETIDS_TAG);
            if (StringUtils.isNotEmpty(tag)) {
                map.put(targetName, new Tuple<>(ids, tag));
            }
        }
        return map;
    }

    /**
     * Maps the table name of each entity-mode row whose entity is a basedata type to its row
     * index. The counter advances for every row, so values are real entry indexes. When two rows
     * share a name, the later row wins.
     */
    public Map<String, Integer> getBDEntityTypeIndexMap() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRY_TARGETS);
        int i = 0;
        for (DynamicObject dyn : col) {
            if (ExportMode.from(dyn.getString("exportmode")) == ExportMode.ENTITY) {
                String targetName = dyn.getString("tablename");
                if (MetaUtils.isBDEntityType(targetName)) {
                    map.put(targetName, Integer.valueOf(i));
                }
            }
            i++;

        }
        return map;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        String ctlKey = evt.getActionId();
        if (ACTIONID_SELECTENTITYIDS.equals(ctlKey)) {
            if (evt.getReturnData() != null) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
                setTargetEntry(rows.getPrimaryKeyValues());
            }
        } else if (ACTIONID_SELECTTABLEIDS.equals(ctlKey)) {
            if (evt.getReturnData() != null) {
                List<String> ids = (List<String>) evt.getReturnData();
                setTargetEntry(ids.toArray());
            }
        } else if (ACTIONID_SELECTARGETS.equals(ctlKey)) {
            if (evt.getReturnData() != null) {
                ListSelectedRowCollection selRows = (ListSelectedRowCollection) evt.getReturnData();
                Object[] ids = new Object[selRows.size()];
                int i = 0;
                for (ListSelectedRow row : selRows) {
                    ids[i++] = row.getPrimaryKeyValue();
                }
                loadTargets(ids);
            }
        }
    }

    /**
     * User picks of more than 100 ids are refused with a tip and nothing is stored. The limit
     * applies only here; propagated and dependency ids use the indexed overload directly and are
     * not capped.
     */
    private void setTargetEntry(Object[] pks) {
        if (pks.length > 100) {
            this.getView().showTipNotification(ResManager.loadKDString("最多选择100条数据", "GaiExportWizardFormPlugin_15176026", "ai-gai-plugin"));
            return;
        }

        int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY_TARGETS);
        setTargetEntry(currentRow, pks);
    }

    /**
     * Overwrites the row's full list and display text with these ids, then pushes them to linked
     * rows and, for entity rows, pushes referenced basedata ids to their rows. Empty input returns
     * before anything changes.
     */
    private void setTargetEntry(int index, Object[] pks) {
        if (ArrayUtils.isNullOrEmpty(pks)) {
            return;
        }

        String ids = ArrayUtils.toString(pks);
        int displayMaxIds = 4;
        this.getModel().setValue(PROP_TARGETIDS_TAG, ids, index);
        // Up to four ids are shown as they are. Six ids, for example, show the first four followed
        // by a note that six were chosen, while the full list stays in the tag field.
        if (pks.length > displayMaxIds) {
            String idsTag = ArrayUtils.toString(pks, displayMaxIds);

            this.getModel().setValue(PROP_TARGETIDS,
                    ResManager.loadKDString("%1$s... 共选%2$s", "GaiExportWizardFormPlugin_47", "ai-gai-plugin", idsTag, pks.length), index);
        } else {
            this.getModel().setValue(PROP_TARGETIDS, ids, index);
        }

        setRelatedTargetsIds(index, pks);

        ExportMode exportMode = ExportMode.from((String) this.getModel().getValue("exportmode", index));
        if (exportMode == ExportMode.ENTITY) {
            String targetName = (String) this.getModel().getValue("tablename", index);
            selectDependencyIds(targetName, pks);
        }
    }

    // 联动
    private void setRelatedTargetsIds(int index, Object[] pks) {
        // Ids picked for a row are copied unchanged to every row it links to via takeidsto. A row
        // linking to itself, or to a row already reached with these ids in the same chain, is
        // skipped. Each linked row then propagates further to its own links
        // and, for entity rows, to its dependencies, because setTargetEntry calls back into this
        // method.
        String takeIdstoTargets = (String) this.getModel().getValue("takeidsto", index);
        // Linked rows are those recorded as row indexes in takeidsto by loadTargets.
        int[] targetIds = ArrayUtils.splitInt(takeIdstoTargets);
        String ids = ArrayUtils.toString(pks);
        // Only the call that found the set empty clears it, and it does so in finally, so nested
        // calls share one visited set and an exception does not leave stale keys behind.
        boolean outermost = linkingRows.isEmpty();
        linkingRows.add(index + ":" + ids);
        try {
            for (int targetIdx : targetIds) {
                if (targetIdx != index && linkingRows.add(targetIdx + ":" + ids)) {
                    setTargetEntry(targetIdx, pks);
                }
            }
        } finally {
            if (outermost) {
                linkingRows.clear();
            }
        }
    }

    // 如果导出的是Bill类型，需要把BD单据的Id都拿出来。
    private void selectDependencyIds(String entityName, Object[] ids) {
        Map<String, BasedataProp> bdProperties = MetaUtils.getBDProperties(entityName);
        Set<String> dependFields = new HashSet<>(bdProperties.keySet());
        Map<String, Integer> entityTypeIndexMap = this.getBDEntityTypeIndexMap();

        Map<String, Set<Object>> dependIds = new HashMap<>();
        Map<String, String> fieldEntityTypeMap = new HashMap<>();
        Set<String> selectFields = new HashSet<>();

        for (String fieldName : dependFields) {
            BasedataProp bdProperty = bdProperties.get(fieldName);
            String bdEntityName = bdProperty.getBaseEntityId();
            if (!entityTypeIndexMap.containsKey(bdEntityName) || entityName.equals(bdEntityName)) {
                continue;
            }
            selectFields.add(fieldName);
            fieldEntityTypeMap.put(fieldName, bdEntityName);
            dependIds.computeIfAbsent(bdEntityName, k -> new HashSet<>());
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // Records are loaded by the picked ids; when none are found, no dependency rows change.
        Map<Object, DynamicObject> col = BusinessDataServiceHelper.loadFromCache(ids, entityType.getName());
        if (col.size() == 0) {
            return;
        }
        ExtendedDataEntitySet extDataEntitySet = new ExtendedDataEntitySet();
        // Parsing flattens header and entry data into lists keyed by entity name, so properties
        // sitting on entry rows are reached through their parent's name.
        extDataEntitySet.Parse(col.values().toArray(new DynamicObject[0]), entityType);

        for (String fieldName : selectFields) {
            BasedataProp prop = (BasedataProp) entityType.findProperty(fieldName);
            String parentEntryName = prop.getParent().getName();

            List<ExtendedDataEntity> dyns = extDataEntitySet.getExtDataEntityMap().get(parentEntryName);
            for (ExtendedDataEntity dyn : dyns) {
                if (dyn.getValue(fieldName) != null) {
                    // A property that is set contributes its fieldName_id value, the referenced
                    // object's primary key.
                    dependIds.get(fieldEntityTypeMap.get(fieldName)).add(dyn.getValue(fieldName + "_id"));
                }
            }
        }
        for (Map.Entry<String, Set<Object>> entry : dependIds.entrySet()) {
            Set<Object> value = entry.getValue();
            // Types for which every field was empty are skipped, so their rows keep their current
            // ids.
            if (ArrayUtils.isNullOrEmpty(value)) {
                continue;
            }
            int idx = entityTypeIndexMap.get(entry.getKey());
            // This call goes through setTargetEntry again, so the dependency row's own links and
            // dependencies are updated as well.
            setTargetEntry(idx, value.toArray());
        }
    }

    /**
     * Reads the full id list without a row index and splits it, giving the ids the entity F7
     * preselects; an empty value gives an empty array.
     */
    public String[] getTargetEntry() {
        Object text = this.getModel().getValue(PROP_TARGETIDS_TAG);
        String ids = text.toString();
        if (StringUtils.isNotEmpty(ids)) {
            return ArrayUtils.split(ids);
        }
        return new String[0];
    }

    private int getTargetIndex() {
        int targetIdx = this.getModel().getEntryCurrentRowIndex(ENTRY_TARGETS);
        return targetIdx;
    }

    /**
     * Data can be picked only for a checked target row. Entity rows open their own entity in an F7
     * list, and table rows open gai_export_tabledata with the route key and table name. Other
     * export modes open nothing.
     */
    private void selectExportIds() {

        int targetIdx = this.getTargetIndex();
        DynamicObject dynTarget = this.getModel().getEntryRowEntity(ENTRY_TARGETS, targetIdx);
        if (!dynTarget.getBoolean("selected")) {
            this.getView().showErrorNotification(ResManager.loadKDString("被选择导出的目标才可以进行数据选择", "GaiExportWizardFormPlugin_15176028", "ai-gai-plugin"));
            return;
        }

        ExportMode exportMode = ExportMode.from(dynTarget.getString("exportmode"));
        String target = dynTarget.getString("tablename");
        String routeKey = dynTarget.getString("routekey");

        if (exportMode == ExportMode.ENTITY) {
            ShowUtils.showList(target, "bos_listf7", this.getView(), (Consumer<ListShowParameter>) listShowParameter -> {
                listShowParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SELECTENTITYIDS));
                String[] ids = getTargetEntry();
                if(!ArrayUtils.isNullOrEmpty(ids)){
                    listShowParameter.setSelectedRows(ids);
                }
            });
        } else if (exportMode == ExportMode.TABLE) {
            Map<String, Object> params = new HashMap<>();
            params.put("routeKey", routeKey);
            params.put("tablename", target);
            ShowUtils.showForm("gai_export_tabledata", ResManager.loadKDString("请选择导出的数据表", "GaiExportWizardFormPlugin_15176029", "ai-gai-plugin"), params,
                    new CloseCallBack(this, ACTIONID_SELECTTABLEIDS), this.getView());
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propkey = "showreadme";
        if (e.getProperty().getName().equals(propkey)) {
            boolean showReadme = (boolean) e.getChangeSet()[0].getNewValue();
            UserProfile.setProfile(showReadme);
        }

        // A direct edit of the display text updates the full list only when that list still equals
        // the old display text, meaning it was short enough to be shown in full. An abbreviated
        // display never matches, so its full list is kept. A null old value is compared as empty.
        if (e.getProperty().getName().equals(PROP_TARGETIDS)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            if (oldValue == null) {
                oldValue = "";
            }
            if (this.getModel().getValue(PROP_TARGETIDS_TAG).equals(oldValue)) {
                this.getModel().setValue(PROP_TARGETIDS_TAG, newValue);
            }
        }

    }

    /**
     * Entering the data selection tab reloads targets from the embedded list's current selection;
     * entering the finish tab renders the summary. go then validates the tabs in between and may
     * land on an earlier tab.
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();

        if (tabKey.equals("tabpageap1")) {
            Object[] ids = getSelectTargets(this.getView());
            loadTargets(ids);
        } else if (tabKey.equals("tabpageap4")) {
            loadSummary();
        }

        new PageStateManager((FormView) this.getView()).go(tabSelectEvent.getTabKey());
    }

    /**
     * Builds title and item sections for HtmlUtils.template: file info, SQL parameters, KB
     * parameters and targets, plus replacement values when any are selected. Target items use the
     * display text, so long id lists appear shortened. Template failures are shown as an error
     * notification.
     */
    private void loadSummary() {
        List<Map<String, Object>> sections = new ArrayList<>();
        Map<String, Object> fileInfo = new HashMap<>();
        fileInfo.put("title", ResManager.loadKDString("导出文件信息", "GaiExportWizardFormPlugin_15176030", "ai-gai-plugin"));
        String basedir = (String) this.getModel().getValue("txtdir");
        String filename = (String) this.getModel().getValue("txtfile");
        String version = (String) this.getModel().getValue("txtversion");
        fileInfo.put("items", new String[]{ResManager.loadKDString("文件名:%1$s", "GaiExportWizardFormPlugin_15176047", "ai-gai-plugin", filename), ResManager.loadKDString("目录:%1$s", "GaiExportWizardFormPlugin_15176048", "ai-gai-plugin", basedir)
                , ResManager.loadKDString("版本:%1$s", "GaiExportWizardFormPlugin_15176049", "ai-gai-plugin",version)});
        sections.add(fileInfo);

        Map<String, Object> ksqlOptions = new HashMap<>();
        ksqlOptions.put("title", ResManager.loadKDString("SQL生成参数", "GaiExportWizardFormPlugin_15176031", "ai-gai-plugin"));
        ksqlOptions.put("items", new String[]{ResManager.loadKDString("脚本生成模式:%1$s", "GaiExportWizardFormPlugin_15176050", "ai-gai-plugin", DataUpdateMode.getFriendlyName((String) this.getModel().getValue("cmbexporttype")))
                , ResManager.loadKDString("翻译KSQL:%1$s", "GaiExportWizardFormPlugin_15176051", "ai-gai-plugin", SQLType.from(Integer.parseInt((String) this.getModel().getValue("cmbsqltype"))).name())});
        sections.add(ksqlOptions);

        Map<String, Object> kbOptions = new HashMap<>();
        kbOptions.put("title", ResManager.loadKDString("KB导出参数","GaiExportWizardFormPlugin_15176032",
                "ai-gai-plugin"));
        kbOptions.put("items", new String[]{ResManager.loadKDString("导出内容:%1$s", "GaiExportWizardFormPlugin_15176052", "ai-gai-plugin",KBExportType.getFriendlyName((String) this.getModel().getValue("cmbkbexporttype")))});
        sections.add(kbOptions);

        Map<String, Object> targetsInfo = new HashMap<>();
        targetsInfo.put("title", ResManager.loadKDString("导出对象信息", "GaiExportWizardFormPlugin_15176033", "ai-gai-plugin"));
        List<DynamicObject> col = getSelectedEntryData(ENTRY_TARGETS, "selected", this.getView());
        String[] items = new String[col.size()];
        for (int i = 0; i < col.size(); i++) {
            DynamicObject dyn = col.get(i);
            items[i] = dyn.getString("caption") + ":" + dyn.getString(PROP_TARGETIDS);
        }
        targetsInfo.put("items", items);
        sections.add(targetsInfo);

        List<DynamicObject> col2 = getSelectedEntryData(ENTRY_VALUES, "selected2", this.getView());
        if (col2.size() > 0) {
            Map<String, Object> replaceValues = new HashMap<>();
            replaceValues.put("title", ResManager.loadKDString("替换值设置", "GaiExportWizardFormPlugin_15176034", "ai-gai-plugin"));
            String[] items2 = new String[col2.size()];
            for (int i = 0; i < col2.size(); i++) {
                DynamicObject dyn = col2.get(i);
                items2[i] = dyn.getString("fieldname") + ":" + dyn.getString("fieldvalue");
            }
            replaceValues.put("items", items2);
            sections.add(replaceValues);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("sections", sections);
        Html html = this.getView().getControl("htmlsumarry");
        try {
            html.setConent(HtmlUtils.template(data));
        } catch (Exception e) {
            showError(ResManager.loadKDString("异常：%1$s", "GaiExportWizardFormPlugin_15176035", "ai-gai-plugin", e.getMessage()));
        }
    }

    /**
     * Tab keys in wizard order, each paired with a PageState. The current tab is read from the
     * model's currenttab at construction and written back on every move, so throwaway instances
     * stay consistent.
     */
    static class PageStateManager {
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
            this((FormView) view);
        }

        public PageStateManager(FormView view) {
            this.view = view;
            addState(STATE_WELCOME, new Welcome(view));
            addState(STATE_TARGETSELECT, new TargetSelect(view));
            addState(STATE_DATASELECT, new DataSelect(view));
            addState(STATE_REPLACEVALUE, new ReplaceValueSetting(view));
            addState(STATE_EXPORTSETTING, new ExportSetting(view));
            addState(STATE_FINISH, new FinishExport(view));
            allStates = new String[]{STATE_WELCOME, STATE_TARGETSELECT, STATE_DATASELECT, STATE_REPLACEVALUE, STATE_EXPORTSETTING, STATE_FINISH};
            currentState = (String) view.getModel().getValue("currenttab");
        }

        private final Map<String, PageState> pageStates = new HashMap<>();

        public void addState(String page, PageState state) {
            pageStates.put(page, state);
        }

        public PageState getCurrent() {
            view.getModel().getValue("currenttab");
            return pageStates.get(currentState);
        }

        private void goNext() {
            int idx = ArrayUtils.indexOf(allStates, currentState);
            if (idx < allStates.length - 1) {
                go(allStates[idx + 1]);
            } else {
                view.showErrorNotification(ResManager.loadKDString("已经是最后一个页签", "GaiExportWizardFormPlugin_15176036", "ai-gai-plugin"));
            }
        }

        private void goPrevious() {
            int idx = ArrayUtils.indexOf(allStates, currentState);
            if (idx > 0) {
                go(allStates[idx - 1]);
            } else {
                view.showErrorNotification(ResManager.loadKDString("已经是第一个页签", "GaiExportWizardFormPlugin_15176037", "ai-gai-plugin"));
            }
        }

        /**
         * An empty key throws. The first tab is opened directly. A forward move validates every
         * tab from the current one up to, but not including, the target, and lands on the first
         * tab that fails. From the welcome tab to the finish tab with data selection failing, for
         * example, tabs 0, 1 and 2 are checked and tab 2 opens. Backward moves are not validated.
         */
        public void go(String to) {
            if (StringUtils.isEmpty(to)) {
                throw new KDBizException(ResManager.loadKDString("目标页签为空", "GaiExportWizardFormPlugin_15176038", "ai-gai-plugin"));
            }
            int idxTo = ArrayUtils.indexOf(allStates, to);
            if (idxTo == 0) {
                _go(to);
                return;
            }
            String from = currentState;
            int idxFrom = 0;
            // With no current tab recorded, validation starts from the first tab.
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
            } else {
                _go(to);
            }
        }

        /**
         * Sets the tab's buttons, records it both here and in currenttab, then activates the tab
         * control.
         */
        private void _go(String to) {
            pageStates.get(to).initialize();
            currentState = to;
            view.getModel().setValue("currenttab", to);
            Tab tab = (Tab) view.getControl("tabap");
            tab.activeTab(to);
        }

        public void init(boolean showreadme) {
            if (showreadme) {
                go(STATE_TARGETSELECT);
            } else {
                go(STATE_WELCOME);
            }
        }

    }

    /**
     * Each tab supplies initialize, which sets its navigation buttons, and validate, which shows
     * its own error and returns false when the tab's input is incomplete.
     */
    abstract static class PageState {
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
         * All four navigation buttons are hidden first, so each tab shows exactly the buttons it
         * lists.
         */
        void showButtons(String... controls) {
            view.setVisible(false, CTL_CANCEL, CTL_NEXT, CTL_PREVIOUS, CTL_FINISH);
            view.setVisible(true, controls);
        }
    }

    /**
     * First tab: no previous button, and it always validates.
     */
    static class Welcome extends PageState {
        public Welcome(FormView view) {
            super(view);
        }

        @Override
        public void initialize() {
            showButtons(CTL_CANCEL, CTL_NEXT);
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
            showButtons(CTL_CANCEL, CTL_NEXT, CTL_PREVIOUS);
        }

        /**
         * Checks the selection in the embedded list, not the targets entry, because the entry is
         * rebuilt from that selection only when the data selection tab is entered.
         */
        @Override
        public boolean validate() {
            Object[] ids = getSelectTargets(getView());
            if (ArrayUtils.isNullOrEmpty(ids)) {
                ShowUtils.showError(ResManager.loadKDString("请至少选择一个导出对象（实体或者数据表）。", "GaiExportWizardFormPlugin_15176039", "ai-gai-plugin"), getView());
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
            showButtons(CTL_CANCEL, CTL_NEXT, CTL_PREVIOUS);
        }

        @Override
        public boolean validate() {
            List<DynamicObject> rows;

            rows = getSelectedEntryData(ENTRY_TARGETS, "selected", this.getView());
            if (rows.size() == 0) {
                ShowUtils.showError(ResManager.loadKDString("请选择至少一个需要导出实体/数据表。", "GaiExportWizardFormPlugin_15176040", "ai-gai-plugin"), this.getView());
                return false;
            }
            List<String> emptyIdTargets = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (StringUtils.isEmpty(row.getString(PROP_TARGETIDS_TAG))) {
                    emptyIdTargets.add(row.getString("tablename"));
                }
            }
            if (emptyIdTargets.size() > 0) {
                ShowUtils.showError(ResManager.loadKDString("请为导出的实体/数据表%1$s选择数据。", "GaiExportWizardFormPlugin_15176041", "ai-gai-plugin", Arrays.toString(emptyIdTargets.toArray())), this.getView());
                return false;
            }
            return true;
        }
    }

    static class ReplaceValueSetting extends PageState {
        public ReplaceValueSetting(FormView view) {
            super(view);
        }

        @Override
        public void initialize() {
            showButtons(CTL_CANCEL, CTL_NEXT, CTL_PREVIOUS);
        }

        @Override
        public boolean validate() {
            List<DynamicObject> rows2 = getSelectedEntryData(ENTRY_VALUES, "selected2", this.getView());
            List<String> emptyValues = new ArrayList<>();
            for (DynamicObject row : rows2) {
                String fieldValue = row.getString("fieldvalue");
                String fieldName = row.getString("fieldname");
                if (StringUtils.isEmpty(fieldValue)) {
                    emptyValues.add(fieldName);
                }
            }
            if (emptyValues.size() > 0) {
                ShowUtils.showError(ResManager.loadKDString("请为字段%1$s设置替换值。", "GaiExportWizardFormPlugin_15176042", "ai-gai-plugin", Arrays.toString(emptyValues.toArray())), this.getView());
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
            showButtons(CTL_CANCEL, CTL_NEXT, CTL_PREVIOUS);
        }

        @Override
        public boolean validate() {
            String basedir = (String) this.getView().getModel().getValue("txtdir");
            String filename = (String) this.getView().getModel().getValue("txtfile");
            String version = (String) this.getView().getModel().getValue("txtversion");
            if (!ValidateUtils.isValidVersion(version)) {
                ShowUtils.showError(ResManager.loadKDString("版本号格式不正确，应符合语义化版本号规范（如：7.0.1、6.2.3-dev.1）。", "GaiExportWizardFormPlugin_15176043", "ai-gai-plugin"), this.getView());
                return false;
            }

            if (!ValidateUtils.isValidPath(basedir)) {
                ShowUtils.showError(ResManager.loadKDString("导出路径格式不正确，注意是否包含了特殊符号。", "GaiExportWizardFormPlugin_15176044", "ai-gai-plugin"), this.getView());
                return false;
            }
            if (!ValidateUtils.isValidFileName(filename)) {
                ShowUtils.showError(ResManager.loadKDString("文件名格式不正确，注意是否包含了特殊符号。", "GaiExportWizardFormPlugin_15176045", "ai-gai-plugin"), this.getView());
                return false;
            }

            if (!filename.endsWith(".zip")) {
                ShowUtils.showError(ResManager.loadKDString("文件名必须以.zip结尾。", "GaiExportWizardFormPlugin_15176046", "ai-gai-plugin"), this.getView());
                return false;
            }
            return true;
        }
    }

    /**
     * Last tab: shows the finish button in place of next. Its validate is never reached by go,
     * which checks only tabs before the target.
     */
    static class FinishExport extends PageState {
        public FinishExport(FormView view) {
            super(view);
        }

        @Override
        public void initialize() {
            showButtons(CTL_CANCEL, CTL_FINISH, CTL_PREVIOUS);
        }

        @Override
        public boolean validate() {
            return true;
        }
    }
}
