/*
 * Shows a dialog for choosing between a general agent and a report-generation agent, then opens
 * the chosen bill form. Clicking any part of either card stores that card's form id in the page
 * cache and highlights that card while resetting the other. The OK button reads the cached id, or
 * the general agent id if nothing is cached, and opens the form in a new main tab from the parent
 * view. It passes on this dialog's custom parameters and then closes the dialog.
 * afterCreateNewData sets the title, the descriptions and the initial general-agent selection.
 */
package kd.ai.gai.plugin.aicreator;

import java.util.EventObject;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体配置 - 创建页面
 */
public class GaiAgentCreateSelectPlugin extends AbstractFormPlugin implements ICloseCallBack {

    // 智能体按钮
    private static final String KEY_AGENT_BTN_PREFIX = "agent";
    // 报告生成智能体按钮
    private static final String KEY_REPORT_GEN_AGENT_BTN_PREFIX = "report_gen";
    // 【确认】按钮
    private static final String KEY_BTN_OK = "btnok";
    /**
     * This page-cache key keeps the selected form id across requests, so the OK click sees the
     * choice made in an earlier click.
     */
    private static final String KEY_FORM_ID = "formId";
    // 智能体布局面板
    private static final String KEY_AGENT_FLEX = "flexagent";

    private static final String KEY_REPORT_GEN_AGENT_FLEX = "flex_report_gen_agent";

    /**
     * Applied to the selected card panel through FormPulginUtil.setCustomStyle. DEFAULT_STYLE, an
     * empty rule, replaces it on the other panel.
     */
    private static final String SELECTED_STYLE =
            "$ {\n" +
                    "  background: #FFFFFF;\n" +
                    "  border: 2px solid rgba(85,130,243,1);\n" +
                    "  box-shadow: 0px 4px 16px 1px rgba(220,235,255,1);\n" +
                    "  border-radius: 8px;\n" +
                    "}";

    // 默认样式
    private static final String DEFAULT_STYLE = "$ {}";

    // 按钮集合
    private String[] buttons = {
            KEY_BTN_OK,
            "agentimage", "agentflex", "agent", "agentdescflex",
            "report_gen_agentimage", "report_gen_agent", "report_gen_agentflex", "report_gen_agentdescflex"
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(buttons);
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (KEY_BTN_OK.equalsIgnoreCase(key)) {
            // 点击确认按钮，切换formId
            String formId = StringUtils.defaultString(getPageCache().get(KEY_FORM_ID), GaiFormIdEnum.GAI_AGENT.getId());

            BillShowParameter bsp = new BillShowParameter();
            // The new bill form receives the same custom parameters this dialog was opened with.
            bsp.setCustomParams(getView().getFormShowParameter().getCustomParams());
            bsp.setFormId(formId);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().getParentView().showForm(bsp);
            // 发送刷新
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else if (StringUtils.startsWithIgnoreCase(key, KEY_REPORT_GEN_AGENT_BTN_PREFIX)) {
            // 点击报告生成按钮
            selectAgentType(GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId(), KEY_REPORT_GEN_AGENT_FLEX, KEY_AGENT_FLEX);
        } else if (StringUtils.startsWithIgnoreCase(key, KEY_AGENT_BTN_PREFIX)) {
            // 点击智能体按钮
            selectAgentType(GaiFormIdEnum.GAI_AGENT.getId(), KEY_AGENT_FLEX, KEY_REPORT_GEN_AGENT_FLEX);
        }
    }

    /**
     * Restyles both panels on every selection, so only one card is ever highlighted.
     */
    private void selectAgentType(String formId, String selectedFlex, String defaultFlex) {
        getPageCache().put(KEY_FORM_ID, formId);
        FormPulginUtil.setCustomStyle(getView(), selectedFlex, SELECTED_STYLE);
        FormPulginUtil.setCustomStyle(getView(), defaultFlex, DEFAULT_STYLE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("选择智能体类型", "GaiAgentCreateSelectPlugin_0", "ai-gai-plugin")));

        this.getModel().setValue("agenttext", ResManager.loadKDString("提供深度编排能力，赋能用户构建具备复杂逻辑与自主决策能力的专属规划智能体", "GaiAgentCreateSelectPlugin_1", "ai-gai-plugin"));
        this.getModel().setValue("report_gen_agenttext", ResManager.loadKDString("提供即装即用的标准化解决方案，通过极简配置快速搭建场景化报告生成", "GaiAgentCreateSelectPlugin_2", "ai-gai-plugin"));

        // 切换样式
        selectAgentType(GaiFormIdEnum.GAI_AGENT.getId(), KEY_AGENT_FLEX, KEY_REPORT_GEN_AGENT_FLEX);
    }

}
