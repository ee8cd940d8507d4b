/*
 * Drives the edit form of a report-generation agent. It shows or hides panels and operation
 * buttons, opens modal child forms (global outline settings, per-row outline settings, repository
 * search, variables, custom style) and merges what they return into JSON text fields on the model.
 * Building a report frame saves the form, fills three process references, then runs the
 * outline-parse process on a background thread; that thread writes a running, success or error
 * status to the page cache, and a 5-second client callback polls it and turns the parsed outline
 * into id/pid tree rows. Save and enable or disable mirror name, number, status, description and
 * starter questions into a separate agent record found through its reportgenagent field.
 * Copy-create clones the source record and parks the source record id and source process ids in
 * the page cache, for afterBindData and for the step that runs after the first successful save.
 */
package kd.ai.gai.plugin.aicreator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.model.ImageParam;
import kd.ai.gai.core.aicreator.dto.AICommonComponentsData;
import kd.ai.gai.core.aicreator.dto.ReportGenParamsConfig;
import kd.ai.gai.core.aicreator.utils.DocumentOutlineParser;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.vo.RepoBaseInfo;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.MetaRepoConfig;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.util.AgentThreadUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.agent.GaiAgentParentFormPlugin;
import kd.ai.mindstack.utils.RetryUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registered in registerListener as the F7 listener of the three process fields and as the upload
 * listener of the three upload buttons, so beforeF7Select and upload on this class receive those
 * events.
 */
public class GaiAgentReportGenPlugin extends GaiAgentParentFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Shared static logger; the background frame-generation thread also writes through it.
     */
    private static final Log log = LogFactory.getLog(GaiAgentReportGenPlugin.class);
    /**
     * Attachment file service used in upload to open the uploaded file by its URL and to read its
     * size before the file is handed to the agent file store.
     */
    private static final FileService bosFileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Key of the custom input-template control, which differs from the model field in
     * KEY_INPUT_TEMPLATE: customEvent reads events from the control, and the text is stored in the
     * field.
     */
    private static final String KEY_INPUT_TEMPLATE_CUSTOM_CONTROL = "input_template";
    private static final String KEY_INPUT_TEMPLATE = "inputtemplate";

    /**
     * Custom-parameter name under which the current data source JSON is passed to the repository
     * search form, for both the whole form and a single outline row.
     */
    private static final String KEY_DATA_SOURCE_CONFIG = "datasourceconfig";
    /**
     * Model field holding the data source JSON, with a repoType of "universal" or "meta" and an
     * array under universalRepoConfigs or metaRepoConfigs. loadDataSourceConfig rebuilds the data
     * source entry from it, one row per array element in the same order.
     */
    private static final String KEY_DATA_SOURCE_CONFIG_TAG = "datasourceconfig_tag";
    private static final String ADD_DS_REPO = "adddsrepo";
    private static final String GAI_AGENT_REPORT_DS = "gai_agent_report_ds";
    private static final String DS_REPO = "dsrepo";
    private static final String USER_INPUT_TYPE = "userinputtype";
    private static final String USER_INPUT_TYPE_TIPS = "userinputtypetips";
    private static final String KEY_ADD_VAR = "addvar";
    private static final String KEY_VAR_LIST = "varlist";
    private static final String VAR_LIST = "varList";
    private static final String KEY_LLM = "llm";
    private static final String STRUCTURED_INPUT = "structuredinput";
    private static final String IFRAME_INPUT = "iframeinput";
    private static final String USER_INPUT = "userinput";

    private static final String GAI_AGENT_REPORT_ASKUSER = "gai_agent_report_askuser";

    /**
     * Serves as the delete operation key and also as the page-cache key that carries the focus row
     * index from beforeDoOperation to afterDoOperation.
     */
    private static final String KEY_DS_REPO_DELETE_ENTRY = "dsrepodeleteentry";

    /**
     * Keys of the repository arrays inside the data source JSON; they are read both at form level
     * and inside each outline row's datasourceconfig object.
     */
    private static final String UNIVERSAL_REPO_CONFIGS = "universalRepoConfigs";
    private static final String META_REPO_CONFIGS = "metaRepoConfigs";

    public final static String DESCRIPTION_TIPS = "descriptiontips";
    /**
     * Page-cache key of a Gson-serialised map from meta repository name to image path. It lets
     * loadMetaRepoInfo reuse a generated picture instead of creating a new one on every reload.
     */
    private static final String META_REPO_PIC_CACHE_KEY_PREFIX = "meta_repo_name_images_cache";
    private static final Gson gson = new Gson();
    private static final String DS_PICTURE = "dspicture";
    private static final String DS_NAME = "dsname";
    private static final String REPO_TYPE = "repoType";

    private static final String GEN_REPORT_FRAME = "genreportframe";
    private static final String UPLOAD_REFER_DOC_BTN = "uploadreferdocbtn";
    private static final String RE_UPLOAD_REFER_DOC_BTN = "reuploadreferdocbtn";
    private static final String UPLOAD_HEADER_PIC_BTN = "uploadheaderpicbtn";

    private static final String FLEX_WAIT_OUTLINE = "flexwaitoutline";
    private static final String REFER_DOC = "referdoc";
    private static final String REFER_DOC_CONTENT_TAG = "referdoccontent_tag";
    private static final String OUTLINE = "outline";
    private static final String IS_EXCEED_MAX_CHARS = "is_exceed_max_chars";
    private static final String MAX_CHARS = "max_chars";

    private static final String GAI_AGENT_REPORT_OUTLINE = "gai_agent_report_outline";
    private static final String OUTLINE_CFG_ALL = "outlinecfgall";
    private static final String OUTLINE_ALL_CFG = "outlineallcfg";
    private static final String OUTLINE_CFG = "outlinecfg";
    private static final String OUTLINE_CFG_TAG = "outlinecfg_tag";
    private static final String OUTLINE_CFG_OP = "outlinecfgop";
    private static final String OUTLINE_CFG_OP_ED = "outlinecfgoped";
    private static final String INDICATOR_BIND = "indicatorbind";
    private static final String INDICATOR_BINDED = "indicatorbinded";
    private static final String REPO_BIND = "repobind";
    private static final String REPO_BINDED = "repobinded";
    /**
     * Same text as KEY_DATA_SOURCE_CONFIG but used as the property name inside an outline row's
     * configuration JSON, where the row-level repository settings are stored.
     */
    private static final String OUTLINE_CFG_DS_CONFIG = "datasourceconfig";
    private static final String INDICATOR = "indicator";
    private static final String REPO_REFER_STRICT = "reporeferstrict";
    private static final String REQUIRE = "require";
    private static final String DATA_REFER = "datarefer";
    private static final String BASIC_ADJUST = "basic_adjust";

    private static final String NEW_SIBLING = "newsibling";
    private static final String NEW_CHILD = "newchild";
    private static final String EXPAND_ALL_OUTLINE = "expandalloutline";
    private static final String LBL_EXPAND_ALL_OUTLINE = "lbl_expandalloutline";
    /**
     * Holds "true" while the outline tree is expanded; a missing key means collapsed, so any other
     * value also reads as collapsed.
     */
    private static final String CACHE_KEY_OUTLINE_EXPAND_ALL = "cache_key_outlineExpandAll";

    // 大纲生成异步回调相关
    private static final String FLEX_GEN_REPORT_FRAME = "flexgenreportframe";
    private static final String FLEX_BASE_CONFIG = "flexbaseconfig";
    /**
     * Name of the client callback registered by genReportFrame and matched in clientCallBack; each
     * poll re-registers it while the background job is still running.
     */
    private static final String CB_GEN_REPORT_FRAME_RESULT = "genReportFrameResult";
    /**
     * Holds the JSON written by the background thread: errorCode, errorMsg and data on success,
     * only errorMsg on failure.
     */
    private static final String CACHE_KEY_GEN_REPORT_FRAME_RESULT = "cache_genReportFrameResult";
    /**
     * Takes the values "running", "success" or "error". clientCallBack treats anything other than
     * "running", including a missing value, as finished.
     */
    private static final String CACHE_KEY_GEN_REPORT_FRAME_STATUS = "cache_genReportFrameStatus";
    /**
     * Delay in milliseconds before each poll, so a result is seen at most about five seconds after
     * the thread writes it.
     */
    private static final int CB_POLL_INTERVAL_MS = 5000;

    private static final String KEY_OUTLINE_PARSE_PROCESS = "outlineparseprocess";
    private static final String KEY_HIGH_LIGHT_PROCESS = "highlightprocess";
    private static final String KEY_REPORT_GEN_PROCESS = "reportgenprocess";
    /**
     * Key in the parse result data holding the extracted document text. It is written to
     * referdoccontent_tag, which the enable check uses for reports that have no outline.
     */
    private static final String ATTACHMENT_CONTENT = "attachmentContent";

    private static final String HEADER_PIC = "headerpic";
    private static final String CUSTOM_STYLE_BTN = "customstylebtn";
    private static final String CUSTOM_STYLE = "customstyle";
    private static final String CUSTOM_STYLE_TAG = "customstyle_tag";
    private static final String ENABLE_CUSTOM_STYLE = "enablecustomstyle";

    private static final String GAI_AGENT_REPORT_START = "gai_agent_report_start";

    /** 复制新建时同步复制的普通分录（不含大纲分录，大纲分录另行处理） */
    private static final String[] NORMAL_COPY_ENTRIES = {
            GAI_AGENT_REPORT_DS,
            GAI_AGENT_REPORT_START,
            GAI_AGENT_REPORT_ASKUSER
    };

    /**
     * Entry on the separate agent record that receives a copy of this form's starter questions on
     * each successful save.
     */
    private static final String GAI_AGENT_START = "gai_agent_start";

    /**
     * Title field of each outline tree row; printOutline fills it from parsed nodes and a new
     * sibling row starts with an empty title.
     */
    private final static String OUTLINE_TITLE = "outlinetitle";

    /**
     * Parameter key whose JSON value is parsed into ReportGenParamsConfig. That config supplies
     * the default process ids, the copy-process switch and the visibility of the process panel.
     */
    public static final String REPORT_GEN_PARAMS_CONFIG = "reportGenParamsConfig";
    /**
     * Panel key whose visibility afterBindData sets from processCfgVisible in the
     * report-generation parameters.
     */
    public static final String FLEXPROCESSCFG = "flexprocesscfg";

    /**
     * Attaches a package-data listener to the outline grid. The listener runs as each row's cells
     * are packaged, so button visibility follows that row's current configuration JSON.
     */
    @Override
    public void initialize() {
        super.initialize();

        // 大纲配置分录：根据大纲配置覆盖度，屏蔽相应操作按钮
        EntryGrid entryGrid = this.getControl(GAI_AGENT_REPORT_OUTLINE);
        // The row's outlinecfg_tag is parsed three times here, once in each judge method, for
        // every packaged cell.
        entryGrid.addPackageDataListener(pkEvent -> {
            String outlineCfg = pkEvent.getRowData().getString(OUTLINE_CFG_TAG);

            boolean hasOutlineCfg = judgeHasOutlineCfg(outlineCfg);
            boolean hasIndicator = judgeHasIndicator(outlineCfg);
            boolean hasRepoCfg = judgeHasRepoCfg(outlineCfg);

            // Only cells of the operation column with key operationcolumnap are changed; every
            // other cell keeps its formatted value.
            if (pkEvent.getSource() instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // Each configure action exists as a pair, one for the unconfigured state and
                    // one for the configured state, and exactly one of each pair stays visible.
                    // Example: a row whose configuration is {"require":"x"} hides outlinecfgop and
                    // shows outlinecfgoped; with no indicator array it shows indicatorbind and
                    // hides indicatorbinded.
                    if (OUTLINE_CFG_OP.equalsIgnoreCase(operationColItem.getOperationKey()) && hasOutlineCfg) {
                        operationColItem.setVisible(false);
                    } else if (OUTLINE_CFG_OP_ED.equalsIgnoreCase(operationColItem.getOperationKey()) && !hasOutlineCfg) {
                        operationColItem.setVisible(false);
                    } else if (INDICATOR_BIND.equalsIgnoreCase(operationColItem.getOperationKey()) && hasIndicator) {
                        operationColItem.setVisible(false);
                    } else if (INDICATOR_BINDED.equalsIgnoreCase(operationColItem.getOperationKey()) && !hasIndicator) {
                        operationColItem.setVisible(false);
                    } else if (REPO_BIND.equalsIgnoreCase(operationColItem.getOperationKey()) && hasRepoCfg) {
                        operationColItem.setVisible(false);
                    } else if (REPO_BINDED.equalsIgnoreCase(operationColItem.getOperationKey()) && !hasRepoCfg) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * 判断大纲分录行是否配置了大纲配置（至少有"必须包含"信息）
     */
    private boolean judgeHasOutlineCfg(String outlineCfg) {
        // A null or empty string counts as not configured. Only a non-empty require value counts;
        // a row holding only indicators or repository settings returns false here.
        if (StringUtils.isNotEmpty(outlineCfg)) {
            JSONObject outlineCfgJo = JSONObject.parseObject(outlineCfg);
            String require = outlineCfgJo.getString(REQUIRE);
            return StringUtils.isNotEmpty(require);
        }
        return false;
    }

    /**
     * 判断大纲分录行是否配置了指标信息（指标绑定）
     */
    private boolean judgeHasIndicator(String outlineCfg) {
        if (StringUtils.isNotEmpty(outlineCfg)) {
            JSONObject outlineCfgJo = JSONObject.parseObject(outlineCfg);
            JSONArray indicatorJa = outlineCfgJo.getJSONArray(INDICATOR);
            // Returns true only when the indicator array exists and has at least one element; an
            // empty array [] counts as unbound.
            return indicatorJa != null && !indicatorJa.isEmpty();
        }
        return false;
    }

    /**
     * 判断大纲分录行是否配置了仓库配置（至少有数据源仓库信息）
     */
    private boolean judgeHasRepoCfg(String outlineCfg) {
        if (StringUtils.isNotEmpty(outlineCfg)) {
            JSONObject outlineCfgJo = JSONObject.parseObject(outlineCfg);
            JSONObject dsConfig = outlineCfgJo.getJSONObject(OUTLINE_CFG_DS_CONFIG);
            // Only universal repository entries are checked. A row whose datasourceconfig holds
            // only metaRepoConfigs therefore returns false and keeps showing the unbound repobind
            // button.
            if (dsConfig != null && !dsConfig.isEmpty()) {
                JSONArray universalRepoConfigsJa = dsConfig.getJSONArray(UNIVERSAL_REPO_CONFIGS);
                return universalRepoConfigsJa != null && !universalRepoConfigsJa.isEmpty();
            }
        }
        return false;
    }

    /**
     * 判断大纲全局配置是否已配置内容（"必须包含"非空，或"数据参考"为 basic_adjust）
     */
    private boolean judgeHasOutlineAllCfg() {
        String outlineAllCfg = (String) this.getModel().getValue(OUTLINE_ALL_CFG);
        if (StringUtils.isNotEmpty(outlineAllCfg)) {
            JSONObject outlineAllCfgJo = JSONObject.parseObject(outlineAllCfg);
            String require = outlineAllCfgJo.getString(REQUIRE);
            String dataRefer = outlineAllCfgJo.getString(DATA_REFER);
            // Either condition is enough. Example: {"datarefer":"BASIC_ADJUST"} with no require
            // returns true because the match ignores case; {"require":""} with any other datarefer
            // returns false.
            return StringUtils.isNotEmpty(require) || BASIC_ADJUST.equalsIgnoreCase(dataRefer);
        }
        return false;
    }

    /**
     * Hooks the three process pickers and the three upload buttons to this plugin. The click
     * listener covers the global outline settings label and the custom style button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit reportGenProcessBD = (BasedataEdit) this.getView().getControl(KEY_REPORT_GEN_PROCESS);
        reportGenProcessBD.addBeforeF7SelectListener(this);
        BasedataEdit outlineParseProcessBD = (BasedataEdit) this.getView().getControl(KEY_OUTLINE_PARSE_PROCESS);
        outlineParseProcessBD.addBeforeF7SelectListener(this);
        BasedataEdit highLightProcessBD = (BasedataEdit) this.getView().getControl(KEY_HIGH_LIGHT_PROCESS);
        highLightProcessBD.addBeforeF7SelectListener(this);

        this.addClickListeners(new String[]{OUTLINE_CFG_ALL, CUSTOM_STYLE_BTN});

        // 上传参考文档
        Button uploadReferDocBtn = (Button) this.getView().getControl(UPLOAD_REFER_DOC_BTN);
        uploadReferDocBtn.addUploadListener(this);
        Button reUploadReferDocBtn = (Button) this.getView().getControl(RE_UPLOAD_REFER_DOC_BTN);
        reUploadReferDocBtn.addUploadListener(this);
        // 上传头图
        Button uploadHeaderPicBtn = (Button) this.getView().getControl(UPLOAD_HEADER_PIC_BTN);
        uploadHeaderPicBtn.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // The callback key equals the button key, so a single upload method can tell the
        // reference-document buttons apart from the header picture button.
        UploadListener.super.upload(evt);
        String callbackKey = evt.getCallbackKey();
        if (callbackKey.equals(UPLOAD_REFER_DOC_BTN) || callbackKey.equals(RE_UPLOAD_REFER_DOC_BTN)) {
            // 上传参考文档
            Object[] urls = evt.getUrls();
            if (urls != null) {
                // Only the first uploaded URL is used; any further URLs in the event are ignored.
                String path = urls[0].toString();
                String name = FilenameUtils.getName(path);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(name);
                fileInfo.setFileType(FilenameUtils.getExtension(path));
                // The stream and the size come from the attachment service. The agent FileService
                // then stores the file and returns a FileInfo whose id becomes the value of the
                // referdoc field.
                InputStream in = bosFileService.getInputStream(path);
                fileInfo.setFileSize(bosFileService.getFileSize(path));
                fileInfo.setInputStream(in);
                fileInfo = kd.ai.gai.core.service.agent.FileService.save(fileInfo);
                this.getModel().setValue(REFER_DOC, fileInfo.getId());
                // Only the re-upload button rebuilds the frame straight away. After a first upload
                // the frame is built when the user runs the genreportframe operation.
                if (callbackKey.equals(RE_UPLOAD_REFER_DOC_BTN)) {
                    genReportFrame();
                }
            }
        } else if (callbackKey.equals(UPLOAD_HEADER_PIC_BTN)) {
            // 上传头图
            Object[] urls = evt.getUrls();
            if (urls != null) {
                String path = urls[0].toString();
                // The full stored path goes into the model, and the label shows only the last path
                // segment. Example: ".../pics/banner.png" is displayed as "banner.png".
                this.getModel().setValue(HEADER_PIC, path);
                String picName = FilenameUtils.getName(path);
                Label headerPicNameLabel = (Label) this.getControl("headerpicname");
                headerPicNameLabel.setText(picName);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Both branches open modal forms whose close callbacks carry the action ids
        // OUTLINE_CFG_ALL and CUSTOM_STYLE_TAG, which closedCallBack handles.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (OUTLINE_CFG_ALL.equalsIgnoreCase(key)) {
            // 打开大纲全局配置表单
            String outlineCfgAll = (String) this.getModel().getValue(OUTLINE_ALL_CFG);

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("gai_agent_outline_cfg_all");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, OUTLINE_CFG_ALL));

            // The saved global configuration is passed only when it is not empty, so the child
            // form starts blank for a new agent.
            if (StringUtils.isNotEmpty(outlineCfgAll)) {
                fsp.setCustomParam(OUTLINE_ALL_CFG, outlineCfgAll);
            }
            this.getView().showForm(fsp);
        } else if (CUSTOM_STYLE_BTN.equalsIgnoreCase(key)) {
            // 打开自定义格式配置表单
            String customStyle = (String) this.getModel().getValue(CUSTOM_STYLE_TAG);

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("gai_agent_style_cfg");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, CUSTOM_STYLE_TAG));
            fsp.setCustomParam("customStyle", customStyle);
            // The child form opens in this form's status, so a view-only agent also shows its
            // style settings read-only.
            fsp.setStatus(this.getView().getFormShowParameter().getStatus());
            this.getView().showForm(fsp);
        }
    }

    /**
     * 递归打印大纲全部内容
     *
     * @param nodes 大纲节点列表
     */
    public static void printOutline(DynamicObjectCollection treeEntryColl, DynamicObjectType treeEntryType, List<DocumentOutlineParser.OutlineNode> nodes, int rowIndex, long pid) {
        // Builds the tree depth first. Each node's row is added before its children, gets a fresh
        // ORM id and stores its parent id in pid, with 0 for top-level nodes. Example: nodes A
        // (child A1) and B give rows A with pid 0, A1 with pid A.id, and B with pid 0, in that
        // order. Null or empty input adds nothing. The caller must refresh the entry cache and
        // view afterwards.
        if (nodes == null || nodes.isEmpty()) {

            return;
        }

        for (DocumentOutlineParser.OutlineNode node : nodes) {
            DynamicObject parentEntryObj = new DynamicObject(treeEntryType);
            // The id is generated before recursing because the children need it as their pid.
            long currRootDataId = ORM.create().genLongId(treeEntryType);
            String rowSeqStr = String.valueOf(rowIndex + 1);

            parentEntryObj.set("id", currRootDataId);
            parentEntryObj.set("pid", pid);
            parentEntryObj.set(OUTLINE_TITLE, node.getTitle());

            treeEntryColl.add(parentEntryObj);

            printOutline(treeEntryColl, treeEntryType, node.getChildren(), rowIndex, currRootDataId);

            rowIndex++;
        }
    }

    /**
     * 接收输入模板控件的保存事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // The event arguments are logged before filtering, so every custom event on the form shows
        // up in the log.
        super.customEvent(e);
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        log.info("eventName:{}, eventArgs:{}", eventName, eventArgs);
        // Only the saveInputTemplate event of the template control is handled; its JSON arguments
        // carry the edited text under inputTemplate.
        if (key.equalsIgnoreCase(KEY_INPUT_TEMPLATE_CUSTOM_CONTROL) && "saveInputTemplate".equalsIgnoreCase(eventName)) {
            JSONObject argsJo = JSON.parseObject(eventArgs);
            String inputTemplate = argsJo.getString("inputTemplate");
            this.getModel().setValue(KEY_INPUT_TEMPLATE, inputTemplate);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(USER_INPUT_TYPE)) {
            // Only the first entry of the change set is read; the form treats this field as a
            // single value.
            ChangeData data = e.getChangeSet()[0];
            String userInputType = (String) data.getNewValue();
            setUserInputTypeTips(userInputType);
            // Switching to structured input pushes the current template and variable list into the
            // control so it opens filled in.
            if (STRUCTURED_INPUT.equalsIgnoreCase(userInputType)) {
                initInputTemplateControl();
            }
        } else if (propertyName.equalsIgnoreCase("reporttype")) {
            ChangeData data = e.getChangeSet()[0];
            String reportType = (String) data.getNewValue();
            // 如果选择了无大纲，则隐藏大纲设计
            if ("no_outline".equalsIgnoreCase(reportType)) {
                this.getView().setVisible(Boolean.FALSE, "flexoutlinecfg", "flexlevel2title", "flexlevel3title");
            }
            else {
                this.getView().setVisible(Boolean.TRUE, "flexoutlinecfg", "flexlevel2title", "flexlevel3title");
            }
        }
    }

    /**
     * Starts from the free-text tip, so both userinput and any unrecognised type write that tip.
     * An unrecognised type leaves panel visibility as it was. The tip field is written on every
     * call.
     */
    private void setUserInputTypeTips(String userInputType) {
        String tips = ResManager.loadKDString("输入框无任何默认内容，用户直接手动输入文字", "GaiAgentReportGenPlugin_0", "ai-gai-plugin");
        if (USER_INPUT.equalsIgnoreCase(userInputType)) {
            this.getView().setVisible(Boolean.FALSE, "flexinputtemplate", "flexiframeformid");
        } else if (STRUCTURED_INPUT.equalsIgnoreCase(userInputType)) {
            tips = ResManager.loadKDString("可预先设置默认文字，并插入变量（词槽），用户可直接使用或修改，通过“[”引用变量", "GaiAgentReportGenPlugin_1", "ai-gai-plugin");
            this.getView().setVisible(Boolean.TRUE, "flexinputtemplate");
            this.getView().setVisible(Boolean.FALSE, "flexiframeformid");
        } else if (IFRAME_INPUT.equalsIgnoreCase(userInputType)) {
            tips = ResManager.loadKDString("用户选择自定义的动态表单", "GaiAgentReportGenPlugin_2", "ai-gai-plugin");
            this.getView().setVisible(Boolean.TRUE, "flexiframeformid");
            this.getView().setVisible(Boolean.FALSE, "flexinputtemplate");
        }
        this.getModel().setValue(USER_INPUT_TYPE_TIPS, tips);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Saves the focus row before the delete runs, because the row is gone by the time
        // afterDoOperation runs and the index is needed there to drop the matching repository
        // entry.
        if (source instanceof FormOperate && KEY_DS_REPO_DELETE_ENTRY.equalsIgnoreCase(((FormOperate) source).getOperateKey())) {
            // 记下要删除的行，删除后按它移除对应的知识库配置
            this.getPageCache().put(KEY_DS_REPO_DELETE_ENTRY, String.valueOf(((EntryGrid) this.getControl(GAI_AGENT_REPORT_DS)).getEntryState().getFocusRow()));
        }
        if (source instanceof StatusConvert) {
            // A primary key of zero or less means the record was never saved, so enabling or
            // disabling is refused before any further check.
            long pkId = (long) this.getModel().getDataEntity(false).getPkValue();
            if (pkId <= 0) {
                String tips = ResManager.loadKDString("请先保存", "GaiAgentReportGenPlugin_17", "ai-gai-plugin");
                this.getView().showTipNotification(tips);
                args.setCancel(true);
                return;
            }
            StatusConvert statusConvert = (StatusConvert) source;
            // Only enabling checks that a frame exists; disabling passes as long as the record is
            // saved.
            if (StringUtils.equalsIgnoreCase(statusConvert.getType(), "enable")) {
                String referDocContent = (String) this.getModel().getValue(REFER_DOC_CONTENT_TAG);
                String reportType = (String) this.getModel().getValue("reporttype");
                boolean hasReportFrame;
                // An outline report needs at least one outline row. Any other type needs extracted
                // document text. Example: reporttype no_outline with an empty referdoccontent_tag
                // cancels the enable and shows the tip.
                if ("outline".equalsIgnoreCase(reportType)) {
                    int outlineRowCount = this.getModel().getEntryRowCount(GAI_AGENT_REPORT_OUTLINE);
                    hasReportFrame = outlineRowCount > 0;
                }
                else {
                    hasReportFrame = StringUtils.isNotEmpty(referDocContent);
                }
                if (!hasReportFrame) {
                    String tips = ResManager.loadKDString("请先生成报告框架才能启用", "GaiAgentReportGenPlugin_12", "ai-gai-plugin");
                    this.getView().showTipNotification(tips);
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        Object source = args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // The action id of the repository search form is the operation key, so its result comes
        // back in the ADD_DS_REPO branch of closedCallBack.
        if (ADD_DS_REPO.equalsIgnoreCase(operateKey)) {
            String dataSourceConfig = (String) this.getModel().getValue(KEY_DATA_SOURCE_CONFIG_TAG);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(GaiFormIdEnum.GAI_AGENT_REPO_SEARCH_CFG.getId());
            fsp.setCustomParam(KEY_DATA_SOURCE_CONFIG, dataSourceConfig);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            fsp.setOpenStyle(openStyle);
            fsp.setStatus(this.getView().getFormShowParameter().getStatus());
            fsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), operateKey));
            this.getView().showForm(fsp);
        } else if (KEY_ADD_VAR.equalsIgnoreCase(operateKey)) {
            // The variable editor gets the current JSON array text and returns a JSONArray, which
            // the KEY_ADD_VAR branch of closedCallBack stores.
            String varList = (String) this.getModel().getValue(KEY_VAR_LIST);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(GaiFormIdEnum.GAI_AGENT_ADD_VAR.getId());
            fsp.setCustomParam(VAR_LIST, varList);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            fsp.setOpenStyle(openStyle);
            fsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), operateKey));
            this.getView().showForm(fsp);
        } else if (!(source instanceof Save) && !(source instanceof StatusConvert)) {
            if ("askuserdeleteentry".equalsIgnoreCase(operateKey)) {
                // 保留固定行分录
                fixedShowAskUserEntry();
            } else if (KEY_DS_REPO_DELETE_ENTRY.equalsIgnoreCase(operateKey)) {
                String dataSourceConfig = (String) this.getModel().getValue(KEY_DATA_SOURCE_CONFIG_TAG);
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(dataSourceConfig)) {
                    JSONObject dataSourceConfigJo = JSONObject.parseObject(dataSourceConfig);
                    String repoType = dataSourceConfigJo.getString(REPO_TYPE);
                    if (kd.bos.dataentity.utils.StringUtils.equals(repoType, "universal")) {
                        JSONArray universalRepoConfigJa = dataSourceConfigJo.getJSONArray(UNIVERSAL_REPO_CONFIGS);
                        if (universalRepoConfigJa != null) {
                            List<UniversalRepoConfig> repoConfigs = universalRepoConfigJa.toJavaList(UniversalRepoConfig.class);
                            // Removes the array element at the saved row index. This works because
                            // loadDataSourceConfig creates entry rows in array order. Example:
                            // rows R0, R1, R2 with focus row 1 removes element 1 and leaves R0 and
                            // R2.
                            int focusRowIndex = Integer.parseInt(this.getPageCache().get(KEY_DS_REPO_DELETE_ENTRY));
                            repoConfigs.remove(focusRowIndex);
                            dataSourceConfigJo.put(UNIVERSAL_REPO_CONFIGS, repoConfigs);
                            this.getModel().setValue(KEY_DATA_SOURCE_CONFIG_TAG, dataSourceConfigJo.toJSONString());
                        }
                    }
                    // This is a separate check rather than an else; repoType decides which array
                    // is edited, and only one of the two matches.
                    if (kd.bos.dataentity.utils.StringUtils.equals(repoType, "meta")) {
                        JSONArray metaIdJa = dataSourceConfigJo.getJSONArray(META_REPO_CONFIGS);
                        if (metaIdJa != null) {
                            List<MetaRepoConfig> metaRepoConfigs = metaIdJa.toJavaList(MetaRepoConfig.class);
                            int focusRowIndex = Integer.parseInt(this.getPageCache().get(KEY_DS_REPO_DELETE_ENTRY));
                            metaRepoConfigs.remove(focusRowIndex);
                            dataSourceConfigJo.put(META_REPO_CONFIGS, metaRepoConfigs);
                            this.getModel().setValue(KEY_DATA_SOURCE_CONFIG_TAG, dataSourceConfigJo.toJSONString());
                        }
                    }
                }
            } else if (OUTLINE_CFG_OP.equalsIgnoreCase(operateKey) || OUTLINE_CFG_OP_ED.equalsIgnoreCase(operateKey)) {
                // 大纲项配置：打开子表单，进入"必须包含"配置
                showOutlineCfgForm(REQUIRE);
            } else if (INDICATOR_BIND.equalsIgnoreCase(operateKey) || INDICATOR_BINDED.equalsIgnoreCase(operateKey)) {
                // 指标绑定：打开子表单，进入指标绑定配置
                showOutlineCfgForm(INDICATOR);
            } else if (REPO_BIND.equalsIgnoreCase(operateKey) || REPO_BINDED.equalsIgnoreCase(operateKey)) {
                // 局部仓库配置：使用大纲项的 datasourceconfig 进行回显
                EntryGrid outlineEntryGrid = this.getControl(GAI_AGENT_REPORT_OUTLINE);
                // The row's own datasourceconfig, if any, is sent to the search form. Both bind
                // operations return through the REPO_BIND action id.
                int focusRowIndex = outlineEntryGrid.getEntryState().getFocusRow();
                String outlineCfg = (String) this.getModel().getValue(OUTLINE_CFG_TAG, focusRowIndex);
                String existingDsConfig = null;
                if (StringUtils.isNotEmpty(outlineCfg)) {
                    JSONObject outlineCfgJo = JSONObject.parseObject(outlineCfg);
                    JSONObject dsConfig = outlineCfgJo.getJSONObject(OUTLINE_CFG_DS_CONFIG);
                    if (dsConfig != null) {
                        existingDsConfig = dsConfig.toJSONString();
                    }
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(GaiFormIdEnum.GAI_AGENT_REPO_SEARCH_CFG.getId());
                fsp.setCustomParam(KEY_DATA_SOURCE_CONFIG, existingDsConfig);
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.Modal);
                fsp.setOpenStyle(openStyle);
                fsp.setStatus(this.getView().getFormShowParameter().getStatus());
                fsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), REPO_BIND));
                this.getView().showForm(fsp);
            } else if (NEW_SIBLING.equalsIgnoreCase(operateKey)) {
                // A sibling takes the focus row's pid, so it shares that row's parent; a top-level
                // focus row gives another top-level row.
                TreeEntryGrid outlineEntryGrid = (TreeEntryGrid) this.getControl(GAI_AGENT_REPORT_OUTLINE);
                int focusRowIndex = outlineEntryGrid.getEntryState().getFocusRow();

                DynamicObjectType treeEntryType = this.getModel().getEntryEntity(GAI_AGENT_REPORT_OUTLINE).getDynamicObjectType();
                DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity(GAI_AGENT_REPORT_OUTLINE);

                DynamicObject parentEntryObj = new DynamicObject(treeEntryType);
                long currRootDataId = ORM.create().genLongId(treeEntryType);
                long pid = (long) this.getModel().getValue("pid", focusRowIndex);

                parentEntryObj.set("id", currRootDataId);
                parentEntryObj.set("pid", pid); // 父节点id
                parentEntryObj.set(OUTLINE_TITLE, "");

                // The row is appended to the end of the collection rather than placed after the
                // focus row. Refreshing the entry cache and the view is needed for a row added
                // directly to the collection to appear.
                treeEntryColl.add(parentEntryObj);
                this.getModel().updateEntryCache(treeEntryColl);
                this.getView().updateView(GAI_AGENT_REPORT_OUTLINE);
            } else if (NEW_CHILD.equalsIgnoreCase(operateKey)) {
                // 限制最大新增层级（默认5层）
                int outlineMaxDepth = Integer.parseInt(GaiParamConfigService.getConfigValue("outlineMaxDepth", "5"));

                // The maximum depth comes from the outlineMaxDepth parameter with a default of 5;
                // a non-numeric value would fail the integer parse.
                TreeEntryGrid outlineEntryGrid = (TreeEntryGrid) this.getControl(GAI_AGENT_REPORT_OUTLINE);
                int focusRowIndex = outlineEntryGrid.getEntryState().getFocusRow();
                DynamicObjectCollection outlineEntryColl = this.getModel().getEntryEntity(GAI_AGENT_REPORT_OUTLINE);

                // Depth counts the focus row as level 1 at the top. With the default of 5, a focus
                // row at depth 5 is refused, while a row at depth 4 may still get a child at depth
                // 5.
                int currentDepth = getNodeDepth(outlineEntryColl, focusRowIndex);
                if (currentDepth >= outlineMaxDepth) {
                    String tips = ResManager.loadKDString("大纲最多支持%1$s级，无法继续新增子级", "GaiAgentReportGenPlugin_14", "ai-gai-plugin", outlineMaxDepth);
                    this.getView().showTipNotification(tips);
                    return;
                }

                // Inserts a row relative to the focused row, then expands that row so the new
                // child is visible.
                this.getModel().insertEntryRow(GAI_AGENT_REPORT_OUTLINE, focusRowIndex);
                outlineEntryGrid.expand(focusRowIndex);
            } else if (EXPAND_ALL_OUTLINE.equalsIgnoreCase(operateKey)) {
                // Toggles the state recorded in the page cache; setOutlineExpanded writes the new
                // state back and updates the button label.
                boolean currentlyExpanded = "true".equalsIgnoreCase(this.getPageCache().get(CACHE_KEY_OUTLINE_EXPAND_ALL));
                setOutlineExpanded(!currentlyExpanded);
            } else if (GEN_REPORT_FRAME.equalsIgnoreCase(operateKey)) {
                genReportFrame();
            }
        } else {
            // save or enable or disable
            if (operationResult.isSuccess()) {
                // Runs only when the save or status change succeeded. It first mirrors the fields
                // into the agent record, then copies source processes for a copy-created agent.
                syncReportGenAgentInfo2Agent();
                // 复制新建的智能体保存后，复制来源智能体的流程并绑定到当前智能体
                copyProcessesFromSource();
            }
            // Enable or disable is passed on to the agent record only after it succeeded here; a
            // plain save does not change the agent's enabled state.
            if (source instanceof StatusConvert && operationResult.isSuccess()) {
                StatusConvert statusConvert = (StatusConvert) source;
                syncEnableStatus2Agent(statusConvert);
            }
            // 保留固定行分录
            fixedShowAskUserEntry();
            // after save, load data source making value for dsname, dspicture
            loadDataSourceConfig();
        }
    }

    /**
     * 打开大纲配置表单，同一子表复用，按 mode 区分"必须包含"与"指标绑定"
     */
    private void showOutlineCfgForm(String mode) {
        // Both the "require" and the indicator modes use this one child form. The mode sent here
        // comes back inside the returned JSON, and the OUTLINE_CFG branch of closedCallBack merges
        // only the keys that belong to that mode.
        EntryGrid outlineEntryGrid = this.getControl(GAI_AGENT_REPORT_OUTLINE);
        int focusRowIndex = outlineEntryGrid.getEntryState().getFocusRow();
        String outlineTitle = (String) this.getModel().getValue(OUTLINE_TITLE, focusRowIndex);
        String outlineCfg = (String) this.getModel().getValue(OUTLINE_CFG_TAG, focusRowIndex);

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_agent_outline_cfg");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), OUTLINE_CFG));

        if (StringUtils.isNotEmpty(outlineCfg)) {
            fsp.setCustomParam(OUTLINE_CFG, JSONObject.parseObject(outlineCfg));
        }
        fsp.setCustomParam("outlineTitle", outlineTitle);
        fsp.setCustomParam("mode", mode);
        fsp.setStatus(this.getView().getFormShowParameter().getStatus());
        this.getView().showForm(fsp);
    }

    /**
     * Finds the agent record whose reportgenagent equals this record's key and runs the matching
     * operation on it. When no agent record exists yet, nothing happens.
     */
    private void syncEnableStatus2Agent(StatusConvert source) {
        long pkId = (long) this.getModel().getDataEntity(false).getPkValue();
        DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_AGENT.getId(), new QFilter("reportgenagent", "=", pkId).toArray());
        if (agentDo == null) {
            return;
        }
        String operateKey = StringUtils.equalsIgnoreCase(source.getType(), "enable") ? "enable" : "disable";
        OperationServiceHelper.executeOperate(operateKey, GaiFormIdEnum.GAI_AGENT.getId(), new Object[]{agentDo.getPkValue()}, OperateOption.create());
    }

    /**
     * 将报告类型的agent信息回填进去
     */
    private void syncReportGenAgentInfo2Agent() {
        // Creates the agent record the first time: a new id is used as both id and masterid, the
        // type is report generation, creator and organisations come from the request context, and
        // the control strategy is ALL. Later calls find the existing record through reportgenagent
        // and update it.
        RequestContext rc = RequestContext.get();
        long pkId = (long) this.getModel().getDataEntity(false).getPkValue();
        DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_AGENT.getId(), new QFilter("reportgenagent", "=", pkId).toArray());
        if (agentDo == null) {
            long agentId = ID.genLongId();
            agentDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId(), true, null);
            agentDo.set("id", agentId);
            agentDo.set("type", AgentTypeEnum.REPORT_GEN.getId());
            agentDo.set("creator", rc.getCurrUserId());
            agentDo.set("masterid", agentId);
            agentDo.set("org", rc.getOrgId());
            agentDo.set("createorg", rc.getOrgId());
            agentDo.set("useorg", rc.getOrgId());
            // 默认管控策略
            agentDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
        }
        // These fields are overwritten from the form on every call, so the agent record always
        // follows the latest saved values.
        agentDo.set("name", this.getModel().getValue("name"));
        agentDo.set("picture", this.getModel().getValue("picture"));
        agentDo.set("number", this.getModel().getValue("number"));
        agentDo.set("status", this.getModel().getValue("status"));
        agentDo.set("description", this.getModel().getValue("description"));

        agentDo.set("reportgenagent", pkId);
        agentDo.set("modifier", rc.getCurrUserId());
        DynamicObjectCollection startDoc = agentDo.getDynamicObjectCollection(GAI_AGENT_START);
        // Starter questions are replaced as a whole set, so rows deleted here also disappear from
        // the agent. Example: three rows on this form give exactly three rows on the agent, each
        // with only its question copied.
        startDoc.clear();
        DynamicObjectCollection reportGenStartDoc = this.getModel().getEntryEntity(GAI_AGENT_REPORT_START);
        reportGenStartDoc.forEach(reportGenStartDo -> {
            DynamicObject newStartDo = startDoc.addNew();
            newStartDo.set("question", reportGenStartDo.get("question"));
        });
        SaveServiceHelper.save(new DynamicObject[]{agentDo});
    }

    /**
     * Requires a reference document. It then saves the form, makes sure all three process
     * references are set, starts the background parse and begins polling. If the first save fails,
     * the method only logs a warning and returns without a notification.
     */
    private void genReportFrame() {
        DynamicObject referDoc = (DynamicObject) this.getModel().getValue(REFER_DOC);
        if (referDoc == null) {
            String tips = ResManager.loadKDString("请先上传参考文档", "GaiAgentReportGenPlugin_6", "ai-gai-plugin");
            this.getView().showTipNotification(tips);
            return;
        }
        // 先保存当前数据
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // This save runs through the operation service rather than the form's own save, so this
        // form's afterDoOperation save branch is not triggered by it.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId(), new DynamicObject[]{dataEntity}, OperateOption.create());
        if (!saveResult.isSuccess()) {
            log.warn("save data failed before gen report frame, errors: {}", JSONObject.toJSONString(saveResult.getAllErrorInfo()));
            return;
        }
        // 按需创建流程
        String agentNumber = (String) this.getModel().getValue("number");
        OrmLocaleValue nameOlv = (OrmLocaleValue) this.getModel().getValue("name");
        // 1. 大纲解析流程
        DynamicObject outlineParseProcessDo = (DynamicObject) this.getModel().getValue(KEY_OUTLINE_PARSE_PROCESS);
        long outlineParseProcessId;
        // Each process is created only when its field is empty. copyProcess returns either a fresh
        // copy or the configured shared process id, depending on the copyProcess switch.
        if (outlineParseProcessDo == null) {
            outlineParseProcessId = copyProcess("outlineParseProcessId", agentNumber, 0, nameOlv.toString());
            this.getModel().setValue(KEY_OUTLINE_PARSE_PROCESS, outlineParseProcessId);
        } else {
            outlineParseProcessId = (long) outlineParseProcessDo.getPkValue();
        }
        // Tracks whether any of the three references was newly set, so that the second save runs
        // only when there is something new to persist.
        boolean processCreated = outlineParseProcessDo == null;
        // 2. 报告生成流程
        DynamicObject reportGenProcessDo = (DynamicObject) this.getModel().getValue(KEY_REPORT_GEN_PROCESS);
        if (reportGenProcessDo == null) {
            long reportGenProcessId = copyProcess("reportGenProcessId", agentNumber, 1, nameOlv.toString());
            this.getModel().setValue(KEY_REPORT_GEN_PROCESS, reportGenProcessId);
            processCreated = true;
        }
        // 3. 高亮回改流程
        DynamicObject highLightProcessDo = (DynamicObject) this.getModel().getValue(KEY_HIGH_LIGHT_PROCESS);
        if (highLightProcessDo == null) {
            long highLightProcessId = copyProcess("highLightProcessId", agentNumber, 2, nameOlv.toString());
            this.getModel().setValue(KEY_HIGH_LIGHT_PROCESS, highLightProcessId);
            processCreated = true;
        }
        // 保存新建流程的绑定
        if (processCreated) {
            // Saves the same data entity again so the process ids set above are stored; a failure
            // is only logged, and generation continues.
            OperationResult bindSaveResult = OperationServiceHelper.executeOperate("save", GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId(), new DynamicObject[]{dataEntity}, OperateOption.create());
            if (!bindSaveResult.isSuccess()) {
                log.warn("save process binding failed before gen report frame, errors: {}", JSONObject.toJSONString(bindSaveResult.getAllErrorInfo()));
            }
        }

        // 显示 loading
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在解析报告框架", "GaiAgentReportGenPlugin_7", "ai-gai-plugin")));

        // 重置缓存
        this.getPageCache().remove(CACHE_KEY_GEN_REPORT_FRAME_RESULT);

        // 初始化为 running 状态
        this.getPageCache().put(CACHE_KEY_GEN_REPORT_FRAME_STATUS, "running");

        // 后台线程中调用大纲解析流程，完成后缓存结果
        final long processId = outlineParseProcessId;

        // The reference document's key is wrapped in gaifile tags as the user input, and the
        // report type goes to the process as a parameter.
        String userInput = String.format("[gaifile]%s[/gaifile]", referDoc.getPkValue());
        String reportType = (String) this.getModel().getValue("reporttype");
        Map<String, String> params = new HashMap<>();
        params.put("reportType", reportType);
        // Before this point the old result was removed and the status set to running. Without
        // that, the first poll would find no status, treat the job as finished and report an empty
        // result as an error.
        AgentThreadUtils.execute(() -> {
            long st = System.currentTimeMillis();
            log.info("start call fileParse process {} in background thread", processId);
            try {
                // 使用重试工具进行3次重试，每次间隔2秒
                AtomicInteger attempt = new AtomicInteger(0);
                // RetryUtils is called with 3 and 2000 ms around the process call. The counter
                // only feeds the retry log line and has no effect on control flow.
                Result result = RetryUtils.retry(() -> {
                    int cur = attempt.incrementAndGet();
                    if (cur > 1) {
                        log.warn("retry call fileParse process {}, attempt={}", processId, cur);
                    }
                    return ProcessHelper.callProcess(processId, userInput, params);
                }, 3, 2000L, Exception.class);
                log.info("end call fileParse process {} with data :{} cost:{} ms", processId, JSONObject.toJSONString(result), System.currentTimeMillis() - st);
                JSONObject cacheData = new JSONObject();
                // The cached shape is errorCode, errorMsg and data, where data is the result data
                // turned into a JSON object, or an empty object when there is none.
                cacheData.put("errorCode", result.getErrorCode().getCode());
                cacheData.put("errorMsg", result.getErrorCode().getMessage());
                // reportType is added to data so clientCallBack can choose outline parsing from
                // the value in force when generation started.
                JSONObject dataNode = result.getData() != null ? JSONObject.parseObject(JSONObject.toJSONString(result.getData())) : new JSONObject();
                // 将 reportType 注入到 data 节点中
                dataNode.put("reportType", reportType);
                cacheData.put("data", dataNode);
                this.getPageCache().put(CACHE_KEY_GEN_REPORT_FRAME_RESULT, cacheData.toJSONString());
                this.getPageCache().put(CACHE_KEY_GEN_REPORT_FRAME_STATUS, "success");
            } catch (Exception ex) {
                // Any exception left after the retries is reduced to a generic busy message; the
                // details go only to the log.
                log.error("call fileParse process {} failed after retries, cost:{} ms", processId, System.currentTimeMillis() - st, ex);
                JSONObject errData = new JSONObject();
                errData.put("errorMsg", ResManager.loadKDString("文档解析服务繁忙，请稍后再试", "GaiAgentReportGenPlugin_11", "ai-gai-plugin"));
                this.getPageCache().put(CACHE_KEY_GEN_REPORT_FRAME_RESULT, errData.toJSONString());
                this.getPageCache().put(CACHE_KEY_GEN_REPORT_FRAME_STATUS, "error");
            }
        });

        // 注册轮询回调，每5秒检查一次结果
        this.getView().addClientCallBack(CB_GEN_REPORT_FRAME_RESULT, CB_POLL_INTERVAL_MS);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Ignores every other client callback on the form.
        if (!CB_GEN_REPORT_FRAME_RESULT.equalsIgnoreCase(e.getName())) {
            return;
        }
        // 检查后台是否已完成
        String status = this.getPageCache().get(CACHE_KEY_GEN_REPORT_FRAME_STATUS);
        // A callback fires once, so it is registered again while the job still reports running;
        // this continues with no upper bound until the status changes.
        if ("running".equalsIgnoreCase(status)) {
            // 仍在运行，继续轮询
            this.getView().addClientCallBack(CB_GEN_REPORT_FRAME_RESULT, CB_POLL_INTERVAL_MS);
            return;
        }
        // 已完成，隐藏 loading 并处理结果
        this.getView().hideLoading();
        String resultJson = this.getPageCache().get(CACHE_KEY_GEN_REPORT_FRAME_RESULT);
        // Both keys are removed before the result is processed, so a later generation, or a stray
        // poll, starts from an empty cache.
        this.getPageCache().remove(CACHE_KEY_GEN_REPORT_FRAME_STATUS);
        this.getPageCache().remove(CACHE_KEY_GEN_REPORT_FRAME_RESULT);
        // A finished status with no stored result is shown as the busy message.
        if (StringUtils.isEmpty(resultJson)) {
            this.getView().showErrorNotification(ResManager.loadKDString("文档解析服务繁忙，请稍后再试", "GaiAgentReportGenPlugin_11", "ai-gai-plugin"));
            return;
        }
        JSONObject resultJo = JSONObject.parseObject(resultJson);
        // 检查错误
        if ("error".equalsIgnoreCase(status)) {
            this.getView().showErrorNotification(resultJo.getString("errorMsg"));
            return;
        }
        String errorCode = resultJo.getString("errorCode");
        // Success is only errorCode "0" compared as text; any other code shows the stored
        // errorMsg.
        if (!"0".equalsIgnoreCase(errorCode)) {
            this.getView().showErrorNotification(resultJo.getString("errorMsg"));
            return;
        }
        JSONObject dataJo = resultJo.getJSONObject("data");
        if (dataJo == null) {
            return;
        }
        // Stored even when no outline follows; this is the text the enable check needs for reports
        // without an outline.
        String attachmentContent = dataJo.getString(ATTACHMENT_CONTENT);
        this.getModel().setValue(REFER_DOC_CONTENT_TAG, attachmentContent);
        String outline = dataJo.getString(OUTLINE);
        // Defaults apply when the keys are missing: false and 20000. Example: is_exceed_max_chars
        // true with max_chars 30000 leads to the truncation message naming 30000.
        boolean isExceedMaxChars = Boolean.parseBoolean(dataJo.getOrDefault(IS_EXCEED_MAX_CHARS, "false").toString());
        int maxChars = Integer.parseInt(dataJo.getOrDefault(MAX_CHARS, "20000").toString());
        // Pulls the JSON block out of the outline text; if none is found the rest of the
        // processing is skipped, and only the document text above has been set.
        outline = StrUtils.extractJsonBlock(outline);
        if (StringUtils.isNotEmpty(outline)) {
            // 结构化输出
            JSONObject outlineJo = JSONObject.parseObject(outline);
            this.getModel().setValue("language", outlineJo.getString("language"));
            this.getModel().setValue("scene", outlineJo.getString("scene"));
            this.getModel().setValue("title", outlineJo.getString("title"));
            this.getView().setVisible(Boolean.TRUE, FLEX_WAIT_OUTLINE);
            this.getView().setVisible(Boolean.FALSE, FLEX_GEN_REPORT_FRAME, FLEX_BASE_CONFIG);

            // 获取报告类型：优先取 dataJo 中的 reportType，如无则从大纲 JSON 中获取，仍为空则取表单值
            String reportType = dataJo.containsKey("reportType") ? dataJo.getString("reportType") : outlineJo.getString("reportType");
            if (StringUtils.isEmpty(reportType)) {
                reportType = (String) this.getModel().getValue("reporttype");
            }
            // 若为 outline 报告解析大纲
            if (StringUtils.equals(reportType, "outline")) {
                // Existing outline rows are deleted before the tree is rebuilt, so any row
                // configuration set earlier is lost on regeneration.
                List<DocumentOutlineParser.OutlineNode> outlineNodeList = DocumentOutlineParser.parseOutlineFromJson(outline);
                // 清空已有大纲配置
                this.getModel().deleteEntryData(GAI_AGENT_REPORT_OUTLINE);

                DynamicObjectType treeEntryType = this.getModel().getEntryEntity(GAI_AGENT_REPORT_OUTLINE).getDynamicObjectType();
                DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity(GAI_AGENT_REPORT_OUTLINE);

                // Starts with pid 0, so the parser's top-level nodes become root rows.
                printOutline(treeEntryColl, treeEntryType, outlineNodeList, 0, 0);
                this.getModel().updateEntryCache(treeEntryColl);
                this.getView().updateView(GAI_AGENT_REPORT_OUTLINE);

                setOutlineExpanded(true);
            }
            else {
                // 其他报告类型隐藏大纲配置
                this.getView().setVisible(Boolean.FALSE, "flexoutlinecfg", "flexlevel2title", "flexlevel3title");
            }

            // 文档内容超长提示
            if (isExceedMaxChars) {
                String tips = ResManager.loadKDString("参考报告已超%1$s字并截断。请手动编辑或重新上传，以免参考不全影响生成效果。", "GaiAgentReportGenPlugin_16", "ai-gai-plugin", maxChars);
                this.getView().showMessage(tips);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (ADD_DS_REPO.equalsIgnoreCase(actionId)) {
            // A null return means the form was closed without confirming, and the stored
            // configuration stays unchanged. Otherwise the JSON is stored and the entry rows are
            // rebuilt from it.
            JSONObject dataSourceConfigJo = (JSONObject) event.getReturnData();
            if (dataSourceConfigJo != null) {
                this.getModel().setValue(KEY_DATA_SOURCE_CONFIG_TAG, dataSourceConfigJo != null ? dataSourceConfigJo.toJSONString() : null);
                loadDataSourceConfig();
            }
        } else if (REPO_BIND.equalsIgnoreCase(actionId)) {
            // 局部仓库配置的回调：保存到当前选中大纲行的datasourceconfig字段
            JSONObject dataSourceConfigJo = (JSONObject) event.getReturnData();
            // Only the datasourceconfig key of the focus row's JSON is replaced; require,
            // indicator and other keys already in the row are kept.
            if (dataSourceConfigJo != null) {
                EntryGrid outlineEntryGrid = this.getControl(GAI_AGENT_REPORT_OUTLINE);
                int focusRowIndex = outlineEntryGrid.getEntryState().getFocusRow();
                String outlineCfg = (String) this.getModel().getValue(OUTLINE_CFG_TAG, focusRowIndex);
                JSONObject outlineCfgJo = StringUtils.isNotEmpty(outlineCfg) ? JSONObject.parseObject(outlineCfg) : new JSONObject();
                outlineCfgJo.put("datasourceconfig", dataSourceConfigJo);
                this.getModel().setValue(OUTLINE_CFG_TAG, outlineCfgJo.toJSONString(), focusRowIndex);
                this.getView().updateView(GAI_AGENT_REPORT_OUTLINE);
            }
        } else if (GaiFormIdEnum.AIKM_KNL_MANAGER.getId().equalsIgnoreCase(event.getActionId())) {
            this.getModel().deleteEntryData(GAI_AGENT_REPORT_DS);
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
            // The data source entry is cleared first, then one row is created per selected item.
            // The counter supplies the index of each created row, which matches the creation order
            // because the entry was emptied.
            if (selectedRows != null && !selectedRows.isEmpty()) {
                AtomicInteger i = new AtomicInteger(0);
                selectedRows.forEach(selectedRow -> {
                    this.getModel().createNewEntryRow(GAI_AGENT_REPORT_DS);
                    DynamicObject repoDo = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), GaiFormIdEnum.AIKM_KNL_MANAGER.getId());
                    this.getModel().setValue(DS_REPO, repoDo, i.getAndIncrement());
                });
                this.getView().updateView(GAI_AGENT_REPORT_DS);
            }
        } else if (KEY_ADD_VAR.equalsIgnoreCase(event.getActionId())) {
            // The variable list is stored only when one is returned, but the template control is
            // refreshed either way.
            String varListStr = null;
            JSONArray varListJa = (JSONArray) event.getReturnData();
            if (varListJa != null) {
                varListStr = varListJa.toJSONString();
                this.getModel().setValue(KEY_VAR_LIST, varListStr);
            }
            // 刷新输入模板控件
            initInputTemplateControl();
        } else if (OUTLINE_CFG_ALL.equalsIgnoreCase(actionId)) {
            JSONObject outlineCfgAllJo = (JSONObject) event.getReturnData();
            // The label is refreshed even when the form was cancelled, so it always reflects the
            // stored global configuration.
            if (outlineCfgAllJo != null) {
                this.getModel().setValue(OUTLINE_ALL_CFG, outlineCfgAllJo.toJSONString());
            }
            refreshOutlineAllCfg();
        } else if (OUTLINE_CFG.equalsIgnoreCase(actionId)) {
            EntryGrid outlineEntryGrid = this.getControl(GAI_AGENT_REPORT_OUTLINE);
            int focusRowIndex = outlineEntryGrid.getEntryState().getFocusRow();
            JSONObject returnedJo = (JSONObject) event.getReturnData();
            // 保存到分录
            if (returnedJo != null) {
                // Merges by mode. Example: existing {"require":"a","indicator":[...]} with
                // returned {"mode":"require","require":"b","reporeferstrict":true} gives
                // {"require":"b","indicator":[...],"reporeferstrict":true}. Any other mode merges
                // every returned key, mode included.
                String mode = returnedJo.getString("mode");
                String existingOutlineCfg = (String) this.getModel().getValue(OUTLINE_CFG_TAG, focusRowIndex);
                JSONObject mergedJo = StringUtils.isNotEmpty(existingOutlineCfg) ? JSONObject.parseObject(existingOutlineCfg) : new JSONObject();
                if (REQUIRE.equalsIgnoreCase(mode)) {
                    mergedJo.put(REQUIRE, returnedJo.get(REQUIRE));
                    mergedJo.put(REPO_REFER_STRICT, returnedJo.get(REPO_REFER_STRICT));
                } else if (INDICATOR.equalsIgnoreCase(mode)) {
                    mergedJo.put(INDICATOR, returnedJo.get(INDICATOR));
                } else {
                    mergedJo.putAll(returnedJo);
                }
                this.getModel().setValue(OUTLINE_CFG_TAG, mergedJo.toJSONString(), focusRowIndex);
            }
            this.getView().updateView(GAI_AGENT_REPORT_OUTLINE);
        } else if (CUSTOM_STYLE_TAG.equalsIgnoreCase(actionId)) {
            // A null return means cancel, and nothing changes. An empty string clears both style
            // fields and hides the enable toggle.
            String customStyle = (String) event.getReturnData();
            if (customStyle != null) {
                if (StringUtils.isEmpty(customStyle)) {
                    this.getModel().setValue(CUSTOM_STYLE, null);
                    this.getModel().setValue(CUSTOM_STYLE_TAG, null);
                    this.getView().setVisible(Boolean.FALSE, ENABLE_CUSTOM_STYLE);
                }
                else {
                    // customstyle only holds "{}" to mark that a style exists, and afterBindData
                    // shows the toggle from it. The actual style goes into the tag field after a
                    // parse and re-serialise.
                    this.getModel().setValue(CUSTOM_STYLE, "{}");
                    this.getModel().setValue(CUSTOM_STYLE_TAG, JSON.toJSONString(JSONObject.parseObject(customStyle)));
                    this.getView().setVisible(Boolean.TRUE, ENABLE_CUSTOM_STYLE);
                }
            }
        }
    }

    /**
     * 创建新数据，本智能体是复制而来的，则将模板内容填充进来
     *
     * @param e -
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for a copy-create that has a source key and a source record that can be
        // loaded; otherwise the new record keeps its defaults.
        super.afterCreateNewData(e);
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (Boolean.TRUE.equals(isCopy)) {
            // 获取源窗体 {报告生成智能体} 的 PKID
            Object sourcePk = this.getView().getFormShowParameter().getCustomParam("sourcepk");
            if (sourcePk != null) {
                // 加载源窗体数据
                DynamicObject sourceDo = BusinessDataServiceHelper.loadSingle(sourcePk, GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId());
                if (sourceDo != null) {
                    CloneUtils cloneUtils = new CloneUtils(false, true);
                    DynamicObject clonedDo = (DynamicObject) cloneUtils.clone(sourceDo);
                    // 流程字段设为空，记录源流程ID，保存后由 copyProcessesFromSource 复制源流程并绑定
                    DynamicObject srcOutlineProcess = (DynamicObject) sourceDo.get(KEY_OUTLINE_PARSE_PROCESS);
                    DynamicObject srcReportGenProcess = (DynamicObject) sourceDo.get(KEY_REPORT_GEN_PROCESS);
                    DynamicObject srcHighLightProcess = (DynamicObject) sourceDo.get(KEY_HIGH_LIGHT_PROCESS);
                    // The source process ids are parked in the page cache because the process
                    // fields are cleared below; copyProcessesFromSource reads them after the first
                    // successful save.
                    if (srcOutlineProcess != null) {
                        this.getPageCache().put("_copy_src_outline_process_id_", String.valueOf(srcOutlineProcess.getPkValue()));
                    }
                    if (srcReportGenProcess != null) {
                        this.getPageCache().put("_copy_src_reportgen_process_id_", String.valueOf(srcReportGenProcess.getPkValue()));
                    }
                    if (srcHighLightProcess != null) {
                        this.getPageCache().put("_copy_src_highlight_process_id_", String.valueOf(srcHighLightProcess.getPkValue()));
                    }
                    clonedDo.set(KEY_REPORT_GEN_PROCESS, null);
                    clonedDo.set(KEY_OUTLINE_PARSE_PROCESS, null);
                    clonedDo.set(KEY_HIGH_LIGHT_PROCESS, null);
                    // 遍历源对象的所有字段，复制到新对象（跳过 id、masterid 和 name）
                    for (IDataEntityProperty prop : clonedDo.getDataEntityType().getProperties()) {
                        // id, masterid and name are skipped so the copy gets its own identity and
                        // name. Entries are skipped and handled separately; localized values are
                        // copied as plain strings.
                        String propName = prop.getName();
                        // 跳过 id、masterid 和 name字段
                        if (!"id".equalsIgnoreCase(propName) && !"masterid".equalsIgnoreCase(propName) && !"name".equalsIgnoreCase(propName)) {
                            Object val = clonedDo.get(propName);
                            // 分录（DynamicObjectCollection）字段由专用逻辑复制，跳过本次通用循环
                            if (val instanceof DynamicObjectCollection) {
                                continue;
                            }
                            if (val instanceof OrmLocaleValue) {
                                val = clonedDo.getString(propName);
                            }
                            this.getModel().setValue(propName, val);
                        }
                    }
                    // 大纲分录：构造新的 id，按层级同步更新 pid 的关联关系
                    DynamicObjectCollection sourceOutline = sourceDo.getDynamicObjectCollection(GAI_AGENT_REPORT_OUTLINE);
                    if (sourceOutline != null && !sourceOutline.isEmpty()) {
                        this.getModel().deleteEntryData(GAI_AGENT_REPORT_OUTLINE);
                        DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity(GAI_AGENT_REPORT_OUTLINE);
                        DynamicObjectType treeEntryType = treeEntryColl.getDynamicObjectType();
                        // 旧id -> 新id 映射
                        Map<Long, Long> idMapping = new HashMap<>(3);
                        // Two passes are needed. The first maps every old id to a new one, so that
                        // in the second pass a child listed before its parent still finds its
                        // parent's new id.
                        for (DynamicObject srcRow : sourceOutline) {
                            long newId = ORM.create().genLongId(treeEntryType);
                            idMapping.put(srcRow.getLong("id"), newId);
                        }
                        for (DynamicObject srcRow : sourceOutline) {
                            DynamicObject newRow = new DynamicObject(treeEntryType);
                            newRow.set("id", idMapping.get(srcRow.getLong("id")));
                            // pid=0 为根节点，保持不变；其余按映射表替换
                            Long oldPid = srcRow.getLong("pid");
                            // Example: source rows {id 10, pid 0} and {id 11, pid 10} become {n10,
                            // 0} and {n11, n10}. A pid with no matching row maps to 0, which turns
                            // that row into a root.
                            newRow.set("pid", Long.valueOf(0).equals(oldPid) ? Long.valueOf(0) : idMapping.getOrDefault(oldPid, 0L));
                            newRow.set("outlinetitle", srcRow.getString("outlinetitle"));
                            newRow.set("outlinecfg_tag", srcRow.getString("outlinecfg_tag"));
                            treeEntryColl.add(newRow);
                        }
                        this.getModel().updateEntryCache(treeEntryColl);
                    }
                    // 记录源窗体 PKID，供 restoreCopyEntries 复制普通分录（关联仓库、开场白、缺参引导）时使用
                    this.getPageCache().put("_copy_source_pk_", String.valueOf(sourcePk));
                    // 按编码规则生成编号，并设为未启用
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    // A new number is taken from the code rule for this entity, and the copy
                    // starts disabled whatever the source state was.
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dataEntity.getDataEntityType().getName(), dataEntity, null);
                    String number = CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
                    this.getModel().setValue("number", number);
                    this.getModel().setValue("enable", EnableEnum.NO.getKeyStr());
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Without a reference document the waiting-outline panel is hidden. With one, the
        // generate-frame and base-config panels are hidden instead.
        DynamicObject referDocDo = (DynamicObject) this.getModel().getValue(REFER_DOC);
        if (referDocDo == null) {
            this.getView().setVisible(Boolean.FALSE, FLEX_WAIT_OUTLINE);
        }
        else {
            this.getView().setVisible(Boolean.FALSE, FLEX_GEN_REPORT_FRAME, FLEX_BASE_CONFIG);
        }
        // 如果报告类型为无大纲，则隐藏大纲设计
        String reportType = (String) this.getModel().getValue("reporttype");
        if ("no_outline".equalsIgnoreCase(reportType)) {
            this.getView().setVisible(Boolean.FALSE, "flexoutlinecfg", "flexlevel2title", "flexlevel3title");
        }

        // 自定义格式是否启用
        this.getView().setVisible(StringUtils.isNotEmpty((String) this.getModel().getValue(CUSTOM_STYLE)), ENABLE_CUSTOM_STYLE);

        // 给大模型下拉列表赋值
        List<ComboItem> comboItems = createLlmComboItem();
        ComboEdit llmComboEdit = (ComboEdit) this.getView().getControl(KEY_LLM);
        llmComboEdit.setComboItems(comboItems);

        // Each branch first hides both panels and then shows the one that fits. User input shows
        // neither; structured input also loads the template control.
        String userInputType = (String) this.getModel().getValue(USER_INPUT_TYPE);
        if (USER_INPUT.equalsIgnoreCase(userInputType)) {
            this.getView().setVisible(Boolean.FALSE, "flexinputtemplate", "flexiframeformid");
        } else if (STRUCTURED_INPUT.equalsIgnoreCase(userInputType)) {
            this.getView().setVisible(Boolean.FALSE, "flexinputtemplate", "flexiframeformid");
            this.getView().setVisible(Boolean.TRUE, "flexinputtemplate");
            initInputTemplateControl();
        } else if (IFRAME_INPUT.equalsIgnoreCase(userInputType)) {
            this.getView().setVisible(Boolean.FALSE, "flexinputtemplate", "flexiframeformid");
            this.getView().setVisible(Boolean.TRUE, "flexiframeformid");
        }

        // after bind data, load data source making value for dsname, dspicture
        loadDataSourceConfig();

        // 询问用户，显示固定行，不可删除
        fixedShowAskUserEntry();

        String refDocTips = ResManager.loadKDString("支持报告文档格式：doc、docx、pdf", "GaiAgentReportGenPlugin_3", "ai-gai-plugin");
        this.getModel().setValue("refdoctips", refDocTips);
        String headerTips = ResManager.loadKDString("支持图片格式：jpg、png", "GaiAgentReportGenPlugin_4", "ai-gai-plugin");
        this.getModel().setValue("headertips", headerTips);
        // Only the file name of the stored header picture path is shown on the label.
        String headerPic = (String) this.getModel().getValue(HEADER_PIC);
        if (StringUtils.isNotEmpty(headerPic)) {
            Label headerPicNameLabel = (Label) this.getControl("headerpicname");
            headerPicNameLabel.setText(FilenameUtils.getName(headerPic));
        }
        String genReportFrameTips = ResManager.loadKDString("生成报告框架后可对报告内容和格式进行设置", "GaiAgentReportGenPlugin_5", "ai-gai-plugin");
        this.getModel().setValue("genreportframetips", genReportFrameTips);

        // 初始化用户输入类型提示
        setUserInputTypeTips(userInputType);

        // 初始化大纲配置按钮标签
        refreshOutlineAllCfg();

        // 默认展开大纲
        setOutlineExpanded(true);

        // 初始化各控件的固定说明提示语
        initControlTips();

        // 复制新建时，将复制来源的普通分录复制到本窗体
        restoreCopyEntries();

        // 获取配置参数
        String reportGenParamsConfigStr = GaiParamConfigService.getConfigValue(REPORT_GEN_PARAMS_CONFIG, "{}");
        // A missing parameter gives "{}", so every setting in ReportGenParamsConfig takes its
        // default.
        ReportGenParamsConfig reportGenParamsConfig = JSONObject.parseObject(reportGenParamsConfigStr, ReportGenParamsConfig.class);

        // 按配置设置流程配置区域是否可见
        this.getView().setVisible(reportGenParamsConfig.getProcessCfgVisible(), FLEXPROCESSCFG);

        // Placed last so the title reflects the name after any copy-time field filling.
        resetFormTitle();
    }

    /**
     * 复制新建的报告生成智能体保存后，复制来源的流程并绑定到当前智能体
     */
    private void copyProcessesFromSource() {
        // Does nothing unless the form was opened as a copy and at least one source process id is
        // still cached. It runs after every successful save.
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (!Boolean.TRUE.equals(isCopy)) {
            return;
        }
        String srcOutlineProcessIdStr = this.getPageCache().get("_copy_src_outline_process_id_");
        String srcReportGenProcessIdStr = this.getPageCache().get("_copy_src_reportgen_process_id_");
        String srcHighLightProcessIdStr = this.getPageCache().get("_copy_src_highlight_process_id_");
        if (StringUtils.isEmpty(srcOutlineProcessIdStr) && StringUtils.isEmpty(srcReportGenProcessIdStr)
                && StringUtils.isEmpty(srcHighLightProcessIdStr)) {
            return;
        }
        String agentNumber = (String) this.getModel().getValue("number");
        OrmLocaleValue nameOlv = (OrmLocaleValue) this.getModel().getValue("name");
        // The agent number is used as the name when the localized name is missing.
        String agentName = nameOlv != null ? nameOlv.toString() : agentNumber;
        boolean needSave = false;

        // 大纲解析流程：加载源流程并复制
        if (StringUtils.isNotEmpty(srcOutlineProcessIdStr)) {
            DynamicObject currentOutlineProcess = (DynamicObject) this.getModel().getValue(KEY_OUTLINE_PARSE_PROCESS);
            if (currentOutlineProcess == null) {
                // A process is copied only while its field is still empty. The fixed id passed
                // here is the defaultProcessId argument, whose record is read only for its name.
                long newProcessId = copyProcessFromSource(Long.parseLong(srcOutlineProcessIdStr), 2464051657407752192L, agentNumber, 0, agentName);
                if (newProcessId > 0) {
                    this.getModel().setValue(KEY_OUTLINE_PARSE_PROCESS, newProcessId);
                    needSave = true;
                }
            }
        }
        // 报告生成流程
        if (StringUtils.isNotEmpty(srcReportGenProcessIdStr)) {
            DynamicObject currentReportGenProcess = (DynamicObject) this.getModel().getValue(KEY_REPORT_GEN_PROCESS);
            if (currentReportGenProcess == null) {
                long newProcessId = copyProcessFromSource(Long.parseLong(srcReportGenProcessIdStr), 2464051778581195776L, agentNumber, 1, agentName);
                if (newProcessId > 0) {
                    this.getModel().setValue(KEY_REPORT_GEN_PROCESS, newProcessId);
                    needSave = true;
                }
            }
        }
        // 高亮回改流程
        if (StringUtils.isNotEmpty(srcHighLightProcessIdStr)) {
            DynamicObject currentHighLightProcess = (DynamicObject) this.getModel().getValue(KEY_HIGH_LIGHT_PROCESS);
            if (currentHighLightProcess == null) {
                long newProcessId = copyProcessFromSource(Long.parseLong(srcHighLightProcessIdStr), 2464051884663532544L, agentNumber, 2, agentName);
                if (newProcessId > 0) {
                    this.getModel().setValue(KEY_HIGH_LIGHT_PROCESS, newProcessId);
                    needSave = true;
                }
            }
        }

        // The cached ids are cleared only when something was copied. If every copy failed, the ids
        // stay cached and the next successful save tries again.
        if (needSave) {
            // 清理暂存的流程ID，避免重复处理
            this.getPageCache().put("_copy_src_outline_process_id_", "");
            this.getPageCache().put("_copy_src_reportgen_process_id_", "");
            this.getPageCache().put("_copy_src_highlight_process_id_", "");
            // 保存模型，将新建的流程ID写入主数据
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Saved through the operation service, so this form's afterDoOperation save branch
            // does not run again.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId(), new DynamicObject[]{dataEntity}, OperateOption.create());
            if (!saveResult.isSuccess()) {
                log.warn("[copyProcessesFromSource] save failed after binding copied processes, errors: {}", JSONObject.toJSONString(saveResult.getAllErrorInfo()));
            }
        }
    }

    /**
     * 根据源流程ID复制一份新流程，用于回填到智能体的流程引用字段。
     *
     * @param sourceProcessId  源流程的PKID
     * @param defaultProcessId 默认流程的PKID，其名称用于拼接新流程名称
     * @param agentNumber      智能体编码
     * @param index            流程序号（0=大纲解析，1=报告生成，2=高亮回改）
     * @param agentName        智能体名称
     * @return 新流程的PKID，复制失败返回0
     */
    private long copyProcessFromSource(long sourceProcessId, long defaultProcessId, String agentNumber, int index, String agentName) {
        // Returns 0 when the source process is missing or the save fails, and the caller then
        // leaves the field empty.
        String processFormId = GaiFormIdEnum.GAI_PROCESS.getId();
        DynamicObject sourceDo = BusinessDataServiceHelper.loadSingle(sourceProcessId, processFormId);
        if (sourceDo == null) {
            log.warn("[copyProcessFromSource] source process not found, id={}", sourceProcessId);
            return 0;
        }

        // Only id, name and number of the default process are loaded, because only its name is
        // used.
        DynamicObject defaultDo = BusinessDataServiceHelper.loadSingle(defaultProcessId, processFormId,
                "id,name,number"
        );
        String defaultProcessName = "";
        if (defaultDo != null) {
            ILocaleString nameLocaleString = defaultDo.getLocaleString("name");
            // Falls back to the default item when the current-locale value is empty; a missing
            // default process leaves an empty name part.
            defaultProcessName = StringUtils.isEmpty(nameLocaleString.getLocaleValue()) ? nameLocaleString.getDefaultItem() : nameLocaleString.getLocaleValue();
        }

        CloneUtils cloneUtils = new CloneUtils(false, true);
        DynamicObject copyTargetDo = (DynamicObject) cloneUtils.clone(sourceDo);
        // number 格式：智能体编码中的 agent 替换为 process 后加 -index，name 格式为 agentName_defaultProcessName
        String number = StringUtils.replace(agentNumber, "agent", "process") + "-" + index;
        String newProcessName = agentName + "_" + defaultProcessName;
        // One new id serves as both id and masterid, so the copy stands on its own.
        long genId = ID.genLongId();
        copyTargetDo.set("id", genId);
        copyTargetDo.set("masterid", genId);
        copyTargetDo.set("number", number);
        copyTargetDo.set("name", newProcessName);

        OperationResult opResult = SaveServiceHelper.saveOperate(processFormId, new DynamicObject[]{copyTargetDo}, OperateOption.create());
        if (opResult.isSuccess()) {
            return genId;
        }
        log.warn("[copyProcessFromSource] save new process failed, sourceProcessId={}, errors={}", sourceProcessId, JSONObject.toJSONString(opResult.getAllErrorInfo()));
        return 0;
    }

    /**
     * 复制新建时，从复制来源加载普通分录并填充到当前表单
     */
    private void restoreCopyEntries() {
        // Runs on every bind but acts only for copies. The outline view is refreshed here because
        // afterCreateNewData filled its rows without updating the view.
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (!Boolean.TRUE.equals(isCopy)) {
            return;
        }
        this.getView().updateView(GAI_AGENT_REPORT_OUTLINE);
        String sourcePkStr = this.getPageCache().get("_copy_source_pk_");
        if (StringUtils.isEmpty(sourcePkStr)) {
            return;
        }
        // The source key is removed before loading, so the entries are copied only once even if
        // the form is bound again.
        this.getPageCache().remove("_copy_source_pk_");
        DynamicObject srcDo = BusinessDataServiceHelper.loadSingle(Long.parseLong(sourcePkStr), GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId());
        if (srcDo == null) {
            return;
        }
        for (String entryName : NORMAL_COPY_ENTRIES) {
            DynamicObjectCollection srcRows = srcDo.getDynamicObjectCollection(entryName);
            // An empty source entry leaves the current entry as it is.
            if (srcRows == null || srcRows.isEmpty()) {
                continue;
            }
            this.getModel().deleteEntryData(entryName);
            // Counts rows in creation order; this matches the model indexes because the entry was
            // emptied just before.
            int rowIndex = 0;
            for (DynamicObject srcRow : srcRows) {
                this.getModel().createNewEntryRow(entryName);
                for (IDataEntityProperty entryProp : srcRow.getDataEntityType().getProperties()) {
                    String entryPropName = entryProp.getName();
                    // id and seq are left to the new row. Sub-entries are skipped and localized
                    // values are copied as strings.
                    if ("id".equalsIgnoreCase(entryPropName) || "seq".equalsIgnoreCase(entryPropName)) {
                        continue;
                    }
                    Object entryVal = srcRow.get(entryPropName);
                    // 跳过子分录（DynamicObjectCollection）
                    if (entryVal instanceof DynamicObjectCollection) {
                        continue;
                    }
                    if (entryVal instanceof OrmLocaleValue) {
                        entryVal = srcRow.getString(entryPropName);
                    }
                    this.getModel().setValue(entryPropName, entryVal, rowIndex);
                }
                rowIndex++;
            }
            this.getView().updateView(entryName);
        }
    }


    /**
     * 设置表单标题
     */
    private void resetFormTitle() {
        // Builds the title from the report-generation label and the record name.
        DynamicObject dataEntity = this.getModel().getDataEntity(false);
        if (dataEntity == null) {
            return;
        }
        OrmLocaleValue name = (OrmLocaleValue) dataEntity.getLocaleString("name");
        if (name == null) {
            return;
        }
        String nameLocaleValue = name.toString();
        String title = ResManager.loadKDString("报告生成", "GaiAgentReportGenPlugin_15", "ai-gai-plugin");
        if (StringUtils.isNotEmpty(nameLocaleValue)) {
            // Names longer than 10 characters are cut to their first 10 plus "...". Example:
            // "Quarterly Sales Report" becomes "Quarterly ...".
            if (StringUtils.length(nameLocaleValue) > 10) {
                nameLocaleValue = nameLocaleValue.substring(0, 10) + "...";
            }
            title = String.format("%s-%s", title, nameLocaleValue);
        }
        this.getView().setFormTitle(new LocaleString(title));
    }

    /**
     * 向输入模板控件传入模板内容和变量列表
     */
    private void initInputTemplateControl() {
        // Sends component, timestamp and params (inputTemplate, varList) to the custom control,
        // with a fresh timestamp on each call. An empty variable field sends an empty array.
        CustomControl inputTemplateCtrl = (CustomControl) this.getControl(KEY_INPUT_TEMPLATE_CUSTOM_CONTROL);
        if (inputTemplateCtrl != null) {
            AICommonComponentsData aiCommonComponentsData = new AICommonComponentsData();
            JSONObject data = new JSONObject();
            data.put("component", KEY_INPUT_TEMPLATE_CUSTOM_CONTROL);
            data.put("timestamp", String.valueOf(System.currentTimeMillis()));
            JSONObject params = new JSONObject();
            params.put("inputTemplate", this.getModel().getValue(KEY_INPUT_TEMPLATE));
            JSONArray varListJa = new JSONArray();
            String varList = (String) this.getModel().getValue(KEY_VAR_LIST);
            if (StringUtils.isNotEmpty(varList)) {
                varListJa = JSONArray.parseArray(varList);
            }
            params.put("varList", varListJa);
            data.put("params", params);

            aiCommonComponentsData.setData(data);
            inputTemplateCtrl.setData(aiCommonComponentsData);
        }
    }

    /**
     * 刷新大纲全局配置按钮的文本，已配置时追加"✓"标识
     */
    private void refreshOutlineAllCfg() {
        String outlineAllCfgTips = ResManager.loadKDString("内容设置", "GaiAgentReportGenPlugin_8", "ai-gai-plugin");

        // A check mark is appended when judgeHasOutlineAllCfg is true; otherwise the label shows
        // the plain text.
        if (judgeHasOutlineAllCfg()) {
            outlineAllCfgTips = String.format("%s  ✓", outlineAllCfgTips);
        }
        Label outlinecfgallLabel = (Label) this.getControl(OUTLINE_CFG_ALL);
        outlinecfgallLabel.setText(outlineAllCfgTips);
    }

    /**
     * 逐级向上获取大纲节点层数（根节点第1层）
     */
    private int getNodeDepth(DynamicObjectCollection entryColl, int rowIndex) {
        // Walks pid links upward, each step searching the whole collection. Example: a root is
        // depth 1 and its child depth 2. If a parent id is not found, the walk stops, and that
        // missing parent is already counted.
        int depth = 1;
        DynamicObject row = entryColl.get(rowIndex);
        long pid = row.getLong("pid");
        while (pid != 0) {
            depth++;
            long finalPid = pid;
            DynamicObject parent = entryColl.stream().filter(r -> r.getLong("id") == finalPid).findFirst().orElse(null);
            if (parent == null) {
                break;
            }
            pid = parent.getLong("pid");
        }
        return depth;
    }

    /**
     * 设置大纲分录展开 or 折叠，并在页面缓存中记录状态
     */
    private void setOutlineExpanded(boolean expand) {
        TreeEntryGrid outlineEntryGrid = (TreeEntryGrid) this.getControl(GAI_AGENT_REPORT_OUTLINE);
        // The grid's collapse flag is the inverse of expand. The cache records the state, and the
        // label is updated to offer the opposite action.
        outlineEntryGrid.setCollapse(!expand);
        if (expand) {
            this.getPageCache().put(CACHE_KEY_OUTLINE_EXPAND_ALL, "true");
        } else {
            this.getPageCache().remove(CACHE_KEY_OUTLINE_EXPAND_ALL);
        }
        refreshExpandAllOutlineLabel();
    }

    /**
     * 刷新展开/折叠按钮的文本标签
     */
    private void refreshExpandAllOutlineLabel() {
        // Reads the same cache key that setOutlineExpanded writes; a missing key shows the expand
        // label.
        boolean expanded = "true".equalsIgnoreCase(this.getPageCache().get(CACHE_KEY_OUTLINE_EXPAND_ALL));
        String text = expanded ? ResManager.loadKDString("折叠大纲", "GaiAgentReportGenPlugin_9", "ai-gai-plugin") : ResManager.loadKDString("展开大纲", "GaiAgentReportGenPlugin_10", "ai-gai-plugin");
        Label lblExpandAll = (Label) this.getControl(LBL_EXPAND_ALL_OUTLINE);
        lblExpandAll.setText(text);
    }

    /**
     * 加载配置的数据源的详情信息，用于视图展示
     */
    private void loadDataSourceConfig() {
        // The entry is always cleared first, so a blank configuration leaves it empty. Rows are
        // rebuilt in array order, which the delete handling in afterDoOperation relies on.
        this.getModel().deleteEntryData(GAI_AGENT_REPORT_DS);
        String dataSourceConfig = (String) this.getModel().getValue(KEY_DATA_SOURCE_CONFIG_TAG);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(dataSourceConfig)) {
            JSONObject dataSourceConfigJo = JSONObject.parseObject(dataSourceConfig);
            String repoType = dataSourceConfigJo.getString(REPO_TYPE);
            if (kd.bos.dataentity.utils.StringUtils.equals(repoType, "universal")) {
                JSONArray universalRepoConfigJa = dataSourceConfigJo.getJSONArray(UNIVERSAL_REPO_CONFIGS);
                if (universalRepoConfigJa != null) {
                    List<UniversalRepoConfig> repoConfigs = universalRepoConfigJa.toJavaList(UniversalRepoConfig.class);
                    loadUniversalRepoInfo(repoConfigs);
                }
            }
            if (kd.bos.dataentity.utils.StringUtils.equals(repoType, "meta")) {
                JSONArray metaRepoConfigJa = dataSourceConfigJo.getJSONArray(META_REPO_CONFIGS);
                if (metaRepoConfigJa != null) {
                    List<MetaRepoConfig> metaRepoConfigs = metaRepoConfigJa.toJavaList(MetaRepoConfig.class);
                    loadMetaRepoInfo(metaRepoConfigs);
                }
            }
        }
    }

    private void loadUniversalRepoInfo(List<UniversalRepoConfig> repoConfigs) {
        if (repoConfigs == null || repoConfigs.isEmpty()) {
            return;
        }
        // Creates all rows at once, then fills them by index. The repository details are fetched
        // in one call and looked up by kmManagerId.
        this.getModel().batchCreateNewEntryRow(GAI_AGENT_REPORT_DS, repoConfigs.size());
        int index = 0;
        List<Long> universalRepoIds = repoConfigs.stream().map(UniversalRepoConfig::getKmManagerId).collect(Collectors.toList());
        Map<Long, RepoBaseInfo> repoBaseInfoMap = RepoService.getUniversalRepoBaseInfo(universalRepoIds);
        for (UniversalRepoConfig repoConfig : repoConfigs) {
            RepoBaseInfo repoBaseInfo = repoBaseInfoMap.get(repoConfig.getKmManagerId());
            this.getModel().setValue(DS_NAME, repoBaseInfo.getName(), index);
            this.getModel().setValue(DS_PICTURE, repoBaseInfo.getPicture(), index);
            index++;
        }
    }

    private void loadMetaRepoInfo(List<MetaRepoConfig> metaRepoConfigs) {
        if (metaRepoConfigs == null || metaRepoConfigs.isEmpty()) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(GAI_AGENT_REPORT_DS, metaRepoConfigs.size());
        int index = 0;
        List<String> metaRepoIdList = metaRepoConfigs.stream().map(MetaRepoConfig::getMetaId).collect(Collectors.toList());
        Map<String, RepoBaseInfo> repoBaseInfoMap = RepoService.getMetaRepoBaseInfo(metaRepoIdList);
        // Picture lookup order: the repository's own picture, then the page-cache image for that
        // name, then a newly created image that is cached by name.
        for (String metaRepoId : metaRepoIdList) {
            RepoBaseInfo repoBaseInfo = repoBaseInfoMap.get(metaRepoId);
            String name = repoBaseInfo.getName();
            String picture = repoBaseInfo.getPicture();
            this.getModel().setValue(DS_NAME, name, index);
            if (StringUtils.isNotEmpty(picture)) {
                this.getModel().setValue(DS_PICTURE, picture, index);
            } else {
                Optional<String> cachedImage = getImageFromCache(name);
                if (cachedImage.isPresent()) {
                    this.getModel().setValue(DS_PICTURE, cachedImage.get(), index);
                } else {
                    Optional<String> images = ImageParam.createImages(name, "tool");
                    // Copies the index into an effectively final variable so the lambda writes the
                    // row that matches this repository.
                    int finalIndex = index;
                    images.ifPresent(imagePath -> {
                        saveImageToCache(name, imagePath);
                        this.getModel().setValue(DS_PICTURE, imagePath, finalIndex);
                    });
                }
            }
            index++;
        }
    }

    /**
     * A missing or empty cache gives empty. A cache that fails to parse is logged and also gives
     * empty, so the caller falls back to creating an image.
     */
    private Optional<String> getImageFromCache(String programmeName) {
        // 从缓存中获取image内容
        String cacheContent = this.getPageCache().get(META_REPO_PIC_CACHE_KEY_PREFIX);
        if (StringUtils.isEmpty(cacheContent)) {
            return Optional.empty();
        }
        try {
            Map<String, String> imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
            }.getType());
            return Optional.ofNullable(imageMap.get(programmeName));
        } catch (Exception e) {
            log.error("Failed to deserialize image cache: cache_key={}, error={}", META_REPO_PIC_CACHE_KEY_PREFIX, e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Reads, modifies and writes the whole map. A cache that fails to parse is replaced by a map
     * holding only the new entry.
     */
    private void saveImageToCache(String toolName, String imagePath) {
        String cacheContent = this.getPageCache().get(META_REPO_PIC_CACHE_KEY_PREFIX);
        Map<String, String> imageMap;
        if (StringUtils.isEmpty(cacheContent)) {
            imageMap = new HashMap<>();
        } else {
            try {
                imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } catch (Exception e) {
                log.error("Failed to deserialize image cache while saving: cache_key={}, error={}", META_REPO_PIC_CACHE_KEY_PREFIX, e.getMessage(), e);
                imageMap = new HashMap<>();
            }
        }
        imageMap.put(toolName, imagePath);
        this.getPageCache().put(META_REPO_PIC_CACHE_KEY_PREFIX, gson.toJson(imageMap));
    }

    /**
     * 保留固定行分录
     */
    private void fixedShowAskUserEntry() {
        // Keeps at least one ask-user row: when the entry is empty, a row is inserted at index 0.
        // It runs after binding, after saves and after row deletes.
        int askUserCount = this.getModel().getEntryRowCount(GAI_AGENT_REPORT_ASKUSER);
        if (askUserCount == 0) {
            this.getModel().insertEntryRow(GAI_AGENT_REPORT_ASKUSER, 0);
        }
    }

    /**
     * Services marked limit are kept only when this record's id is in their comma-separated
     * agentIdsTag. Example: tag "101,205" with id 205 keeps the service. Only services whose
     * active value is TRUE are added, captioned with their name and valued by their number.
     */
    public List<ComboItem> createLlmComboItem() {
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        List<ComboItem> list = new ArrayList<>(serviceList.size());
        String id = String.valueOf(this.getModel().getValue("id"));
        for (Map<String, Object> service : serviceList) {
            boolean isLimit = (Boolean) service.get("limit");
            if (isLimit) {
                String agentId = service.get("agentIdsTag").toString();
                List<String> agentIds = Arrays.asList(agentId.split(","));
                if (!agentIds.contains(id)) {
                    continue;
                }
            }
            ComboItem comboItem = new ComboItem();
            if (Boolean.TRUE.equals(service.get("active"))) {
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例已配置）", "GaiAgentFormPlugin_15173952", "ai-gai-plugin", service.get("name"))));
                comboItem.setValue((String) service.get("number"));
                list.add(comboItem);
            }
        }
        return list;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes check, so closing the form never asks about pending edits.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // Only the three process pickers are changed; their selection list opens with the approved
        // setting switched off.
        if (StringUtils.equals(fieldKey, KEY_REPORT_GEN_PROCESS) || StringUtils.equals(fieldKey, KEY_OUTLINE_PARSE_PROCESS) || StringUtils.equals(fieldKey, KEY_HIGH_LIGHT_PROCESS)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.setShowApproved(false);
        }
    }

    /**
     * copyProcess 复制流程
     *
     * @param processIdKey 流程id配置键
     * @param agentNumber  智能体编码
     * @param index        流程序号
     * @param agentName    智能体名称
     * @return 新流程id；未开启复制时返回配置的流程id，复制保存失败返回0
     */
    public static long copyProcess(String processIdKey, String agentNumber, int index, String agentName) {
        // A missing parameter gives "{}" and default settings. An unknown processIdKey leaves
        // processId at 0.
        String reportGenParamsConfigStr = GaiParamConfigService.getConfigValue(REPORT_GEN_PARAMS_CONFIG, "{}");
        ReportGenParamsConfig reportGenParamsConfig = JSONObject.parseObject(reportGenParamsConfigStr, ReportGenParamsConfig.class);
        long processId = 0;
        // 从配置中取默认流程id
        if ("outlineParseProcessId".equalsIgnoreCase(processIdKey)) {
            processId = reportGenParamsConfig.getOutlineParseProcessId();
        } else if ("reportGenProcessId".equalsIgnoreCase(processIdKey)) {
            processId = reportGenParamsConfig.getReportGenProcessId();
        } else if ("highLightProcessId".equalsIgnoreCase(processIdKey)) {
            processId = reportGenParamsConfig.getHighLightProcessId();
        }
        // With copying off, the configured process id is returned as is, so every agent shares
        // that process.
        boolean copyProcess = reportGenParamsConfig.getCopyProcess();
        if (copyProcess) {
            String processFormId = GaiFormIdEnum.GAI_PROCESS.getId();
            DynamicObject targetDo = BusinessDataServiceHelper.newDynamicObject(processFormId);
            // The source is loaded by the process entity type, cloned and given a new identity.
            DynamicObject sourceDo = BusinessDataServiceHelper.loadSingle(processId, targetDo.getDynamicObjectType());
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject copyTargetDo = (DynamicObject) cloneUtils.clone(sourceDo);
            // number 格式：智能体编码中的 agent 替换为 process 后加 -index
            String number = StringUtils.replace(agentNumber, "agent", "process") + "-" + index;
            // name 格式：agentName_processName
            ILocaleString nameLocalString = sourceDo.getLocaleString("name");
            // Uses the zh_CN value when the current-locale name is empty, prefixed with the agent
            // name and an underscore.
            String processName = agentName + "_" + (StringUtils.isEmpty(nameLocalString.getLocaleValue()) ? nameLocalString.getLocaleValue_zh_CN() : nameLocalString.getLocaleValue());
            long genId = ID.genLongId();
            copyTargetDo.set("id", genId);
            copyTargetDo.set("masterid", genId);
            copyTargetDo.set("number", number);
            copyTargetDo.set("name", processName);

            OperationResult opResult = SaveServiceHelper.saveOperate(processFormId, new DynamicObject[]{copyTargetDo}, OperateOption.create());
            if (opResult.isSuccess()) {
                return genId;
            }
            // A failed save returns 0, and genReportFrame then stores 0 as the process reference.
            return 0;
        }
        return processId;
    }

    /**
     * 初始化各控件的固定说明提示语
     */
    private void initControlTips() {
        // Sets the fixed description tip; it is rewritten on each bind.
        this.getModel().setValue(DESCRIPTION_TIPS, ResManager.loadKDString("简洁、清晰地描述其作用。", "GaiAgentFormPlugin_16", "ai-gai-plugin"));
    }
}
