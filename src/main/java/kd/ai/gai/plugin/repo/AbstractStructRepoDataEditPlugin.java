/*
 * Base edit page for rows of a structured knowledge repository. The repository id comes from the
 * "StructRepoID" show parameter; it fills the "structrepo" field on new data, and the repository's
 * field definitions are cached once in the page cache as Base64. After binding, and again whenever
 * structrepo changes, each defined field's control is captioned with its definition name and every
 * other data field key from StructRepoUtil is hidden.
 */
package kd.ai.gai.plugin.repo;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.util.StringUtils;

/**
 * 结构化知识库常规数据编辑页面
 *
 */
public abstract class AbstractStructRepoDataEditPlugin extends AbstractBillPlugIn {
    /**
     * 结构化知识库字段（缓存key）
     */
    protected static String CACHEKEY_STRUCT_REPO_FIELDS = "STRUCT_REPO_FIELDS";

    /**
     * The field is only filled when the opening list passed a repository id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object pkStructRepo= this.getStructRepoId();
        if (pkStructRepo!=null)
           this.getModel().setValue("structrepo",pkStructRepo);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The id must be a Long for the cast below, or ClassCastException is thrown.
        Object pkStructRepo = this.getStructRepoId();
        if (pkStructRepo == null) {
            return;
        }

        // Once cached, later binds reuse the list without querying again; only propertyChanged
        // replaces it.
        String cacheFields = this.getPageCache().get(CACHEKEY_STRUCT_REPO_FIELDS);
        if (StringUtils.isNotEmpty(cacheFields)) {
            return;
        }

        //元数据
        List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields((Long) pkStructRepo);
        //缓存结构化知识库描述信息
        this.getPageCache().put(CACHEKEY_STRUCT_REPO_FIELDS, SerializationUtils.serializeToBase64(fieldDefinitionList));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置控件
        this.initConrolForDataFields();
    }

    /**
     * 获取结构化知识库ID
     */
    private Object getStructRepoId() {
        // The show parameter must be a BillShowParameter, or the cast fails.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        return billShowParameter.getCustomParam("StructRepoID");
    }

    /**
     * 获取结构化知识库数据字段缓存
     */
    private List<StructRepoField> getStructRepoFields() {
        String cacheFields = this.getPageCache().get(CACHEKEY_STRUCT_REPO_FIELDS);
        // With nothing cached this is an empty list, so initConrolForDataFields hides every data
        // field.
        if (StringUtils.isEmpty(cacheFields)) {
            return Collections.emptyList();
        }

        //获取缓存数据
        List<StructRepoField> list = (List<StructRepoField>) SerializationUtils.deSerializeFromBase64(cacheFields);
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The field list is queried again for the new repository and cached, and every data field
        // is shown again, before the captions are re-applied and the unused fields hidden.
        if (e.getProperty().getName().equals("structrepo")) {
            // The value may be a referenced DynamicObject or a raw id; either is turned into a
            // Long through toString. When it is cleared, the cache is left as it was and
            // initConrolForDataFields returns early, so all fields stay shown.
            Object pkStructRepo = this.getModel().getValue("structrepo");
            if (pkStructRepo instanceof DynamicObject) {
                pkStructRepo = ((DynamicObject) pkStructRepo).getPkValue();
            }
            if (pkStructRepo != null) {
                List<StructRepoField> fieldDefinitionList = GaiStructRepoHelper.queryStructRepoFields(Long.valueOf(pkStructRepo.toString()));
                this.getPageCache().put(CACHEKEY_STRUCT_REPO_FIELDS, SerializationUtils.serializeToBase64(fieldDefinitionList));
            }
            getView().setVisible(Boolean.TRUE, StructRepoUtil.getDataFieldKeys().toArray(new String[0]));
            //设置控件
            this.initConrolForDataFields();
        }
    }

    /**
     * 设置控件以及隐藏不存在的字段对应的字段
     */
    private void initConrolForDataFields() {
        Object pkStructRepo = this.getModel().getValue("structrepo");
        // Without a repository, no caption is set and nothing is hidden.
        if (pkStructRepo == null) {
            return;
        }

        //设置控件
        List<StructRepoField> fieldDefinitionList = getStructRepoFields();

        //待隐藏的字段
        List<String> hideFieldKeys = StructRepoUtil.getDataFieldKeys();
        // Each field name must be the key of a LargeTextOtherEdit control, or the cast fails.
        // Removing each defined name leaves only the unused keys; for example, if the keys were a,
        // b and c and the repository defined only a, then b and c would be hidden.
        fieldDefinitionList.forEach(fieldDefinition -> {
            LargeTextOtherEdit textEdit = (LargeTextOtherEdit) this.getControl(fieldDefinition.getFieldName());
            textEdit.setCaption(new LocaleString(fieldDefinition.getName()));

            hideFieldKeys.remove(fieldDefinition.getFieldName());
        });

        getView().setVisible(Boolean.FALSE, hideFieldKeys.toArray(new String[0]));
    }
}
