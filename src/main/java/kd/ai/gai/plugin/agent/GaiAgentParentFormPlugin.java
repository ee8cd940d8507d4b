/*
 * Gives a new agent record a randomly chosen preset avatar, a fixed default background colour and,
 * when the caller supplies one, a creating organisation. Clicking a picture control opens a modal
 * selector preloaded with the current picture. When that selector closes with action id "picture",
 * closedCallBack writes the returned picture and background back into the model.
 */
package kd.ai.gai.plugin.agent;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.EventObject;

import kd.ai.gai.core.enuz.agent.AgentPictureEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体父动态表单插件
 */
public class GaiAgentParentFormPlugin extends BaseFormPlugin {

    private static final Log log = LogFactory.getLog(GaiAgentParentFormPlugin.class);

    private static final String KEY_FLEX_PICTURE_CLICK = "flexpictureclick";

    private static final String KEY_PICTURE = "picture";

    private static final String KEY_BACKGROUND = "background";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_FLEX_PICTURE_CLICK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        SecureRandom secureRandom = new SecureRandom();
        // nextInt(10) yields 0 to 9, so randomInt always lies in 1 to 10.
        int randomInt =  secureRandom.nextInt(10)+ 1;
        String pic = "";
        // The suffix is padded to two digits, so 3 becomes "a03" and 10 becomes "a10". Every id
        // therefore falls between "a01" and "a10".
        if(randomInt >=10){
            pic = String.format("%s%s", "a",randomInt);
        }else {
            pic = String.format("%s%s", "a0",randomInt);
        }

        AgentPictureEnum agentPictureEnum = AgentPictureEnum.fromId(pic);
        String picture = agentPictureEnum.getPicture();
        // The model stores whatever uploadPresetPicture2ImageServer returns, not the enum's preset
        // picture value.
        picture =  PictureAvatarService.uploadPresetPicture2ImageServer(picture);
        this.getModel().setValue(KEY_PICTURE, picture);
        this.getModel().setValue("bgcolor", "#EAF6FF");
        // If the caller passes no "orgId" custom parameter, createorg keeps whatever value the new
        // record already had.
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        if(orgId != null){
            this.getModel().setValue("createorg", orgId);
        }
    }

    @Override
    public void click(EventObject evt) {

        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        // The match is a case-insensitive prefix test, so a control keyed "flexpictureclick1" also
        // opens the selector.
        if(StringUtils.startsWithIgnoreCase(key, KEY_FLEX_PICTURE_CLICK)){
            //显示图像选择窗口
            showPictureSelector();
        }
    }

    private void showPictureSelector(){
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(GaiFormIdEnum.GAI_PICTURE_DLG.getId());
        fsp.setCustomParam(KEY_PICTURE, this.getModel().getValue(KEY_PICTURE));
        // The action id "picture" is what closedCallBack checks to recognise this dialog's return.
        fsp.setCloseCallBack(new CloseCallBack(this, KEY_PICTURE));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        if(StringUtils.equalsIgnoreCase(KEY_PICTURE, actionId)){
            //处理图像选择回写数据

            JSONObject dataJo = (JSONObject)returnData;
            // When the dialog closes without returning data, the model is left unchanged.
            if(dataJo != null){
                String picture = dataJo.getString(KEY_PICTURE);
                String background = dataJo.getString(KEY_BACKGROUND);
                // A non-empty background gets a leading '#', so "EAF6FF" is stored as "#EAF6FF". A
                // null or empty background is written to bgcolor unchanged.
                if(StringUtils.isNotEmpty(background)){
                    background = String.format("#%s", background);
                }

                this.getModel().setValue(KEY_PICTURE, picture);
                this.getModel().setValue("bgcolor", background);
            }
        }
    }
}
