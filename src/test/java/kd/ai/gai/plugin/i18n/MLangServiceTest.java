/*
 * Drives the runner through the multilingual handling of a preset task flow: the list's extract
 * action, then the /mlang query, extract, apply and build web API calls, and reading translations
 * back in the current language. Every test first calls processes(), so the preset flow's process
 * gets id 3000100001 and the process without a flow gets 3000100002. The api helper sends a JSON
 * body whose values are usually gzipped with gz, and data un-gzips the answer's data field. Under
 * JUnit's default per-method lifecycle each test gets a new Host, so no data carries over between
 * tests.
 */
package kd.ai.gai.plugin.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.inte.service.utils.GzipUtils;
import standin.Host;

/** Multilingual entries of preset flows: the list's extraction and the /mlang web API, through the runner. */
class MLangServiceTest {
    /** Start (a multi-language global variable and a plain one) -> LLM (2) -> End, as the designer saves it. */
    private static final String FLOW = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"name\":\"开始\",\"type\":\"1\",\"transferOutList\":[10],"
            + "\"params\":{\"global\":{\"greeting\":{\"name\":\"greeting\",\"type\":\"STRING\",\"source\":\"CONSTANT\",\"constantValue\":\"你好\","
            + "\"customProperties\":{\"ismultilang\":\"true\",\"group\":\"global\"}},\"apikey\":{\"name\":\"apikey\",\"type\":\"STRING\","
            + "\"source\":\"CONSTANT\",\"constantValue\":\"k-1\",\"customProperties\":{\"ismultilang\":\"false\",\"group\":\"global\"}}}}},"
            + "\"actions\":[{\"id\":2,\"name\":\"大模型\",\"type\":\"3\",\"llm\":\"m\",\"transferInList\":[10],\"transferOutList\":[11],"
            + "\"promptTemplateContent\":{\"sysPrompt\":\"你是助手\"}}],\"end\":{\"id\":1,\"name\":\"结束\",\"type\":\"2\",\"transferInList\":[11]},"
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";
    private final Host host = new Host();

    /** Seeds a preset flow (first id 3000100001) and a process without flow (3000100002). */
    private void processes() {
        // The flow JSON is parsed into Flow and re-encoded with JsonUtil.toBase64String, so the
        // stored field holds that base64 form rather than the raw text.
        host.run("data gai_process ispreset=true flow=" + JsonUtil.toBase64String(JsonUtil.fromJson(FLOW, Flow.class)));
        // This process has no flow, so picking both rows in the list still yields only the preset
        // flow's 5 entries.
        host.run("data gai_process ispreset=false");
    }

    private static String gz(String text) throws Exception {
        // Request values must be gzipped: the query test shows a plain, uncompressed appId being
        // answered with "decode error".
        return GzipUtils.compress(text, "utf-8");
    }

    /** The answer's data, un-gzipped. */
    private static String data(String out) throws Exception {
        // Only answers whose data field is gzipped go through here; apply answers with plain text
        // and is checked on the raw output instead.
        return GzipUtils.uncompress(JSON.parseObject(out.trim()).getString("data"), "utf-8");
    }

    /**
     * keyValues alternate key and value and must have even length, since keyValues[i + 1] is read
     * for every even i.
     */
    private String api(String path, Object... keyValues) {
        // The ordered JSONObject keeps the keys in the order they were passed.
        JSONObject body = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return host.run("api " + path + " " + body.toJSONString());
    }

    @Test
    void listExtractsTextsOfPickedFlows() {
        processes();
        host.run("open gai_json_mlang type=list");
        host.run("item tbmain extractflow");
        // Closing the picker without confirming must store nothing, which the empty query below
        // checks.
        host.run("close");
        assertEquals("", host.run("query gai_json_mlang"));
        // The second extract opens the process list with both seeded rows.
        String out = host.run("item tbmain extractflow");
        assertTrue(out.contains("打开 gai_process(列表)") && out.contains("2 行"), out);
        host.run("select 0 1");
        out = host.run("click btnok");
        // The 5 rows are start.name, end.name, actions[2].name, the sysPrompt and greeting's
        // constant value; apikey is left out because its ismultilang is "false", so its value k-1
        // never appears.
        assertTrue(out.contains("gai_json_mlang(列表): 5 行"), out);
        assertTrue(out.contains("resourcetype=tf, pkid=3000100001, entrypath=start.name, translatedentry=开始"), out);
        assertTrue(out.contains("entrypath=end.name, translatedentry=结束") && out.contains("entrypath=actions[2].name, translatedentry=大模型"), out);
        assertTrue(out.contains("entrypath=actions[2].promptTemplateContent.sysPrompt, translatedentry=你是助手"), out);
        assertTrue(out.contains("entrypath=start.params.global.greeting.constantValue, translatedentry=你好") && !out.contains("k-1"), out);
        // Extracting again with only the preset row picked still leaves 5 rows, so repeated
        // extraction does not add duplicates.
        host.run("item tbmain extractflow");
        host.run("select 0");
        out = host.run("click btnok");
        assertTrue(out.contains("gai_json_mlang(列表): 5 行"), out);
    }

    @Test
    void queryListsPresetFlows() throws Exception {
        processes();
        String out = api("/mlang/query", "appId", gz("gai"), "tlangs", "en_US");
        // Only the preset flow is listed, named by the prefix tf and its process pk.
        assertEquals("[{\"filename\":\"tf_3000100001.json\",\"unique\":\"tf_3000100001\"}]", data(out));
        assertEquals("[]", data(api("/mlang/query", "appId", gz("bos"), "tlangs", "en_US")));
        assertTrue(api("/mlang/query", "tlangs", "en_US").contains("appId cannot be null"));
        // tlangs must name a full locale such as en_US; a bare "en" is rejected.
        assertTrue(api("/mlang/query", "appId", gz("gai"), "tlangs", "en").contains("KDBizException: not support:en"));
        assertTrue(api("/mlang/query", "appId", "plain", "tlangs", "en_US").contains("decode error"));
    }

    @Test
    void extractAnswersAndStoresEntries() throws Exception {
        processes();
        // Each localeData value maps the requested language to the flow's current text, so en_US
        // still holds the Chinese source.
        JSONObject extracted = JSON.parseObject(data(api("/mlang/extract", "filename", gz("tf_3000100001.json"), "unique", gz("tf_3000100001"), "tlangs", "en_US")));
        assertEquals("tf_3000100001.json", extracted.getString("filename"));
        assertEquals("8.0", extracted.getString("version"));
        JSONObject entries = extracted.getJSONArray("localeData").getJSONObject(0);
        assertEquals(5, entries.size());
        assertEquals("{\"en_US\":\"开始\"}", entries.getString("start.name"));
        // The call leaves out filename and still stores rows; after two extracts the table holds 5
        // rows, not 10.
        api("/mlang/extract", "unique", gz("tf_3000100001"), "tlangs", "en_US");
        String rows = host.run("query gai_json_mlang");
        assertEquals(5, rows.split("\n").length, rows);
        // Only the tf prefix has a service here, so tl is refused.
        assertTrue(api("/mlang/extract", "unique", gz("tl_5"), "tlangs", "en_US").contains("not find service for tl"));
    }

    /** Extracts the flow in zh_CN, then applies English texts for a stored and a new entry path. */
    private void applyEnglish() throws Exception {
        api("/mlang/extract", "unique", gz("tf_3000100001"), "tlangs", "zh_CN");
        // actions[9] is not in the stored flow, so apply must add a new entry for it.
        String locale = "[{\"start.name\":{\"en_US\":\"Start\"},\"actions[9].name\":{\"en_US\":\"New\"}}]";
        String out = api("/mlang/apply", "unique", gz("tf_3000100001"), "localeData", gz(locale));
        assertTrue(out.contains("\"data\":\"finish apply translated entries\""), out);
    }

    @Test
    void applyMergesTranslations() throws Exception {
        processes();
        applyEnglish();
        String rows = host.run("query gai_json_mlang");
        // 6 rows are the 5 extracted entries plus the new actions[9] entry.
        assertEquals(6, rows.split("\n").length, rows);
        // The existing row still lists its Chinese text while the new path's row carries the
        // English one; start.name's English is read back under en_US in the next test.
        assertTrue(rows.contains("entrypath=start.name, translatedentry=开始"), rows);
        assertTrue(rows.contains("entrypath=actions[9].name, translatedentry=New"), rows);
        assertTrue(api("/mlang/apply", "unique", gz("tf_3000100001")).contains("localeData cannot be null"));
        // Every element of localeData must be a JSON object keyed by entry path.
        assertTrue(api("/mlang/apply", "unique", gz("tf_3000100001"), "localeData", gz("[\"x\"]")).contains("localeEntry must be Map"));
    }

    @Test
    void translatedEntriesReadInCurrentLanguage() throws Exception {
        processes();
        applyEnglish();
        String service = "call kd.ai.gai.plugin.i18n.TranslatedMLEntryQueryService ";
        host.run("lang en_US");
        JSONObject english = JSON.parseObject(host.run(service + "queryTaskFlow 3000100001").trim());
        assertEquals("Start", english.get("start.name"));
        assertEquals("New", english.get("actions[9].name"));
        // Only the two paths with English text come back in en_US.
        assertEquals(2, english.size());
        host.run("lang zh_CN");
        assertTrue(host.run(service + "queryTaskFlow 3000100001").contains("\"start.name\":\"开始\""));
        // A language with no stored texts gives an empty object, printed with the host's leading
        // indent.
        assertEquals("  {}", host.run(service + "query TASKFLOW 3000100001 fr_FR"));
    }

    @Test
    void buildScriptsStoredEntriesOfOneLanguage() throws Exception {
        processes();
        api("/mlang/extract", "unique", gz("tf_3000100001"), "tlangs", "zh_CN");
        api("/mlang/apply", "unique", gz("tf_3000100001"), "localeData", gz("[{\"start.name\":{\"en_US\":\"Start\",\"zh_TW\":\"開始\"}}]"));
        JSONObject build = JSON.parseObject(data(api("/mlang/build", "unique", gz("tf_3000100001"), "tlangs", "en_US")));
        assertEquals("kd_8.0_gai_json_mlang_tf_3000100001.sql", build.getString("filename"));
        String script = build.getJSONObject("contents").getString("en_US");
        // Splitting on the INSERT prefix gives one more piece than there are inserts, so
        // subtracting 1 counts 5 inserts, one per stored entry.
        assertEquals(5, script.split("INSERT INTO T_GAI_JSON_MLANG \\(").length - 1, script);
        // The language row's FPKID joins the entry id with the language; its DELETE comes before
        // the insert so the script can be run again without duplicate rows.
        assertTrue(script.contains("DELETE FROM T_GAI_JSON_MLANG_L WHERE FPKID = '3000100004_en_US';"), script);
        assertTrue(script.contains("'3000100004_en_US', 3000100004, 'en_US', 'Start'"), script);
        // The zh_TW text applied above is left out of the en_US script, while the base row keeps
        // the zh_CN source text.
        assertTrue(!script.contains("zh_TW") && script.contains("'zh_CN', '开始'"), script);
    }
}
