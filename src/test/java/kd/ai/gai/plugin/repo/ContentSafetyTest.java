/*
 * Drives the content-safety forms through the Host runner. Sensitive-word lists are deduplicated,
 * counted and capped at 100 lines, and PII settings get a code-rule number. Third-party review
 * services are registered only from enabled, audited types; they store their key encoded and allow
 * only one service to be enabled.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Content safety: sensitive words, PII settings and the third-party review service, through the runner. */
class ContentSafetyTest {
    private final Host host = new Host();

    @Test
    void sensitiveWordsAreCleanedCountedAndLimited() {
        host.run("open gai_sensitivewords");
        // The input b, blank, a, b is cleaned to b then a: the blank line and the repeated b are
        // dropped, leaving 2 of the 100 allowed lines.
        String out = host.run("set words_tag \"b\\n\\na\\nb\"");
        assertTrue(out.contains("words_tag = b\\na\\n") && out.contains("2/100行"), out);
        out = host.run("op save");
        // A successful save also sets the status to C.
        assertTrue(out.contains("status = C") && out.contains("save 成功"), out);

        StringBuilder many = new StringBuilder();
        // 101 distinct lines, one over the limit, so the save fails and reports 101/100.
        for (int i = 0; i < 101; i++) {
            many.append("w").append(i).append("\\n");
        }
        host.run("set words_tag \"" + many + "\"");
        out = host.run("op save");
        assertTrue(out.contains("超出敏感词行数限制，请按要求填写。") && out.contains("101/100行"), out);
        assertFalse(out.contains("save 成功"), out);
    }

    @Test
    void numberEndingInRandomCodeIsReplacedByCodeRule() {
        host.run("data gai_piisetting number=PII随机码");
        String out = host.run("open gai_piisetting pk=3000100001");
        // When opened, a number ending in 随机码 is replaced by one generated from the code rule,
        // starting GAI_PIISETTING-.
        assertTrue(out.contains("gai_piisetting.number = GAI_PIISETTING-"), out);
    }

    @Test
    void reviewServiceIsRegisteredWithEncodedKeyAndOnlyOneEnabled() {
        host.run("open gai_thirdcheck_service type=list");
        assertTrue(host.run("op new").contains("暂无支持的机审服务类型。"));
        host.run("data gai_thirdcheck_type number=T1 name=t1 formid=gai_thirdcheck_service enable=1 status=C");
        host.run("data gai_thirdcheck_type number=T2 name=t2 formid=gai_thirdcheck_service enable=1 status=C");
        host.run("data gai_thirdcheck_type number=T3 name=t3 formid=gai_thirdcheck_service enable=0 status=C");
        host.run("data gai_thirdcheck_type number=T4 name=t4 formid=gai_thirdcheck_service enable=1 status=A");
        String out = host.run("op new");
        // Only T1 and T2 are offered, because T3 is disabled and T4 is not audited.
        assertTrue(out.contains("gai_thirdcheck_type(列表)") && out.contains("Modal") && out.contains("gai_thirdcheck_type(列表): 2 行"), out);
        host.run("select 1");
        out = host.run("click btnok");
        // Row 1 picks T2, which has id 3000100002.
        assertTrue(out.contains("gai_thirdcheck_service.type = #3000100002 t2"), out);
        host.run("set appkey secret");
        host.run("op save");
        out = host.run("op save");
        assertTrue(out.contains("save 成功") && !out.contains("appkey ="), out);
        out = host.run("close");
        // The key reaches storage only in the expected encoded form with the {enc} prefix, never
        // as typed, and the form output does not show it.
        assertTrue(out.contains("appkey={enc}c2VjcmV0"), out);
        host.run("data gai_thirdcheck_service number=S3");
        host.run("op refresh");
        host.run("select 0 1");
        // Enabling two services at once is refused.
        assertTrue(host.run("op enable").contains("已有启用的机审服务，不能再启用别的机审服务。"));
        host.run("select 1");
        out = host.run("op enable");
        assertTrue(out.contains("number=S3, enable=1"), out);
        host.run("data gai_thirdcheck_service number=S2 enable=1");
        host.run("select 0");
        out = host.run("op enable");
        // With another service already enabled, enabling one more is refused as well.
        assertTrue(out.contains("已有启用的机审服务，不能再启用别的机审服务。"), out);
    }
}
