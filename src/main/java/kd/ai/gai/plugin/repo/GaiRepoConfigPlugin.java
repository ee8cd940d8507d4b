/*
 * Backs a settings form for one gai_repo_config record (keyed by number REPO_CONFIG) that holds
 * the reranker choice and the latest Milvus and Elasticsearch connectivity test results. When data
 * is created or bound, the reranker combo is rebuilt with a leading unused item. On bind, the
 * read-only Milvus and ES texts are also built from tenant and server configuration through
 * createDbConfig, and the combo value is restored from the stored row. Custom Donothing operations
 * save the reranker, run a health check on one store and persist its log, user and time, or open a
 * modal showing that stored log. Each save path loads the row by number first and creates it
 * through newDataRow when absent, so the record is made lazily on first use.
 */
package kd.ai.gai.plugin.repo;

import com.google.common.collect.Lists;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.param.R;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.enuz.repo.MilvusErrorCode;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/***
 * gai模型仓库配置插件
 */

public class GaiRepoConfigPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final Log LOGGER = LogFactory.getLog(GaiRepoConfigPlugin.class);

    /*模型仓库数据信息*/
    private static final String name = "repo_config";
    /**
     * The key that every load, query and save here filters on. Together with name it is written
     * into a new row and onto the form, so the plugin only ever addresses a single config row.
     */
    private static final String number = "REPO_CONFIG";

    /*模型仓库数据表*/
    private static final String TABLE_INFO = "gai_repo_config";

    /*日志显示动态表单*/
    private static final String showform_dblog = "gai_repo_show_dblog";

    /*测试用户customParam*/
    private static final String show_testuser = "show_testuser";

    /*测试时间customParam*/
    private static final String show_testtime = "show_testtime";

    /*日志customParam*/
    private static final String show_log = "show_log";

    /*自定义操作--保存*/
    private static final String op_customsave = "customsave";

    /*自定义操作--检查milvus连通状态*/
    private static final String op_milvuscheck = "milvuscheck";

    /*自定义操作--检查es连通状态*/
    private static final String op_escheck = "escheck";

    /*自定义操作--通过动态表单显示milvus日志*/
    private static final String op_showMilvusLog = "show_milvuslog";

    /*自定义操作--通过动态表单显示es日志*/
    private static final String op_showEsLog = "show_eslog";

    /*重排序模型下拉选框*/
    private static final String combolist_reranker = "reranker";

    /*重排序下拉选项：不启用*/
    private static final String combovalue_unused = "unused";

    /*milvus配置文本*/
    private static final String largetext_milvus = "milvus_config";

    /*es配置文本*/
    private static final String largetext_es = "es_config";

    /**
     * Fills the reranker combo's items for a new form. afterBindData calls the same builder again
     * and then sets the combo value.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        initRerankerCombo();
    }

    /**
     * Acts only when the operation source is a Donothing, so these custom keys carry no standard
     * save logic of their own. An operation key that matches no case passes through the switch
     * with no effect.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source =  args.getSource();
        if(source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operate = donothing.getOperateKey();
            switch (operate) {
                //自定义保存
                case op_customsave:
                    // Loads the stored row instead of saving the form model, so only reranker,
                    // modifier and modifytime change. The test logs written by earlier checks stay
                    // as they are.
                    DynamicObject dObj = BusinessDataServiceHelper.loadSingle(TABLE_INFO, new QFilter[]{new QFilter("number", "=", number)});
                    if (dObj == null) {
                        //如果未存储过数据
                        dObj = newDataRow();
                    }
                    //获取下拉选框的值
                    dObj.set(combolist_reranker, getModel().getValue(combolist_reranker));
                    dObj.set("modifier", RequestContext.get().getCurrUserId());
                    dObj.set("modifytime", new Timestamp(System.currentTimeMillis()));
                    // update writes to an existing row. A row just returned by newDataRow was
                    // already saved there, so the update has a target.
                    SaveServiceHelper.update(new DynamicObject[]{dObj});
                    //去掉保存提醒
                    getModel().setDataChanged(false);
                    // With the changed flag cleared and the cache refreshed, the form does not ask
                    // to save a reranker edit that was already persisted through the separate row.
                    getModel().updateCache();
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功", "GaiRepoConfigPlugin_6", "ai-gai-plugin"));
                    break;
                //检查milvus服务是否可用
                case op_milvuscheck:
                    dObj = BusinessDataServiceHelper.loadSingle(TABLE_INFO, new QFilter[]{new QFilter("number", "=", number)});
                    if (dObj == null) {
                        //如果未存储过数据
                        dObj = newDataRow();
                    }
                    // User and time are captured before the health check runs, so the stored test
                    // time marks when the check began, not when it ended.
                    String username = RequestContext.get().getUserName();
                    Timestamp testtime = new Timestamp(System.currentTimeMillis());
                    LOGGER.info("开始检查milvus服务状态");
                    boolean milvusStatus = false;
                    String testlog = "";
                    MilvusServiceClient client = MilvusClientFactory.getClient();
                    R<CheckHealthResponse> response = client.checkHealth();
                    // There are three outcomes. The success code means healthy. A null response
                    // stores the generic exception text. Any other status is mapped through
                    // MilvusErrorCode, and its value, translation and the response message fill
                    // the %1$s, %2$s and %3$s slots.
                    if (response != null && response.getStatus() == R.Status.Success.getCode()){
                        testlog = ResManager.loadKDString("Mlivus状态正常。", "GaiRepoConfigPlugin_15173854", "ai-gai-plugin")+"";
                        milvusStatus = true;
                    } else {
                        if (response == null) {
                            testlog = ResManager.loadKDString("Milvus checkHealth发生异常。", "GaiRepoConfigPlugin_15173855", "ai-gai-plugin")+"";
                        } else {
                            int errorcode = response.getStatus();
                            MilvusErrorCode milvusErrorCode = MilvusErrorCode.forNumber(errorcode);
                            testlog = ResManager.loadKDString("Mlivus发生异常，状态码：%1$s，%2$s。%3$s", "GaiRepoConfigPlugin_15176006", "ai-gai-plugin", milvusErrorCode.getValue(), milvusErrorCode.getTranslation(), response.getMessage());
                        }
                    }

                    // The log, user and time are saved whether or not the check passed, so
                    // show_milvuslog always shows the latest attempt.
                    dObj.set("milvuslog", testlog);
                    dObj.set("milvus_testuser", username);
                    dObj.set("milvus_testtime", testtime);
                    SaveServiceHelper.save(new DynamicObject[]{dObj});
                    // The notification follows milvusStatus, which is true only on the success
                    // branch above.
                    if (milvusStatus) {
                        String message = ResManager.loadKDString("检查完成，Mlivus状态正常", "GaiRepoConfigPlugin_0", "ai-gai-plugin");
                        getView().showSuccessNotification(message);
                    } else {
                        String message = ResManager.loadKDString("检查完成，Mlivus状态异常", "GaiRepoConfigPlugin_1", "ai-gai-plugin");
                        getView().showErrorNotification(message);
                    }
                    break;
                //检查es服务是否可用
                case op_escheck:
                    // Same lazy load-or-create as the other two cases, so the ES result lands on
                    // the same single row.
                    dObj = BusinessDataServiceHelper.loadSingle(TABLE_INFO, new QFilter[]{new QFilter("number", "=", number)});
                    if (dObj == null) {
                        //如果未存储过数据
                        dObj = newDataRow();
                    }
                    username = RequestContext.get().getUserName();
                    testtime = new Timestamp(System.currentTimeMillis());
                    LOGGER.info("开始检查ES服务状态");
                    boolean esStatus = false;
                    testlog = "";
                    try {
                        // A false result from checkAlive is reported as a missing index. An
                        // IOException puts its message into %1$s. In both cases esStatus stays
                        // false.
                        boolean esIsAlive = RepoFulltextServiceHelper.getInstance().checkAlive();
                        if (esIsAlive){
                            testlog = ResManager.loadKDString("ElasticSearch状态正常。", "GaiRepoConfigPlugin_15173857", "ai-gai-plugin")+"";
                            esStatus = true;
                        } else {
                            testlog = ResManager.loadKDString("ElasticSearch索引不存在。", "GaiRepoConfigPlugin_15173858", "ai-gai-plugin")+"";
                        }
                    } catch (IOException e) {
                        testlog = ResManager.loadKDString("ElasticSearch发生异常。%1$s", "GaiRepoConfigPlugin_15176005","ai-gai-plugin",e.getMessage());
                    } finally {
                        // Because this runs in finally, the result is saved and a notification
                        // shown on every path. If any other exception escapes, this save still
                        // runs with the empty testlog set above before the exception propagates.
                        dObj.set("eslog", testlog);
                        dObj.set("es_testuser", username);
                        dObj.set("es_testtime", testtime);
                        SaveServiceHelper.save(new DynamicObject[]{dObj});
                        if (esStatus) {
                            String message = ResManager.loadKDString("检查完成，ElasticSearch状态正常", "GaiRepoConfigPlugin_2", "ai-gai-plugin");
                            getView().showSuccessNotification(message);
                        } else {
                            String message = ResManager.loadKDString("检查完成，ElasticSearch状态异常", "GaiRepoConfigPlugin_3", "ai-gai-plugin");
                            getView().showErrorNotification(message);
                        }
                    }


                    break;
                //调用打开动态表单
                case op_showMilvusLog:
                    // The tag strings must match the milvus_ and es_ field prefixes, because
                    // showDBLog builds field names from them.
                    showDBLog("milvus");
                    break;
                case op_showEsLog:
                    showDBLog("es");
                    break;
            }
        }
    }

    /**
     * Runs on every bind. It rebuilds the combo, stamps the fixed name and number, renders both
     * configuration texts and restores the saved reranker. It then marks the model unchanged so
     * these programmatic sets do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initRerankerCombo();
        getModel().setValue("name", name);
        getModel().setValue("number", number);

        //读取kd.config关于Milvus的配置
        LOGGER.info("开始获取milvus配置");
        // Properties are read per tenant. A failure only raises an error notification and leaves
        // the empty defaults, so the Milvus text is still built with whatever was read before the
        // failure.
        String tenantId = RequestContext.get().getTenantId();
        String milvusHost = "";
        String milvusUser = "";
        String milvusPort = "";
        try {
            milvusHost = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
            // The user is never read from configuration. A masked placeholder is always shown
            // instead.
            milvusUser = "********";
            // 19530 is the fallback when the tenant has no milvus.port. The Integer is turned into
            // text for display.
            milvusPort = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530).toString();
        } catch (Exception exp) {
            String message = ResManager.loadKDString("无法读取milvus配置:", "GaiRepoConfigPlugin_4", "ai-gai-plugin");
            getView().showErrorNotification(message+exp.getMessage());
        }
        // Keys and values are parallel lists, where the i-th key labels the i-th value. Both must
        // keep the same order: user, port, host.
        ArrayList<String> milvusKeys = Lists.newArrayList(
                ResManager.loadKDString("集群编码_milvus.user", "GaiRepoConfigPlugin_15173862", "ai-gai-plugin"),
                ResManager.loadKDString("集群编码_milvus.port", "GaiRepoConfigPlugin_15173861", "ai-gai-plugin"),
                ResManager.loadKDString("集群编码_milvus.host", "GaiRepoConfigPlugin_15173860", "ai-gai-plugin")
                );
        ArrayList<String> milvusValues = Lists.newArrayList(
                milvusUser,
                milvusPort,
                milvusHost
        );

        //读取kd.config关于ES的配置
        LOGGER.info("开始获取ES配置");
        Map<String, String> configMap = null;
        try {
            // ES settings come from the gaisearch server config. On failure configMap stays null,
            // and every ES value below, the user placeholder included, stays empty.
            configMap = ESClientFactory.getServerConfig("gaisearch");
        } catch (Exception exp) {
            String message = ResManager.loadKDString("无法读取ES配置:", "GaiRepoConfigPlugin_5", "ai-gai-plugin");
            getView().showErrorNotification(message+exp.getMessage());
        }
        String host = "";
        String userName = "";
        String index = "";
        String enable = "";
        String clustername = "";
        String totalfields = "";
        String shardsNumber = "";
        String replicasNumber = "";
        if (configMap != null) {
            userName = "********";
            // A key absent from the map yields null, which createDbConfig renders as an empty
            // value.
            host = configMap.get("host");
            index = configMap.get("index");
            enable = configMap.get("enable");
            clustername = configMap.get("clustername");
            totalfields = configMap.get("totalfields");
            shardsNumber = configMap.get("shardsnumber");
            replicasNumber = configMap.get("replicasnumber");
        }
        // These labels are literal, not localized, and their order matches esValues. shardsNumber
        // and replicasNumber differ in case from the map keys shardsnumber and replicasnumber read
        // above.
        ArrayList<String> esKeys = Lists.newArrayList(
                "host",
                "index",
                "enable",
                "clustername",
                "totalfields",
                "shardsNumber",
                "replicasNumber",
                "userName"
        );
        ArrayList<String> esValues = Lists.newArrayList(
                host,
                index,
                enable,
                clustername,
                totalfields,
                shardsNumber,
                replicasNumber,
                userName
        );
        getModel().setValue(largetext_milvus,
                createDbConfig(milvusKeys, milvusValues));
        getModel().setValue(largetext_es, createDbConfig(esKeys, esValues));

        //设置下拉框值
        DynamicObject dObj = QueryServiceHelper.queryOne(TABLE_INFO, combolist_reranker, new QFilter[]{new QFilter("number", "=", number)});
        // queryOne reads only the reranker column. With no row saved yet, the combo shows unused,
        // the same default that newDataRow stores.
        if (dObj == null) {
            getModel().setValue(combolist_reranker, combovalue_unused);
        } else {
            String serviceNum = dObj.getString(combolist_reranker);
            getModel().setValue(combolist_reranker, serviceNum);
        }
        //去掉保存提醒
        getModel().setDataChanged(false);
        getModel().updateCache();
    }

    private void initRerankerCombo()
    {
        // The control is looked up as reranker, the same key as combolist_reranker, and must be a
        // ComboEdit for the cast to succeed.
        ComboEdit rerankerlist = (ComboEdit) getView().getControl("reranker");
        List<ComboItem> rerankComboItem = GaiFieldTypeInitUtils.createRerankComboItem();
        ComboItem comboItem_unused = new ComboItem();
        comboItem_unused.setCaption(new LocaleString(ResManager.loadKDString("不启用","GaiRepoConfigPlugin_15173863","ai-gai-plugin")));
        comboItem_unused.setValue(combovalue_unused);
        // Inserting at index 0 lists the unused option first. The list returned by
        // createRerankComboItem must therefore accept add at an index.
        rerankComboItem.add(0,comboItem_unused);
        rerankerlist.setComboItems(rerankComboItem);
    }

    /*
     * 将键值对拼凑成字符串
     */
    private String createDbConfig(List<String> keys, List<String> values) {
        // Each pair is trimmed and written as key:value followed by a newline, in list order.
        StringBuilder stringBuilder = new StringBuilder();
        int keyslen = keys.size();
        int valuelen = values.size();
        if(keyslen !=  valuelen){
            LOGGER.error(ResManager.loadKDString("数据库配置键值数量不匹配", "GaiRepoConfigPlugin_auto_1", "ai-gai-plugin"));
        }
        // A length mismatch is only logged, and the loop then pads the shorter list. A missing or
        // null key becomes unknownKey, and a missing or null value becomes empty. For example,
        // keys [a, b] with values [1] give "a:1\nb:\n".
        int len = Math.max(keys.size(), values.size());
        for(int i = 0 ;i < len;i++){
            String tmpkey = i < keyslen && keys.get(i) != null?keys.get(i).trim():"unknownKey";
            String tmpvalue = i < valuelen && values.get(i) != null?values.get(i).trim():"";
            stringBuilder.append(tmpkey).append(":").append(tmpvalue).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Builds and immediately saves the single row. It uses a generated id that also serves as
     * masterid, status A, enable 1, the current user as creator and modifier, one shared timestamp
     * for both times, and reranker set to unused. Callers then set their own fields and save or
     * update again.
     */
    private DynamicObject newDataRow(){
        long id = DB.genLongId(TABLE_INFO);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long currUserId = RequestContext.get().getCurrUserId();

        final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TABLE_INFO);
        dynamicObject.set("id", id);
        dynamicObject.set("name", name);
        dynamicObject.set("number", number);
        dynamicObject.set("status", "A");
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("modifier", currUserId);
        dynamicObject.set("enable", 1);
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifytime", now);
        dynamicObject.set("masterid", id);
        dynamicObject.set( "reranker", combovalue_unused);
        // Saving here gives the later update in customsave a stored row to write to.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    /**
     * 显示日志
     * @param dbTag 参数可选值：es、milvus
     */
    private void showDBLog(String dbTag){

        DynamicObject dynamicObject = null;
        // A tag other than milvus or es leaves dynamicObject null, which leads to the placeholder
        // branch below.
        if (dbTag.equals("milvus")) {
            dynamicObject = QueryServiceHelper.queryOne(TABLE_INFO, "milvus_testtime, milvus_testuser, milvuslog", new QFilter[]{new QFilter("number", "=", number)});
        } else if (dbTag.equals("es")) {
            dynamicObject = QueryServiceHelper.queryOne(TABLE_INFO, "es_testtime, es_testuser, eslog", new QFilter[]{new QFilter("number", "=", number)});
        }
        // Field names are derived from the tag. For example, milvus gives milvus_testuser,
        // milvus_testtime and milvuslog, the same columns queried above.
        String testuser = dbTag+"_testuser";
        String testtime = dbTag+"_testtime";
        String dblog = dbTag+"log";

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(showform_dblog);
        // The log form opens as a modal dialog and reads its content only from the three custom
        // parameters set below.
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        if (dynamicObject == null) {
            // With no stored row the modal still opens, showing empty user and time and the
            // no-test-log text in place of a log.
            parameter.setCustomParam(show_testuser, "");
            parameter.setCustomParam(show_testtime, "");
            parameter.setCustomParam(show_log, ResManager.loadKDString("暂无测试日志", "GaiRepoConfigPlugin_15173864", "ai-gai-plugin"));
        } else {
            // The log form reads texts: a time or user is passed as its text, a missing one as "".
            parameter.setCustomParam(show_testuser, Objects.toString(dynamicObject.get(testuser), ""));
            parameter.setCustomParam(show_testtime, Objects.toString(dynamicObject.get(testtime), ""));
            // The log value is passed as it was stored, without the text conversion applied to
            // user and time.
            parameter.setCustomParam(show_log, dynamicObject.get(dblog));
        }
        this.getView().showForm(parameter);
    }

}
