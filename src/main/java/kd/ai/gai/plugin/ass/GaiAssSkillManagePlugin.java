/*
 * Lets a user choose a default language for each skill of one assistant. initialize builds a
 * GaiAssistantSkillManager from the "assistant" custom parameter. afterCreateNewData fills the
 * defaultlang combo and loads one entry row per skill. The dointerconfirm operation compares the
 * rows with the stored skill data: it closes the page if nothing changed, and otherwise asks for
 * confirmation. The confirmation callback saves through the manager, passing the reset flag from
 * the page cache, and returns success to the parent. dointerreset sets every row back to d_lang.
 */
package kd.ai.gai.plugin.ass;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.gai.core.domain.vo.Skill;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 助手，多语言
 */
public class GaiAssSkillManagePlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final  String TAB_AP = "tabap";

    /**
     * Callback id linking the confirm box opened in afterDoOperation to confirmCallBack.
     */
    private static final  String INTERNATIONAL= "international";

    private static final  String LANG_ENTRY_ENTITY= "langentryentity";
    private static final  String DEFAULT_LANG= "defaultlang";
    /**
     * Page-cache key set to "1" only when every row is d_lang at confirm time; it is removed
     * before each confirm.
     */
    private static final String CACHE_KEY_IS_RESET = "CacheKey_IsReset";
    /**
     * Created in initialize and used both to read the stored skill languages and to save the
     * edited rows.
     */
    private GaiAssistantSkillManager assistantSkillManager;

    @Override
    public void initialize() {
        super.initialize();
        assistantSkillManager = GaiAssistantSkillManager.create((String)this.getView().getFormShowParameter().getCustomParam("assistant"));

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl(TAB_AP);
        tab.addItemClickListener(this);
    }


    /**
     * Replaces the items of the defaultlang grid column. The first item has value "d_lang" with
     * the localized label 默认, followed by one item per enabled language with its number as the
     * value. The list capacity is set to the language count plus one to hold the default item. If
     * no grid control has the key defaultlang, nothing is set.
     */
    private void createComboLangItem() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(LANG_ENTRY_ENTITY);


        //获取支持语言; @returns Language list
        List<EnabledLang> enabledLang = InteServiceHelper.getEnabledLang();

        // 转换为ComboItem列表
        List<ComboItem> items = new ArrayList<>(enabledLang.size()+1);
        // 添加默认语言
        ComboItem defaultLang = new ComboItem(new LocaleString(ResManager.loadKDString("默认", "GaiAssSkillManagePlugin_0", "ai-gai-plugin")), "d_lang");
        items.add(defaultLang);
        for (EnabledLang lang : enabledLang) {
            // lang.name is stored under the current UI language's name, so each label shows in the
            // language the user is working in.
            ComboItem comboItem = new ComboItem(new LocaleString(Lang.get().name(), lang.name), lang.number);
            items.add(comboItem);
        }

        List<Control> controls = entryGrid.getControls();
        // 设置默认语言
        controls.stream().filter(v->v.getKey().equals(DEFAULT_LANG)).findFirst().ifPresent(v->{
            ComboEdit comboEdit = (ComboEdit) v;
            comboEdit.setComboItems(items);
        });


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        createComboLangItem();
        // 构建第一个tab的数据
        buildFirstTabData();

    }

    /**
     * 构建tab0 数据
     */
    private void buildFirstTabData() {
        // 获取技能多语言数据
        List<Skill> skills = assistantSkillManager.searchInternationalData();
        // With no skills, the entry is left untouched and updateView is skipped.
        if(skills.isEmpty()){

            return ;
        }

        // Existing rows are deleted and exactly skills.size() rows are created, so row i holds
        // skills.get(i).
        this.getModel().deleteEntryData(LANG_ENTRY_ENTITY);
        this.getModel().batchCreateNewEntryRow(LANG_ENTRY_ENTITY, skills.size());
        for (int i = 0; i < skills.size(); i++) {
            Skill skill = skills.get(i);
            this.getModel().setValue("skill", skill.getName(), i);
            this.getModel().setValue("skillid", skill.getId(), i);
            String defaultLang = skill.getDefaultLang();
            // A skill with no default language is shown as d_lang. hasDataChanged makes the same
            // substitution, so a row the user has not touched compares as unchanged.
            if(StringUtils.isEmpty(defaultLang)){
               defaultLang = "d_lang";
            }
            this.getModel().setValue(DEFAULT_LANG, defaultLang, i);
        }
        this.getView().updateView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 获取回调标识
        String callBackId = event.getCallBackId();
        if(INTERNATIONAL.equals(callBackId)){


            // Only Yes saves. If saveSkillData returns false, the page stays open and nothing is
            // returned to the parent.
            if(MessageBoxResult.Yes == event.getResult()){
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(LANG_ENTRY_ENTITY);
                 // Holds "1" when the confirm was a full reset, and null otherwise, because the
                 // key is removed before each confirm.
                 String reset = this.getPageCache().get(CACHE_KEY_IS_RESET);
                boolean skillData = this.assistantSkillManager.saveSkillData(entryEntity,reset);
                 // 保存成功则通知父页面
                if(skillData){
                    // 返回成功标识
                    Map<String, Object> returnData = new HashMap<>();
                    returnData.put("success", true);
                    this.getView().returnDataToParent(returnData);
                    // 关闭当前页面
                    this.getView().close();
                }

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey){
            case "dointerconfirm":
                // 校验是否有数据变化
               DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(LANG_ENTRY_ENTITY);
                // When nothing changed, the page closes without asking for confirmation or saving.
                boolean dataChanged = hasDataChanged(entryEntity);
                if(!dataChanged){
                    this.getView().close();
                    return ;

                }
                // 校验是否是数据重置
               boolean dataReset =  dataReset(entryEntity);
                // The flag is removed before it may be set again, so a "1" left from an earlier
                // confirm does not remain once any row has a real language.
                this.getPageCache().remove(CACHE_KEY_IS_RESET);
                String confirm = ResManager.loadKDString("智能体将开启国际化和多语言管理，请确认。", "GaiAssSkillManagePlugin_1", "ai-gai-plugin");
                if(dataReset){
                    this.getPageCache().put(CACHE_KEY_IS_RESET, "1");
                    confirm = ResManager.loadKDString("智能体将关闭国际化和多语言管理，请确认。", "GaiAssSkillManagePlugin_2", "ai-gai-plugin");
                }
                // Saving happens in confirmCallBack after the user answers, not here.
                this.getView().showConfirm(confirm, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(INTERNATIONAL, this));
                break;
            case  "dointerreset":
                DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity(LANG_ENTRY_ENTITY);
                // 重置
                for (int i = 0; i < entryEntity1.size(); i++) {
                    this.getModel().setValue(DEFAULT_LANG, "d_lang", i);

                }
                this.getView().updateView();
                break;
            default:break;
        }
    }

    /**
     * 判断是否是数据重置行为
     * @param entryEntity 语言分录
     * @return 是否全部为默认语言
     */
    private boolean dataReset(DynamicObjectCollection entryEntity) {
        // 只要有一个不是默认语言，则不是数据重置
        AtomicBoolean resetFlag = new AtomicBoolean(true);
        // Stays true for an empty collection as well. For example, rows [d_lang, en] give false
        // and rows [d_lang, d_lang] give true.
        entryEntity.stream().filter(v-> !"d_lang".equals(v.getString(DEFAULT_LANG))).findFirst().ifPresent(v-> resetFlag.set(false));
        return resetFlag.get();
    }

    /**
     * 判断数据是否变化
     *
     * @param entryEntity 语言分录
     * @return boolean 数据是否变化
     */
    private boolean hasDataChanged(DynamicObjectCollection entryEntity) {
        // Reloads the stored skills on each call and matches rows by skillid. Rows without a
        // matching skill are ignored, and the loop stops at the first difference. For example, a
        // stored empty language against a row set to d_lang counts as unchanged.
        List<Skill> skillList = assistantSkillManager.searchInternationalData();
        AtomicBoolean changed= new AtomicBoolean(false);
        for (DynamicObject dynamicObject : entryEntity) {
            skillList.stream().filter(v->v.getId().equals(dynamicObject.getString("skillid"))).findFirst().ifPresent(v->{
                // 未设置语言的技能按默认语言比较
                String skillLang = StringUtils.isEmpty(v.getDefaultLang()) ? "d_lang" : v.getDefaultLang();
                if(!skillLang.equals(dynamicObject.getString(DEFAULT_LANG))){
                    changed.set(true);
                }
            });
            if(changed.get()){
                break;
            }

        }

        return changed.get();
    }

    /**
     * 处理 tab 选择事件的方法。
     *
     * @param tabSelectEvent tab 选择事件对象，包含了选择的选项卡信息
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        int tabIndex = 0;
    }
}
