/*
 * Backs an entity schema editor form: the user picks a business entity and an embedding model,
 * picks fields, describes them, and gets a nested schema JSON plus a permission-aware data
 * preview. Field metadata lives as JSON in metadata_tag, and the schema lives in schema_tag and
 * the code editor. The selectfield operation opens a modal field picker. Its close callback stores
 * the returned metadata_tag, rebuilds the field rows, and regenerates the schema. Description
 * edits take the same write-back path. Before any operation, the editor text is copied into
 * schema_tag, so hand edits in the editor are what get saved.
 */
package kd.ai.gai.plugin.ergraph;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.ergraph.schema.DataType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 实体Schema 表单插件
 */
public class EntitySchemaFormPlugin extends AbstractFormPlugin implements TabSelectListener {

   private static final Log log = LogFactory.getLog(EntitySchemaFormPlugin.class);
   /**
    * Tree entry grid of entities; its row 0 is the head entity, whose entity value drives
    * mainentity and whose sub-entry holds the field rows.
    */
   private static final String KEY_ENTITY_TREEENTRYENTITY = "entity_treeentryentity";
   private static final String KEY_ENTITY = "entity";
   private static final String KEY_MAIN_ENTITY = "mainentity";//用来检索字段数据
   /**
    * Operate key that opens the field picker; it is also the action id of that picker's close
    * callback.
    */
   private static final String KEY_OP_SELECT_FIELD = "selectfield";
   public static final String ENTITY_NUMBER = "entityNumber";
   private static final String ENABLE_ENTITY = "enableEntity";
   private static final String KEY_NUMBER = "number";
   /**
    * Sub-entry of field rows (title, desc, datatype, fieldname) rebuilt from metadata_tag.
    */
   private static final String KEY_FIELD_ENTRYENTITY = "field_subentryentity";

   /**
    * Tab key of the schema preview; selecting it reloads the editor from schema_tag.
    */
   private static final String KEY_SCHEMA_PREVIEW = "schemapreview";
   private static final String KEY_SCHEMA_EDIT = "schemaedit";
   private static final String KEY_FIELD_TABAP = "fieldtabap";
   private static final String KEY_TAB_DATA_PREVIEW = "tabdatapreview";

   /**
    * Custom-param keys passed to the embedded table form that renders the data preview.
    */
   private static final String TABLE_HEADER = "tableHeader";
   private static final String TABLE_DATA = "tableData";
   private static final String FIRST_COL_FIEXED = "firstColFixed";
   private static final String KEY_ID = "id";
   private static final String KEY_NAME = "name";

   /**
    * Container that the preview table form is shown in.
    */
   private static final String KEY_FLEX_TABLE = "flextable";
   private static final String KEY_SCHEMA_TAG = "schema_tag";
   /**
    * Operate key that copies the saved record id to the client clipboard.
    */
   private static final String KEY_COPY_SCHEMA_D = "copyschemaid";

   public static final String ISLINKENTRY = "islinkentry";
   public static final String $_SHOW_PROPERTY = "$ShowProperty";

   /**
    * Registers this plugin as the field tab's select listener and attaches F7 filters to the model
    * and entity base-data fields; without this the tab switches and F7 filters never fire.
    */
   @Override
   public void registerListener(EventObject e) {
      super.registerListener(e);
      Tab tab = getControl(KEY_FIELD_TABAP);
      //给控件增加监听器，使监听器生效
      tab.addTabSelectListener(this);
      BasedataEdit modetype = this.getControl("model");
      modetype.addBeforeF7SelectListener(evt -> {
         ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
         // Unapproved records are hidden from the model list.
         formShowParameter.setShowApproved(false);
         //过滤已配置向量化的模型
         QFilter qFilter = new QFilter("embeddingconfig", "is not null", "1").and(new QFilter("embeddingconfig", "!=", 0));
         formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
      });
      BasedataEdit entityEdit = (BasedataEdit)this.getControl("entity");
      // 按当前用户权限过滤可选的业务实体
      entityEdit.addBeforeF7SelectListener(evt -> {
         // Delegates to the permission-based entity filter below.
         this.beforeF7Select(evt);
      });
   }

   /**
    * 根据用户有权限的应用和实体过滤可选择的业务实体
    * @param evt
    */
   public void  beforeF7Select(BeforeF7SelectEvent evt) {
      // Narrows the entity list in two stages, by the user's apps and then by the user's viewable
      // forms. Any exception is logged, and the list then opens with only the filters added before
      // the failure.
      try {
         long userId = RequestContext.get().getCurrUserId();

         ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
         // 1. 按用户过滤应用（只显示有权限的应用）
         List<String> allowedAppIds = PermissionServiceHelper.getUserBizApps(userId);
         // With no permitted apps, a filter on id equal to an empty string is added in place of
         // any allow-list, and the method stops before the entity filter.
         if (allowedAppIds == null || allowedAppIds.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", ""));
            return;
         }
         // Restricts the list to entities whose bizappid is among the permitted apps.
         listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("bizappid", "in", allowedAppIds.toArray()));

         // 2. 按用户过滤实体（只显示当前用户有权限查看的表单实体）
         String usableEntitiesJson = PermissionServiceHelper.getUsableEntitiesInfo(userId);
         // An empty permission JSON is handled the same way as an empty app list.
         if (StringUtils.isEmpty(usableEntitiesJson)) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", ""));
            return;
         }
         // 解析 JSON，提取所有 Form 级别 form id（实体编号）
         java.util.Set<String> allowedEntityNumbers = new java.util.HashSet<>();
         com.alibaba.fastjson.JSONArray clouds = com.alibaba.fastjson.JSON.parseArray(usableEntitiesJson);
         if (clouds != null) {
            for (int i = 0; i < clouds.size(); i++) {
               com.alibaba.fastjson.JSONArray apps = clouds.getJSONObject(i).getJSONArray("children");
               if (apps != null) {
                  for (int j = 0; j < apps.size(); j++) {
                     com.alibaba.fastjson.JSONArray forms = apps.getJSONObject(j).getJSONArray("children");
                     if (forms != null) {
                        for (int k = 0; k < forms.size(); k++) {
                           String formId = forms.getJSONObject(k).getString("id");
                           if (org.apache.commons.lang3.StringUtils.isNotEmpty(formId)) {
                              allowedEntityNumbers.add(formId);
                           }
                        }
                     }
                  }
               }
            }
         }
         // If the walk found no form ids, the list is restricted in the same way as above.
         if (allowedEntityNumbers.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", ""));
            return;
         }
         // Added next to the bizappid filter, so an entity must satisfy both conditions.
         listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", allowedEntityNumbers.toArray()));
      } catch (Exception ex) {
         log.warn("onBeforeEntityF7Select: failed to filter by user entity permission", ex);
      }
   }

   /**
    * 字段值变化时触发，根据变化数据同步主实体或字段描述
    *
    * @param e
    */
   @Override
   public void propertyChanged(PropertyChangedArgs e) {
      // Reacts to two properties. The entity field on the tree grid syncs mainentity, and the desc
      // field on a field row is written back into metadata_tag.
      super.propertyChanged(e);

      IDataEntityProperty property = e.getProperty();
      String name = property.getName();
      ChangeData[] changeData = e.getChangeSet();

      // Only a change made while the focus is on row 0 (the head entity) updates mainentity; edits
      // on child rows leave it alone. Clearing the entity clears mainentity.
      if (StringUtils.equalsIgnoreCase(name, KEY_ENTITY)) {
         TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(KEY_ENTITY_TREEENTRYENTITY);
         int focusRow = treeEntryGrid.getEntryState().getFocusRow();
         if (changeData[0] != null && focusRow == 0) {
            DynamicObject entityDo = (DynamicObject) changeData[0].getNewValue();
            getModel().setValue(KEY_MAIN_ENTITY, entityDo != null ? entityDo.getString(KEY_NUMBER) : null);
         }
      } else if (StringUtils.equals(name, "desc")) {
         // The list comes from the freshly parsed metadata_tag, so changing it has no effect until
         // it is written back.
         List<PlainField> plainFieldList = getPlainFieldListFromMetadata(getEntityNumber());
         EntryGrid entryGrid = this.getControl(KEY_FIELD_ENTRYENTITY);
         int focusRow = entryGrid.getEntryState().getFocusRow();
         // 获取修改后字段数据，根据字段id,改变元数据 plainFieldList,更新metadta_tag,以及schema
         if (changeData[0] != null) {
            String desc = (String) changeData[0].getNewValue();
            // The field id is read from the focused row's fieldname; if it is empty, nothing is
            // written back.
            String fieldId = (String) getModel().getValue("fieldname", focusRow);
            if (StringUtils.isNotEmpty(fieldId)) {
               // Matches field ids case-insensitively and updates only the first match.
               plainFieldList.stream().filter(plainField -> StringUtils.equalsIgnoreCase(plainField.getFieldId(), fieldId)).findFirst()
                  .ifPresent(plainField -> plainField.setFieldDescription(desc));
               // Writes the list back into metadata_tag, which also regenerates the schema.
               updatePlainFieldList2Metadata(plainFieldList);
            }
         }
      }
   }

   /**
    * 创建新数据
    * @param e
    */
   @Override
   public void createNewData(BizDataEventArgs e) {
      super.createNewData(e);
   }
   /**
    * 新建数据之后触发的事件
    *
    * @param e
    */
   @Override
   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      //主键未分配时预先生成ID
      DynamicObject dataEntity = getModel().getDataEntity(false);
      // Assigns a generated long id only when a primary key exists and is zero or negative; the
      // cast assumes a Long key.
      if (dataEntity.getPkValue() != null && (Long) dataEntity.getPkValue() <= 0) {
         dataEntity.set("id", ID.genLongId());
      }
   }

   /**
    * 操作执行前，将编辑器中的schema写回模型
    *
    * @param args
    */
   @Override
   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      CodeEdit codeEdit = getControl(KEY_SCHEMA_EDIT);
      String schema = codeEdit.getText();
      // An empty editor leaves schema_tag untouched, so a blank editor never erases a stored
      // schema.
      if (StringUtils.isNotEmpty(schema)) {
         getModel().setValue(KEY_SCHEMA_TAG, schema);
      }
   }

   /**
    * 操作执行后调用，响应操作结果
    *
    * @param args
    */
   @Override
   public void afterDoOperation(AfterDoOperationEventArgs args) {
      String operateKey = args.getOperateKey();
      if (KEY_OP_SELECT_FIELD.equalsIgnoreCase(operateKey)) {
         // Opens the field picker as a 70%×80% modal. It passes the entity number,
         // enableEntity=false and the current metadata_tag, and the close callback is keyed by the
         // same operate key.
         FormShowParameter fsp = new FormShowParameter();
         fsp.setFormId(GaiFormIdEnum.GAI_EG_ENTITY_FIELD_SEL.getId());
         DynamicObject mainEntityDo = (DynamicObject) this.getModel().getValue(KEY_MAIN_ENTITY);
         // Without a main entity, the picker is not opened and only a tip is shown.
         if (mainEntityDo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择实体","EntitySchemaFormPlugin_3", "ai-gai-plugin"));
            return;
         }
         fsp.setCustomParam(ENTITY_NUMBER,mainEntityDo.getString(KEY_NUMBER));
         fsp.setCustomParam(ENABLE_ENTITY,false);
         fsp.setCustomParam("metadata_tag",this.getModel().getValue("metadata_tag"));
         fsp.setCloseCallBack(new CloseCallBack(this, KEY_OP_SELECT_FIELD));
         StyleCss css = new StyleCss();
         css.setWidth("70%");
         css.setHeight("80%");
         fsp.getOpenStyle().setInlineStyleCss(css);
         fsp.getOpenStyle().setShowType(ShowType.Modal);
         this.getView().showForm(fsp);
      }else if (KEY_COPY_SCHEMA_D.equalsIgnoreCase(operateKey)) {
         // 获取ID
         long id = (Long) getModel().getDataEntity(false).getPkValue();
         if(id > 0){
            copy(String.valueOf(id),this.getView());
         }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("请先保存","EntitySchemaFormPlugin_0", "ai-gai-plugin"));
         }
      }
   }
   public static void copy(String content, IFormView View){

      // Sends the client a copyLocal action carrying the page id and data.content.
      IClientViewProxy proxy = View.getService(IClientViewProxy.class);
      Map<String, String> data = new HashMap<>(16);
      data.put("content", content);
      Map<String, Object> params = new HashMap<>(16);
      //获取当前页面ID
      params.put("pageId", View.getPageId());
      //组装需要复制的文本
      params.put("data", data);
      proxy.addAction("copyLocal", params);

   }
   /**
    * 模型属性值更到UI之后立即触发的事件
    * @param e
    */
   @Override
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(KEY_ENTITY_TREEENTRYENTITY);
      // Expands row 0 so the head entity's child rows are visible after data binding.
      treeEntryGrid.expand(0);
   }

   @Override
   public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
      super.closedCallBack(closedCallBackEvent);
      String actionId = closedCallBackEvent.getActionId();
      Object returnData =  closedCallBackEvent.getReturnData();
      // Handles only the field picker's callback with non-null return data; parseObj accepts a
      // JSONObject, a JSON string or any object that serializes to JSON.
      if(StringUtils.equalsIgnoreCase(actionId,KEY_OP_SELECT_FIELD) && returnData!=null ){
         JSONObject dataJo = parseObj(returnData);
         if(dataJo!=null){
            // 取回传的metadata_tag放入模型
            String metadataTag = dataJo.getString("metadata_tag");
            // metadata_tag must be stored first, because both calls below read it.
            this.getModel().setValue("metadata_tag",metadataTag);
            // 重新初始化数据
            this.initEntityFieldData();
            // 处理成结构化数据
            this.plainFieldList2Schema();
         }
      }
   }

   private String getEntityNumber(){
      // Returns the main entity's number, or an empty string when none is chosen; callers treat
      // the empty value as "no entity".
      DynamicObject entityNumberDo = (DynamicObject) this.getModel().getValue(KEY_MAIN_ENTITY);
      String entityNumber = "";
      if (entityNumberDo != null) {
         entityNumber = entityNumberDo.getString(KEY_NUMBER);
      }
      return entityNumber;
   }
   private List<PlainField> getPlainFieldListFromMetadata(String entityNumber){
      // Parses metadata_tag into DataSourceMetadata and returns the plain fields of the first
      // FieldInfo whose entity number matches case-insensitively. It returns a new empty list when
      // the tag is empty or nothing matches.
      List<PlainField> plainFieldList = new ArrayList<>();
      String modelStr = (String) this.getModel().getValue("metadata_tag");
      DataSourceMetadata model = null;
      if(StringUtils.isNotEmpty(modelStr)){
         model  = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
         List<FieldInfo> fieldInfoList = model.getFieldInfoList();
         Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
         if(first.isPresent()){
            FieldInfo fieldInfo = first.get();
            plainFieldList = fieldInfo.getPlainFieldList();
         }
      }
      return plainFieldList;
   }

   private void updatePlainFieldList2Metadata(List<PlainField> plainFieldList){
      // Replaces the plain field list of the FieldInfo matching the current main entity. It then
      // serializes the whole metadata back into metadata_tag and regenerates the schema, so every
      // write-back keeps tag and schema in step.
      String modelStr = (String) this.getModel().getValue("metadata_tag");
      DataSourceMetadata model = null;
      if(StringUtils.isNotEmpty(modelStr)){
         model  = JSONObject.parseObject(modelStr, DataSourceMetadata.class);
         List<FieldInfo> fieldInfoList = model.getFieldInfoList();
         Optional<FieldInfo> first = fieldInfoList.stream().filter(e -> e.getEntityNumber().equalsIgnoreCase(this.getEntityNumber())).findFirst();
         if(first.isPresent()){
            FieldInfo fieldInfo = first.get();
            fieldInfo.setPlainFieldList(plainFieldList);
         }
      }
      //更新metadata_tag
      this.getModel().setValue("metadata_tag", JSON.toJSONString(model));
      // 更新schema
      this.plainFieldList2Schema();
   }
   /**
    * 平级展开数据处理成 schema
    */
   private void plainFieldList2Schema(){
      // Requires mainentity to be set; it supplies both the aggregate root's name and its title.
      DynamicObject entityDo = (DynamicObject) this.getModel().getValue(KEY_MAIN_ENTITY);
      String entityNumber = entityDo.getString(KEY_NUMBER);
      DynamicObject dataEntity = getModel().getDataEntity(false);
      JSONObject schemaJo = new JSONObject();
      // The schema id is the record's primary key.
      schemaJo.put(KEY_ID,dataEntity.getPkValue());
      // 开始拼接
      JSONObject aggregateRootJo = new JSONObject();
      JSONArray rootAttributesJa = new JSONArray();
      // The head entity is the entity key of the field whose id is "id". Without such a field, no
      // attributes are built, and the root gets an empty attribute list.
      List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
      if(CollectionUtils.isNotEmpty(allPlainFieldList)){
         // 查找主键字段
         Optional<PlainField> idPlainFieldOptional = allPlainFieldList.stream()
            .filter(e -> (e.getFieldId()).equalsIgnoreCase("id")).findFirst();
         Map<String,JSONArray> fkRefEntityIdAttributeJaMap = new HashMap<>();
         Map<String,JSONArray> entryRefEntityIdAttributeJaMap = new HashMap<>();
         if(idPlainFieldOptional.isPresent()){
            // 主键字段所在实体即为头实体
            PlainField idPlaiField = idPlainFieldOptional.get();
            // 头实体标识
            String headEntityKey = idPlaiField.getEntityKey();
            // 第一轮循环,将属性、外键、子分录分类
            allPlainFieldList.forEach(plainField->{
               String fieldId = plainField.getFieldId();
               String fieldName = plainField.getFieldName();
               String fieldType = plainField.getFieldType();
               String entityKey = plainField.getEntityKey();
               String fieldDescription = plainField.getFieldDescription();
               String fieldKey = plainField.getFieldKey();
               // 获取枚举信息
               Map<String, Object> enumKv = plainField.getEnumKv();
               // A non-empty enum map replaces the description with its JSON text.
               if (MapUtils.isNotEmpty(enumKv)) {
                  fieldDescription = JSON.toJSONString(enumKv);
               }
               String refEntityId = plainField.getRefEntityId();
               String refEntityName = plainField.getRefEntityName();
               JSONObject attributeJo = new JSONObject();
               attributeJo.put(KEY_NAME,fieldId);
               attributeJo.put("title",fieldName);
               attributeJo.put("desc",fieldDescription);
               attributeJo.put("dataType",this.fieldType2DataType(fieldType));
               // Entity keys are compared case-insensitively, and a null entityKey on any field
               // would stop the loop.
               if(entityKey.equalsIgnoreCase(headEntityKey) ){
                  // 头实体且以标点间隔
                  if(StringUtils.contains(fieldId,".")){
                     String[] fieldIdArr = fieldId.split("\\.");
                     String[] titleArr = fieldName.split("\\.");
                     attributeJo.put(KEY_NAME,fieldIdArr[fieldIdArr.length-1]);
                     attributeJo.put("title",titleArr[titleArr.length-1]);
                     JSONArray attributeJa = fkRefEntityIdAttributeJaMap.getOrDefault(refEntityId,new JSONArray());
                     attributeJa.add(attributeJo);
                     fkRefEntityIdAttributeJaMap.put(refEntityId,attributeJa);
                  }else{
                     // 头实体下的一般属性
                     rootAttributesJa.add(attributeJo);
                  }
               }else{
                  String[] fieldIdArr = fieldId.split("\\.");
                  String[] titleArr = fieldName.split("\\.");
                  attributeJo.put(KEY_NAME,fieldIdArr[fieldIdArr.length-1]);
                  attributeJo.put("title",titleArr[titleArr.length-1]);
                  if(fieldIdArr.length>2){
                     JSONArray attributeJa = fkRefEntityIdAttributeJaMap.getOrDefault(refEntityId,new JSONArray());
                     attributeJa.add(attributeJo);
                     fkRefEntityIdAttributeJaMap.put(refEntityId,attributeJa);
                  }else{
                     // 此处为分录数据
                     JSONArray attributeJa = entryRefEntityIdAttributeJaMap.getOrDefault(refEntityId,new JSONArray());
                     attributeJa.add(attributeJo);
                     entryRefEntityIdAttributeJaMap.put(refEntityId,attributeJa);
                  }
               }
            });
            // Second pass, building container attributes. Each refEntityId is handled at most
            // once, and the list is shared between head and entry fields, so an id first seen on
            // one side is skipped on the other.
            List<String> existRefEntityIdList = new ArrayList<>(3);
            allPlainFieldList.forEach(plainField->{
               String fieldId = plainField.getFieldId();
               String fieldName = plainField.getFieldName();
               String fieldType = plainField.getFieldType();
               String entityKey = plainField.getEntityKey();
               String fieldDescription = plainField.getFieldDescription();
               String fieldKey = plainField.getFieldKey();
               // 获取枚举信息
               Map<String, Object> enumKv = plainField.getEnumKv();
               if (MapUtils.isNotEmpty(enumKv)) {
                  fieldDescription = JSON.toJSONString(enumKv);
               }
               String refEntityId = plainField.getRefEntityId();
               String refEntityName = plainField.getRefEntityName();
               JSONObject attributeJo = new JSONObject();
               attributeJo.put(KEY_NAME,fieldId);
               attributeJo.put("title",fieldName);
               attributeJo.put("desc",fieldDescription);
               if(entityKey.equalsIgnoreCase(headEntityKey) ){
                  // 外键且以标点间隔
                  if(StringUtils.contains(fieldId,".") && !existRefEntityIdList.contains(refEntityId)){
                     String[] fieldIdArr = fieldId.split("\\.");
                     String[] titleArr = fieldName.split("\\.");
                     attributeJo.put(KEY_NAME,fieldIdArr[0]);
                     attributeJo.put("title", titleArr[0]);
                     attributeJo.put("dataType",DataType.FK);
                     JSONObject refEntityJo = new JSONObject();
                     // The referenced entity's name and title keep only their part before the
                     // first dot.
                     refEntityJo.put(KEY_NAME,refEntityId.split("\\.")[0]);
                     refEntityJo.put("title",refEntityName.split("\\.")[0]);
                     refEntityJo.put("attributes",fkRefEntityIdAttributeJaMap.get(refEntityId));
                     attributeJo.put("refEntity",refEntityJo);
                     rootAttributesJa.add(attributeJo);
                     existRefEntityIdList.add(refEntityId);
                  }
               }else{
                  if(!existRefEntityIdList.contains(refEntityId)){
                     String[] fieldIdArr = fieldId.split("\\.");
                     String title = refEntityName.split("\\.")[0];
                     // 三层及以上为分录下的外键
                     if(fieldIdArr.length>2){
                        title = fieldName.split("\\.")[0];
                        attributeJo.put("dataType",DataType.FK);
                        attributeJo.put(KEY_NAME,fieldIdArr[1]);
                        attributeJo.put("title",title);
                        JSONArray attributeJa = fkRefEntityIdAttributeJaMap.getOrDefault(refEntityId,new JSONArray());
                        String entryEntityKey = fieldIdArr[0];
                        JSONArray entryAttributeJa = entryRefEntityIdAttributeJaMap.getOrDefault(entryEntityKey,new JSONArray());
                        JSONObject refEntityJo = new JSONObject();
                        refEntityJo.put("attributes",attributeJa);
                        refEntityJo.put(KEY_NAME,refEntityId);
                        refEntityJo.put("title",refEntityName);
                        attributeJo.put("refEntity",refEntityJo);
                        entryAttributeJa.add(attributeJo);
                        entryRefEntityIdAttributeJaMap.put(entryEntityKey,entryAttributeJa);
                        log.info("");
                     }else{
                        // Two-segment entry fields form an Entry attribute at the root, named by
                        // the first segment. Its attributes come from the entry map under
                        // refEntityId. Only an array already in the map is shared and sees later
                        // additions; a fallback array is not stored.
                        attributeJo.put("dataType",DataType.Entry);
                        attributeJo.put(KEY_NAME,fieldIdArr[0]);
                        attributeJo.put("title",title);
                        JSONObject refEntityJo = new JSONObject();
                        refEntityJo.put("name",refEntityId.split("\\.")[0]);
                        refEntityJo.put("title",title);
                        refEntityJo.put("attributes",entryRefEntityIdAttributeJaMap.getOrDefault(refEntityId,new JSONArray()));
                        attributeJo.put("refEntity",refEntityJo);
                        rootAttributesJa.add(attributeJo);
                     }
                     existRefEntityIdList.add(refEntityId);
                  }
               }
            });
         }
      }
      // The root carries the entity number as name and the entity name as title. The result is
      // stored in schema_tag and shown in the editor.
      aggregateRootJo.put(KEY_NAME,entityNumber);
      aggregateRootJo.put("title",entityDo.getString("name"));
      aggregateRootJo.put("attributes",rootAttributesJa);
      schemaJo.put("aggregateRoot",aggregateRootJo);
      this.getModel().setValue(KEY_SCHEMA_TAG,schemaJo.toJSONString());
      showSchema(schemaJo.toJSONString());
   }

   /**
    * Shows the schema, pretty-printed, in the schema editor.
    */
   private void showSchema(String schema) {
      // Reparses and pretty-prints the schema, keeping null-valued keys, so the editor shows every
      // attribute key even when its value is null.
      String schemaStr = JSON.toJSONString(JSON.parseObject(schema), new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
      CodeEdit codeEdit = (CodeEdit) this.getControl(KEY_SCHEMA_EDIT);
      codeEdit.setText(schemaStr);
   }
   private DataType  fieldType2DataType(String fieldType){
      // Maps field type names to schema data types: INT, LONG and DECIMAL become Number, DATE and
      // DATETIME become Date, and any unknown type falls back to String.
      switch (fieldType){
         case "STRING":
            return DataType.String;
         case "INT":
         case "LONG":
         case "DECIMAL":
            return DataType.Number;
         case "BOOLEAN":
            return DataType.Boolean;
         case "DATE":
         case "DATETIME":
            return DataType.Date;
         default:
            return DataType.String;
      }
   }
   /**
    * 初始化表体字段信息
    */
   private void initEntityFieldData(){
      // Rebuilds the field rows from metadata_tag while keeping descriptions already typed in. It
      // reads row 0 of the tree entry, so at least one entity row must exist.
      String entityNumber = this.getEntityNumber();
      Map<String,String> fieldNameDescMap = new HashMap<>(10);
      DynamicObject dataEntity = this.getModel().getDataEntity(true);
      DynamicObjectCollection entityDoc = dataEntity.getDynamicObjectCollection(KEY_ENTITY_TREEENTRYENTITY);
      DynamicObjectCollection fieldDoc = (entityDoc.get(0)).getDynamicObjectCollection(KEY_FIELD_ENTRYENTITY);
      // 缓存之前录入的描述
      fieldDoc.forEach(fieldDo->{
         fieldNameDescMap.put(fieldDo.getString("fieldname"),fieldDo.getString("desc"));
      });
      List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
      this.getModel().deleteEntryData(KEY_FIELD_ENTRYENTITY);
      int size = allPlainFieldList.size();
      if (size > 0){
         IDataModel  dataModel = this.getModel();
         // Creates all rows at once, so row index i lines up with plain field i.
         dataModel.batchCreateNewEntryRow(KEY_FIELD_ENTRYENTITY, size);
         for(int i = 0;i<allPlainFieldList.size();i++){
            PlainField plainField = allPlainFieldList.get(i);
            // 字段业务名称
            dataModel.setValue("title", plainField.getFieldName(),i);
            // 尝试拿到字段描述
            String desc = fieldNameDescMap.get(plainField.getFieldId());
            dataModel.setValue("desc", desc,i);
            // With no cached description, the enum map's JSON text is used, or null when there is
            // none.
            if (desc == null || StringUtils.isEmpty(desc)) {
               Map<String, Object> enumKv = plainField.getEnumKv();
               desc = MapUtils.isNotEmpty(enumKv) ? JSONObject.toJSONString(enumKv) : null;
            }
            // Copying the description into the plain field makes it persist when the list is
            // written back to metadata_tag.
            plainField.setFieldDescription(desc);
            dataModel.setValue("desc", desc,i);
            // 字段类型
            dataModel.setValue("datatype", this.fieldType2DataType(plainField.getFieldType()),i);
            // 源头字段，编号
            dataModel.setValue("fieldname", plainField.getFieldId(),i);
            // Locks the fieldid cell of each rebuilt row.
            this.getView().setEnable(Boolean.FALSE,i,"fieldid");
         }
      }
      // The write-back runs even when the list is empty, and it also regenerates the schema.
      this.updatePlainFieldList2Metadata(allPlainFieldList);
   }
   private JSONObject parseObj(Object obj) {
      if (obj == null) {
         return null;
      } else {
         // A JSONObject is returned as is, a String is parsed, and any other object goes through
         // JSON serialization and parsing.
         return obj instanceof JSONObject ? (JSONObject)obj : (obj instanceof String ? JSONObject.parseObject(obj.toString()) : JSONObject.parseObject(JSON.toJSONString(obj)));
      }
   }

   /**
    * 修改数据变化标记
    * @param e
    */
   @Override
   public void beforeClosed(BeforeClosedEvent e) {
      super.beforeClosed(e);
      // Marks the model unchanged before closing, so pending edits are not reported as changes at
      // close time.
      this.getModel().setDataChanged(false);
   }

   /**
    * 选项卡切换事件
    * @param tabSelectEvent
    */
   @Override
   public void tabSelected(TabSelectEvent tabSelectEvent) {
      // The schema tab reloads the editor from schema_tag. The data tab first checks entity
      // permission and then hides fields the user cannot read.
      if (KEY_SCHEMA_PREVIEW.equalsIgnoreCase(tabSelectEvent.getTabKey())) {
         String schema = (String) this.getModel().getValue(KEY_SCHEMA_TAG);
         if (StringUtils.isNotEmpty(schema)) {
            showSchema(schema);
         }
      }else if (KEY_TAB_DATA_PREVIEW.equalsIgnoreCase(tabSelectEvent.getTabKey())) {
         if (!checkEntityPermission()) {
            // 无实体权限：清空预览并提示
            clearPreviewData();
            this.getView().showErrorNotification(ResManager.loadKDString("您没有该业务对象的查看权限，无法预览数据", "EntitySchemaFormPlugin_2", "ai-gai-plugin"));
            return;
         }
         // 检查哪些字段无权限，过滤后显示可见字段的数据
         Set<String> noPermFieldIds = getNoPermFieldIds();
         // The set is used only to split fields into hidden and shown ones.
         previewData(noPermFieldIds);
      }
   }

   /**
    * 检查当前登录用户是否有当前实体的查看权限
    * @return true=有权限，false=无权限
    */
   private boolean checkEntityPermission() {
      // Walks the same clouds/apps/forms JSON as the F7 filter, but matches the entity number
      // case-insensitively. No chosen entity counts as permitted; an empty or unparseable
      // response, or any exception, denies access.
      try {
         String entityNumber = this.getEntityNumber();
         if (StringUtils.isEmpty(entityNumber)) {
            return true;
         }
         long userId = RequestContext.get().getCurrUserId();
         String usableEntitiesJson = PermissionServiceHelper.getUsableEntitiesInfo(userId);
         if (StringUtils.isEmpty(usableEntitiesJson)) {
            return false;
         }
         com.alibaba.fastjson.JSONArray clouds = com.alibaba.fastjson.JSON.parseArray(usableEntitiesJson);
         if (clouds == null) {
            return false;
         }
         for (int i = 0; i < clouds.size(); i++) {
            com.alibaba.fastjson.JSONArray apps = clouds.getJSONObject(i).getJSONArray("children");
            if (apps == null) continue;
            for (int j = 0; j < apps.size(); j++) {
               com.alibaba.fastjson.JSONArray forms = apps.getJSONObject(j).getJSONArray("children");
               if (forms == null) continue;
               for (int k = 0; k < forms.size(); k++) {
                  String formId = forms.getJSONObject(k).getString("id");
                  if (entityNumber.equalsIgnoreCase(formId)) {
                     return true;
                  }
               }
            }
         }
         return false;
      } catch (Exception ex) {
         log.warn("checkEntityPermission: failed to check entity permission, deny by default", ex);
         return false;
      }
   }

   /**
    * 获取当前用户对当前实体无查看权限的字段ID集合
    */
   private java.util.Set<String> getNoPermFieldIds() {
      try {
         // Returns the union of canNotReadFields across all of the user's field control rules for
         // the entity. The app id is resolved from the app number found in the entity's metadata.
         // With no entity, no rules or any error, the set is empty, so every field is shown.
         String entityNumber = this.getEntityNumber();
         if (StringUtils.isEmpty(entityNumber)) {
            return Collections.emptySet();
         }
         Long userId = RequestContext.get().getCurrUserId();
         MainEntityType met = MetadataServiceHelper.getDataEntityType(entityNumber);
         String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
         FieldControlRules fieldControlRules =
            PermissionServiceHelper.getFieldControlRules(userId, appId, entityNumber);
         if (fieldControlRules == null) {
            return Collections.emptySet();
         }
         List<FieldControlRuleDto> ruleDtos = fieldControlRules.getFieldControlRuleDtos();
         if (CollectionUtils.isEmpty(ruleDtos)) {
            return Collections.emptySet();
         }
         return ruleDtos.stream()
            .map(FieldControlRuleDto::getFieldControlRule)
            .filter(rule -> rule != null && CollectionUtils.isNotEmpty(rule.getCanNotReadFields()))
            .flatMap(rule -> rule.getCanNotReadFields().stream())
            .collect(Collectors.toSet());
      } catch (Exception ex) {
         log.warn("getNoPermFieldIds: failed to check field permission", ex);
         return Collections.emptySet();
      }
   }

   private void clearPreviewData() {
      // Embeds the table form into the flex-table container with an empty header and empty data.
      Map<String, Object> customParams = new HashMap<>();
      customParams.put(TABLE_HEADER, JSONObject.toJSONString(new JSONArray()));
      customParams.put(TABLE_DATA,   JSONObject.toJSONString(new JSONArray()));
      customParams.put(FIRST_COL_FIEXED, false);
      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId(GaiFormIdEnum.GAI_EG_TABLE.getId());
      formShowParameter.setCustomParams(customParams);
      formShowParameter.getOpenStyle().setTargetKey(KEY_FLEX_TABLE);
      formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
      this.getView().showForm(formShowParameter);
   }

   /**
    * 业务数据预览（过滤无权限字段）
    */
   private void previewData(java.util.Set<String> noPermFieldIds) {
      // Builds the preview from the entity's plain fields. It warns about unreadable fields by
      // listing their names joined with "、", and queries only readable field ids under the user's
      // data permission. With no plain fields, an empty table is shown.
      String entityNumber = this.getEntityNumber();
      JSONArray detailHeaderJa = new JSONArray();
      JSONArray detailDataJa   = new JSONArray();
      List<PlainField> allPlainFieldList = getPlainFieldListFromMetadata(entityNumber);
      if (CollectionUtils.isNotEmpty(allPlainFieldList)) {
         // 分离无权限 / 有权限字段
         List<PlainField> noPermFields  = new ArrayList<>();
         List<PlainField> allowedFields = new ArrayList<>();
         for (PlainField f : allPlainFieldList) {
            // Field ids are matched exactly against the unreadable set; an empty set sends every
            // field to the allowed list.
            if (CollectionUtils.isNotEmpty(noPermFieldIds) && noPermFieldIds.contains(f.getFieldId())) {
               noPermFields.add(f);
            } else {
               allowedFields.add(f);
            }
         }
         // 提示无权限字段
         if (!noPermFields.isEmpty()) {
            String fieldList = String.join("、",
               noPermFields.stream().map(PlainField::getFieldName).collect(Collectors.toList()));
            this.getView().showTipNotification(ResManager.loadKDString("以下字段无查看权限：%1$s",
               "EntitySchemaFormPlugin_1", "ai-gai-plugin", fieldList));
         }
         // If every field is unreadable, the table is cleared and no query runs.
         if (CollectionUtils.isEmpty(allowedFields)) {
            clearPreviewData();
            return;
         }
         // 仅查询有权限字段
         String selectFields = StringUtils.join(
            allowedFields.stream().map(PlainField::getFieldId).collect(Collectors.toList()), ",");
         // 拼接数据权限过滤条件
         long userId = RequestContext.get().getCurrUserId();
         MainEntityType met = MetadataServiceHelper.getDataEntityType(entityNumber);
         String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
         QFilter dataPermFilter = PermissionServiceHelper.getDataPermission(userId, appId, entityNumber);
         // No data-permission filter means the query has no filter at all.
         QFilter[] filters = dataPermFilter != null ? dataPermFilter.toArray() : null;
         // Returns at most 100 rows, newest id first.
         DynamicObjectCollection dataDoc = QueryServiceHelper.query(entityNumber, selectFields,
            filters, "id desc", 100);
         // 构建表头
         allowedFields.forEach(plainField -> {
            JSONObject headerJo = new JSONObject();
            // Header columns are keyed by field key, while values are read by field id. For
            // example, field id customer.name with key K gives the header {id:K} and the row entry
            // {K:value}.
            headerJo.put(KEY_ID,   plainField.getFieldKey());
            headerJo.put(KEY_NAME, plainField.getFieldName());
            detailHeaderJa.add(headerJo);
         });
         // 构建数据行
         dataDoc.forEach(dataDo -> {
            JSONObject dataJo = new JSONObject();
            allowedFields.forEach(plainField ->
               dataJo.put(plainField.getFieldKey(), dataDo.get(plainField.getFieldId())));
            detailDataJa.add(dataJo);
         });
      }
      Map<String, Object> customParams = new HashMap<>();
      customParams.put(TABLE_HEADER, JSONObject.toJSONString(detailHeaderJa));
      customParams.put(TABLE_DATA,   JSONObject.toJSONString(detailDataJa));
      customParams.put(FIRST_COL_FIEXED, false);
      // Shows the table form inside the flex-table container, replacing the earlier preview.
      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId(GaiFormIdEnum.GAI_EG_TABLE.getId());
      formShowParameter.setCustomParams(customParams);
      formShowParameter.getOpenStyle().setTargetKey(KEY_FLEX_TABLE);
      formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
      this.getView().showForm(formShowParameter);
   }

}
