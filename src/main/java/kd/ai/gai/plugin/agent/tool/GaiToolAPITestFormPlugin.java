/*
 * Runs a test call against one operation of an API tool from a dialog form. After data binding,
 * the operation, config, components, headers and tool type passed in by the caller are stored in
 * the page cache. The operation's parameters fill the parameter grid, and a sample body is
 * generated from its OpenAPI schema for each declared content type and cached under a per-type
 * key. Changing the content-type selector only swaps the visible body editor and reloads that
 * cached sample. The test button assembles parameters, body and headers, calls the service that
 * matches the tool type, and shows the result. It also caches the operation id and error code,
 * which OK, cancel and closing all hand back to the parent view.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.ai.gai.core.agent.tool.util.FastJsonUtil;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolExecutionRequest;
import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.service.tool.handler.RestfulApiToolHandler;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * OpenAPI工具测试Controller
 */
public class GaiToolAPITestFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(GaiToolAPITestFormPlugin.class);

    /**
     * Every value shared between events (input config strings, request-body flag, generated
     * samples, last test result) is read and written through this cache. It is created in
     * initialize, flushed in destory and released in pageRelease.
     */
    private ToolPageCache cache;

    /**
     * Handled in click, where both buttons return the cached test result to the parent and close
     * the view.
     */
    public final static String BTN_CANCEL = "btncancel";
    public final static String BTN_OK = "btnok";
    /**
     * Item key on the "toolbarap" toolbar, so it reaches itemClick rather than click.
     */
    public static final String BTN_TEST = "bartest";
    /**
     * Grid entity for operation parameters; its fields are named by suffix, so rows use
     * "entryentity_key" and "entryentity_value".
     */
    private static final String PARAMETERS_ENTITY = "entryentity";
    /**
     * Grid entity shared by the form-urlencoded and multipart bodies; rows use the "_key",
     * "_value" and "_type" suffixes on this name.
     */
    private static final String URLENCODED_ENTITY = "urlentryentity";
    /**
     * Cache keys for the raw strings received as custom parameters in afterBindData; callApi and
     * the schema resolvers read them back.
     */
    public static final String API_CONFIG_CACHE = "_api_config_test_cache";
    public static final String API_CONFIG_TOOL_TYPE_CACHE = "_api_config_tool_type_cache";
    public static final String API_CONFIG_PARAM_CACHE = "_api_config_param_test_cache";
    public static final String API_CONFIG_COMPONENTS_CACHE = "_api_config_components_test_cache";
    public static final String API_CONFIG_HEADERS_CACHE = "_api_config_headers_test_cache";

    public static final String CONTROL_RESULT_CODE_EDIT = "codeeditap";


    /**
     * CodeEdit whose text is the JSON or XML body; both content types share this one editor.
     */
    public static final String CONTROL_REQUEST_BODY = "request_body";
    /**
     * Container shown for JSON and XML bodies and hidden for form-style bodies.
     */
    public static final String CONTROL_REQUEST_BODY_CONTENT = "requestbody_content";
    public static final String CONTROL_REQUEST_BODY_TITLE = "requestbody_title";
    public static final String CONTROL_REQUEST_BODY_TYPE = "content_type_ap";
    /**
     * Container of the form-style parameter grid, shown only for form-urlencoded and multipart
     * bodies.
     */
    public static final String CONTROL_REQUEST_BODY_URL_ENCODED = "requestbody_urlencoded";



    /**
     * Holds the last test result as JSON with operationId and errCode; written by callApi and
     * returned to the parent on close.
     */
    public static final String API_TEST_CACHE = "_api_test_cache_pre";
    /**
     * Combo field whose value is the selected content type; callApi refuses to run a body request
     * while it is empty.
     */
    public static final String CONTROL_CONTENT_TYPE_SELECTOR = "content_type_selector";
    /**
     * Stores "1" when the operation declares a request body with content and "0" when it declares
     * none; callApi builds a body only for "1".
     */
    public static final String IS_HAS_REQUEST_BODY_CACHE = "_is_request_body_cache_";

    /**
     * Prefix of per-content-type sample keys: the full key is this prefix followed by the content
     * type string. Form types store a JSON array of name/dataType pairs, while JSON and XML store
     * the ready body text.
     */
    public static final String API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE = "_api_content_type_pre_";

    /**
     * Returns null until initialize has run, so event handlers rely on the framework calling
     * initialize first.
     */
    public ToolPageCache getCache(){
        return this.cache;
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // Created only once per plugin instance and keyed by the view's page id, so the cache is
        // tied to this page.
        if(this.cache == null){
            this.cache = new ToolPageCache(this.getView().getPageId());
        }
    }

    /**
     * 销毁
     */
    @Override
    public void destory() {
        super.destory();
        if(this.cache!=null){
            // Flushes pending cache writes when the plugin is destroyed.
            this.cache.saveChanges();
        }
    }

    /**
     * 关闭
     *
     * @param e
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if(this.cache!=null){
            // Frees the page cache when the page itself is released.
            this.cache.release();
        }
    }

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL, BTN_TEST);
        // The test button sits in a toolbar, so it needs an item-click listener in addition to the
        // plain click listeners.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the test item triggers work; other toolbar items fall through and do nothing.
        switch (key){
            case BTN_TEST:
                callApi();
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the content-type selector is handled; changes to any other field are ignored.
        if(StringUtils.equalsIgnoreCase(name,CONTROL_CONTENT_TYPE_SELECTOR)){
            handlerContentTypeSelectorChange(e);
        }
    }

    /**
     * Uses only the first entry of the change set, taking its new value as the content type string
     * to switch to.
     */
    private void handlerContentTypeSelectorChange(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        if(changeData[0]!=null){
            String contentType = (String)changeData[0].getNewValue();
            // Both form-style types share the key/value grid. It is cleared and refilled from that
            // type's cached name/dataType list, so rows from the previous type, and any values
            // typed into them, are discarded.
            if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType()) ||
                    StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())
            ){
                getView().setVisible(true, CONTROL_REQUEST_BODY_URL_ENCODED,CONTROL_REQUEST_BODY_TITLE);
                getView().setVisible(false, CONTROL_REQUEST_BODY_CONTENT);
                // The list was cached by handlerBodyURLEncodedParam; addParameters adds no rows
                // when it is null or empty.
                JSONArray params = getCache().getAsArray(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,contentType));
                getModel().deleteEntryData(URLENCODED_ENTITY);
                addParameters(params,URLENCODED_ENTITY);
            }else if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())){
                getView().setVisible(false, CONTROL_REQUEST_BODY_URL_ENCODED);
                getView().setVisible(true, CONTROL_REQUEST_BODY_CONTENT,CONTROL_REQUEST_BODY_TITLE);
                // Loads the JSON sample cached by handlerApplicationJSON into the shared body
                // editor, replacing any text already typed there.
                String jsonStr = getCache().get(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,ToolConstant.ContentType.APPLICATION_JSON.getType()));
                CodeEdit body = (CodeEdit)getControl(CONTROL_REQUEST_BODY);
                body.setText(jsonStr);
            }else if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())){
                getView().setVisible(false, CONTROL_REQUEST_BODY_URL_ENCODED);
                getView().setVisible(true, CONTROL_REQUEST_BODY_CONTENT,CONTROL_REQUEST_BODY_TITLE);
                // Same as the JSON branch but with the XML sample. Content types other than the
                // four handled here leave the view unchanged.
                String xmlStr = getCache().get(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,ToolConstant.ContentType.APPLICATION_XML.getType()));
                CodeEdit body = (CodeEdit)getControl(CONTROL_REQUEST_BODY);
                body.setText(xmlStr);
            }
        }
    }

    /**
     * 数据加载结束
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // 获取系统传递参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller passes all inputs as string custom parameters: the operation object, tool
        // config, components, a headers array and the tool type.
        String operationParam = (String)formShowParameter.getCustomParam("operation");
        String config = (String)formShowParameter.getCustomParam("config");
        logger.info("API Test Config:{}",config);
        String components = (String)formShowParameter.getCustomParam("components");
        String headersJson = (String)formShowParameter.getCustomParam("headers");
        String toolType = (String)formShowParameter.getCustomParam("toolType");
        // 设置工具类型到缓存里
        getCache().put(API_CONFIG_TOOL_TYPE_CACHE,toolType);
        getCache().put(API_CONFIG_CACHE,config);
        getCache().put(API_CONFIG_PARAM_CACHE,operationParam);
        getCache().put(API_CONFIG_COMPONENTS_CACHE,components);
        getCache().put(API_CONFIG_HEADERS_CACHE,headersJson);
        // Clearing first keeps a repeated bind from adding the operation's parameters twice.
        getModel().deleteEntryData(PARAMETERS_ENTITY);
        // All body editors start hidden; they appear only once a content type is selected in the
        // selector.
        getView().setVisible(false,
                CONTROL_REQUEST_BODY_CONTENT,
                CONTROL_REQUEST_BODY_URL_ENCODED,
                CONTROL_REQUEST_BODY_TITLE
        );
        // When no operation is passed, the grid stays empty and the request-body flag is never
        // written.
        if(!StringUtils.isEmpty(operationParam)) {
            JSONObject operation = JSONObject.parseObject(operationParam);
            JSONArray parameters = operation.getJSONArray("parameters");
            // Every entry of the operation's "parameters" array becomes a row with an empty value,
            // whatever location it declares.
            addQueryParameters(parameters, PARAMETERS_ENTITY);
            JSONObject requestBody = operation.getJSONObject("requestBody");
            try {
                // A request body counts only if it has a "content" map; one without it is handled
                // like no body at all.
                if(requestBody!=null && requestBody.containsKey("content")){
                    // 有请求体
                    getCache().put(IS_HAS_REQUEST_BODY_CACHE,"1");
                    getView().setVisible(true, CONTROL_REQUEST_BODY_TYPE);
                    JSONObject content = requestBody.getJSONObject("content");
                    if(content!=null && !content.isEmpty()){
                        List<String> contentTypes = new ArrayList<>(content.keySet());
                        // The selector offers exactly the declared content types, using each type
                        // string as both caption and value.
                        setContentTypeSelectValues(contentTypes);
                        // Samples for all declared types are generated up front, so switching the
                        // selector later only reads the cache. Declared types outside the four
                        // handled here appear in the selector but get no sample.
                        for (String contentType : contentTypes) {
                            JSONObject mediaType = content.getJSONObject(contentType);
                            if(mediaType==null){
                                continue;
                            }
                            if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())){
                                // 表示当前是application/json的请求体
                                handlerApplicationJSON(mediaType);
                            }else if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())){
                                // 表示当前是application/x-www-form-urlencoded的请求体
                                handlerBodyURLEncodedParam(contentType,mediaType);
                            }else if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())){
                                // 表示当前是multipart/form-data的请求体
                                handlerBodyURLEncodedParam(contentType,mediaType);
                            }else if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())){
                                // 表示当前是application/xml的请求体
                                handlerApplicationXML(mediaType);
                            }
                        }
                    }
                }else{
                    getCache().put(IS_HAS_REQUEST_BODY_CACHE,"0");
                    getView().setVisible(false, CONTROL_REQUEST_BODY_URL_ENCODED,CONTROL_REQUEST_BODY_CONTENT,CONTROL_REQUEST_BODY_TITLE,CONTROL_REQUEST_BODY_TYPE);
                }
            }catch (Exception ex){
                logger.error(ResManager.loadKDString("解析","GaiToolAPITestFormPlugin_13885608","ai-gai-plugin")+"requestBody" + ResManager.loadKDString("发生错误，错误信息：","GaiToolAPITestFormPlugin_13885607","ai-gai-plugin")+"{}",ex.getMessage());
            }
        }
    }

    private void setContentTypeSelectValues(List<String> contentTypes){
        ComboEdit select = (ComboEdit)getControl(CONTROL_CONTENT_TYPE_SELECTOR);
        List<ComboItem> items = new ArrayList<>(contentTypes.size());
        for (int i = 0; i < contentTypes.size(); i++) {
            String contentType = contentTypes.get(i);
            ComboItem ci = new ComboItem();
            ci.setCaption(new LocaleString(contentType));
            ci.setValue(contentType);
            items.add(ci);
        }
        select.setComboItems(items);
    }

    /**
     * Adds one grid row per entry of a name/dataType array and fills key, value and type. The
     * value starts at 0 when the dataType is Integer or Long and at "" otherwise. For example,
     * [{"name":"age","dataType":"Integer"},{"name":"tags","dataType":"JSONArray"}] gives rows
     * age/0/Integer and tags/""/JSONArray.
     */
    private void addParameters(JSONArray parameters,String entityName){
        DynamicObjectCollection billEntityCollection = getModel().getEntryEntity(entityName);
        DynamicObjectType dynamicObjectType = getModel().getEntryEntity(entityName).getDynamicObjectType();
        if(parameters!=null && !parameters.isEmpty()){
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject parameter = parameters.getJSONObject(i);
                String name = parameter.getString("name");
                String dataType = parameter.getString("dataType");
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set(String.format("%s_key",entityName),name);
                if(StringUtils.equalsIgnoreCase(dataType,"Integer") ||
                        StringUtils.equalsIgnoreCase(dataType,"Long")){
                    dynamicObject.set(String.format("%s_value",entityName),0);
                }else{
                    dynamicObject.set(String.format("%s_value",entityName),"");
                }
                dynamicObject.set(String.format("%s_type",entityName),dataType);
                billEntityCollection.add(dynamicObject);
            }
        }
        // Pushes the edited collection back into the model's entry cache and refreshes the grid so
        // the new rows are displayed.
        getModel().updateEntryCache(billEntityCollection);
        getView().updateView(entityName);
    }

    /**
     * Like addParameters but sets only key and an empty value, with no type column, for the
     * operation parameter grid.
     */
    private void addQueryParameters(JSONArray parameters,String entityName){
        DynamicObjectCollection billEntityCollection = getModel().getEntryEntity(entityName);
        DynamicObjectType dynamicObjectType = getModel().getEntryEntity(entityName).getDynamicObjectType();
        if(parameters!=null && !parameters.isEmpty()){
            for (int i = 0; i < parameters.size(); i++) {
                JSONObject parameter = parameters.getJSONObject(i);
                String name = parameter.getString("name");
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set(String.format("%s_key",entityName),name);
                dynamicObject.set(String.format("%s_value",entityName),"");
                billEntityCollection.add(dynamicObject);
            }
        }
        getModel().updateEntryCache(billEntityCollection);
        getView().updateView(entityName);
    }

    // 处理application/x-www-form-urlencoded的请求体参数（multipart/form-data）
    private void handlerBodyURLEncodedParam(String contentType,JSONObject mediaType){
        // Generates the sample with the JSON content type, so no XML settings are collected. Only
        // its top-level properties become grid rows, and each nested object or array becomes a
        // single row typed JSONObject or JSONArray.
        JSONObject schema = mediaType.getJSONObject("schema");
        if(schema!=null) {
            String ref = schema.getString("$ref");
            if (!StringUtils.isEmpty(ref)) {
                // 根据$ref值到对应的components中解析schema
                String schemaName = parseSchemaName("#/components/schemas/", ref);
                // 根据schemaName生成JSON数据
                JSON data = getSchemaJSONBySchemaName(schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
                JSONArray params = handlerProps(data);
                // Cached as a JSON array under the prefix plus this content type, which is the key
                // the selector handler reads.
                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,contentType), params.toJSONString());
            } else {
                // 根据properties生成JSON数据
                JSON data = getSchemaJSON(schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
                JSONArray params = handlerProps(data);
                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,contentType), params.toJSONString());
            }
        }
    }

    // 解析JSON参数并按照Name/Value形式的数组返回
    private JSONArray handlerProps(JSON json){
        JSONArray params = new JSONArray();
        if(json!=null){
            if(json instanceof JSONObject){
                JSONObject item = (JSONObject) json;
                handlerParameters(params, item);
            }else if(json instanceof JSONArray){
                JSONArray array = (JSONArray)json;
                if(array!=null && !array.isEmpty()){
                    JSONObject item = array.getJSONObject(0);
                    handlerParameters(params, item);
                }
            }
        }
        return params;
    }

    /**
     * dataType is the simple class name of the sample value, taken after the last dot. For
     * example, a value 0 gives "Integer", "" gives "String", and a nested sample object gives
     * "JSONObject". A null value yields an entry with no dataType.
     */
    private void handlerParameters(JSONArray params, JSONObject item) {
        for (String propName : item.keySet()) {
            JSONObject data = new JSONObject();
            Object value = item.get(propName);
            data.put("name", propName);
            if (value != null) {
                String typeName = value.getClass().getName();
                int length = typeName.lastIndexOf(".");
                String type = typeName.substring(length + 1);
                data.put("dataType", type);
            }
            params.add(data);
        }
    }

    // 处理application/xml的请求体参数
    private void handlerApplicationXML(JSONObject mediaType){
        JSONObject schema = mediaType.getJSONObject("schema");
        if(schema!=null){
            // firstly, determine if there is a $ref in the schema
            String ref = schema.getString("$ref");
            if(!StringUtils.isEmpty(ref)){
                // 根据$ref值到对应的components中解析schema
                String schemaName = parseSchemaName("#/components/schemas/",ref);
                // 根据schemaName生成JSON数据
                JSONObject xmlConfig = new JSONObject();
                // xmlConfig is filled while the sample is generated (array node names and wrapped
                // flags), so it must be complete before jsonToXmlStr uses it.
                JSON data = getSchemaJSONBySchemaName(schemaName, ToolConstant.ContentType.APPLICATION_XML.getType(),xmlConfig);
                String xmlName = parseRefXMLNode(ref);
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                if(!StringUtils.isEmpty(xmlName)){
                    sb.append(String.format("<%s>",xmlName));
                }
                FastJsonUtil.jsonToXmlStr(schemaName,data,sb,Boolean.TRUE,xmlConfig);
                if(!StringUtils.isEmpty(xmlName)){
                    sb.append(String.format("</%s>",xmlName));
                }
                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,ToolConstant.ContentType.APPLICATION_XML.getType()), sb.toString());
            }else{
                // 根据properties生成JSON数据
                String xmlName = getSchemaXMLName(schema);
                JSONObject xmlConfig = new JSONObject();
                JSON data = getSchemaJSON(xmlName,schema, ToolConstant.ContentType.APPLICATION_XML.getType(),xmlConfig);
                StringBuffer sb = new StringBuffer();
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                if(!StringUtils.isEmpty(xmlName)){
                    sb.append(String.format("<%s>",xmlName));
                }
                FastJsonUtil.jsonToXmlStr(xmlName,data,sb,Boolean.TRUE,xmlConfig);
                if(!StringUtils.isEmpty(xmlName)){
                    sb.append(String.format("</%s>",xmlName));
                }
                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,ToolConstant.ContentType.APPLICATION_XML.getType()), sb.toString());
            }
        }
    }

    // 处理application/json的请求体参数
    private void handlerApplicationJSON(JSONObject mediaType){
        // Uses the schema's own "example" object when there is one. Otherwise it generates a
        // sample from a referenced component schema or from inline properties. Each sample is
        // stored pretty-printed with null values written out.
        JSONObject schema = mediaType.getJSONObject("schema");
        if(schema!=null){
            // firstly, determine if there is a example in the schema
            JSONObject example = schema.getJSONObject("example");
            if(example!=null){
                // 生成初始JSON数据
                String jsonStr = JSONObject.toJSONString(example, SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue,SerializerFeature.WriteDateUseDateFormat,SerializerFeature.WriteNullListAsEmpty);
                getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,ToolConstant.ContentType.APPLICATION_JSON.getType()), jsonStr);
            }else {
                // 如果不存在示例字段则解析schema节点
                String ref = schema.getString("$ref"); // 判断是否存在$ref
                if (!StringUtils.isEmpty(ref)) {
                    // 根据$ref值到对应的components中解析schema
                    String schemaName = parseSchemaName("#/components/schemas/", ref);
                    // 根据schemaName生成JSON数据
                    JSON data = getSchemaJSONBySchemaName(schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
                    String jsonStr = JSONObject.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty);
                    getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE, ToolConstant.ContentType.APPLICATION_JSON.getType()), jsonStr);
                }else{
                    // 根据properties生成JSON数据
                    JSON data = getSchemaJSON(schema,ToolConstant.ContentType.APPLICATION_JSON.getType());
                    String jsonStr = JSONObject.toJSONString(data, SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue,SerializerFeature.WriteDateUseDateFormat,SerializerFeature.WriteNullListAsEmpty);
                    getCache().put(String.format("%s%s", API_REQUEST_BODY_CONTENT_TYPE_PARAMS_PRE_CACHE,ToolConstant.ContentType.APPLICATION_JSON.getType()), jsonStr);
                }
            }
        }
    }

    /**
     * Parses the components JSON into a map from schema name to schema object. The string is
     * parsed again on every call. Empty input, or input without a "schemas" object, gives an empty
     * map.
     */
    private Map<String,JSONObject> parseSchema(String componentsJson){
        Map<String,JSONObject> schemaMap = new HashMap<>();
        if(StringUtils.isEmpty(componentsJson)){
            return new HashMap<>();
        }
        JSONObject components = JSONObject.parseObject(componentsJson);
        if(components!=null && !components.isEmpty()){
                JSONObject schemas = components.getJSONObject("schemas");
                if(schemas!=null && !schemas.isEmpty()) {
                    for (String schemaName : schemas.keySet()) {
                        schemaMap.put(schemaName, schemas.getJSONObject(schemaName));
                    }
                }
        }
        return schemaMap;
    }

    /**
     * Passes a fresh xmlConfig, so any XML settings found while generating are discarded; the JSON
     * and form callers use this.
     */
    private JSON getSchemaJSONBySchemaName(String schemaName,String type){
        return getSchemaJSONBySchemaName(schemaName,type,new JSONObject());
    }

    private JSON getSchemaJSON(JSONObject schema,String type){
        return getSchemaJSON(null,schema,type,new JSONObject());
    }

    /**
     * Finds the named schema in the cached components and generates a sample for it. Only schemas
     * typed "object" or "array" produce data; a missing name, another type or no type at all
     * returns null.
     */
    private JSON getSchemaJSONBySchemaName(String schemaName,String type,JSONObject xmlConfig){
        JSON data = null;
        String components = getCache().get(API_CONFIG_COMPONENTS_CACHE);
        Map<String, JSONObject> schemaMap = parseSchema(components);
        if(schemaMap!=null && !schemaMap.isEmpty()){
            JSONObject schema = schemaMap.get(schemaName);
            if(schema!=null){
                // 找到指定的schema数据
                String schemaType = schema.getString("type");
                if(StringUtils.equalsIgnoreCase(schemaType,"object")){
                    JSONObject props = schema.getJSONObject("properties");
                    data = handlerProperties(props, type,xmlConfig);
                }else if(StringUtils.equalsIgnoreCase(schemaType,"array")){
                    data = handlerItems(schemaName,schema, type,xmlConfig);
                }
            }
        }
        return data;
    }

    /**
     * Same as the by-name variant but for an inline schema. propName is the key under which array
     * XML settings are stored.
     */
    private JSON getSchemaJSON(String propName,JSONObject schema,String type,JSONObject xmlConfig){
        JSON data = null;
        String schemaType = schema.getString("type");
        if(StringUtils.equalsIgnoreCase(schemaType,"object")){
            JSONObject props = schema.getJSONObject("properties");
            data = handlerProperties(props, type,xmlConfig);
        }else if(StringUtils.equalsIgnoreCase(schemaType,"array")){
            data = handlerItems(propName,schema, type,xmlConfig);
        }
        return data;
    }

    /**
     * For XML only, this works out the element name of the array items and whether the array is
     * wrapped, and records them in xmlConfig under the property name. It then generates the
     * one-item sample array.
     */
    private JSONArray handlerItems(String propName,JSONObject schema,String contentType,JSONObject xmlConfig){
        String xmlNodeName = "";
        boolean wrapped = Boolean.FALSE;
        if(StringUtils.equalsIgnoreCase(contentType,ToolConstant.ContentType.APPLICATION_XML.getType())){
            if(schema.containsKey("xml")){
                JSONObject xml = schema.getJSONObject("xml");
                if(xml!=null){
                    if(xml.containsKey("wrapped")){
                        wrapped = xml.getBoolean("wrapped");
                    }
                    // For a wrapped array, the item name comes from the items' own xml.name or,
                    // failing that, from the xml.name of the schema the items reference.
                    if(wrapped) {
                        // 表示需要归集
                        JSONObject itemsObj = schema.getJSONObject("items");
                        if (itemsObj.containsKey("xml")) {
                            JSONObject xmlObj = itemsObj.getJSONObject("xml");
                            if (xmlObj != null) {
                                if (xmlObj.containsKey("name")) {
                                    xmlNodeName = xmlObj.getString("name");
                                }
                            }
                        } else if (itemsObj.containsKey("$ref")) {
                            // 解析引用的组件节点点名称
                            xmlNodeName = parseRefXMLNode(itemsObj.getString("$ref"));
                        }
                    }
                }
            }else{
                // 可能存在引用
                JSONObject items = schema.getJSONObject("items");
                if(items!=null) {
                    if (items.containsKey("$ref")) {
                        // 解析引用的组件节点点名称
                        xmlNodeName = parseRefXMLNode(items.getString("$ref"));
                    }
                }
            }
            // Settings are keyed only by property name, so two arrays with the same name anywhere
            // in the tree share one entry and the last one written wins. For example, "tags"
            // wrapped with items named "tag" is stored as
            // {"tags":{"_$XML_NODE_NAME$_":"tag","_$XML_WRAPPED$_":true}}.
            if(!StringUtils.isEmpty(propName)) {
                JSONObject config = new JSONObject();
                config.put("_$XML_NODE_NAME$_",xmlNodeName);
                config.put("_$XML_WRAPPED$_",wrapped);
                xmlConfig.put(propName, config);
            }
        }
        return parseItems(propName,schema,contentType,xmlConfig);
    }

    /**
     * Returns a one-element array holding a sample item: a referenced schema's sample, a generated
     * object, a nested array, 0 for integer or number, false for boolean, or "" for string.
     * Expects the schema to carry an "items" object. An item type not listed here yields an empty
     * array.
     */
    private JSONArray parseItems(String propName,JSONObject schema,String contentType,JSONObject xmlConfig){
        JSONObject items = schema.getJSONObject("items");
        JSONArray data = new JSONArray();
        if(items.containsKey("$ref")){
            // 引用节点
            String ref = items.getString("$ref");
            String schemaName = parseSchemaName("#/components/schemas/",ref);
            JSON json = getSchemaJSONBySchemaName(schemaName,contentType,xmlConfig);
            data.add(json);
        }else {
            // 简单类型
            String itemType = items.getString("type");
            if(StringUtils.equalsIgnoreCase(itemType,"object")){
                JSONObject itemProps = items.getJSONObject("properties");
                JSONObject item = handlerProperties(itemProps, contentType,xmlConfig);
                data.add(item);
            }else if("array".equalsIgnoreCase(itemType)){
                // 嵌套数组
                // A nested array is recursed under the same property name, so its XML settings
                // replace those of the outer array in xmlConfig.
                JSONArray array = handlerItems(propName,items,contentType,xmlConfig);
                data.add(array);
            }else if("integer".equalsIgnoreCase(itemType)){
                data.add(0);
            }else if("number".equalsIgnoreCase(itemType)){
                data.add(0);
            }else if("boolean".equalsIgnoreCase(itemType)){
                data.add(Boolean.FALSE);
            }else if("string".equalsIgnoreCase(itemType)){
                data.add("");
            }
        }
        return data;
    }

    /**
     * Uses a fresh xmlConfig. Inline nested objects call this overload, so XML settings of arrays
     * inside them are not added to the caller's config.
     */
    private JSONObject handlerProperties(JSONObject props,String contentType){
        return handlerProperties(props,contentType,new JSONObject());
    }

    /**
     * Maps each property to a default value: string to "", integer, number or float to 0, and
     * boolean to false. Objects and arrays are generated recursively. For example,
     * {"id":{"type":"integer"},"name":{"type":"string"}} becomes {"id":0,"name":""}.
     */
    private JSONObject handlerProperties(JSONObject props,String contentType,JSONObject xmlConfig){
        JSONObject data = new JSONObject();
        if(props!=null && !props.isEmpty()){
            // 表示不为空
            for (String propName : props.keySet()) {
                JSONObject prop = props.getJSONObject(propName);
                String type = prop.getString("type");
                if("string".equalsIgnoreCase(type)){
                    data.put(propName,"");
                }else if("integer".equalsIgnoreCase(type)){
                    data.put(propName,0);
                }else if("number".equalsIgnoreCase(type) || "float".equalsIgnoreCase(type)){
                    data.put(propName,0);
                }else if("boolean".equalsIgnoreCase(type)){
                    data.put(propName,Boolean.FALSE);
                }else if("object".equalsIgnoreCase(type)){
                    JSONObject subProps = prop.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(subProps, contentType);
                    data.put(propName,subPropsData);
                }else if("array".equalsIgnoreCase(type)){
                    JSONArray array = handlerItems(propName,prop,contentType,xmlConfig);
                    data.put(propName,array);
                }else if(prop.containsKey("$ref")){
                    String ref = prop.getString("$ref");
                    JSONObject schema = getRefSchema(ref);
                    JSONObject subProps = schema.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(subProps, contentType,xmlConfig);
                    data.put(propName,subPropsData);
                }
            }
        }
        return data;
    }

    /**
     * Strips the prefix by its length alone, without checking that it matches;
     * "#/components/schemas/Pet" gives "Pet".
     */
    private String parseSchemaName(String pre, String ref){
        return ref.substring(pre.length());
    }

    /**
     * Returns the xml.name of the referenced component schema. It returns "" when the schema or
     * its xml block is missing, and may return null when the xml block has no name; callers test
     * both with isEmpty.
     */
    private String parseRefXMLNode(String ref){
        String nodeName = "";
        String schemaName = parseSchemaName("#/components/schemas/",ref);
        String components = getCache().get(API_CONFIG_COMPONENTS_CACHE);
        Map<String, JSONObject> schemaMap = parseSchema(components);
        if(schemaMap!=null && !schemaMap.isEmpty()){
            JSONObject schema = schemaMap.get(schemaName);
            if(schema!=null){
                if(schema.containsKey("xml")) {
                    nodeName = schema.getJSONObject("xml").getString("name");
                }
            }
        }
        return nodeName;
    }

    /**
     * Returns an empty object when no component schemas exist at all, and null when schemas exist
     * but none has this name.
     */
    private JSONObject getRefSchema(String ref){
        String schemaName = parseSchemaName("#/components/schemas/",ref);
        String components = getCache().get(API_CONFIG_COMPONENTS_CACHE);
        Map<String, JSONObject> schemaMap = parseSchema(components);
        if(schemaMap!=null && !schemaMap.isEmpty()){
            JSONObject schema = schemaMap.get(schemaName);
            return schema;
        }
        return new JSONObject();
    }

    private String getSchemaXMLName(JSONObject schema){
        String name = "";
        if(schema!=null){
            if(schema.containsKey("xml")) {
                name = schema.getJSONObject("xml").getString("name");
            }
        }
        return name;
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctl = (Control)e.getSource();
        String key = ctl.getKey();
        // OK matches its key exactly and cancel matches case-insensitively. Either one returns the
        // last cached test result, which may be absent if no test ran, and closes the view.
        if(StringUtils.equals(key,BTN_OK) || StringUtils.equalsIgnoreCase(key,BTN_CANCEL)){
            JSONObject data = getCache().getAsObject(API_TEST_CACHE);
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Also returns the cached result here, so closing the view in any other way still reports
        // the last test; closing through OK or cancel therefore returns it twice.
        JSONObject data = getCache().getAsObject(API_TEST_CACHE);
        this.getView().returnDataToParent(data);
    }

    /**
     * Builds the tool call from the cached operation and the current form state, runs it, shows
     * the pretty-printed result, and caches operationId and errCode for the parent.
     */
    private void callApi(){
        String config = getCache().get(API_CONFIG_CACHE);
        String operationParam = getCache().get(API_CONFIG_PARAM_CACHE);
        JSONObject operation = JSONObject.parseObject(operationParam);
        String operationId = operation.getString("operationId");
        JSONObject toolParams = new JSONObject();
        String flag = getCache().get(IS_HAS_REQUEST_BODY_CACHE);
        // A body is attached only when afterBindData found one. The selected content type is
        // required for it; without one the user gets a tip and nothing is called.
        if(StringUtils.equalsIgnoreCase(flag,"1")) {
            JSONObject body = new JSONObject();
            logger.info("Handler Http RequestBody ...");
            String contentType = (String) getModel().getValue(CONTROL_CONTENT_TYPE_SELECTOR);
            if(StringUtils.isEmpty(contentType)){
                String message = ResManager.loadKDString("请选择Content-Type。","GaiToolAPITestFormPlugin_0","ai-gai-plugin");
                getView().showTipNotification(message);
                return;
            }
            body.put("contentType", contentType);
            String requestBody = buildRequestBody();
            logger.info("RequestBody:{}",requestBody);
            body.put("body", requestBody);
            toolParams.put("requestBody", body);
        }
        toolParams.put("operationId", operationId);
        JSONArray parameters = buildRequestParameters();
        toolParams.put("parameters", parameters);
        String headersJson = getCache().get(API_CONFIG_HEADERS_CACHE);
        // The cached headers are expected as a JSON array of {"key":..,"value":..} objects.
        JSONArray commonHeaders = JSONArray.parseArray(headersJson);
        toolParams.put("headers", commonHeaders);
        logger.info("###ToolConfig:{}", JSONObject.toJSONString(config));
        logger.info("###ToolParams:{}", JSONObject.toJSONString(toolParams));
        // 根据类型判断
        String toolType = getCache().get(API_CONFIG_TOOL_TYPE_CACHE);
        BaseResult result = null;
        if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
            // Third-party OpenAPI tools take the raw config string plus the assembled parameters,
            // body and headers as one JSON object.
            result = OpenAPIService.getService().callOpenAPITool(config, toolParams);
        }else if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) {
            JSONObject restfulParams = null;
            // RESTful tools instead take one flat map built from the parameter grid. Only a JSON
            // body contributes its top-level fields, and those replace parameters of the same
            // name. For example, grid id=5 with body {"id":7,"name":"a"} gives id "7" and name
            // "a".
            restfulParams = buildRestfulGetRequestParameters();
            if(StringUtils.equalsIgnoreCase(flag,"1")) {
                restfulParams.putAll(buildRestfulRequestBody());
            }
            ToolDefinition definition = new ToolDefinition();
            definition.setConfigTag(config);
            definition.setType(ToolConstant.ToolType.RESTFUL_API);
            if(commonHeaders!=null){
                for (int i = 0; i < commonHeaders.size(); i++) {
                    JSONObject header = commonHeaders.getJSONObject(i);
                    definition.addHeaderParam(header.getString("key"),header.getString("value"));
                }
            }
            RestfulApiToolHandler handler = new RestfulApiToolHandler();
            Map<String, String> inputValues = new HashMap<>();
            if(restfulParams!=null){
                for (String key : restfulParams.keySet()) {
                    Object value = restfulParams.get(key);
                    // Values are turned into strings; a nested JSON value becomes its JSON text,
                    // and a null value stays null.
                    inputValues.put(key, value!=null? String.valueOf(value):null);
                }
            }
            ToolExecutionRequest execRequest = new ToolExecutionRequest();
            execRequest.setDefinition(definition);
            // The handler resolves the operation by operationId within the definition's config
            // before it executes.
            execRequest.setOperation(handler.parse(definition, operationId));
            execRequest.setInputValues(inputValues);
            // 调用RestfulApiToolHandler
            result = handler.exec(execRequest);
        }else{
            // Any other tool type yields a failure result without making a call, and that result
            // is still shown and cached below.
            result = BaseResult.fail(ResManager.loadKDString("暂不支持的工具类型%1$s","GaiToolAPITestFormPlugin_13885609","ai-gai-plugin", toolType));
        }
        CodeEdit codeEdit = (CodeEdit) getControl(CONTROL_RESULT_CODE_EDIT);
        codeEdit.setText(JSONObject.toJSONString(result,
                                                SerializerFeature.PrettyFormat,
                                                              SerializerFeature.WriteMapNullValue,
                                                              SerializerFeature.WriteDateUseDateFormat,
                                                              SerializerFeature.WriteNullListAsEmpty));
        JSONObject data = new JSONObject();
        data.put("operationId", operationId);
        String errCode = result.getErrCode();
        data.put("errCode",errCode);
        // Only RESTful calls that report errCode "-1" also pop an error notification; every result
        // is shown in the code editor either way.
        if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
            && StringUtils.equalsIgnoreCase(errCode,"-1")
        ){
            // 如果解析错误就在工具栏提示一下
            String errMsg = result.getErrMsg();
            this.getView().showErrorNotification(errMsg);
        }
        getCache().put(API_TEST_CACHE, data.toJSONString());
    }

    // 对请求头进行处理成一个Map结构
    private Map<String,String> transformHeaders(JSONArray headers){
        Map<String,String> maps = new HashMap<>(0);
        if(headers!=null && !headers.isEmpty()){
            for (int i = 0; i < headers.size(); i++) {
                JSONObject header = headers.getJSONObject(i);
                String name = header.getString("key");
                String value = header.getString("value");
                maps.put(name,value);
            }
        }
        return maps;
    }

    /**
     * Reads the parameter grid rows in order as [{"name":..,"value":..}], the shape sent to
     * OpenAPI tools.
     */
    private JSONArray buildRequestParameters(){
        EntryGrid grid = (EntryGrid)getControl(PARAMETERS_ENTITY);
        DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();
        JSONArray parameters = new JSONArray();
        for (DynamicObject object : dynamicObjects) {
            String paramName = object.getString(String.format("%s_key",PARAMETERS_ENTITY));
            String paramValue = object.getString(String.format("%s_value",PARAMETERS_ENTITY));
            JSONObject parameter = new JSONObject();
            parameter.put("name",paramName);
            parameter.put("value",paramValue);
            parameters.add(parameter);
        }
        return parameters;
    }

    /**
     * Same grid as buildRequestParameters but as a flat name-to-value object; a repeated name
     * keeps the last row's value.
     */
    private JSONObject buildRestfulGetRequestParameters(){
        EntryGrid grid = (EntryGrid)getControl(PARAMETERS_ENTITY);
        DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();
        JSONObject parameters = new JSONObject();
        for (DynamicObject object : dynamicObjects) {
            String paramName = object.getString(String.format("%s_key",PARAMETERS_ENTITY));
            String paramValue = object.getString(String.format("%s_value",PARAMETERS_ENTITY));
            parameters.put(paramName, paramValue);
        }
        return parameters;
    }

    /**
     * Returns the editor text for JSON and XML and builds form bodies from the shared grid. Any
     * other content type gives an empty string.
     */
    private String buildRequestBody(){
        String body = "";
        String contentType = (String) getModel().getValue(CONTROL_CONTENT_TYPE_SELECTOR);
        if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
            // application/json
            CodeEdit bodyEdit = (CodeEdit) getControl(CONTROL_REQUEST_BODY);
            body = bodyEdit.getText();
        } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())) {
            // application/x-www-form-urlencoded
            body = buildURLEncodedBodyData();
        } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
            // application/xml
            CodeEdit bodyEdit = (CodeEdit) getControl(CONTROL_REQUEST_BODY);
            body = bodyEdit.getText();
        } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())) {
            // multipart/form-data
            body = buildMultipartFormBodyData();
        }
        return body;
    }

    /**
     * Only an application/json body is turned into fields; its text must parse as a JSON object,
     * and a null parse result becomes an empty object. Every other content type contributes no
     * fields.
     */
    private JSONObject buildRestfulRequestBody(){
        String contentType = (String) getModel().getValue(CONTROL_CONTENT_TYPE_SELECTOR);
        if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
            // application/json
            CodeEdit bodyEdit = (CodeEdit) getControl(CONTROL_REQUEST_BODY);
            String body = bodyEdit.getText();
            JSONObject json = JSONObject.parseObject(body);
            return json != null ? json : new JSONObject();
        }
        return new JSONObject();
    }

    /**
     * Encodes each grid row as name=value with UTF-8 URL encoding and joins them with "&". For
     * example, rows a="x y" and b="1" give "a=x+y&b=1". A row whose encoding fails is logged and
     * left out.
     */
    private String buildURLEncodedBodyData(){
        EntryGrid grid = (EntryGrid)getControl(URLENCODED_ENTITY);
        DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();
        List<String> keys = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject object : dynamicObjects) {
            String paramName = object.getString(String.format("%s_key",URLENCODED_ENTITY));
            String paramValue = object.getString(String.format("%s_value",URLENCODED_ENTITY));
            try {
                keys.add(String.format("%s=%s",
                        URLEncoder.encode(paramName,"UTF-8"),
                        URLEncoder.encode(paramValue,"UTF-8")));
            } catch (UnsupportedEncodingException e) {
                logger.info("ContentType"+ResManager.loadKDString("为","GaiToolAPITestFormPlugin_13885611","ai-gai-plugin")+"application/x-www-form-urlencoded"+ResManager.loadKDString("时，对参数值进行编码出错，错误信息：","GaiToolAPITestFormPlugin_13885610","ai-gai-plugin")+"{}",e.getMessage());
            }
        }
        String body = StringUtils.join(keys,"&");
        return body;
    }

    /**
     * Serializes the grid into a complete multipart entity text, boundaries included. Rows typed
     * JSONObject or JSONArray become application/json parts and all others become text/plain, all
     * in UTF-8. An IOException is logged and the method returns null.
     */
    private String buildMultipartFormBodyData(){
        String formData = null;
        try {
            EntryGrid grid = (EntryGrid) getControl(URLENCODED_ENTITY);
            DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // 设置参数编码为UTF-8
            builder.setCharset(Charset.forName("UTF-8"));
            for (DynamicObject object : dynamicObjects) {
                String paramName = object.getString(String.format("%s_key",URLENCODED_ENTITY));
                String paramValue = object.getString(String.format("%s_value",URLENCODED_ENTITY));
                String dataType = object.getString(String.format("%s_type",URLENCODED_ENTITY));
                if(StringUtils.equalsIgnoreCase(dataType,"JSONObject")){
                    builder.addPart(paramName,new StringBody(paramValue,ContentType.create("application/json",Charset.forName("UTF-8"))));
                }else if(StringUtils.equalsIgnoreCase(dataType,"JSONArray")){
                    builder.addPart(paramName,new StringBody(paramValue,ContentType.create("application/json",Charset.forName("UTF-8"))));
                }else{
                    builder.addPart(paramName,new StringBody(paramValue,ContentType.create("text/plain",Charset.forName("UTF-8"))));
                }
            }
            HttpEntity entity  = builder.build();
            formData = EntityUtils.toString(entity);
        } catch (IOException e) {
            logger.error("build form data error,{}",e.getMessage());
        }
        return  formData;
    }

}
