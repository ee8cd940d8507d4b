/*
 * Base tree list for rows of a structured knowledge repository, scoped by the "StructRepoID" show
 * parameter. It appends the repository number to the window caption, caches the repository's field
 * definitions once in the page cache, restricts both the list and the tree nodes to that
 * repository, adds a list column for each defined field, and passes the id to edit forms opened
 * from the list under the same key the edit plugin reads.
 */
package kd.ai.gai.plugin.repo;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 结构化知识库常规数据树列表
 *
 */
public abstract class AbstractStructRepoDataTreeListPlugin extends StandardTreeListPlugin {
    /**
     * 结构化知识库字段（缓存key）
     */
    protected static String CACHEKEY_STRUCT_REPO_FIELDS = "STRUCT_REPO_FIELDS";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        //维护知识库的窗口标题使用末尾增加知识库编码
        String StructRepoNumber = (String) e.getFormShowParameter().getCustomParam("StructRepoNumber");
        // Example: a caption "Data" with number "R01" becomes "Data(R01)"; an empty number leaves
        // the caption as it is.
        if (StringUtils.isNotEmpty(StructRepoNumber)) {
            e.getFormShowParameter().setCaption(String.format("%s(%s)", e.getFormShowParameter().getCaption(), StructRepoNumber));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object pkStructRepo = this.getStructRepoId();
        // Without a repository id, nothing is cached and beforeCreateListColumns adds no columns.
        if (pkStructRepo == null) {
            return;
        }

        String cacheFields = this.getPageCache().get(CACHEKEY_STRUCT_REPO_FIELDS);
        // An existing cache entry is reused as is.
        if (StringUtils.isNotEmpty(cacheFields)) {
            return;
        }

        //元数据
        List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields((Long) pkStructRepo);
        //缓存结构化知识库描述信息
        this.getPageCache().put(CACHEKEY_STRUCT_REPO_FIELDS, SerializationUtils.serializeToBase64(fieldDefinitionList));
    }

    /**
     * 获取结构化知识库ID
     */
    protected Object getStructRepoId() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        return listShowParameter.getCustomParam("StructRepoID");
    }

    /**
     * 获取结构化知识库编码
     */
    protected String getStructRepoNumber() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        return (String) listShowParameter.getCustomParam("StructRepoNumber");
    }

    /**
     * 获取结构化知识库数据字段缓存
     */
    protected List<StructRepoField> getStructRepoFields() {
        // Returns an empty list when nothing is cached; otherwise it returns the list written in
        // afterCreateNewData.
        String cacheFields = this.getPageCache().get(CACHEKEY_STRUCT_REPO_FIELDS);
        if (StringUtils.isEmpty(cacheFields)) {
            return Collections.emptyList();
        }

        //获取缓存数据
        List<StructRepoField> list = (List<StructRepoField>) SerializationUtils.deSerializeFromBase64(cacheFields);
        return list;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object pkStructRepo = this.getStructRepoId();
        // With no id, the list is not restricted to one repository.
        if (pkStructRepo != null) {
            e.addCustomQFilter(new QFilter("structrepo", "=", pkStructRepo));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Object pkStructRepo = this.getStructRepoId();
        // With no id, the default columns are left unchanged.
        if (pkStructRepo == null) {
            return;
        }

        //设置列
        List<StructRepoField> fieldDefinitionList = getStructRepoFields();
        List<IListColumn> listColumns = args.getListColumns();
        // Columns are inserted in definition order starting at index 2, so fields 0, 1 and 2 land
        // at positions 2, 3 and 4 after the first two existing columns. The list must already hold
        // at least two columns, or add throws IndexOutOfBoundsException. Each column can be
        // filtered, sorted and is fixed.
        for (int i = 0; i < fieldDefinitionList.size(); i++) {
            StructRepoField fieldDefinition = fieldDefinitionList.get(i);
            ListColumn column = new ListColumn();
            column.setKey(fieldDefinition.getFieldName());
            column.setCaption(new LocaleString(fieldDefinition.getName()));
            column.setListFieldKey(fieldDefinition.getFieldName());
            column.setColumnFilter(true);
            column.setColumnOrder(true);
            column.setFixed(true);
            listColumns.add(i + 2, column);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Object pkStructRepo = this.getStructRepoId();
        // The id is set even when it is null.
        e.getParameter().setCustomParam("StructRepoID", pkStructRepo);
    }

    @Override
    public void initializeTree(EventObject e) {
        // The first load of the tree and each node refresh add the same structrepo filter to the
        // tree model's filter list.
        super.initializeTree(e);
        Object pkStructRepo = this.getStructRepoId();
        if (pkStructRepo != null) {
            getTreeModel().getTreeFilter().add(new QFilter("structrepo", "=", pkStructRepo));
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // Adds the same filter as initializeTree, so refreshed nodes stay within the repository.
        super.refreshNode(e);
        Object pkStructRepo = this.getStructRepoId();
        if (pkStructRepo != null) {
            getTreeModel().getTreeFilter().add(new QFilter("structrepo", "=", pkStructRepo));
        }
    }
}
