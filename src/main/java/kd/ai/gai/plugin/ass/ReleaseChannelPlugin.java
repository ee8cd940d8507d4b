/*
 * Backs a dialog where the user enters name, intro and avatar for a new assistant and picks a
 * release channel. New data gets a default avatar URL built from the client context path and a
 * card entry made through ReleaseChannel, and the first card is selected after binding. On "dook"
 * it checks the inputs, saves a disabled gai_gpt_assistant_config record, returns the values plus
 * the new primary key to the parent form as JSON, and closes.
 */
package kd.ai.gai.plugin.ass;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ReleaseChannelPlugin extends AbstractFormPlugin {
    /**
     * Public keys for the JSON returned to the parent; only CHOOSE_TYPE is written by this class.
     */
    public static final String CHOOSE_TYPE = "chooseType";
    public static final String CHOOSE_PARAMS = "chooseParams";

    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";
    private static final String ENTRYENTITY = "entryentity";
    private static final String NAME = "name";
    private static final String OPENINGSPEECH = "openingspeech";
    private static final String DOOK = "dook";
    private static final String PICTURE = "picture";

    private static final String GAI_GPT_ASSISTANT_CONFIG = "gai_gpt_assistant_config";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 填充默认图片地址
        this.getModel().setValue("picturefield", getHost() + "/kingdee/gai/images/pc/tool/avatar.png");
        new ReleaseChannel(this.getModel(), this.getView()).createCardEntry();
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
        // Preselects the first card so a channel is chosen by default; "dook" reads only the first
        // selected row.
        cardEntry.selectRows(0);
    }

    /**
     * Removes one trailing slash so joining with "/kingdee/..." gives no double slash. For
     * example, "ctx/" becomes "ctx". An empty value is returned unchanged.
     */
    private String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 保存到页面上，并关闭页面。
        final String operateKey = args.getOperateKey();
        // The checks run in a fixed order: name, intro, avatar, channel. The first failure shows a
        // tip and stops without saving.
        if (DOOK.equals(operateKey)) {
            String name = (String) this.getModel().getValue(NAME);
            String openingspeech = (String) this.getModel().getValue(OPENINGSPEECH);
            if (StringUtils.isBlank(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入助手名称。",
                        "RelChannelPlugin_1", AI_GAI_PLUGIN));
                return;
            }
            if (StringUtils.isBlank(openingspeech)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入助手简介。",
                        "RelChannelPlugin_2", AI_GAI_PLUGIN));
                return;
            }
            String picture = (String) this.getModel().getValue("picturefield");
            if (StringUtils.isBlank(picture)) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传头像。",
                        "RelChannelPlugin_4", AI_GAI_PLUGIN));
                return;
            }

            int[] selectRows = ((CardEntry) this.getControl(ENTRYENTITY)).getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择发布渠道。",
                        "RelChannelPlugin_3", AI_GAI_PLUGIN));
                return;
            }
            // Row 0 maps to "C" and any other row to "B"; rows after the first selected one are
            // ignored.
            int selectRow = selectRows[0];
            JSONObject jsonObject = new JSONObject();
            Object pictureValue = this.getModel().getValue("picturefield");
            jsonObject.put(CHOOSE_TYPE, selectRow == 0 ? "C" : "B");
            jsonObject.put(NAME, name);
            jsonObject.put(OPENINGSPEECH, openingspeech);
            jsonObject.put(PICTURE, pictureValue);

            // 提前存储
            DynamicObject dynamicObject = buildSaveObject(jsonObject);
            // The parent form is given the result and the dialog closes only when the save returns
            // a record; otherwise the dialog stays open and shows no message.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            if (save.length > 0) {
                DynamicObject savedObject = (DynamicObject) save[0];
                jsonObject.put("pkId", savedObject.getPkValue());
                // 要处理的数据 ;发布渠道 ，名称 ，头像链接 ，详细描述
                this.getView().returnDataToParent(jsonObject.toJSONString());
                this.getView().close();
            }

        }


    }

    /**
     * The record is saved with enable "0". createtime and modifytime use two separate Date
     * instances, so they may differ slightly. The number comes from ReleaseChannel.createNumber.
     */
    private DynamicObject buildSaveObject(JSONObject jsonObject) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(GAI_GPT_ASSISTANT_CONFIG);
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("type", jsonObject.get(CHOOSE_TYPE));
        dynamicObject.set(NAME, jsonObject.get(NAME));
        dynamicObject.set(OPENINGSPEECH, jsonObject.get(OPENINGSPEECH));
        dynamicObject.set(PICTURE, jsonObject.get(PICTURE));
        dynamicObject.set("enable", "0");
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // 生成编码
        dynamicObject.set("number", ReleaseChannel.createNumber());
        return dynamicObject;
    }
}
