/*
 * Drives the assistant configuration pages through the text-command runner. Each test seeds rows
 * with data commands, opens a form, sets fields, and fires clicks, operations or front-end events.
 * It then asserts on the printed output or on query dumps of the stored rows. New rows are
 * numbered in creation order from 3000100001 in every test, and the expected strings hard-code
 * those numbers, so adding or reordering a seeded row shifts every id after it.
 */
package kd.ai.gai.plugin.ass;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Assistants: the card list, the bill with its skills, skill languages, the release channel and the share dialog. */
class AssistantConfigTest {
    /**
     * JUnit creates a new test instance for each test method by default, so every test gets its
     * own runner session.
     */
    private final Host host = new Host();

    @Test
    void listFiltersAssistantsByChannelAndOpensTheBill() {
        // There is one assistant per type. Only a2 has a picture, and its ${host} placeholder is
        // shown expanded to the server root in the list. A row without a picture gets the default
        // icon URL instead.
        host.runAll("data gai_gpt_assistant_config number=a1 name=官方 type=A\n"
                + "data gai_gpt_assistant_config number=a2 name=自定义 type=B picture=${host}/p.png\n"
                + "data gai_gpt_assistant_config number=a3 name=网页 type=C");
        String out = host.run("open gai_gpt_assistant_config type=list listform=gai_list_tool");
        assertTrue(out.contains("picture=http://127.0.0.1:8080/ierp/kingdee/gai/images/pc/icon/Cosmic_48_48.png")
                && out.contains("picture=http://127.0.0.1:8080/ierp/p.png"), out);
        // The channel radios filter the list by type: the H5 radio leaves only the type C row, and
        // the other radio leaves only type A.
        out = host.run("click radio_btn_h5");
        assertTrue(out.contains("(列表): 1 行") && out.contains("name=网页"), out);
        assertTrue(host.run("click radio_btn_kingdee").contains("name=官方"));
        // The list is still filtered to type A, so row 0 is a1 (3000100001). It opens in EDIT mode
        // on a new tab, with its type passed as chooseType.
        out = host.run("link name 0");
        assertTrue(out.contains("打开 gai_gpt_assistant_config [page1_gai_gpt_assistant_config_3000100001] MainNewTabPage EDIT pk=3000100001 {\"chooseType\":\"A\"}"), out);
        // The link made the bill the current page, so the list is selected again. A new bill has
        // no pk yet, which is why its page id ends in null.
        host.run("page gai_list_tool");
        assertTrue(host.run("op new").contains("打开 gai_gpt_assistant_config [page1_gai_gpt_assistant_config_null] MainNewTabPage ADDNEW"));
    }

    @Test
    void saveAssistantWithPickedSkillsInTwoPasses() {
        // The process takes 3000100001, so the assistant saved later becomes 3000100002.
        host.run("data gai_process number=p1 name=流程一 servicedesc=查订单");
        host.run("open gai_gpt_assistant_config");
        host.run("set name 新助手");
        // Type C fills the H5 url with the accountId only; the assistant id is appended after the
        // save, as checked below.
        assertTrue(host.run("set asstype C").contains("h5url.text = http://127.0.0.1:8080/ierp/ai/h5/chat.do?accountId=1"));
        // An empty picture stops the save with the avatar prompt before anything is stored.
        host.run("set picture \"\"");
        assertTrue(host.run("op save").contains("提示: 请上传头像。"));
        host.run("set picture http://127.0.0.1:8080/ierp/a.png");
        // Save does not write yet. It asks the skill control for its list through
        // preSaveSkillList, and the record is stored only when the control answers with
        // doSaveSkillList.
        assertTrue(host.run("op save").contains("gpt_skill.data = {\"actionList\":[{\"type\":\"preSaveSkillList\"}]"));
        // doAddProcess opens the process lookup; row 0 of it is p1.
        host.run("event gpt_skill doAddProcess {\"skillIdList\":[]}");
        host.run("select 0");
        // Confirming the lookup sends the picked process's id, name, number and servicedesc back
        // to the control.
        String out = host.run("click btnok");
        assertTrue(out.contains("\"id\":\"3000100001\",\"name\":\"流程一\",\"number\":\"p1\",\"serviceDes\":\"查订单\""), out);
        // The skill list arrives as a JSON string nested in JSON, hence the double escaping. This
        // answer finishes the save that was left pending above.
        out = host.run("event gpt_skill doSaveSkillList {\"skillList\":\"[{\\\"id\\\":\\\"3000100001\\\",\\\"type\\\":\\\"PROCESS\\\"}]\"}");
        assertTrue(out.contains("save 成功: gai_gpt_assistant_config #3000100002")
                && out.contains("{\"assistantId\":\"3000100002\",\"assistantName\":\"新助手\",\"avatar\":\"http://127.0.0.1:8080/ierp/a.png\"")
                && out.contains("chat.do?accountId=1&assistant=3000100002"), out);
        // The skill row links process 3000100001 to assistant 3000100002 at order 0. The stored
        // picture has the server root folded back into ${host}.
        out = host.run("query gai_skill") + host.run("query gai_gpt_assistant_config");
        assertTrue(out.contains("skillid=3000100001, assistant=#3000100002, skilltype=PROCESS, order=0") && out.contains("picture=${host}/a.png"), out);
    }

    @Test
    void deletedSkillsAreRemovedOnSave() {
        // Assistant 3000100001 already holds one PROCESS skill that points at process 3000100002.
        host.runAll("data gai_gpt_assistant_config number=a1 name=助手 type=B picture=x.png\n"
                + "data gai_process number=p1 name=流程一\n"
                + "data gai_skill assistant=long:3000100001 skillid=long:3000100002 skilltype=PROCESS order=int:0");
        host.run("open gai_gpt_assistant_config pk=3000100001");
        // These two events fill the control's working list with the stored skill, so the delete
        // below has something to remove.
        host.run("event gpt_skill getTempSkillList {}");
        host.run("event gpt_skill saveTempSkillList {\"skillList\":\"[{\\\"id\\\":\\\"3000100002\\\",\\\"type\\\":\\\"PROCESS\\\"}]\"}");
        assertTrue(host.run("event gpt_skill deleteSkill {\"ids\":\"[\\\"3000100002\\\"]\"}").contains("gpt_skill.data = {\"actionList\":[{\"type\":\"processList\",\"data\":[]}]"));
        // Saving an empty list must remove the stored gai_skill row, not just leave it unlinked.
        host.run("event gpt_skill doSaveSkillList {\"skillList\":\"[]\"}");
        assertFalse(host.run("query gai_skill").contains("skillid"));
        // doNotSaveSkillList shows the control's msg as an error and saves nothing.
        assertTrue(host.run("event gpt_skill doNotSaveSkillList {\"msg\":\"技能有误\"}").contains("错误: 技能有误"));
    }

    @Test
    void skillLanguagesAreSavedAfterConfirmation() {
        // The agent (3000100003) is at order 0 with en_US, and the process (3000100002) is at
        // order 1 with no language.
        host.runAll("data gai_gpt_assistant_config number=a1 name=助手 type=B picture=x.png\n"
                + "data gai_process number=p1 name=流程一\n"
                + "data gai_agent number=g1 name=智能体一 enable=1\n"
                + "data gai_skill assistant=long:3000100001 skillid=long:3000100002 skilltype=PROCESS order=int:1\n"
                + "data gai_skill assistant=long:3000100001 skillid=long:3000100003 skilltype=AGENT order=int:0 defaultlang=en_US");
        host.run("open gai_gpt_assistant_config pk=3000100001");
        // The dialog lists skills by order, so the agent is row 0. A skill with no language shows
        // d_lang, the default item.
        String out = host.run("event gpt_skill skillManage {}");
        assertTrue(out.contains("defaultlang.items = [d_lang:默认, zh_CN:简体中文, en_US:English, zh_TW:繁體中文]")
                && out.contains("[0].skill = 智能体一") && out.contains("[1].defaultlang = d_lang"), out);
        // Confirming with nothing changed just closes the dialog without asking.
        assertTrue(host.run("op dointerconfirm").contains("关闭 gai_assi_skill_manage"));
        host.run("event gpt_skill skillManage {}");
        // This sets row 1, the process, to zh_TW.
        host.run("set defaultlang zh_TW 1");
        // A change asks for confirmation first and says that multilingual management will be
        // switched on.
        assertTrue(host.run("op dointerconfirm").contains("智能体将开启国际化和多语言管理，请确认。"));
        out = host.run("answer yes");
        // Answering yes stores the language on the skill row and sets skillenablelang=1 on the
        // assistant.
        assertTrue(out.contains("返回: {\"success\":true}") && out.contains("成功: 保存成功。"), out);
        out = host.run("query gai_skill") + host.run("query gai_gpt_assistant_config");
        assertTrue(out.contains("skillid=3000100002, assistant=#3000100001, skilltype=PROCESS, order=1, defaultlang=zh_TW") && out.contains("skillenablelang=1"), out);
        host.run("event gpt_skill skillManage {}");
        // After dointerreset the confirmation says multilingual management will be switched off,
        // and yes sets skillenablelang back to 0.
        host.run("op dointerreset");
        assertTrue(host.run("op dointerconfirm").contains("智能体将关闭国际化和多语言管理，请确认。"));
        host.run("answer yes");
        assertTrue(host.run("query gai_gpt_assistant_config").contains("skillenablelang=0"));
    }

    @Test
    void releaseChannelDialogCreatesADisabledAssistant() {
        String out = host.run("open gai_assistant_create");
        // The create dialog lists the channels with H5 first and already selected.
        assertTrue(out.contains("entryentity[0].channelname = H5") && out.contains("entryentity.selected = [0]"), out);
        // The name is checked first and then the opening speech; nothing is created until both are
        // given.
        assertTrue(host.run("op dook").contains("提示: 请输入助手名称。"));
        host.run("set name 渠道助手");
        assertTrue(host.run("op dook").contains("提示: 请输入助手简介。"));
        host.run("set openingspeech 你好");
        out = host.run("op dook");
        // chooseType C follows from the preselected H5 channel, the same type the H5 list radio
        // filters on.
        assertTrue(out.contains("返回: {\"pkId\":3000100001,\"openingspeech\":\"你好\",\"name\":\"渠道助手\"") && out.contains("\"chooseType\":\"C\""), out);
        // The stored number is ass_ followed by twelve word characters. The new assistant is
        // disabled and created by user 1.
        assertTrue(host.run("query gai_gpt_assistant_config").matches("(?s).*number=ass_\\w{12}, name=渠道助手, type=C.*enable=0, creator=#1.*"));
    }

    @Test
    void agentSkillIsPickedFromTheAgentLookupList() {
        host.run("data gai_agent number=A1 name=客服助手 isnew=true enable=1");
        host.run("open gai_gpt_assistant_config");
        // doAddAgent opens the agent lookup, where the single enabled agent is listed.
        assertTrue(host.run("event gpt_skill doAddAgent {\"skillIdList\":[]}").contains("gai_agent(列表): 1 行"));
        host.run("select 0");
        String out = host.run("click btnok");
        // A picked agent goes back through the same processList action that carries processes.
        assertTrue(out.contains("gpt_skill.data = {\"actionList\":[{\"type\":\"processList\",\"data\":[{") && out.contains("\"id\":\"3000100001\",\"name\":\"客服助手\""), out);
    }

    @Test
    void shareCopiesTheSavedAssistantsLink() {
        host.runAll("data gai_gpt_assistant_config number=a1 name=助手 type=C picture=x.png openingspeech=你好\n"
                + "data gai_process number=p1 name=流程一 servicedesc=查订单\n"
                + "data gai_skill assistant=long:3000100001 skillid=long:3000100002 skilltype=PROCESS order=int:0");
        host.run("open gai_gpt_assistant_config");
        // A new, unsaved bill cannot be shared.
        assertTrue(host.run("click copyflexpanelap").contains("提示: 请先完成配置并保存数据。"));
        host.run("close");
        host.run("open gai_gpt_assistant_config pk=3000100001");
        host.run("set name 改名");
        // An edited but unsaved bill is refused as well, so the page is closed and reopened to
        // drop the change.
        assertTrue(host.run("click copyflexpanelap").contains("提示: 数据已修改，请先保存配置。"));
        host.run("close");
        host.run("open gai_gpt_assistant_config pk=3000100001");
        // The copied H5 url carries the saved assistant's id after accountId.
        assertTrue(host.run("click vectorcopyurl").contains("客户端动作: copyLocal {\"data\":{\"content\":\"http://127.0.0.1:8080/ierp/ai/h5/chat.do?accountId=1&assistant=3000100001\"}"));
        host.run("click copyflexpanelap");
        // The copy-all text lists the name, the opening speech as description, and each skill with
        // its service description. Newlines appear escaped because the text sits inside JSON.
        String out = host.run("op docopyall");
        assertTrue(out.contains("名称：助手\\n描述：你好\\n\\n智能体列表：\\n流程一：查订单\"}"), out);
    }
}
