/*
 * Form plugin that builds the field list for a structured data import in the entry entity
 * entryentity, filled from the field chooser dialog. The toolbar item add_from_other checks that a
 * source business object is chosen and that the user may view it. It then opens gai_field_chose as
 * a modal, passing the entity number, and closedCallBack turns the returned rows into new entry
 * rows. Once any row has a source field key, the srcbizobject field is disabled, both after data
 * binding and after a non-empty selection.
 */
package kd.ai.gai.plugin.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaiStructDataImportPlugin extends AbstractFormPlugin {

    private static final Logger log = LoggerFactory.getLogger(GaiStructDataImportPlugin.class);

    private static final String KEY_ADV_CON_BAR = "advcontoolbarap";
    private static final String KEY_SRC_BIZ_OBJ = "srcbizobject";
    private static final String KEY_ADD_FROM_OTHER = "add_from_other";

    private static final String AC_FIELD_CHOSE = "fieldChose";
    private static final String PAGE_ID_FIELD_CHOSE = "gai_field_chose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(KEY_ADV_CON_BAR);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 单据加载后,需要判断是否加载过字段列表,是则禁止选择业务对象
        DynamicObjectCollection entryDoCollection = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryDoCollection.size(); i++) {
            DynamicObject entryDO = entryDoCollection.get(i);
            if(ObjectUtils.isNotEmpty(entryDO.get("srcfieldkey"))){
                this.getView().setEnable(Boolean.FALSE, KEY_SRC_BIZ_OBJ);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(KEY_ADD_FROM_OTHER, evt.getItemKey())) {
            // 打开模态框，选择待导入的字段
            showFieldChoseModal();
        }
    }

    /**
     * 弹出选择字段模态框
     */
    private void showFieldChoseModal() {
        DynamicObject srcDO = (DynamicObject) this.getModel().getValue(KEY_SRC_BIZ_OBJ);
        if (ObjectUtils.isEmpty(srcDO)) {
            String message = ResManager.loadKDString("请先选择业务来源对象", "GaiStructDataImportPlugin_0", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return;
        }

        // The value at property index 0 of the selected business object is used as the entity
        // number for the metadata lookup, the permission check and the chooser.
        String entityNum = srcDO.getString(0);

        // 单据权限验证
        // 判断当前用户是否有该单据权限
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);
        String appId = mainType.getAppId();
        // View permission is checked in the app that owns the entity, which comes from the
        // entity's metadata; without permission the dialog is not opened.
        boolean hasPermission = PermissionServiceHelper.hasViewPermission(userId, appId, entityNum);
        if(!hasPermission){
            log.info("权限验证不通过,当前用户:{},appId:{},entityNum:{}",userId,appId,entityNum);
            String message = ResManager.loadKDString("当前用户无该业务对象权限", "GaiStructDataImportPlugin_1", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return;
        }

        FormShowParameter showParam = new FormShowParameter();
        // 传入业务对象参数
        Map<String, Object> customParams = showParam.getCustomParams();
        // The chooser's PropertyProvider reads entity to list the fields, and appId is passed
        // alongside it.
        customParams.put("appId", appId);
        customParams.put("entity", entityNum);
        log.info(Constant.RepoSchema.getLogPrefix() + "字段选择模态框打开,传入参数:[{}]", JSON.toJSONString(customParams));

        showParam.setFormId(PAGE_ID_FIELD_CHOSE);
        showParam.setCaption(ResManager.loadKDString("选择字段", "GaiStructDataImportPlugin_15173914", "ai-gai-plugin", new Object[0]));
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        // The action id lets closedCallBack tell this dialog's result apart from other form
        // closes.
        showParam.setCloseCallBack(new CloseCallBack(GaiStructDataImportPlugin.this, AC_FIELD_CHOSE));

        this.getView().showForm(showParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId, AC_FIELD_CHOSE)) {
            // 处理选择字段
            Object returnData = evt.getReturnData();
            // ObjectUtils.isEmpty is also true for an empty list, so pressing OK with nothing
            // ticked is handled the same as closing the dialog.
            if (ObjectUtils.isEmpty(returnData)) {
                // 点击关闭按钮
                log.info(Constant.RepoSchema.getLogPrefix() + "字段选择模态框关闭,没有点击确定按钮关闭,不做处理");
                return;
            }
            log.info(Constant.RepoSchema.getLogPrefix() + "字段选择模态框关闭,将选择的字段写入自定义字段列表");
            // Serializing and reparsing turns the returned list of maps into a JSONArray of
            // JSONObjects that can be read by key.
            String resDataJsonStr = JSON.toJSONString(returnData);
            log.info(Constant.RepoSchema.getLogPrefix() + "选择的字段:[{}]",resDataJsonStr);
            JSONArray resDataJsonArr = JSON.parseArray(resDataJsonStr);
            for (int i = 0; i < resDataJsonArr.size(); i++) {
                JSONObject resDataJsonObj = resDataJsonArr.getJSONObject(i);
                // 新建行,写入字段信息
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("srcfieldkey", resDataJsonObj.getString("fieldKey"), rowIndex);
                this.getModel().setValue("fieldname", resDataJsonObj.getString("fieldName"), rowIndex);
            }

            if(!resDataJsonArr.isEmpty()){
                // 模态框返回不为空后,禁止选择业务对象
                this.getView().setEnable(Boolean.FALSE, KEY_SRC_BIZ_OBJ);
            }
        }
    }
}
