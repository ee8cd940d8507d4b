/*
 * Runs an import dialog that turns an OpenAPI or Swagger definition into a list of API entries and
 * hands it back to the form that opened it. The definition comes from one of two tabs: text or a
 * URL typed into the text area, or an uploaded JSON or YAML file. afterUpload downloads the file
 * at once and keeps its text and upload metadata in the page cache, where importApi later reads
 * them; afterRemove and delete clear or undo that and restyle the panel. importApi turns every
 * source into JSON text for parseSwagger, which checks the model, builds the entries with
 * buildImportAPIList, returns them to the parent view and closes the dialog.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.model.RestfulAPIInfo;
import kd.ai.gai.core.agent.tool.model.ToolAPIParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Info;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Server;
import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.ai.gai.core.agent.tool.util.JsonExtractor;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.RestfulAPIParser;
import kd.ai.gai.core.agent.tool.util.UrlValidator;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Receives both button clicks and attachment upload events. The listeners are attached in
 * registerListener; without that step neither click nor afterUpload would be called for these
 * controls.
 */
public class GaiToolRestfulAPIImportFormPlugin extends AbstractFormPlugin implements UploadListener{
    private static final Log logger  = LogFactory.getLog(GaiToolRestfulAPIImportFormPlugin.class);
    private static final String ATTACHMENTPANEL = "attachmentpanelap";
    private static final String TABAP = "tabap";
    private static final String TABAP_URL = "urltabap";
    private static final String TABAP_FILE = "filetabap";
    private static final String BTN_IMPORT = "btnok";
    private static final String CONTROL_TEXT_AREA = "content";
    private static final String CONTROL_TEXT_AREA_TAG = "content_tag";
    private static final String CONTROL_BTN_FORMAT = "labelformat";
    /**
     * Page cache key for the uploaded file's text. afterUpload writes it, afterRemove removes it,
     * and importApi reads it on the file tab.
     */
    private static final String UPLOAD_FILE_CONTENT_CACHE = "_upload_file_content_cache_";
    /**
     * Page cache key for the upload map serialized as JSON. delete reads it to hand the same map
     * back to the panel, and importApi reads its "type" entry to choose between JSON and YAML
     * handling.
     */
    private static final String UPLOAD_FILE_INFO_CACHE = "_upload_file_info_cache_";
    private static final String FILELIST_PANEL = "filelistpanel";
    private static final String FILE_ICON_IMAGE_CONTROL = "imageap";
    /**
     * The order matters: index 0 is used for "json" and as the default icon, index 1 for "yaml",
     * and index 2 for "yml", both in afterCreateNewData and in afterUpload.
     */
    private static final String [] FILE_TYPE_ICONS = {"kingdee/gai/images/pc/tool/json.png","kingdee/gai/images/pc/tool/yaml.png","kingdee/gai/images/pc/tool/yml.png"};
    private static final String FILE_DELETE_ICON_CONTROL = "filedelete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The dialog registers itself as the upload listener, so afterUpload and afterRemove below
        // receive this panel's events.
        AttachmentPanel panel = this.getControl(ATTACHMENTPANEL);
        panel.addUploadListener(this);

        Label format = this.getControl(CONTROL_BTN_FORMAT);
        format.addClickListener(this);

        Button importBtn = this.getControl(BTN_IMPORT);
        importBtn.addClickListener(this);

        Vector delelte = this.getControl(FILE_DELETE_ICON_CONTROL);
        delelte.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The file details panel stays hidden until a file has been uploaded;
        // setAfterUploadFileStyle shows it and setFileDeleteStyle hides it again.
        getView().setVisible(false,FILELIST_PANEL);
        Image image = this.getControl(FILE_ICON_IMAGE_CONTROL);
        image.setUrl(FILE_TYPE_ICONS[0]);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Control keys are compared case-insensitively. Clicks from any other control fall through
        // and are ignored.
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        if(StringUtils.equalsIgnoreCase(CONTROL_BTN_FORMAT,key)){
            format();
        }else if(StringUtils.equalsIgnoreCase(BTN_IMPORT,key)){
            importApi();
        }else if(StringUtils.equalsIgnoreCase(FILE_DELETE_ICON_CONTROL,key)){
            delete();
        }
    }

    /**
     * Asks the attachment panel to drop the file described by the cached upload map, so it relies
     * on afterUpload having stored that map. The styling is reset here directly and does not wait
     * for a removal event.
     */
    private void delete() {
        AttachmentPanel panel = this.getControl(ATTACHMENTPANEL);

        String str = this.getPageCache().get(UPLOAD_FILE_INFO_CACHE);
        Map<String,Object> file = JSONObject.parseObject(str,Map.class);
        panel.remove(file);
        setFileDeleteStyle();
    }

    /**
     * Restores the attachment panel to its empty state. It sets display:flex on the inner element
     * that setAfterUploadFileStyle hides, and it hides the file details panel. The "$" selector is
     * scoped to the control passed to FormPulginUtil.setCustomStyle.
     */
    private void setFileDeleteStyle() {
        StringBuilder sb = new StringBuilder();
        sb.append("$ {\n" );
        sb.append("\tmin-height: 58px !important;\n");
        sb.append("\tpadding-left: 0px !important;\n");
        sb.append("    padding-right: 0px !important;\n");
        sb.append("}\n");
        sb.append("$ ._1-23bJ9z { \n");
        sb.append("\tdisplay: flex !important;\n");
        sb.append("}");
        FormPulginUtil.setCustomStyle(this.getView(), ATTACHMENTPANEL, sb.toString());
        getView().setVisible(false,FILELIST_PANEL);
    }

    /**
     * Pretty-prints the JSON held in the text area. The value is read through the control's tag
     * field key. An empty value does nothing, and text that is not valid JSON, YAML included, only
     * shows a tip.
     */
    private void format(){
        LargeTextOtherEdit largeTextEdit = this.getControl(CONTROL_TEXT_AREA);
        String key = largeTextEdit.getTagFieldKey();
        String swagger = (String)this.getModel().getValue(key);
        if(StringUtils.isEmpty(swagger)){
            return;
        }

        if(!JsonExtractor.isValidJson(swagger)){
            this.getView().showTipNotification(ResManager.loadKDString("格式化失败，请检查是否为有效JSON格式。","GaiToolRestfulAPIImportFormPlugin_0","ai-gai-plugin",new Object[0]));
            return;
        }
        // serializeNulls keeps explicit null members in the output. Without it, formatting would
        // silently drop keys such as "default": null from the definition.
        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        JsonElement jsonElement = JsonParser.parseString(swagger);
        String formatted = gson.toJson(jsonElement);

        // The formatted text is written to the tag key and to both content fields so they stay in
        // step. importApi reads CONTROL_TEXT_AREA_TAG, so that field must hold the formatted text
        // too.
        this.getModel().setValue(key,formatted);
        this.getModel().setValue(CONTROL_TEXT_AREA,formatted);
        this.getModel().setValue(CONTROL_TEXT_AREA_TAG,formatted);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded entry is used. Its map supplies url, name, type, uploadTime and
        // creator. A type other than json, yaml or yml leaves whatever icon was shown before.
        Map<String,Object> file = (Map<String,Object>)evt.getUrls()[0];
        String fileUrl = (String)file.get("url");
        String name = (String)file.get("name");
        String type = (String)file.get("type");
        if(StringUtils.equalsIgnoreCase(type,"json")){
            Image image = this.getControl(FILE_ICON_IMAGE_CONTROL);
            image.setUrl(FILE_TYPE_ICONS[0]);
        }else if(StringUtils.equalsIgnoreCase(type,"yaml")){
            Image image = this.getControl(FILE_ICON_IMAGE_CONTROL);
            image.setUrl(FILE_TYPE_ICONS[1]);
        }else if(StringUtils.equalsIgnoreCase(type,"yml")){
            Image image = this.getControl(FILE_ICON_IMAGE_CONTROL);
            image.setUrl(FILE_TYPE_ICONS[2]);
        }
        Long uploadTime = (Long)file.get("uploadTime");
        OrmLocaleValue creator = (OrmLocaleValue)file.get("creator");
        String user = creator.getLocaleValue();

        // The content is downloaded now and cached, so import needs no second fetch. A download
        // failure gives an empty string, which importApi later reports as an empty file.
        String fileContent = this.getSwaggerFileContent(fileUrl);

        Label fileName = this.getControl("filename");
        fileName.setText(name);

        Label fileCreator = this.getControl("filecreator");
        fileCreator.setText(user);

        Label fileTime = this.getControl("fileuploadtime");
        // uploadTime is taken as epoch milliseconds and formatted in the JVM's default time zone.
        // For example, 0 becomes "1970-01-01 00:00:00" when that zone is UTC.
        fileTime.setText(DateFormatUtils.format(new Date(uploadTime),"yyyy-MM-dd HH:mm:ss"));

        this.getPageCache().put(UPLOAD_FILE_CONTENT_CACHE,fileContent);
        // The whole upload map is stored and not just its id, so delete can pass an equivalent map
        // to panel.remove and importApi can read its type.
        this.getPageCache().put(UPLOAD_FILE_INFO_CACHE, JSONObject.toJSONString(file));

        setAfterUploadFileStyle();
    }

    /**
     * Hides the two inner elements of the attachment panel and removes its margins and padding. It
     * then adds a bottom margin to the file details panel and shows it. The builder is emptied and
     * reused for the second style.
     */
    private void setAfterUploadFileStyle() {
        StringBuilder sb = new StringBuilder();
        sb.append("$ {\n" );
        sb.append("\tmin-height: 58px !important;\n");
        sb.append("\tmargin-left: 0px !important;\n");
        sb.append("\tmargin-right: 0px !important;\n");
        sb.append("\tpadding-left: 0px !important;\n");
        sb.append("    padding-right: 0px !important;\n");
        sb.append("}\n");
        sb.append("$ ._1-23bJ9z { \n");
        sb.append("\tdisplay: none !important;\n");
        sb.append("}\n");
        sb.append("$ ._3DT8S_5j {\n");
        sb.append("\tdisplay: none !important;\n");
        sb.append("}");

        FormPulginUtil.setCustomStyle(this.getView(), ATTACHMENTPANEL, sb.toString());

        sb.delete(0,sb.length());
        sb.append("$ { margin-bottom: 22px !important}");
        FormPulginUtil.setCustomStyle(this.getView(),FILELIST_PANEL,sb.toString());

        getView().setVisible(Boolean.TRUE,FILELIST_PANEL);
    }

    /**
     * Clearing both cache entries means a later import on the file tab stops at the "no valid
     * file" tip instead of using stale content.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        setFileDeleteStyle();

        this.getPageCache().remove(UPLOAD_FILE_CONTENT_CACHE);
        this.getPageCache().remove(UPLOAD_FILE_INFO_CACHE);
    }

    /**
     * Reads an uploaded temp file back as UTF-8 text. The file URL's query string is split into
     * key/value pairs, and configKey and id are looked up in the temp-file cache. For example,
     * "...?configKey=k&id=7" becomes {configKey=k, id=7}. Each pair keeps only the text between
     * its first and second "=", and a repeated key keeps its last value.
     */
    public String getSwaggerFileContent(String fileUrl){
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inStream = null;
        String fileContent = "";
        try {
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String,String> downloadFileParams = new HashMap<>(0);
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0],p[1]);
            }

            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"),downloadFileParams.get("id"));
            inStream = content.getInputStream();
            fileContent = IOUtils.toString(inStream,"UTF-8");
        } catch (MalformedURLException e){
            // A malformed URL or a read error is only logged, and the method returns the empty
            // string it started with.
            logger.error("invalidate fileUrl,exception={}",e.getMessage());
        } catch (IOException e) {
            logger.error("read file error,exception={}",e.getMessage());
        } finally {
            // The stream is closed in finally on every path where one was opened. A failure while
            // closing does not change the result.
            try {
                if(inStream != null){
                    inStream.close();
                }
            } catch (IOException e) {
                // close failures are ignored
            }
        }
        return fileContent;
    }

    /**
     * Chooses the source by the active tab: URL tab text is raw JSON, raw YAML or a URL, and the
     * file tab uses cached upload content. Each branch ends in parseSwagger or a tip. Any
     * exception that escapes is shown as an error notification carrying its message. If neither
     * tab is active, nothing happens.
     */
    private void importApi(){
        try {
            Tab tab = getView().getControl(TABAP);
            String activeTab = tab.getCurrentTab();
            logger.info("activeTab={}",activeTab);
            if (TABAP_URL.equalsIgnoreCase(activeTab)) {
                String content = (String) this.getModel().getValue(CONTROL_TEXT_AREA_TAG);
                if (StringUtils.isEmpty(content)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入RESTful API的原始数据内容，或系统中指向它们的URL。", "GaiToolRestfulAPIImportFormPlugin_1", "ai-gai-plugin", new Object[0]));
                    return;
                }
                // The text is trimmed first, so surrounding whitespace cannot defeat the JSON,
                // YAML or URL checks below.
                content = content.trim();
                // JSON is tried before YAML. JSON text goes to parseSwagger unchanged, and YAML
                // text is converted to JSON first. A conversion failure shows the same format tip
                // as unrecognised input.
                if(JsonExtractor.isValidJson(content) || JsonExtractor.isValidYaml(content)){
                    if(JsonExtractor.isValidJson(content)){
                        parseSwagger(content);
                    }else{
                        try {
                            String jsonContent = JsonExtractor.convertString(content);
                            parseSwagger(jsonContent);
                        } catch (Exception e) {
                            this.getView().showTipNotification(ResManager.loadKDString("输入的RESTful API的原始数据内容不是有效的JSON或者YAML格式，请确保输入内容正确。","GaiToolRestfulAPIImportFormPlugin_14","ai-gai-plugin",new Object[0]));
                        }
                    }
                }else if(UrlValidator.isValidUrl(content)){
                    // Text that passes the URL check is screened for internal IP addresses before
                    // any request is made, and such addresses are refused with a tip.
                    if(OpenAPIUtils.containsInternalIP(content)){
                        this.getView().showTipNotification(ResManager.loadKDString("URL不支持访问该类IP。","GaiToolRestfulAPIImportFormPlugin_15","ai-gai-plugin",new Object[0]));
                        return;
                    }
                    try {
                        // Fetched content follows the same rule as typed text: JSON passes
                        // unchanged, YAML is converted, and anything else, or an empty response,
                        // shows a tip.
                        String urlContent = HttpXmlUtils.get(content);
                        logger.info("url:{},urlContent={}",content,urlContent);
                        if(StringUtils.isNotEmpty(urlContent)){
                            if(JsonExtractor.isValidJson(urlContent) || JsonExtractor.isValidYaml(urlContent)){
                                parseSwagger(JsonExtractor.isValidJson(urlContent) ? urlContent : JsonExtractor.convertString(urlContent));
                            }else{
                                this.getView().showTipNotification(ResManager.loadKDString("解析URL获取的文件内容不是有效的JSON或者YAML格式，请确保swagger文件正确。","GaiToolRestfulAPIImportFormPlugin_13","ai-gai-plugin",new Object[0]));
                                return;
                            }
                        }else{
                            this.getView().showTipNotification(ResManager.loadKDString("解析URL出错，请确保API定义URL正确。","GaiToolRestfulAPIImportFormPlugin_4","ai-gai-plugin",new Object[0]));
                            return;
                        }
                    } catch (ConnectTimeoutException ex){
                        logger.error("get url content error,exception={}",ex.getMessage());
                        this.getView().showTipNotification(ResManager.loadKDString("无法访问该URL，请检查网络连接或URL是否正确。","GaiToolRestfulAPIImportFormPlugin_3","ai-gai-plugin",new Object[0]));
                        return;
                    } catch (Exception ex) {
                        logger.error("get url content error,exception={}",ex.getMessage());
                        this.getView().showTipNotification(ResManager.loadKDString("无法访问该URL，请检查网络连接或URL是否正确。","GaiToolRestfulAPIImportFormPlugin_3","ai-gai-plugin",new Object[0]));
                        return;
                    }
                }else if(content.trim().toLowerCase(Locale.ROOT).startsWith("http:") || content.trim().toLowerCase(Locale.ROOT).startsWith("https:")){
                    this.getView().showTipNotification(ResManager.loadKDString("API定义URL无效，请检查URL是否正确。","GaiToolRestfulAPIImportFormPlugin_2","ai-gai-plugin",new Object[0]));
                    return;
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("输入的RESTful API的原始数据内容不是有效的JSON或者YAML格式，请确保输入内容正确。","GaiToolRestfulAPIImportFormPlugin_14","ai-gai-plugin",new Object[0]));
                    return;
                }
            } else if(TABAP_FILE.equalsIgnoreCase(activeTab)){
                // The upload info and the file content must both be in the page cache. An empty or
                // unparsable info entry and empty content each stop the import with their own tip.
                String fileCache = this.getPageCache().get(UPLOAD_FILE_INFO_CACHE);
                if(StringUtils.isEmpty(fileCache)){
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到有效文件，请检查上传文件。","GaiToolRestfulAPIImportFormPlugin_7","ai-gai-plugin",new Object[0]));
                    return;
                }
                Map<String,Object> fileInfo = JSONObject.parseObject(fileCache,Map.class);
                if(fileInfo == null){
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到有效文件，请检查上传文件。","GaiToolRestfulAPIImportFormPlugin_7","ai-gai-plugin",new Object[0]));
                    return;
                }
                String fileType = (String)fileInfo.get("type");

                String fileContent = this.getPageCache().get(UPLOAD_FILE_CONTENT_CACHE);
                if(StringUtils.isEmpty(fileContent)){
                    this.getView().showTipNotification(ResManager.loadKDString("解析上传的swagger文件出错，文件内容为空，请确保swagger文件正确。","GaiToolRestfulAPIImportFormPlugin_5","ai-gai-plugin",new Object[0]));
                    return;
                }

                // A "json" file is only checked for validity. A "yaml" or "yml" file is converted
                // to JSON. Content of any other type is passed to parseSwagger unchanged.
                if(StringUtils.equalsIgnoreCase(fileType,"json")){
                    if(!JsonExtractor.isValidJson(fileContent)){
                        this.getView().showTipNotification(ResManager.loadKDString("解析上传的swagger文件出错，请检查是否为有效JSON格式。","GaiToolRestfulAPIImportFormPlugin_6","ai-gai-plugin",new Object[0]));
                        return;
                    }
                }else if(StringUtils.equalsIgnoreCase(fileType,"yaml") || StringUtils.equalsIgnoreCase(fileType,"yml")){
                    try {
                        fileContent = JsonExtractor.convertString(fileContent);
                    }catch (Exception e){
                        this.getView().showTipNotification(ResManager.loadKDString("解析上传的swagger文件出错，请检查是否为有效YAML格式。","GaiToolRestfulAPIImportFormPlugin_12","ai-gai-plugin",new Object[0]));
                        return;
                    }
                }
                parseSwagger(fileContent);
            }
        } catch (Exception ex){
            String message = String.format(ResManager.loadKDString("导入工具发生异常，错误信息：%s","GaiToolRestfulAPIImportFormPlugin_17","ai-gai-plugin",new Object[0]),ex.getMessage());
            this.getView().showErrorNotification(message);
        }
    }

    /**
     * Parses the JSON text into the OpenAPI model and checks its protocols. A KDBizException from
     * that check is shown as a tip and leaves the dialog open. Otherwise it builds server,
     * apiList, name and description, returns them to the parent and closes.
     */
    private void parseSwagger(String swaggerContent){
        JSONObject swagger  = JSONObject.parseObject(swaggerContent);
        OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swagger);
        try {
            OpenAPIUtils.checkOpenAPIProtocols(openAPI);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }

        JSONArray apiList = this.buildImportAPIList(openAPI);
        String server = this.getOpenAPIServer(openAPI);

        JSONObject importInfo = new JSONObject();
        importInfo.put("server",server);
        importInfo.put("apiList",apiList);

        Map<String,String> openAPIInfo = this.getOpenAPIInfo(openAPI);
        importInfo.put("name",openAPIInfo.get("title"));
        importInfo.put("description",openAPIInfo.get("description"));

        // The success notification goes to the parent view because this dialog closes right after.
        getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。","GaiToolRestfulAPIImportFormPlugin_16","ai-gai-plugin",new Object[0]));

        // The custom parameters from the show parameter are merged last, so any key they share
        // with server, apiList, name or description replaces the value built here.
        importInfo.putAll(getView().getFormShowParameter().getCustomParams());
        getView().returnDataToParent(importInfo);
        getView().close();

    }

    /**
     * Only the first server's URL is used. It is an empty string when the list is null or empty.
     */
    private String getOpenAPIServer(OpenAPI openAPI){
        List<Server> servers = openAPI.getServers();
        if(servers != null && !servers.isEmpty()){
            return servers.get(0).getUrl();
        }
        return "";
    }

    /**
     * When the model has no info, the map stays empty, so the name and description sent to the
     * parent become null.
     */
    private Map<String,String> getOpenAPIInfo(OpenAPI openAPI){
        Map<String,String> data = new HashMap<>();
        Info info = openAPI.getInfo();
        if(info != null){
            data.put("title",info.getTitle());
            data.put("description",info.getDescription());
        }
        return data;
    }

    /**
     * Builds one JSON object for each operation the parser can handle. Only GET and POST
     * operations are kept, compared case-insensitively, and a POST is also skipped when
     * canParserPostOperation rejects it. With no operations, or a null map, an empty array is
     * returned.
     */
    private JSONArray buildImportAPIList(OpenAPI openAPI){
        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parseOperationParam(openAPI);
        JSONArray apiList = new JSONArray(0);
        if(operationParamMap != null && !operationParamMap.isEmpty()){
            Set<Map.Entry<String, OperationParam>> operationParamEntries = operationParamMap.entrySet();
            for(Map.Entry<String, OperationParam> entry : operationParamEntries){
                // A new parser is made for each operation, and getRestfulAPIInfo is read right
                // after transformOpenAPI2RestfulAPIInfo for that operation. This keeps each
                // entry's example and parameters tied to its own operation.
                RestfulAPIParser parser = new RestfulAPIParser(openAPI);
                OperationParam operationParam = entry.getValue();
                String method = operationParam.getMethod();
                // For example, an operation with method "put" or "DELETE" is skipped here, while
                // "get" and "Post" continue.
                if(!(StringUtils.equalsIgnoreCase(HttpMethod.GET.toString(), method) || StringUtils.equalsIgnoreCase(HttpMethod.POST.toString(), method))){
                    continue;
                }
                if(StringUtils.equalsIgnoreCase(HttpMethod.POST.toString(), method) && !parser.canParserPostOperation(operationParam)){
                    //不符合条件的post请求则过滤掉
                    continue;
                }
                JSONObject apiInfo = new JSONObject();
                apiInfo.put("name",operationParam.getSummary());
                apiInfo.put("method",method);

                //对应restfulAPI的testStatus，这里置空
                apiInfo.put("testStatus","");
                apiInfo.put("operationId",operationParam.getOperationId());
                // When an operation has no description, its summary is used, so the entry's
                // description repeats its name.
                apiInfo.put("description",StringUtils.isEmpty(operationParam.getDescription()) ? operationParam.getSummary() : operationParam.getDescription());
                //对应restfulAPI的enable，默认状态是0
                apiInfo.put("enable","0");

                apiInfo.put("location",operationParam.getPath());
                //body中的format，供restfulAPI中的contentType使用
                apiInfo.put("contentType",operationParam.getContentType());

                parser.transformOpenAPI2RestfulAPIInfo(operationParam);
                RestfulAPIInfo info = parser.getRestfulAPIInfo();
                //供restfulAPI中的example使用
                apiInfo.put("example",info.getBodyExample());

                Map<String,ToolAPIParam> inputs = info.getInputs();
                //供restfulAPI中的isInputArray使用
                apiInfo.put("isInputArray",info.isBodyArray());

                // The ToolAPIParam map is serialized to a string and parsed back, so the entry
                // holds a plain JSONObject and not the model objects.
                JSONObject inputParams = JSONObject.parseObject(JSONObject.toJSONString(inputs));
                apiInfo.put("inputParams",inputParams);

                Map<String,ToolAPIParam> outputs = info.getOutputs();
                //供restfulAPI中的isResponseArray使用
                apiInfo.put("isResponseArray",info.isResponseArray());
                // Outputs go through the same string round trip as inputs, alongside the
                // isResponseArray flag taken from the parser result.
                JSONObject outputParams = JSONObject.parseObject(JSONObject.toJSONString(outputs));
                apiInfo.put("outputParams",outputParams);

                apiList.add(apiInfo);
            }
        }

        return apiList;
    }

}
