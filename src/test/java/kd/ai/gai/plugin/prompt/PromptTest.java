/*
 * Exercises the prompt forms by feeding text commands to a Host runner and checking substrings of
 * the text each command returns. The "data" command seeds records, while "open", "set", "op",
 * "click", "item" and "event" drive forms, and "query" prints the stored rows. The MODEL and
 * PROMPT constants seed an enabled language-model service S1 and a prompt 11 bound to it, and most
 * tests build on these. Commands act on whichever form is currently open, so the order of open and
 * close calls decides which form receives each later command.
 */
package kd.ai.gai.plugin.prompt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Prompts (gai_prompt), templates, their groups, the playground, model style, optimisation and encryption. */
class PromptTest {
    /**
     * Enabled LLM service S1. Its name 模型一 is what list and query output show in place of the
     * number, and some tests append extra attributes to this line before running it.
     */
    private static final String MODEL = "data aicc_service number=S1 name=模型一 type=llm enable=1 llm=GPT_4O";
    /**
     * Prompt 11 is bound to S1, with a five-character template and one String output variable,
     * prompt_output. Those five characters are part of the token counts asserted in the playground
     * test.
     */
    private static final String PROMPT = "data gai_prompt id=long:11 number=P1 name=翻译 language_model=S1 prompt_tag=翻译成英文 prompt=翻译成英文"
            + " out_var_configs=[{\"out_var\":\"prompt_output\",\"out_var_name\":\"默认输出\",\"out_var_type\":\"String\"}]";
    /**
     * A new Host for each test instance, since JUnit by default creates a new instance for every
     * test method.
     */
    private final Host host = new Host();

    /** A new prompt with a model and a variable, saved; the model's reasoning tag adds the reasoning output. */
    @Test
    void writeAndSavePrompt() {
        // The reasoning_content tag on the model is what later makes the saved prompt gain a
        // reasoning_output output variable.
        host.run(MODEL + " modeltags=[{\"tagKey\":\"reasoning_content\"}]");
        // S2 is disabled, so picking it is rejected below with the "language model not configured"
        // message.
        host.run("data aicc_service number=S2 name=模型二 type=llm enable=0");
        String out = host.run("open gai_prompt");
        // A new prompt already carries the system_lang input variable and the prompt_output output
        // variable before anything is typed.
        assertTrue(out.contains("var_configs[0].var = system_lang") && out.contains("out_var_configs[0].out_var = prompt_output"), out);
        host.run("set name 翻译");
        assertTrue(host.run("set language_model S2").contains("未配置语言模型"));
        host.run("set language_model S1");
        host.run("set prompt_tag \"把{{text}}翻译成英文\"");
        // Adds a custom variable row. Its values are then set on row 1, after the preloaded row 0.
        host.run("op newentry_cus");
        host.run("set var a-b 1");
        // Save validates variable names: "a-b" fails because only letters, digits and underscores
        // are allowed, and the save does not go through.
        assertTrue(host.run("item tbmain bar_save save").contains("变量只能输入英文字母、数字和下划线"));
        host.run("set var text 1");
        // Setting the display name echoes the variable mapping as JSON, here text mapped to 文本.
        out = host.run("set var_name 文本 1");
        assertTrue(out.contains("\"text\":\"文本\""), out);
        assertTrue(host.run("item tbmain bar_save save").contains("save 成功"));
        out = host.run("query gai_prompt");
        // The stored prompt keeps the template verbatim, shows the model by name, and has gained
        // reasoning_output from the model's tag.
        assertTrue(out.contains("prompt=把{{text}}翻译成英文") && out.contains("service_name=模型一") && out.contains("out_var=reasoning_output"), out);
    }

    /** Opened from the process designer a prompt is edited even when asked for view only. */
    @Test
    void promptOpenedFromProcessIsEdited() {
        host.run(MODEL);
        host.run(PROMPT);
        host.run("open gai_process");
        // Opened with gai_process as parent and VIEW status, the form does not disable its save
        // button.
        assertFalse(host.run("open gai_prompt pk=long:11 status=VIEW parent=gai_process").contains("bar_save.enable = false"));
        host.run("close");
        // Without the process parent, VIEW status does disable saving.
        assertTrue(host.run("open gai_prompt pk=long:11 status=VIEW").contains("bar_save.enable = false"));
    }

    /** The playground: the model answers (the stand-in echoes the input), an encrypted prompt is decrypted before the call. */
    @Test
    void playgroundChatsWithTheModel() {
        host.run(MODEL);
        host.run(PROMPT);
        host.run("open gai_prompt pk=long:11");
        // The playground's initial event reports its environment as PLAYGROUND.
        String out = host.run("event gai_gpt_playground initial {}");
        assertTrue(out.contains("\"slideEnv\":\"PLAYGROUND\""), out);
        // A streamed chat with the stored template, input 你好 and the balanced style. The variable
        // map is empty because the template has no placeholders.
        String chat = "event gai_gpt_playground playgroundChat {\"stream\":true,\"promptTemplate\":\"翻译成英文\",\"input\":\"你好\",\"llm\":\"S1\",\"llmStyle\":\"BALANCE\",\"variableMap\":{}}";
        out = host.run(chat);
        // The answer echoes the input. The count of 9 follows the accounting in the comment below:
        // 5 template characters, plus 2 asked and 2 answered.
        assertTrue(out.contains("\"type\":\"streamChat\"") && out.contains("\"message\":\"你好\"") && out.contains("\"costToken\":9"), out);
        // The user's message is also stored as a chat record.
        assertTrue(host.run("query gai_chat_message").contains("type=user, content=你好"));
        // remembering one round, the second question carries the first round (5 + 2 + 2 + 2 tokens asked, 2 answered)
        host.run("set remembercount 1");
        out = host.run(chat.replace("你好", "再见"));
        assertTrue(out.contains("\"message\":\"再见\"") && out.contains("\"costToken\":13"), out);
        // Naming a service number that does not exist gives the "no algorithm service for the
        // language model" error instead of an answer.
        assertTrue(host.run(chat.replace("\"S1\"", "\"S9\"")).contains("语言模型对应的算法服务不存在。"));
        host.run("close");
        host.run("open gai_prompt type=list");
        // another list closed, this one still names the models
        host.run("open gai_prompt type=list");
        host.run("close");
        // The refresh runs on the first list page, which is current again after the second one was
        // closed.
        out = host.run("op refresh");
        assertTrue(out.contains("language_model=模型一"), out);
        // Encrypts the first row with password abc, typed twice so that both entries match.
        host.run("select 0");
        host.run("item toolbarap baritemap_encrypt");
        host.run("set textfleld_for_encrypt abc");
        host.run("set textfleld_for_encrypt1 abc");
        host.run("click btnok");
        host.run("open gai_prompt pk=long:11");
        // The template sent is the placeholder that replaces an encrypted prompt. Its 8 characters
        // would give 8 + 2 + 2 = 12 tokens, so the count of 9 shows that the decrypted
        // five-character template was used.
        out = host.run(chat.replace("翻译成英文", "该提示词已被加密"));
        assertTrue(out.contains("\"costToken\":9"), out);
    }

    /** Encrypting with replace stores the ciphertext once; pressing OK again keeps it. */
    @Test
    void promptIsEncryptedOnce() {
        // runAll takes a newline-separated script. With prompt_replace set, OK encrypts prompt 11
        // and writes the ciphertext back into it.
        host.runAll(PROMPT + "\nopen gai_prompt_encrypt\nset prompt long:11\nset prompt_replace true\nclick ok");
        // Snapshot of the stored row, compared again after the second OK.
        String stored = host.run("query gai_prompt");
        // A second OK on the same prompt is refused as already encrypted and leaves the row as it
        // was.
        assertTrue(host.run("click ok").contains("GPT提示的提示词已加密，无需加密。"));
        assertTrue(host.run("query gai_prompt").equals(stored));
    }

    /** The style dialog builds a stepper per model parameter; its values come back as the prompt's custom style, which the balanced style clears. */
    @Test
    void tuneModelStyle() {
        host.run(MODEL);
        host.run("open gai_prompt");
        // The style dialog needs a name first; without one, only a request to fill in the name
        // comes back.
        assertTrue(host.run("op advanced_style").contains("请先填写名称。"));
        host.run("set name 翻译");
        host.run("set language_model S1");
        String out = host.run("op advanced_style");
        // An untouched model shows the defaults temperature 0.70 and max_tokens 4096.
        assertTrue(out.contains("stepper_temperature = 0.70") && out.contains("stepper_max_tokens = 4096"), out);
        // 1.234 is kept to two decimals, so the custom style records 1.23 and the reopened dialog
        // shows 1.23.
        host.run("set stepper_temperature 1.234");
        out = host.run("click btnok");
        // Confirming switches the style to CUSTOM and stores every stepper as JSON, including the
        // untouched top_p 0.80 and max_tokens 4096.
        assertTrue(out.contains("model_style = CUSTOM") && out.contains("customstyle = {\"top_p\":0.80,\"max_tokens\":4096,\"temperature\":1.23}"), out);
        assertTrue(host.run("op advanced_style").contains("stepper_temperature = 1.23"));
        host.run("close");
        // Choosing the balanced style clears customstyle, so the next dialog falls back to the
        // 0.70 default.
        assertTrue(host.run("set model_style BALANCE").endsWith("gai_prompt.customstyle = "));
        out = host.run("op advanced_style");
        assertTrue(out.contains("打开 gai_prompt_style") && out.contains("stepper_temperature = 0.70"), out);
    }

    /** The model rewrites the prompt in the simple chat; the confirmed text (even an empty one) replaces the prompt. */
    @Test
    void modelImprovesThePrompt() {
        host.run(MODEL);
        host.run("open gai_prompt");
        host.run("set name 翻译");
        host.run("set language_model S1");
        host.run("set prompt_tag 翻译成英文");
        // Optimise opens the simple chat and starts a streamed request at once, whose text names
        // the prompt by its name 翻译.
        String out = host.run("click flexoptimize");
        assertTrue(out.contains("打开 gai_simple_chat") && out.contains("gai_optimization_stream.data = {\"actionList\":[{\"type\":\"streamChat\"")
                && out.contains("名为“翻译”的提示词"), out);
        // Confirming a message closes the chat and writes the message into the prompt text.
        out = host.run("event gai_optimization_stream confirm {\"message\":\"请把用户的话翻译成英文。\"}");
        assertTrue(out.contains("关闭 gai_simple_chat") && out.contains("gai_prompt.prompt_tag = 请把用户的话翻译成英文。"), out);
        host.run("click flexoptimize");
        // An empty confirmed message still replaces the text and leaves prompt_tag blank. The
        // output then ends with row 0 of the variable grid locked.
        out = host.run("event gai_optimization_stream confirm {\"message\":\"\"}");
        assertTrue(out.contains("gai_prompt.prompt_tag = \n") && out.endsWith("var_configs.rowlock[0] = true"), out);
    }

    /** The optimisation template is saved as a parameter, read back, and reset to the default. */
    @Test
    void configureOptimizeTemplate() {
        host.run(MODEL);
        host.run("open gai_prompt_optimize_cfg");
        // The optimisation settings need a model before the style dialog will open.
        assertTrue(host.run("op advanced_style").contains("请先选择语言模型。"));
        host.run("set language_model S1");
        host.run("set codeeditap \"请改写：{{prompt}}\"");
        host.run("op advanced_style");
        // Confirming the style dialog sets the style to CUSTOM, as the reopened form shows below.
        host.run("click btnok");
        assertTrue(host.run("op save").contains("保存成功。"));
        host.run("close");
        String out = host.run("open gai_prompt_optimize_cfg");
        assertTrue(out.contains("language_model = S1") && out.contains("codeeditap.text = 请改写：{{prompt}}"), out);
        // Reopening reads the saved parameter and does not open the style dialog on its own.
        assertTrue(out.contains("model_style = CUSTOM") && !out.contains("打开 gai_prompt_style"), out);
        // Reset asks for confirmation. On yes, the default template comes back and the saved
        // parameter row is removed.
        host.run("op reset");
        out = host.run("answer yes");
        assertTrue(out.contains("已恢复出厂设置。") && out.contains("codeeditap.text = 你是一名提示词工程专家"), out);
        assertFalse(host.run("query gai_param_config").contains("prompt_optimitize_template"));
    }

    /** A prompt saved as a template (named as the prompt) and a new prompt started from it. */
    @Test
    void saveAsTemplateAndStartFromIt() {
        host.run(MODEL);
        host.run("data bos_org id=long:100000 number=O1 name=总部");
        host.run("data gai_prompt_temp_group number=TG1 name=翻译类");
        host.run(PROMPT);
        host.run("open gai_prompt pk=long:11");
        // Saving as a template asks for a group; row 0 is TG1, the only group seeded.
        host.run("op totemplate");
        host.run("select 0");
        String out = host.run("click btnok");
        // After confirming, the new template opens in EDIT status.
        assertTrue(out.contains("打开 gai_prompt_template") && out.contains("EDIT"), out);
        out = host.run("query gai_prompt_template");
        // The template takes the prompt's name and text, and its group reference prints with no id
        // after the #.
        assertTrue(out.contains("name=翻译") && out.contains("prompt_tag=翻译成英文") && out.contains("group=#"), out);
        host.run("close");
        host.run("open gai_prompt");
        host.run("op fromtemplate");
        host.run("select 0");
        host.run("click btnok");
        // The text taken from the template is read directly from the current form's model rather
        // than from the command output.
        assertTrue(host.current().getModel().getValue("prompt_tag").equals("翻译成英文"));
    }

    /** The list shows model names and reference counts; copying is refused for several rows and for an encrypted prompt. */
    @Test
    void browsePromptList() {
        host.run("data gai_agent number=A1 name=客服助手 isnew=true");
        host.run(MODEL);
        host.run(PROMPT);
        // P2 is marked encrypted so that the copy check can refuse it.
        host.run("data gai_prompt id=long:12 number=P2 name=摘要 isencrypted=true");
        // One reference from agent 3000100001 to prompt 11, which the list counts in
        // agentrefcount.
        host.run("data gai_refrence_relation refformid=gai_prompt refid=long:11 srcformid=gai_agent srcid=long:3000100001");
        String out = host.run("open gai_prompt type=list");
        assertTrue(out.contains("language_model=模型一") && out.contains("agentrefcount=1"), out);
        // Clicking the count on row 0 opens the agent list in a new tab, filtered to the
        // referencing agent's id.
        out = host.run("link agentrefcount 0");
        assertTrue(out.contains("打开 gai_agent(列表) [page2] MainNewTabPage ADDNEW {\"ids\":[3000100001]}")
                && out.contains("gai_agent(列表): 1 行") && out.contains("name=客服助手"), out);
        host.run("close");
        // Row 1 is the encrypted P2, so copying it is refused.
        host.run("select 1");
        assertTrue(host.run("op copy").contains("加密的提示词不允许复制。"));
        // With both rows selected, copying is refused as a batch.
        host.run("select 0 1");
        assertTrue(host.run("op copy").contains("不支持批量复制"));
    }

    /** A prompt locked with a password, refused a wrong password, unlocked with the right one. */
    @Test
    void lockAndUnlockWithPassword() {
        host.run(PROMPT);
        host.run("open gai_prompt type=list");
        // With no row selected, the encrypt item only asks for a selection.
        assertTrue(host.run("item toolbarap baritemap_encrypt").contains("请选择需要操作的提示词"));
        host.run("select 0");
        host.run("item toolbarap baritemap_encrypt");
        host.run("set textfleld_for_encrypt abc");
        // Passwords that differ (abc and abd) stop the encryption.
        host.run("set textfleld_for_encrypt1 abd");
        assertTrue(host.run("click btnok").contains("两次密码输入不一致"));
        host.run("set textfleld_for_encrypt1 abc");
        assertTrue(host.run("click btnok").contains("加密成功"));
        String out = host.run("query gai_prompt");
        // After encryption the stored text is the placeholder, and the original template appears
        // nowhere in the row.
        assertTrue(out.contains("prompt=该提示词已被加密") && out.contains("isencrypted=true") && !out.contains("翻译成英文"), out);
        // A second encryption of the same prompt is refused.
        assertTrue(host.run("item toolbarap baritemap_encrypt").contains("该提示词已加密，无法重复加密"));
        host.run("item toolbarap baritemap_decrypt");
        host.run("set textfleld_for_decrypt xyz");
        // A wrong password is refused; the decrypt dialog is then reopened for the next try.
        assertTrue(host.run("click btnok").contains("解密失败，密码不正确"));
        host.run("item toolbarap baritemap_decrypt");
        host.run("set textfleld_for_decrypt abc");
        assertTrue(host.run("click btnok").contains("解密成功"));
        out = host.run("query gai_prompt");
        // The right password restores the original text and clears isencrypted.
        assertTrue(out.contains("prompt_tag=翻译成英文") && out.contains("isencrypted=false"), out);
    }

    /** A prompt encrypted for shipping: the ciphertext is shown and stored (the plain text is gone), the prompt preset and encrypted. */
    @Test
    void encryptPromptForShipping() {
        host.run(PROMPT);
        host.run("open gai_prompt_encrypt");
        // OK with no prompt chosen only asks for one.
        assertTrue(host.run("click ok").contains("请选择GPT提示。"));
        host.run("set prompt long:11");
        host.run("set prompt_replace true");
        String out = host.run("click ok");
        // The dialog shows both the ciphertext and the placeholder that now stands for the prompt.
        assertTrue(out.contains("ciphertext = ") && out.contains("prompttext = 该提示词已被加密"), out);
        out = host.run("query gai_prompt");
        // The stored prompt is flagged both encrypted and preset, holds the placeholder text, and
        // no longer contains the original.
        assertTrue(out.contains("isencrypted=true, ispreset=true") && !out.contains("翻译成英文") && out.contains("prompt=该提示词已被加密"), out);
        host.run("set prompt long:11");
        assertTrue(host.run("click ok").contains("GPT提示的提示词已加密，无需加密。"));
    }

    /** A new group takes the request's organisation and no parent. */
    @Test
    void addPromptGroup() {
        host.run("open gai_prompt type=list");
        // Opened from the list page, a new group's organisation defaults to #100000.
        String out = host.run("open gai_prompt_group parent=bos_list");
        assertTrue(out.contains("gai_prompt_group.org = #100000"), out);
        host.run("set number G1");
        host.run("set name 通用");
        assertTrue(host.run("op save").contains("save 成功"));
    }

    /** The back-end test bench: each toolbar item calls its service (prompt, full text, vector, OCR) or runs its given SQL. */
    @Test
    void testBenchCallsServices() {
        host.run(MODEL);
        host.run("data gai_prompt id=long:11 number=P1 name=翻译 language_model=S1 prompt_tag=把{{text}}翻译成英文");
        host.run("data gai_repo_info id=long:21 number=R1 name=库 doc_manage=[{\"file_name\":\"a.txt\",\"file_status\":\"A\"}]");
        host.run("open gai_prompt_mservice_test");
        // An unknown toolbar item surfaces its key in an "Unexpected value" message.
        assertTrue(host.run("item toolbar bar_x").contains("Unexpected value: bar_x"));
        host.run("set prompt long:11");
        host.run("set method syncCall");
        host.run("set input 苹果");
        // Adds a variable row so that {{text}} in the template is filled with 苹果.
        host.run("op newentry entryKey=var_maps");
        host.run("set var text 0");
        host.run("set val 苹果 0");
        String out = host.run("item toolbar bar_test");
        // 12 tokens: the filled template 把苹果翻译成英文 is 8 characters, plus 2 asked and 2 answered, by
        // the same accounting as the playground.
        assertTrue(out.contains("\"message\":\"苹果\"") && out.contains("\"costToken\":12") && out.contains("调用成功"), out);
        host.run("set repo_fulltext_method batch_save");
        // Saves one chunk of repository 21 into the full-text index; the query below then finds it
        // by the word 流程.
        host.run("set repo_in_tag [{\"repoId\":21,\"fileId\":2,\"chunkId\":31,\"content\":\"报销流程说明\"}]");
        host.run("item toolbar bar_fulltext");
        host.run("set repo_fulltext_method qurey");
        host.run("set repo_in_tag {\"repoId\":21,\"query\":\"流程\"}");
        assertTrue(host.run("item toolbar bar_fulltext").contains("repo_out = [{\"chunkId\":31,\"content\":\"报销流程说明\""));
        // For the structured calls, the input is the bare repository id.
        host.run("set repo_in_tag 21");
        host.run("set repo_structured_method createCollection");
        host.run("item toolbar bar_structured");
        host.run("set repo_structured_method collectionBatchAdd");
        host.run("item toolbar bar_structured");
        host.run("set repo_structured_method bar_repo_count_vector");
        // The count result names the collection gai_struct_vector_21, built from repository id 21.
        assertTrue(host.run("item toolbar bar_structured").contains("gai_struct_vector_21 调用成功:3"));
        host.run("set repo_number R1");
        host.run("set repo_status C");
        host.run("set repo_doc_status B");
        // Reload sets repository R1 and its documents to the statuses chosen above, C and B, as
        // the query confirms.
        host.run("item toolbar embadding_reload");
        out = host.run("query gai_repo_info");
        assertTrue(out.contains("status=C") && out.contains("file_status=B"), out);
        // The uploaded text file is what the OCR call reads, and its "金额: 100" line comes back as
        // a key/value pair.
        host.run("event att upload [{\"name\":\"bill.txt\",\"type\":\"text/plain\",\"content\":\"金额: 100\"}]");
        assertTrue(host.run("item toolbar bar_ocr").contains("out = bill_ocr: {\"金额\":\"100\"}"));
    }
    /** The bench's background call: the answer goes, with the task id it returned, to the service its callback info names. */
    @Test
    void testBenchAsyncCallHandsTheAnswerToTheCallBackService() {
        host.run(MODEL);
        host.run("data gai_prompt id=long:11 number=P1 name=翻译 language_model=S1 prompt_tag=翻译成英文");
        host.run("open gai_prompt_mservice_test");
        host.run("set prompt long:11");
        host.run("set input 苹果");
        host.run("set chatsessionid s1");
        host.run("set method asyncCallUseHistoryMsg");
        String out = host.run("item toolbar bar_test");
        // Pulls the task id out of the output with a regex, so that the notification can be
        // matched against the same id.
        String taskId = out.replaceAll("(?s).*out = \\{\"taskId\":\"(\\w+)\"\\}.*", "$1");
        // The callback service receives the task id, the echoed answer and finish=true.
        assertTrue(out.contains("GaiPromptCallBackService.notify: {\"taskId\":\"" + taskId + "\",\"message\":\"苹果\",\"finish\":true"), out);
        // The background answer is also stored as an assistant chat message.
        assertTrue(host.run("query gai_chat_message").contains("type=assistant, content=苹果"));
    }

    /** The bench's repository calls: a repository's files and its chunks grouped by file, then its deletion with its chunks. */
    @Test
    void testBenchReadsAndDeletesARepository() {
        host.run("data gai_repo_info id=long:21 number=R1 name=库 index_method=AZURE_EMBEDDING_ADA_002 doc_manage=[{\"file_name\":\"a.txt\",\"file_status\":\"C\"}]");
        // Chunks of file 7 are seeded out of sequence order, with seq 2 before seq 1.
        host.run("data gai_text_chunk repoid=long:21 fileid=long:7 seq=int:2 content=乙");
        host.run("data gai_text_chunk repoid=long:21 fileid=long:7 seq=int:1 content=甲");
        host.run("open gai_prompt_mservice_test");
        host.run("set repo long:21");
        host.run("set repo_method queryRepoFilesInfo");
        // The file list reports a.txt with an empty file type under repository 21.
        assertTrue(host.run("item toolbar bar_test_repo").contains("\"fileName\":\"a.txt\",\"fileType\":\"\",\"repoId\":21}]"));
        host.run("set repo_method queryDBRepoGroupDatas");
        String out = host.run("item toolbar bar_test_repo");
        // The grouped result keys the chunks by file id 7 and lists 甲 (seq 1) before 乙 (seq 2),
        // although they were seeded in the other order.
        assertTrue(out.matches("(?s).*\\{7:\\[\\{\"content\":\"甲\".*\"content\":\"乙\".*"), out);
        host.run("set repo_method deleteRepoById");
        // Deletion returns true and removes both the chunks and the repository row, leaving both
        // queries empty.
        assertTrue(host.run("item toolbar bar_test_repo").contains("repo_out = true"));
        assertTrue(host.run("query gai_text_chunk").isEmpty() && host.run("query gai_repo_info").isEmpty());
    }
}
