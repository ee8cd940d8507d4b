/*
 * Drives a test form: each toolbar click reads inputs from the form model, calls one prompt, RAG,
 * privacy, full-text, structured-index, OCR, chunk or repo import/export service, and writes the
 * serialized result back into an output field such as out, repo_out, privacy_out or cvpieoutput.
 * registerListener has to run first, so that clicks on the "toolbar" control and uploads on the
 * "att" attachment panel reach this plugin. itemClick switches on the clicked item key, and
 * several branches nest a second switch on a method name picked on the form. The text in
 * repo_in_tag is read once per click and serves as JSON input for several branches and as the
 * numeric id for the structured-index branch. Most branches end with a tip notification, and an
 * unrecognised item key throws IllegalStateException.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.sys.action.Ocr;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.flow.biz.application.CvpFlowUtils;
import kd.ai.gai.core.flow.vision.IeTransformServiceImpl;
import kd.ai.gai.core.flow.vision.TransformService;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoExportChunkDataParam;
import kd.ai.gai.core.repo.entity.FileRepoExportVectorDataParam;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.ai.gai.core.repo.helper.GaiFileRepoDataServiceHelper;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.keyword.KeywordData;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorData;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.operate.chunk.ChunkOutput;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.pdfbox.io.IOUtils;

/**
 * Listens for toolbar item clicks and is also registered as an upload listener on the attachment
 * panel; no upload callback is overridden here, so all behaviour runs through itemClick.
 */
public class GaiPrompMServiceTestPlugin extends AbstractFormPlugin implements ItemClickListener, UploadListener {
    /**
     * Records the cause when copying an attachment fails in the OCR or chunk branch, just before
     * that failure is turned into a KDBizException for the user.
     */
    private static final Log logger = LogFactory.getLog(GaiPrompMServiceTestPlugin.class);

    /**
     * Key of the toolbar control whose item clicks registerListener routes to itemClick.
     */
    private static final String toolbarName = "toolbar";

    /**
     * Item key for the prompt-service test; it is a compile-time constant, which a switch case
     * label requires.
     */
    private static final String bar_test = "bar_test";

    /**
     * Item key for the bill OCR test, which uploads the attached files and runs OCR on them.
     */
    private static final String bar_ocr = "bar_ocr";

    /**
     * Item key for the branch that copies attachments into the file service.
     */
    private static final String bar_chunk = "bar_chunk";

    /**
     * Property key of the prompt reference on the data entity; its primary key is the promptId
     * sent to the prompt service.
     */
    private static final String prompt = "prompt";

    /**
     * Property key of the repository reference; its primary key is used as the repo id in the RAG,
     * files and chunk branches.
     */
    private static final String repo = "repo";

    private static final String user_input = "input";

    private static final String is_stream = "is_stream";

    private static final String out = "out";

    /**
     * Key of the entry collection whose rows supply the prompt variables.
     */
    private static final String var_map = "var_maps";

    /**
     * Column read as the variable name when the variable map is built.
     */
    private static final String var = "var";

    private static final String var_name = "var_name";

    /**
     * Column read as the variable value paired with var.
     */
    private static final String val = "val";

    private static final String cloudid = "cloudid";

    private static final String appid = "appid";

    private static final String service = "service";

    private static final String method = "method";

    /**
     * Item key for the branch that writes repository and document status straight to the database;
     * the key is used as it is spelled.
     */
    private static final String embadding_reload = "embadding_reload";

    /**
     * Must run before any click is handled, because itemClick is only reached through the listener
     * added to the toolbar here.
     */
    @Override
    public void registerListener(EventObject e) {

        Toolbar toolbar = this.getView().getControl(toolbarName);
        toolbar.addItemClickListener(this);

        AttachmentPanel attachmentPanel = this.getView().getControl("att");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // A switch on a String throws NullPointerException when the value is null, so every click
        // has to carry an item key.
        String item = evt.getItemKey();
        // Loaded once for the whole click, but among the branches shown only bar_chunk_service
        // reads it; the other branches load the entity again themselves.
        DynamicObject dataEntity =  this.getModel().getDataEntity(true);
        // Read on every click: bar_structured parses it as the numeric id, and the export branches
        // parse it as a JSON parameter object.
        String repo_ft_in = (String)this.getModel().getValue("repo_in_tag");
        switch (item) {
            // Builds a positional argument array whose shape depends on the chosen
            // GaiPromptService method name, then invokes that method.
            case bar_test: {
                DynamicObject promptTest =  this.getModel().getDataEntity(true);

                // A prompt has to be chosen on the form, because its primary key is passed as
                // promptId to every method below that takes one.
                DynamicObject promptBase = promptTest.getDynamicObject(prompt);
                Object promptId = promptBase.getPkValue();
                String method = promptTest.getString("method");

                DynamicObjectCollection varMaps = promptTest.getDynamicObjectCollection(var_map);

                String input = promptTest.getString("input");

                // Rows are copied in order into a HashMap, so a repeated variable name keeps the
                // last value; rows (x,"A") then (x,"B") give x=B.
                Map<String , String> variableMap = new HashMap<>();
                for (DynamicObject varMap:varMaps){
                    variableMap.put(varMap.getString(var),varMap.getString(val));
                }

                String chatsessionid = promptTest.getString("chatsessionid");

                // Stays an empty array when the method name matches no branch below, so the
                // service is then invoked with no arguments.
                Object []  params = new Object[]{};
                // Callback target for the async methods: cloud and app id come from the form,
                // while the service and method are fixed to GaiPromptCallBackService.notify.
                Map<String, String> callBackInfo = new HashMap<>();
                callBackInfo.put("cloudId", promptTest.getString("cloudid"));
                callBackInfo.put("appId", promptTest.getString("appid"));
                callBackInfo.put("serviceName", "GaiPromptCallBackService");
                callBackInfo.put("methodName", "notify");

                // Only the two async variants that take a stream flag use this value; the other
                // methods ignore it.
                boolean stream = promptTest.getBoolean("is_stream");

                // Arguments are passed by position, so each array's order has to match the
                // parameter order of the named service method.
                if("syncCall".equals(method)){
                    params = new Object[]{promptId,input,variableMap};
                } else if("syncCallUseHistoryMsg".equals(method)){
                    params = new Object[]{chatsessionid,promptId,input,variableMap};
                } else if("syncCallUseDynamicRepo".equals(method)){
                    params = new Object[]{input};
                } else if("asyncCall".equals(method)){
                    params = new Object[]{callBackInfo,stream,promptId,input,variableMap};
                } else if("asyncCallUseHistoryMsg".equals(method)){
                    params = new Object[]{callBackInfo,chatsessionid,stream,promptId,input,variableMap};
                } else if("asyncCallUseDynamicRepo".equals(method)){
                    params = new Object[]{callBackInfo,input};
                } else if("updatePrompt".equals(method)){
                    // updatePrompt takes two JSON strings, with the chat session id reused as
                    // requestId inside the required-parameters object.
                    JSONObject requiredParamsJo = new JSONObject();
                    requiredParamsJo.put("requestId",chatsessionid);

                    String llm_number = promptTest.getString("llm_number");
                    JSONObject bizParamsJo = new JSONObject();
                    // Concatenating with an empty string turns the primary key into text, so a key
                    // of 123 is sent as "123".
                    bizParamsJo.put("promptId",promptId + "");
                    bizParamsJo.put("llmNumber",llm_number);
                    params = new Object[]{requiredParamsJo.toString(),bizParamsJo.toString()};
                }

                // The service result is written to out as JSON; if the call throws, the exception
                // propagates and no success tip is shown.
                Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", method, params);
                this.getModel().setValue("out", SerializationUtils.toJsonString(result));
                this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                break;
            }
            // Invokes a GaiRagService method chosen by name, with arguments taken from the chosen
            // repository or from the raw input text.
            case "bar_test_repo":{
                String repo_method = (String)this.getModel().getValue("repo_method");

                Object [] repo_params = null;

                String repo_in = (String)this.getModel().getValue("repo_in_tag");
                // Methods that work on one repository get its long primary key, queryIndexMethod
                // gets no argument, and every other name gets the repo_in_tag string unchanged.
                switch ( repo_method ) {
                    case "queryRepoInfo":
                    case "queryRepoFilesInfo":
                    case "queryRepoGroupDatasInfo":
                    case "queryDBRepoGroupDatas":
                    case "deleteRepoById": {
                        DynamicObject test =  this.getModel().getDataEntity(true);
                        DynamicObject repoBase = test.getDynamicObject(repo);
                        // Casting an Object to long needs the primary key to be a boxed Long; any
                        // other type throws ClassCastException.
                        long repoId = (long)repoBase.getPkValue();
                        repo_params = new Object[]{repoId};
                        break;
                    }
                    case "queryIndexMethod":
                        break;
                    default: {
                        repo_params = new Object[]{repo_in};
                        break;
                    }

                }
                Object result;
                // A null array selects the no-argument call, which is the queryIndexMethod case.
                if ( repo_params == null ) {
                    result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", repo_method);
                } else {
                    result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", repo_method, repo_params);
                }
                this.getModel().setValue("repo_out", SerializationUtils.toJsonString(result));
                this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                break;
            }
            // Lists the processes (skills) for the app id typed on the form, passing null as the
            // second filter, and prefixes the JSON output with the item key.
            case "bar_search_app":{
                String appid = (String) this.getModel().getValue("appid");
                List<Skill> processListDataByAppid = ProcessService.getProcessListDataByAppid(appid,null);
                this.getModel().setValue("out","bar_search_app: " + SerializationUtils.toJsonString(processListDataByAppid));
                break;
            }
            case "bar_search_collection": {
                String repo_in = (String)this.getModel().getValue("repo_in_tag");
                break;
            }
            // Opens the conversation form inside this page's container instead of in a new window.
            case "bar_show_assistant": {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("gai_gpt_conversation");
                parameter.getOpenStyle().setShowType(ShowType.InContainer); // 在容器内显示
                parameter.getOpenStyle().setTargetKey("flex_assistant"); // 显示到flex_assistant容器里
                this.getView().showForm(parameter);
                break;
            }
            // Every privacy method other than signPrivacyAgreement is called with no arguments and
            // its result is unboxed as a boolean.
            case "bar_privacy": {
                String privacy_method = (String)this.getModel().getValue("privacy_method");
                if ( !privacy_method.equals("signPrivacyAgreement") ) {
                    // Unboxing the returned Object as boolean needs a non-null Boolean; a null
                    // result would throw NullPointerException.
                    boolean agree = (boolean)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", privacy_method);
                    this.getModel().setValue("privacy_out", SerializationUtils.toJsonString(agree));

                    // When agreement is missing, the agreement form opens as a modal dialog, and
                    // the page cache records that it was shown for this view.
                    if( !agree ) {
                        this.getView().getPageCache().put("showAgreement", "true");
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId("gai_privacy_agreement");
                        fsp.getOpenStyle().setShowType(ShowType.Modal);

                        // The agreement type is set only for isUserAgree and isTenantAgree; for
                        // any other check the form opens without an agreementType parameter.
                        if ( "isUserAgree".equals(privacy_method)) {
                            fsp.setCustomParam("agreementType", "userAgreement");
                        } else if ( "isTenantAgree".equals(privacy_method)) {
                            fsp.setCustomParam("agreementType", "tenantAgreement");
                        }

                        this.getView().showForm(fsp);
                    }

                } else {
                    // The sign path sends the agreement type chosen in the combo box and the state
                    // of the sign checkbox, in that order.
                    String agreementType = this.getModel().getDataEntity().getString("cbo_privacy_type");
                    boolean bSign = this.getModel().getDataEntity().getBoolean("cbx_sign");
                    boolean agree = (boolean)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", privacy_method, new Object[] {agreementType, bSign});
                    this.getModel().setValue("privacy_out", SerializationUtils.toJsonString(agree));
                }

                break;
            }
            // Runs a full-text repository operation chosen by name; a name that matches no case
            // does nothing and shows no notification.
            case "bar_fulltext": {
                String repo_fulltext_method = (String)this.getModel().getValue("repo_fulltext_method");
                switch (repo_fulltext_method) {
                    case "bar_fulltext_int":{
                        // Initialising the index catches any Exception and shows its message in a
                        // failure tip, so the click does not end with an error.
                        try {
                            RepoFulltextServiceHelper.getInstance().initRepoIndex();
                            this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                        } catch (Exception e) {
                            this.getView().showTipNotification(ResManager.loadKDString("调用失败：%1$s","GaiPrompMServiceTestPlugin_3","ai-gai-plugin",e.getMessage()));
                        }
                        break;
                    }
                    case "bar_fulltext_del_index":{
                        // Only IOException is caught when deleting the index; runtime exceptions
                        // from the helper still propagate out of the click.
                        try {
                            RepoFulltextServiceHelper.getInstance().delRepoIndex();
                            this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                        } catch (IOException e) {
                            this.getView().showTipNotification(ResManager.loadKDString("调用失败：%1$s","GaiPrompMServiceTestPlugin_3","ai-gai-plugin",e.getMessage()));
                        }
                        break;
                    }

                    // The input text must be a JSON array of RepoFulltextData objects; for example
                    // "[{...},{...}]" gives two records, which are saved in one batch call.
                    case "batch_save":{
                        repo_ft_in = (String)this.getModel().getValue("repo_in_tag");
                        List<RepoFulltextData> ftdata = JSONArray.parseArray(repo_ft_in,RepoFulltextData.class);
                        boolean save = RepoFulltextServiceHelper.getInstance().batchSave(ftdata);
                        // The boolean result goes into repo_out and is also appended to the tip
                        // text after the localised success prefix.
                        this.getModel().setValue("repo_out", save);
                        String msg = ResManager.loadKDString("调用成功:","GaiPrompMServiceTestPlugin_2","ai-gai-plugin",new Object[]{});
                        this.getView().showTipNotification(msg + save);
                        break;
                    }

                    // The input text is parsed as a single RepoQueryParam object, and the matching
                    // records are written to repo_out as JSON.
                    case "qurey":{
                        repo_ft_in = (String)this.getModel().getValue("repo_in_tag");
                        RepoQueryParam repoQueryParam = JSON.parseObject(repo_ft_in,RepoQueryParam.class);
                        List<RepoFulltextData> q = null;
                        try {
                            q = RepoFulltextServiceHelper.getInstance().qurey(repoQueryParam);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        this.getModel().setValue("repo_out", SerializationUtils.toJsonString(q));
                        this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                        break;
                    }
                    // The input text is parsed as a RepoFulltextDeleteParam; the long the helper
                    // returns is written to repo_out as it is.
                    case "delete_by_query":{
                        repo_ft_in = (String)this.getModel().getValue("repo_in_tag");
                        RepoFulltextDeleteParam deleteParam = JSON.parseObject(repo_ft_in,RepoFulltextDeleteParam.class);
                        long l = RepoFulltextServiceHelper.getInstance().deleteByQuery(deleteParam);
                        this.getModel().setValue("repo_out", l);
                        this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                        break;
                    }
                    default:
                        break;
                }


                break;
            }
            // Runs one vector-collection or keyword-index operation, and all of them are named
            // after the same numeric id.
            case "bar_structured": {
                String repo_structured_method = (String)this.getModel().getValue("repo_structured_method");
                // Appending an empty string turns a null input into the text "null", which
                // Long.parseLong rejects with NumberFormatException; an input of "1001" gives
                // 1001.
                long skid = Long.parseLong(repo_ft_in+"");
                // Built once for the batch add and delete cases, while the other cases build an
                // equal schema from the same id.
                VectorCollectionSchema collectionSchema = new VectorCollectionSchema(skid);
                // Formatted once with a single space for the %s placeholder, and then appended
                // after the collection or index name in every tip.
                String msg1 = ResManager.loadKDString("%s调用成功:","GaiPrompMServiceTestPlugin_7","ai-gai-plugin",new Object[]{" "});
                switch(repo_structured_method ) {
                    case "createCollection":{
                        // Creates the vector collection named from the id, with a localised
                        // description and a dimension of 384.
                        VectorCollectionCreateParam createParam = VectorCollectionCreateParam.newBuilder()
                                .withCollectionName(new VectorCollectionSchema(skid))
                                .withDesc(ResManager.loadKDString("测试","GaiPrompMServiceTestPlugin_15173779","ai-gai-plugin",new Object[0])+"")
                                .withDim(384)
                                .build();
                        boolean status = StructuredRepoServiceHelper.getVectorService().createCollection(createParam);
                        this.getModel().setValue("repo_out", status);
                        this.getView().showTipNotification(createParam.getCollectionName() + msg1 + status);
                        break;
                    }
                    case "dropCollection":{
                        VectorCollectionDropParam dropParam = VectorCollectionDropParam.newBuilder()
                                .withCollectionName(new VectorCollectionSchema(skid))
                                .build();
                        boolean dropCollection = StructuredRepoServiceHelper.getVectorService().dropCollection(dropParam);
                        this.getModel().setValue("repo_out", dropCollection);
                        this.getView().showTipNotification(dropParam.getCollectionName() + msg1 + dropCollection);
                        break;
                    }
                    // Embeds one localised word with a single call, then uses that first vector
                    // for all three rows, so they differ only in id, key and label.
                    case "collectionBatchAdd": {
                        // 批量插入
                        List<VectorData> vectorDataList = new ArrayList<>();
                        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(LLM.BAIDU_EMBEDDING_V1, VectorMetricType.COSINE);
                        // getVectorList().get(0) throws IndexOutOfBoundsException when the
                        // embedding returns an empty list.
                        Result4Embedding result4Embedding = embeddingService.embedding(Collections.singletonList(ResManager.loadKDString("指标","GaiPrompMServiceTestPlugin_15173780","ai-gai-plugin",new Object[0])));
                        // Row ids are the base id plus one to three, so base 1000 yields rows
                        // 1001, 1002 and 1003 with keys filedKey1 to filedKey3.
                        vectorDataList.add(new VectorData(skid+1,"filedKey1", ResManager.loadKDString("字段1","GaiPrompMServiceTestPlugin_15173781","ai-gai-plugin",new Object[0]), result4Embedding.getVectorList().get(0)));
                        vectorDataList.add(new VectorData(skid+2, "filedKey2", ResManager.loadKDString("字段2","GaiPrompMServiceTestPlugin_15173782","ai-gai-plugin",new Object[0]), result4Embedding.getVectorList().get(0)));
                        vectorDataList.add(new VectorData(skid+3, "filedKey3", ResManager.loadKDString("字段3","GaiPrompMServiceTestPlugin_15173783","ai-gai-plugin",new Object[0]), result4Embedding.getVectorList().get(0)));

                        VectorDataAddParam addParam = VectorDataAddParam.newBuilder()
                                .withCollectonName(collectionSchema)
                                .withVectorDataList(vectorDataList)
                                .build();
                        boolean addData = StructuredRepoServiceHelper.getVectorService().batchAddData(addParam);
                        this.getModel().setValue("repo_out", addData);
                        this.getView().showTipNotification(addParam.getCollectionName() + msg1 + addData);
                        break;
                    }

                    // Uses the same id and key pairs that collectionBatchAdd writes, so a test run
                    // can delete the rows it inserted.
                    case "collectionBatchDel": {
                        List<VectorDataDelParam.DelData> delDataList = new ArrayList<>();
                        delDataList.add(new VectorDataDelParam.DelData(skid+1,"filedKey1"));
                        delDataList.add(new VectorDataDelParam.DelData(skid+2,"filedKey2"));
                        delDataList.add(new VectorDataDelParam.DelData(skid+3,"filedKey3"));

                        VectorDataDelParam delParam = VectorDataDelParam.newBuilder()
                                .withCollectionName(collectionSchema)
                                .withDelDataList(delDataList)
                                .build();
                        boolean delData = StructuredRepoServiceHelper.getVectorService().batchDelData(delParam);
                        this.getModel().setValue("repo_out", delData);
                        this.getView().showTipNotification(delParam.getCollectionName() + msg1 + delData);
                        break;
                    }

                    // Counts the vectors in the collection named from the id and shows the count
                    // after the collection name.
                    case "bar_repo_count_vector": {
                        VectorDataCountParam vectorDataCountParam = VectorDataCountParam.newBuilder()
                                .withCollectionName(new VectorCollectionSchema(skid))
                                .build();
                        long vectorCount = StructuredRepoServiceHelper.getVectorService().queryCountByCollectionName(vectorDataCountParam);
                        this.getModel().setValue("repo_out", vectorCount);
                        this.getView().showTipNotification(vectorDataCountParam.getCollectionName() + msg1 + vectorCount);
                        break;
                    }
                    // If the keyword service throws IOException, statusK keeps its initial false,
                    // and false is what gets written and shown.
                    case "createKeyword":{
                        KeywordIndexCreateParam createKParam = KeywordIndexCreateParam.newBuilder()
                                .withIndexName(new KeywordIndexSchema(skid))
                                .withDesc(ResManager.loadKDString("测试","GaiPrompMServiceTestPlugin_15173784","ai-gai-plugin",new Object[0]))
                                .build();
                        boolean statusK = false;
                        try {
                            statusK = StructuredRepoServiceHelper.getKeywordService().createIndex(createKParam);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        this.getModel().setValue("repo_out", statusK);
                        this.getView().showTipNotification(createKParam.getIndexName() + msg1 + statusK);
                        break;
                    }
                    // As with creation, an IOException leaves the result false instead of ending
                    // the click with an error.
                    case "dropKeyword":{
                        KeywordIndexDropParam dropParamK = KeywordIndexDropParam.newBuilder()
                                .withIndexName(new KeywordIndexSchema(skid))
                                .build();
                        boolean dropCollectioLK = false;
                        try {
                            dropCollectioLK = StructuredRepoServiceHelper.getKeywordService().delIndex(dropParamK);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        this.getModel().setValue("repo_out", dropCollectioLK);
                        this.getView().showTipNotification(dropParamK.getIndexName() + msg1 + dropCollectioLK);
                        break;
                    }
                    // Mirrors the vector batch add with the same ids skid+1 to skid+3 and keys,
                    // but stores localised text instead of vectors.
                    case "keywordBatchAdd": {
                        List<KeywordData> keywordDataList = new ArrayList<>();
                        keywordDataList.add(new KeywordData(skid+1,"filedKey1", ResManager.loadKDString("字段1","GaiPrompMServiceTestPlugin_15173786","ai-gai-plugin",new Object[0]), ResManager.loadKDString("财务指标1","GaiPrompMServiceTestPlugin_15173785","ai-gai-plugin",new Object[0])));
                        keywordDataList.add(new KeywordData(skid+2, "filedKey2", ResManager.loadKDString("字段2","GaiPrompMServiceTestPlugin_15173788","ai-gai-plugin",new Object[0]), ResManager.loadKDString("财务指标2","GaiPrompMServiceTestPlugin_15173787","ai-gai-plugin",new Object[0])));
                        keywordDataList.add(new KeywordData(skid+3, "filedKey3", ResManager.loadKDString("字段3","GaiPrompMServiceTestPlugin_15173790","ai-gai-plugin",new Object[0]), ResManager.loadKDString("财务指标3","GaiPrompMServiceTestPlugin_15173789","ai-gai-plugin",new Object[0])));
                        KeywordDataAddParam addParamK = KeywordDataAddParam.newBuilder()
                                .withIndexName(new KeywordIndexSchema(skid))
                                .withIndexDatas(keywordDataList)
                                .build();
                        boolean addDataK = StructuredRepoServiceHelper.getKeywordService().batchAddData(addParamK);
                        this.getModel().setValue("repo_out", addDataK);
                        this.getView().showTipNotification(addParamK.getIndexName() + msg1 + addDataK);
                        break;
                    }
                    // Removes the three keyword rows added above; unlike the vector delete, this
                    // call returns a long instead of a boolean.
                    case "keywordBatchDel": {
                        List<KeywordDataDelParam.DelData> delDataListK = new ArrayList<>();
                        delDataListK.add(new KeywordDataDelParam.DelData(skid+1,"filedKey1"));
                        delDataListK.add(new KeywordDataDelParam.DelData(skid+2,"filedKey2"));
                        delDataListK.add(new KeywordDataDelParam.DelData(skid+3,"filedKey3"));
                        KeywordDataDelParam delParamK = KeywordDataDelParam.newBuilder()
                                .withIndexName(new KeywordIndexSchema(skid))
                                .withIndexDelDatas(delDataListK)
                                .build();
                        long delDataK = StructuredRepoServiceHelper.getKeywordService().batchDelData(delParamK);
                        this.getModel().setValue("repo_out", delDataK);
                        this.getView().showTipNotification(delParamK.getIndexName() + msg1 + delDataK);
                        break;
                    }
                    // Counts the documents in the keyword index named from the id.
                    case "bar_repo_count_keyword": {
                        KeywordDataCountParam keywordDataCountParam = KeywordDataCountParam.newBuilder()
                                .withIndexName(new KeywordIndexSchema(skid))
                                .build();
                        long countByIndexName = StructuredRepoServiceHelper.getKeywordService().queryCountByIndexName(keywordDataCountParam);
                        this.getModel().setValue("repo_out", countByIndexName);
                        this.getView().showTipNotification(keywordDataCountParam.getIndexName() + msg1 + countByIndexName);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Finds the repository whose number equals repo_number, then writes the chosen status
            // values straight into the aidb tables with parameterised SQL.
            case embadding_reload: {
                Object repoNumber = this.getModel().getValue("repo_number");
                // queryOne fetches only the id column, and the next line reads the primary key
                // from it.
                DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "id", new QFilter[]{new QFilter("number", "=", repoNumber)});
                // 获取库id
                long repoId = repo.getLong("id");

                // 更新 向量库的状态 对应的更新id
                Object repoStatus = this.getModel().getValue("repo_status");
                Object repoDocStatus = this.getModel().getValue("repo_doc_status");
                // The status values are passed as the raw form values, and each update is keyed by
                // fid.
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",new Object[]{repoStatus,repoId});
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fid=?",new Object[]{repoDocStatus,repoId});
                break;
            }
            // Converts a CVP information-extraction result with the chosen template; the business
            // JSON is optional, and empty text passes null.
            case "bar_checkcvpie": {
                String cvpIeResultStr = (String) this.getModel().getValue("result_tag");
                String bizjsonobjStr = (String) this.getModel().getValue("bizjsonobj_tag");
                String templateNumberStr = (String) this.getModel().getValue("templatenumber");
                TransformService impl = new IeTransformServiceImpl();
                JSONObject jsonObject = null;
                if(StringUtils.isNotEmpty(bizjsonobjStr)) jsonObject = JSON.parseObject(bizjsonobjStr);
                Map<String, Object> transform = impl.transform(cvpIeResultStr, jsonObject, templateNumberStr);
                // A null transform result shows an error notification, and cvpieoutput keeps its
                // previous value.
                if (transform != null) {
                    getModel().setValue("cvpieoutput", JSON.toJSONString(transform));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("结果为空。。。","GaiPrompMServiceTestPlugin_15173777","ai-gai-plugin",new Object[0]));
                }
                break;
            }
            // Parses a tree-node JSON object and an extraction map, then fills the tree from the
            // map.
            case "bar_checkFillData": {
                String treeNodeStr = (String) this.getModel().getValue("treenodestr_tag");
                String extractMapStr = (String) this.getModel().getValue("extractmap_tag");
                JSONObject jObj = JSON.parseObject(treeNodeStr);
                Map map = JSON.parseObject(extractMapStr, Map.class);
                // The output is serialized from jObj after this call, so what it shows depends on
                // fillData changing the object passed to it.
                CvpFlowUtils.fillData(jObj, map);
                if (jObj != null) {
                    getModel().setValue("cvpieoutput", JSON.toJSONString(jObj));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("结构为空。","GaiPrompMServiceTestPlugin_15173778","ai-gai-plugin",new Object[0]));
                }
                break;
            }
            // Uploads each attachment to the image file service, runs the bill_ocr action on the
            // stored file, then deletes that file.
            case bar_ocr: {

                // Holds a single file_path entry, so with several attachments each pass of the
                // loop overwrites it and OCR sees the last uploaded file.
                Map<String , String> fileInfo = new HashMap<>(1);

                AttachmentPanel panel = (AttachmentPanel) this.getControl("att");
                List<Map<String, Object>> files = panel.getAttachmentData();

                FileService imageFileService = FileServiceFactory.getImageFileService();
                TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();

                for (Map<String, Object> f:files){
                    String tmpUrl = (String) f.get("url");
                    String fileName = (String) f.get("name");
                    // try-with-resources closes the temporary-file stream whether the upload
                    // succeeds or fails.
                    try (InputStream fileIn = downLoad.getInputStream(tmpUrl)) {
                        // The storage path is built from the tenant, the account, the
                        // gai_repo_info entity name and the original file name.
                        String imagePath = FileNameUtils.getBillImageFileName(
                                RequestContext.get().getTenantId(),
                                RequestContext.get().getAccountId(),
                                "gai_repo_info",
                                fileName);

                        // The whole file is read into memory, so the FileItem gets a fresh
                        // in-memory stream that does not depend on the temporary stream.
                        byte[] fileBytes = IOUtils.toByteArray(fileIn);
                        FileItem fileItem = new FileItem(fileName,
                                imagePath, new ByteArrayInputStream(fileBytes));

                        String filePath = imageFileService.upload(fileItem);

                        fileInfo.put("file_path",filePath);

                    }catch (Exception e) {
                        logger.error("上传过程处理失败", e);
                        throw new KDBizException(ResManager.loadKDString("上传处理失败，请联系管理员处理。","GaiPrompMServiceTestPlugin_15173791","ai-gai-plugin",new Object[0]));
                    }

                }
                // Runs after the loop finishes, with the map built above as the action input, and
                // the returned map is written to out with a bill_ocr prefix.
                Map<String, String> billOcr = new Ocr().invokeAction("bill_ocr", fileInfo);
                String file_path = fileInfo.get("file_path");

                // Deletes the uploaded image once recognition has returned, using the same path
                // given to OCR.
                imageFileService.delete(file_path);
                getModel().setValue("out", "bill_ocr: " + SerializationUtils.toJsonString(billOcr));
                this.getView().showTipNotification(ResManager.loadKDString("单据识别-调用成功","GaiPrompMServiceTestPlugin_0","ai-gai-plugin",new Object[0]));
                break;
            }
            // Collects the ids of every text chunk that belongs to the chosen repository, then
            // resolves the files those chunks came from.
            case "bar_files": {
                DynamicObject test =  this.getModel().getDataEntity(true);

                DynamicObject repoBase = test.getDynamicObject(repo);
                long repoId = (long)repoBase.getPkValue();

                // The query reads only the id column of gai_text_chunk, filtered on repoid.
                DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)});

                // Sized to the row count, so no resizing happens while the ids are copied.
                List<Long> ids = new ArrayList<>(dids.size());
                for (DynamicObject did : dids) {
                    long id = did.getLong("id");
                    ids.add(id);
                }
                List<RepoFileVO> filesByChunkIds = RepoService.getFilesByChunkIds(ids);
                getModel().setValue("out", SerializationUtils.toJsonString(filesByChunkIds));
                break;
            }
            // Loads the full chunk objects for all chunk ids of the chosen repository, using the
            // entity loaded at the start of the click.
            case "bar_chunk_service": {
                DynamicObject repoBase = dataEntity.getDynamicObject(repo);
                long repoId = (long)repoBase.getPkValue();

                DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)});

                List<Long> ids = new ArrayList<>(dids.size());
                for (DynamicObject did : dids) {
                    long id = did.getLong("id");
                    ids.add(id);
                }
                List<Chunk> chunkList = ChunkService.getByList(ids);

                getModel().setValue("out", SerializationUtils.toJsonString(chunkList));
                break;
            }
            // Copies every attachment from temporary storage into the file service under app gai
            // and entity gai_repo_info.
            case bar_chunk: {
                {
                    DynamicObject test =  this.getModel().getDataEntity(true);

                    DynamicObject repoBase = test.getDynamicObject(repo);
                    long repoId = (long)repoBase.getPkValue();

                    AttachmentPanel panel = (AttachmentPanel) this.getControl("att");
                    List<Map<String, Object>> files = panel.getAttachmentData();

                    List<ChunkOutput> chunkOutputs = new ArrayList<>(10);
                    long count = 0;

                    // Checked before any ids are allocated, so a missing attachment list stops the
                    // click with a business exception.
                    if (files == null) {
                        throw new KDBizException(ResManager.loadKDString("附件为null，请联系管理员处理。","GaiPrompMServiceTestPlugin_15173792","ai-gai-plugin",new Object[0]));
                    }

                    // Allocates one new long id per attachment up front, so file i is saved under
                    // pkIds[i].
                    long[] pkIds = ORM.create().genLongIds("gai_repo_info",files.size());

                    for (int i=0; i < files.size(); i+=1){
                        try {
                            Map<String, Object> f = files.get(i);

                            String tmpUrl = (String) f.get("url");
                            String fileName = (String) f.get("name");
                            String attFileType = (String) f.get("type");

                            long pkId = pkIds[i];

                            AttachmentServiceHelper.saveTempToFileService(tmpUrl, "gai", "gai_repo_info", pkId, fileName);

                        } catch (Exception e) {
                            logger.error("上传过程处理失败", e);
                            throw new KDBizException(ResManager.loadKDString("上传处理失败，请联系管理员处理。","GaiPrompMServiceTestPlugin_15173793","ai-gai-plugin",new Object[0]));
                        }
                    }
                    getModel().setValue("out", SerializationUtils.toJsonString(chunkOutputs));
                    this.getView().showSuccessNotification(ResManager.loadKDString("分块运行成功。","GaiPrompMServiceTestPlugin_5","ai-gai-plugin",new Object[0]));
                }
                break;
            }
            // Loads the URL typed into iframeurl into the iframe control.
            case "bar_iframe":{
                IFrame iFrame = (IFrame)this.getControl("iframeap");
                iFrame.setSrc((String) this.getModel().getValue("iframeurl"));
                break;
            }
            // Expects repo_out to hold the JSON written by bar_repo_export_vector, so an export
            // has to run before this import.
            case "bar_repo_import_vector":{
                String repo_out = (String)this.getModel().getValue("repo_out");
                // The anonymous TypeReference keeps the generic type, so fastjson parses data as
                // FileRepoVectorExportData rather than as a plain JSONObject.
                QueryDataResult<FileRepoVectorExportData> importVectorDatas = JSONObject.parseObject(repo_out, new TypeReference<QueryDataResult<FileRepoVectorExportData>>(){});
                FileRepoVectorExportData vectorData = importVectorDatas.getData();
                boolean importVectorData = GaiFileRepoDataServiceHelper.importVectorData(vectorData);
                // Overwrites repo_out with the boolean result, so a second import without a new
                // export would parse the text "true".
                getModel().setValue("repo_out", importVectorData);
                this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                break;
            }
            // Parses repo_in_tag as the export parameter, then writes the result with
            // JSON.toJSONString in the form that bar_repo_import_chunk reads back.
            case "bar_repo_export_chunk":{
                FileRepoExportChunkDataParam exportChunkDataParam = JsonUtil.fromJson(repo_ft_in, FileRepoExportChunkDataParam.class);
                QueryDataResult<List<FileRepoChunkExportData>> exportChunkData = GaiFileRepoDataServiceHelper.queryExportChunkData(exportChunkDataParam);
                getModel().setValue("repo_out", JSON.toJSONString(exportChunkData));
                this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                break;
            }
            // Same flow as the chunk export, but for vector data; its output is the input that
            // bar_repo_import_vector expects.
            case "bar_repo_export_vector":{
                FileRepoExportVectorDataParam exportVectorDataParam = JsonUtil.fromJson(repo_ft_in, FileRepoExportVectorDataParam.class);
                QueryDataResult<FileRepoVectorExportData> exportVectorData = GaiFileRepoDataServiceHelper.queryExportVectorData(exportVectorDataParam);
                getModel().setValue("repo_out", JSON.toJSONString(exportVectorData));
                this.getView().showTipNotification(ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]));
                break;
            }
            // Reads the chunk export left in repo_out by bar_repo_export_chunk, imports its data
            // list, and then replaces repo_out with the boolean result.
            case "bar_repo_import_chunk":{
                String repo_out = (String)this.getModel().getValue("repo_out");
                QueryDataResult<List<FileRepoChunkExportData>> importChunlDatas = JSONObject.parseObject(repo_out, new TypeReference<QueryDataResult<List<FileRepoChunkExportData>>>(){});
                List<FileRepoChunkExportData> chunlDatasData = importChunlDatas.getData();
                boolean importChunkData = GaiFileRepoDataServiceHelper.importChunkData(chunlDatasData);
                getModel().setValue("repo_out", importChunkData);
                String message = ResManager.loadKDString("调用成功","GaiPrompMServiceTestPlugin_6","ai-gai-plugin",new Object[0]);
                this.getView().showTipNotification(message);
                break;
            }
            // Any item key without a branch, including toolbar items added later without a case
            // here, ends the click with IllegalStateException.
            default:
                throw new IllegalStateException("Unexpected value: " + item);
        }
    }

}
