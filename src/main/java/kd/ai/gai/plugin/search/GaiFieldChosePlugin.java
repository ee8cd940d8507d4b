/*
 * Modal list plugin that lets a user pick fields of a business entity whose number arrives in the
 * custom parameter entity. initialize wires the OK button and the list control. createListColumns
 * adds four columns keyed like the gai_repo_schema entity, and beforeBindData swaps in
 * PropertyProvider, which builds the rows from that entity's metadata instead of querying a table.
 * On OK, click maps each selected row to fieldKey, fieldName and fieldShowName and returns the
 * list to the opening form before closing.
 */
package kd.ai.gai.plugin.search;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.mvc.list.ListDataProvider;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字段选择，列表插件
 *
 */
public class GaiFieldChosePlugin extends AbstractFormPlugin implements CreateListColumnsListener, BeforeBindDataListener {

    private static final Logger log = LoggerFactory.getLogger(GaiFieldChosePlugin.class);

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BILL_LIST = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        Button button = (Button) this.getView().getControl(KEY_BTN_OK);
        button.addClickListener(this);

        BillList billList = (BillList) this.getControl(KEY_BILL_LIST);
        billList.addCreateListColumnsListener(this);
        billList.addBeforeBindDataListener(this);
    }

    /**
     * 自定义列表列
     * param columnsArgs BeforeCreateListColumnsArgs
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs columnsArgs) {
        final List<IListColumn> columns = columnsArgs.getListColumns();

        // 列字段名称与repo_schema实体字段一致
        ListColumn col0 = createListColumn("id", "id", 0);
        col0.setVisible(0);
        columns.add(col0);

        ListColumn col1 = createListColumn( "repo_name", ResManager.loadKDString("字段", "GaiFieldChosePlugin_15173911", "ai-gai-plugin", new Object[0]), 1);
        col1.setVisible(0);
        columns.add(col1);

        ListColumn col2 = createListColumn( "number", ResManager.loadKDString("标识", "GaiFieldChosePlugin_15173912", "ai-gai-plugin", new Object[0]), 2);
        columns.add(col2);

        ListColumn col3 = createListColumn( "name",  ResManager.loadKDString("名称", "GaiFieldChosePlugin_15173913", "ai-gai-plugin", new Object[0]), 3);
        columns.add(col3);
    }

    /**
     * The same key serves as list field key, key and field name, so each column reads the row
     * property of that name. seq orders the columns, and all columns share a fixed 8% width.
     */
    private ListColumn createListColumn(String key, String caption, int colIndex) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        return col;
    }

    /**
     * 创建列表的数据代理
     * 创建之后可以加载动态属性字段
     * param beforeBindDataEvent BeforeBindDataEvent
     */
    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST);
        // Registers a provider factory so the list takes its rows from PropertyProvider rather
        // than from a database query. This runs on each bind, and each new provider reads the
        // entity parameter again.
        billList.addCreateListDataProviderListener(providerArgs -> providerArgs.setListDataProvider(new GaiFieldChosePlugin.PropertyProvider()));
    }

    /**
     * An inner class, so it can reach the enclosing plugin's view and read the custom parameters
     * the dialog was opened with.
     */
    public class PropertyProvider extends ListDataProvider {

        /**
         * 字段筛选
         * param start int
         * param limit int
         * return DynamicObjectCollection
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 将主实体字段放入
            Map<String, Object> customParams = GaiFieldChosePlugin.this.getView().getFormShowParameter().getCustomParams();
            log.info(Constant.RepoSchema.getLogPrefix() + "字段选择模态框打开,接受到参数:[{}]", JSON.toJSONString(customParams));

            // The entity parameter must be set by the caller (GaiStructDataImportPlugin passes
            // it); if it is absent, toString throws a NullPointerException.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(customParams.get("entity").toString());
            DataEntityPropertyCollection properties = mainType.getProperties();
            DynamicObjectCollection doCollection = new DynamicObjectCollection();
            for (IDataEntityProperty property : properties) {
                String alias = property.getAlias();
                String name = property.getName();
                LocaleString displayName = property.getDisplayName();
                // Falls back to the internal name when the property has no display name.
                String displayNameStr = ObjectUtils.isEmpty(displayName) ? name : displayName.toString();

                // 排除子实体字段
                if(property instanceof EntryProp){
                    continue;
                }
                // 将基础资料下子属性一并放入
                if(property instanceof BasedataProp){
                    // 1.基础资料下静态字段处理;2.暂不支持递归,不支持基础资料的基础资料

                    DynamicObjectType entryDO = ((BasedataProp) property).getDynamicComplexPropertyType();
                    // Each sub-property of a basedata field becomes its own row. For example, a
                    // field customer shown as Customer, with a sub-property name shown as Name,
                    // gives number customer.name and name Customer.Name.
                    DataEntityPropertyCollection entryProperties = entryDO.getProperties();
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        String entryAlias = entryProperty.getAlias();
                        String entryName = entryProperty.getName();
                        LocaleString entryDisplayName = entryProperty.getDisplayName();
                        String entryDisplayNameStr = ObjectUtils.isEmpty(entryDisplayName) ? entryName : entryDisplayName.toString();

                        // 跳过无别名字段
                        if (StringUtils.isBlank(entryAlias)) {
                            continue;
                        }

                        MainEntityType entityType = EntityMetadataCache.getDataEntityType("gai_repo_schema");
                        DynamicObject dynamicObject = new DynamicObject(entityType);
                        // Ids are random on every call, so a row's id changes each time the list
                        // loads; click reads only number and name from the selection, not the id.
                        dynamicObject.set("id", RandomUtils.nextLong());
                        dynamicObject.set("repo_name", entryAlias);
                        dynamicObject.set("number", name + "." + entryName);
                        dynamicObject.set("name", displayNameStr + "." + entryDisplayNameStr);

                        doCollection.add(dynamicObject);
                    }

                }

                // 跳过无别名字段
                if (StringUtils.isBlank(alias)) {
                    continue;
                }

                // The basedata field itself is still added here after its sub-properties, as long
                // as it has an alias; only entry fields are skipped entirely.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("gai_repo_schema");
                DynamicObject dynamicObject = new DynamicObject(entityType);
                dynamicObject.set("id", RandomUtils.nextLong());
                dynamicObject.set("repo_name", alias);
                dynamicObject.set("number", name);
                dynamicObject.set("name", displayNameStr);

                doCollection.add(dynamicObject);
            }

            // start and limit are not applied: the query result holds the full collection, and its
            // size is set as the data count.
            getQueryResult().setCollection(doCollection);
            getQueryResult().setDataCount(doCollection.size());

            return doCollection;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(KEY_BTN_OK, source.getKey())) {
            log.info(Constant.RepoSchema.getLogPrefix() + "点击字段选择弹框确定按钮");

            // 将勾选字段返回调用页面
            BillList billList = (BillList) this.getControl(KEY_BILL_LIST);
            // Rows from PropertyProvider carry the field path in number and the display text in
            // name, so fieldName and fieldShowName both receive the display text.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            List<Map<String, Object>> rowMaps = Lists.newArrayListWithExpectedSize(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(2);
                rowMap.put("fieldKey", selectedRow.getNumber());
                rowMap.put("fieldName", selectedRow.getName());
                rowMap.put("fieldShowName", selectedRow.getName());
                rowMaps.add(rowMap);
            }
            // The list, which is empty if nothing was ticked, becomes the return data of the
            // caller's close callback; the caller handles an empty result like closing without OK.
            this.getView().returnDataToParent(rowMaps);

            this.getView().close();
        }
    }

}
