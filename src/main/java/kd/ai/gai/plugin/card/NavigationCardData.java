/*
 * Builds a fixed set of four navigation cards (Assistant, Agent, Tool and Model Builder). Each
 * card has a localized description and one or two buttons, and each button opens a bill, opens a
 * form or shows a message. getNavigationCardDataList rebuilds the shared static list under a class
 * lock and returns a copy. getNavigationCardData looks up a card by its English name through that
 * same rebuild. addButtonAction keeps button actions and labels in two maps, both keyed by
 * NavigationButtonKey.
 */
package kd.ai.gai.plugin.card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.plugin.card.action.NavigationAction;
import kd.ai.gai.plugin.card.action.ShowBillAction;
import kd.ai.gai.plugin.card.action.ShowFormAction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;

class NavigationCardData {
    /**
     * Shared by all callers and rebuilt in place by every getNavigationCardDataList call; callers
     * receive a copy, so a list returned earlier does not change when the next call runs.
     */
    private static List<NavigationCardData> navigationCardDataList = new ArrayList<>(4) ;

    // 卡片名称
    private String name;
    // 卡片简短介绍
    private String desc;
    // 卡片点击动作
    private NavigationAction cardAction;
    // 按钮动作
    private Map<NavigationButtonKey,NavigationAction> mapButtonActions;
    /**
     * Holds the labels for the same keys as mapButtonActions. addButtonAction creates both maps on
     * its first call, so they stay null for a card without buttons.
     */
    private Map<NavigationButtonKey,String> mapButtonNames;

    public String getName() {
        return name;
    }
    public String getDesc() {
        return desc;
    }
    public void setCardAction(NavigationAction cardAction) {
        this.cardAction = cardAction;
    }
    public NavigationAction getCardAction() {
        return cardAction;
    }
    public NavigationCardData(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    /**
     * Returns true only after addButtonAction has run at least once. A card with a null or empty
     * action map shows no buttons.
     */
    public boolean isNeedShowButton(){
        return (mapButtonActions!=null) && (mapButtonActions.size()>0);
    }

    /**
     * Adding under a key that is already present replaces both the action and the label, so a card
     * holds at most one button per NavigationButtonKey.
     */
    public void addButtonAction(NavigationButtonKey key,String buttonName, NavigationAction navigationAction){
        if (mapButtonActions==null){
            mapButtonActions = new HashMap<>(1);
        }
        mapButtonActions.put(key,navigationAction);

        if (mapButtonNames==null){
            mapButtonNames = new HashMap<>(1);
        }
        mapButtonNames.put(key,buttonName);
    }
    /**
     * Returns null when the card has no buttons and also when the key is absent, so callers must
     * check for null before calling operate.
     */
    public NavigationAction getButtonAction(NavigationButtonKey key){
        if (mapButtonActions==null)
            return null;
        return mapButtonActions.getOrDefault(key,null);
    }

    /**
     * Returns the field itself, which is null for a card with no buttons; changes made through it
     * alter this card's buttons.
     */
    public Map<NavigationButtonKey,NavigationAction> getAllButtonActions(){
        return mapButtonActions;
    }
    /**
     * Falls back to an empty string rather than null when the card or the key has no label.
     */
    public String getButtonName(NavigationButtonKey key){
        if (mapButtonNames==null)
            return "";
        return mapButtonNames.getOrDefault(key,"");
    }



    /**
     * Synchronized because every call clears and refills the one static list; two calls running
     * together could otherwise interleave and duplicate or drop cards. Each call builds new card
     * and action objects.
     */
    public static synchronized List<NavigationCardData> getNavigationCardDataList(){
        if (!navigationCardDataList.isEmpty()){
            navigationCardDataList.clear();
        }

        // 第一卡片  新桌面助手
        NavigationCardData cardData = new NavigationCardData(
                "Assistant Builder",
                ResManager.loadKDString("新一代智能助手开发","GaiCardNavigationPlugin_0","ai-gai-plugin"));
        ShowBillAction addAction = new ShowBillAction(GaiFormIdEnum.GAI_ASS.getId(), ShowType.MainNewTabPage);
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE,
                ResManager.loadKDString("新增助手","GaiCardNavigationPlugin_1","ai-gai-plugin"),
                addAction);
        // The order of the add calls fixes the card order that callers receive.
        navigationCardDataList.add(cardData);

        // 第二卡片 AI 自主分析、规划并调用工具，完成复杂任务
        cardData = new NavigationCardData(
                "Agent Builder",
                ResManager.loadKDString("自主分析、规划并调用工具，完成复杂任务","GaiCardNavigationPlugin_3","ai-gai-plugin")
        );
        // Agent Builder's first button opens its form in a modal dialog, while every other button
        // here opens a main new tab page or a message.
        ShowFormAction agentAction = new ShowFormAction(GaiFormIdEnum.GAI_AGENT_BASE.getId(),ShowType.Modal);
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE,
                ResManager.loadKDString("新增AI自主规划","GaiCardNavigationPlugin_4","ai-gai-plugin"),
                agentAction);

        // The process, tool and prompt form ids are plain literals, while the assistant and agent
        // ids come from GaiFormIdEnum.
        ShowBillAction processBillAction = new ShowBillAction("gai_process", ShowType.MainNewTabPage);
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_TWO,
                ResManager.loadKDString("新增任务流编排","GaiCardNavigationPlugin_7","ai-gai-plugin"),
                processBillAction);
        navigationCardDataList.add(cardData);

        // 第三卡片 AI 确定性问题完成
        cardData = new NavigationCardData(
                "Tool Builder",
                ResManager.loadKDString("灵活组装工具、任务流及提示词，输出稳定可控","GaiCardNavigationPlugin_5","ai-gai-plugin")
        );
        ShowBillAction toolAction = new ShowBillAction("gai_tool", ShowType.MainNewTabPage);
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE,
                ResManager.loadKDString("新增工具","GaiCardNavigationPlugin_6","ai-gai-plugin"),
                toolAction);

        //新增提示词
        ShowBillAction pAction = new ShowBillAction("gai_prompt", ShowType.MainNewTabPage);
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_TWO,
                ResManager.loadKDString("新增提示词","GaiCardNavigationPlugin_8","ai-gai-plugin"),
                pAction);
        navigationCardDataList.add(cardData);

        // 第四卡片 模型构建/训练/微调
        cardData = new NavigationCardData(
                "Model Builder",
                ResManager.loadKDString("打造企业自己的大模型","GaiCardNavigationPlugin_11","ai-gai-plugin")
        );
        // The model card's only button opens no form; its inline action just shows a coming-soon
        // message on the view passed to operate.
        NavigationAction modelAction= new NavigationAction() {
            @Override
            public void operate(IFormView view) {
                view.showMessage(ResManager.loadKDString("功能开发中，敬请期待","GaiCardNavigationPlugin_2","ai-gai-plugin"),"", MessageTypes.ComingSoon);
            }
        };
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE,
                ResManager.loadKDString("定制大模型","GaiCardNavigationPlugin_12","ai-gai-plugin"),
                modelAction);
        navigationCardDataList.add(cardData);



        return new ArrayList<>(navigationCardDataList);
    }

    /**
     * Matches against the English literal names given at construction, such as "Tool Builder", and
     * the match is case-sensitive. Any other name, including null, yields null. Each lookup
     * rebuilds the whole list, so the card returned is a new object.
     */
    public static NavigationCardData getNavigationCardData(String name){
        List<NavigationCardData> cardDataList =  getNavigationCardDataList();
        for (NavigationCardData data : cardDataList){
            if (data.getName().equals(name)){
                return data;
            }
        }
        return  null;
    }
}
