/*
 * Backs a test form whose toolbar buttons each exercise one AI backend path: a synchronous LLM
 * call, an embedding call, an embedding-plus-Milvus similarity search, the remote sidebar init
 * service, looking up and dropping a Milvus collection, and opening an embedded form.
 * registerListener must run first so that itemClick receives the toolbar keys. itemClick reads its
 * inputs from the form model, builds a text result, writes it to the result field and also shows
 * it as a notification. The model dropdown is filled after data binding from a shared utility.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.DropCollectionParam;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 测试快捷入口
 */
public class GaiTestPlugin extends AbstractFormPlugin {
    /**
     * Keys of the toolbar, buttons and model fields this plugin reads and writes; the button
     * constants double as the switch labels in itemClick.
     */
    private static final String toolbarName = "toolbar";
    private final static String bt_llm = "bt_llm";
    private final static String button_embedding = "button_embedding";
    private final static String button_embedding_search = "button_embedding_search";
    private final static String button_sync_micro = "button_sync_micro";
    private final static String embedding_input = "embedding_input";
    private final static String gaiconfig = "textgaiconfig";
    private final static String rootpageid = "rootpageid";
    private final static String bigIntRepoId = "bigint_repoid";

    private final static String text_system = "system";
    private final static String userinput = "userinput";
    private final static String embedding_search_input = "embedding_search_input";
    private final static String textResult = "text_result";

    /**
     * Inserted into the LLM result message so the output shows which test entry produced it.
     */
    private final static String version = "2023.10.16";

    @Override
    public void registerListener(EventObject e) {
        // Without this listener itemClick never fires, so none of the buttons do anything.
        Toolbar toolbar = this.getView().getControl(toolbarName);
        toolbar.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取模型枚举
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem(null, null);
        ComboEdit languageModel = this.getView().getControl("language_model");
        languageModel.setComboItems(comboItems);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Default text for the keys that never assign a result (the collection lookup, "click" and
        // any unmatched key), so those still write and notify just the localized prefix.
        String result = ResManager.loadKDString("结果：", "GaiTestPlugin_15173796", "ai-gai-plugin");
        result += "";
        switch (evt.getItemKey()) {
            case bt_llm:
                String input = (String) this.getModel().getValue(userinput);
                String system = (String) this.getModel().getValue(text_system);
                String llmString = (String) this.getModel().getDataEntity().get("language_model");
                // The dropdown stores the model as a string, which is parsed back into the LLM
                // enum before it is set on the prompt.
                LLM llm = LLM.parse(llmString);
                Prompt prompt = new Prompt();
                prompt.setLlm(llm);
                prompt.setLlmStyle(LlmStyle.BALANCE);
                // The system field becomes the prompt text and the style is fixed at BALANCE,
                // while the user input is passed to the call separately.
                prompt.setPrompt(system);
                Result2User result2User = LlmService.syncGpt(prompt,
                        null, null, input, 0);
                result = ResManager.loadKDString("%1$s模型同步调用结果：%2$s", "GaiTestPlugin_15176141", "ai-gai-plugin", new Object[]{version, result2User.getContent()});
                break;
            case button_embedding:
                String embeddingInput = (String) this.getModel().getValue(embedding_input);
                long start = System.currentTimeMillis();
                // Embeds the single input with the ada-002 model under the L2 metric; the message
                // shows the elapsed milliseconds followed by the first (only) vector as JSON.
                Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2).embedding(Collections.singletonList(embeddingInput));
                result = ResManager.loadKDString("embedding接口耗时:%1$s%2$s", "GaiTestPlugin_15176142", "ai-gai-plugin", new Object[]{System.currentTimeMillis() - start, JSON.toJSONString(result4Embedding.getVectorList().get(0))});
                break;
            // 相似搜索
            case button_embedding_search:
                String embedding_search_inputString = (String) this.getModel().getValue(embedding_search_input);
                // Concatenating with an empty string turns the field value into text for parsing,
                // and 0 counts as not entered, so it is rejected before any remote call is made.
                Long repoId = Long.parseLong(this.getModel().getValue(bigIntRepoId)+"");
                if (repoId.equals(0L)) {
                    throw new KDBizException(ResManager.loadKDString("repoId必须输入。", "GaiTestPlugin_15173800", "ai-gai-plugin"));
                }
                // Two timestamps split the cost: l to l2 is the embedding call and l2 to now is
                // the Milvus search, e.g. 120 and 30 ms when those are the durations.
                long l = System.currentTimeMillis();
                Result4Embedding result4Embedding2 = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2).embedding(Collections.singletonList(embedding_search_inputString));
                long l2 = System.currentTimeMillis();
                // Searches with the same model and metric pair that produced the vector, limited
                // to the one repository id, and returns matching chunk ids.
                List<Long> chunkIdList = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2).searchIds(result4Embedding2.getVectorList().get(0), Collections.singletonList(repoId));
                result = ResManager.loadKDString("embedding接口耗时%1$s milvus搜索耗时：%2$s%3$s", "GaiTestPlugin_15176143", "ai-gai-plugin", new Object[]{l2 - l, System.currentTimeMillis() - l2, JSON.toJSONString(chunkIdList)});
                break;

            case button_sync_micro:
                String gaiConfigJson = (String) this.getModel().getValue(gaiconfig);
                String rootPageId = (String) this.getModel().getValue(rootpageid);
                // Calls the GaiService sideBarInit business service with the root page id and the
                // config JSON taken verbatim from the form; the result is just the two inputs
                // joined.
                DispatchServiceHelper.invokeBizService(
                        "ai",
                        "gai",
                        "GaiService",
                        "sideBarInit",
                        new Object[]{
                                rootPageId,
                                gaiConfigJson
                        });

                result = rootPageId + gaiConfigJson;
                break;

            case "bt_search_collection_name":
                // Uses the same model and metric pair as the search, so the name shown is the
                // collection that search queries, and it can then be dropped by the next button.
                String collectionName = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.L2).getCollectionName();
                this.getModel().setValue("collection_name", collectionName);
                break;

            case "bt_del_collection_name":
                String collection_name = (String) this.getModel().getValue("collection_name");
                DropCollectionParam dropCollectionParam = DropCollectionParam.newBuilder()
                        .withCollectionName(collection_name)
                        .build();
                // Drops whatever collection name is in the field, whether looked up or typed.
                // Status and message are both shown, so the actual outcome is read from them; a
                // success carries its message in the data (R.getMessage reads only a failure's).
                R<RpcStatus> rs = MilvusClientFactory.getClient().dropCollection(dropCollectionParam);
                String message = rs.getException() == null ? rs.getData().getMsg() : rs.getMessage();
                result = ResManager.loadKDString("%1$s删除成功:%2$s%3$s", "GaiTestPlugin_15176140", "ai-gai-plugin", new Object[]{collection_name, rs.getStatus(), message});
                break;

            case "click":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setFormId("gpt_gai_form_embedded");
                // Opens the embedded form non-modally in view status.
                showParameter.getOpenStyle().setShowType(ShowType.NonModal);
                JSONArray position = new JSONArray();
                // Position goes over as the JSON text "[550,500]" and selectedControls as "[]".
                position.add(550);
                position.add(500);
                showParameter.setCustomParam("position", JSON.toJSONString(position));
                showParameter.setCustomParam("selectedControls", JSON.toJSONString(new JSONArray()));
                this.getView().showForm(showParameter);
                break;
        }
        // Runs for every key, so each button leaves its output both in the result field and in the
        // notification.
        this.getModel().setValue(textResult, result);

        this.getView().showSuccessNotification(ResManager.loadKDString("结果：%1$s", "GaiTestPlugin_15173803", "ai-gai-plugin", new Object[]{result}));
    }
}
