/*
 * Drives the entry pages through Host text commands and checks the printed output. It covers the
 * about box, the desktop and mobile privacy agreements, the tenant service agreement, the services
 * arrangement, the home page gate and the signing switch confirmation. Each test seeds records
 * with data commands, opens forms and clicks or sets fields, then asserts on the output and on
 * what query reports as stored.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The entry pages: about box, agreements and the home page gate, driven through the runner. */
class StartPagesTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh Host
     * and no seeded data.
     */
    private final Host host = new Host();

    /** The user privacy policy: an old version 9.0 and the newest, 10.0 (newer by number, not as text). */
    private void userPolicy() {
        // The older version is seeded first. As text, 9.0 sorts after 10.0, so the stored
        // version=10.0 checked later shows that the newest version is picked by number.
        host.run("data gai_agreement_content agreementtype=userAgreement content=\"<p>old policy</p>\" version=9.0");
        host.run("data gai_agreement_content agreementtype=userAgreement content=\"<p>policy</p>\" version=10.0");
    }

    @Test
    void aboutBoxShowsVersion() {
        // The about box prefixes the stored version with V.
        host.run("data bas_industry_version productnumber=cosmic_ai version=6.0.1 upgradetime=2026-01-01");
        String out = host.run("open gai_about_cosmic");
        assertTrue(out.contains("gai_about_cosmic.version = V6.0.1"), out);
        assertTrue(out.contains("gai_about_cosmic.description = 示例公司全新的AI管理助手"), out);
    }

    @Test
    void userSignsAndWithdrawsPrivacyPolicy() {
        userPolicy();
        String out = host.run("open gai_privacy_agreement agreementType=userAgreement");
        assertTrue(out.contains("title = 隐私政策") && out.contains("agreement.html = <p>policy</p>"), out);
        assertTrue(out.contains("btnok.visible = true") && out.contains("btnagreementcancel.visible = false"), out);
        // Agreeing returns userAgree to the caller, closes the page, and stores the signature for
        // user 1 with the newest version.
        out = host.run("click btnok");
        assertTrue(out.contains("返回: userAgree") && out.contains("关闭 gai_privacy_agreement"), out);
        out = host.run("query gai_user_agreement");
        assertTrue(out.contains("user=#1") && out.contains("isagree=true") && out.contains("version=10.0"), out);

        // Once the policy is signed, the same page offers withdrawal instead of agreement.
        out = host.run("open gai_privacy_agreement agreementType=userAgreement");
        assertTrue(out.contains("btnagreementcancel.visible = true") && out.contains("btnok.visible = false"), out);
        out = host.run("click btnagreementcancel");
        assertTrue(out.contains("返回: userDisagree"), out);
        // Withdrawing deletes the stored signature, so the query prints nothing.
        assertEquals("", host.run("query gai_user_agreement"));
    }

    @Test
    void mobilePolicyTogglesSigning() {
        userPolicy();
        String out = host.run("open gai_privacy_agreement_m agreementType=userAgreementMobile");
        assertTrue(out.contains("agree_or_no_label.text = 同意协议") && out.contains("labelap.text = 暂不签署"), out);
        // A single tap on the flex signs the policy; reopening the page then shows the labels for
        // withdrawing.
        host.run("click agree_or_no_flex");
        assertTrue(host.run("query gai_user_agreement").contains("isagree=true"));
        out = host.run("open gai_privacy_agreement_m agreementType=userAgreementMobile");
        assertTrue(out.contains("agree_or_no_label.text = 解除协议") && out.contains("labelap.text = 取消"), out);
    }

    @Test
    void signingSwitchedOffStoresNothing() {
        userPolicy();
        // A notsign parameter set to true for this app and organisation turns signing off.
        host.run("data bos_appparam appid=3ACHGCGWU9MJ orgid=long:100000 params={\"notsign\":true}");
        host.run("open gai_privacy_agreement agreementType=userAgreement");
        String out = host.run("click btnok");
        // With signing off, confirming returns nothing to the caller and stores no record.
        assertFalse(out.contains("返回"), out);
        assertEquals("", host.run("query gai_user_agreement"));
    }

    @Test
    void agreementWithoutTypeOffersOnlyClose() {
        // With no agreementType, the page shows an error message and offers only the close button.
        String out = host.run("open gai_privacy_agreement");
        assertTrue(out.contains("无匹配协议，请联系管理员！"), out);
        assertTrue(out.contains("btnclose.visible = true") && out.contains("btnok.visible = false")
                && out.contains("btncancel.visible = false"), out);
    }

    @Test
    void tenantAgreementIsSavedUnlessOpenedToView() {
        // While no tenant agreement content exists, the confirm button stays hidden.
        assertTrue(host.run("open gai_privacy_agreement agreementType=tenantAgreement").contains("btnok.visible = false"));
        host.run("data gai_agreement_content agreementtype=tenantAgreement content=\"<p>service</p>\" version=1.1");
        String out = host.run("open gai_privacy_agreement agreementType=tenantAgreement");
        assertTrue(out.contains("title = 服务协议") && out.contains("btnok.visible = true"), out);
        out = host.run("click btnok");
        assertTrue(out.contains("返回: tenantAgree"), out);
        out = host.run("query gai_tenant_agreement");
        assertTrue(out.contains("tenantid=tenant_1") && out.contains("version=1.1"), out);

        // status=VIEW shows the signed agreement read-only, with close in place of confirm.
        out = host.run("open gai_privacy_agreement agreementType=tenantAgreement status=VIEW");
        assertTrue(out.contains("btnclose.visible = true") && out.contains("btnok.visible = false"), out);
    }

    @Test
    void servicesArrangementSavesOnlyWhenTicked() {
        host.run("open gai_services_arrangement");
        // Confirming without ticking domesticfield returns null and stores nothing.
        String out = host.run("click btnok");
        assertTrue(out.contains("返回: null"), out);
        assertEquals("", host.run("query gai_tenant_agreement"));

        host.run("open gai_services_arrangement");
        host.run("set domesticfield true");
        out = host.run("click btnok");
        assertTrue(out.contains("返回: tenantAgree"), out);
        assertTrue(host.run("query gai_tenant_agreement").contains("isagree=true"));
    }

    @Test
    void homePageAsksAdminToAgreeFirst() {
        // User 1 has no tenant signature yet, so the home page opens the services arrangement as a
        // modal over itself.
        String out = host.run("open gai_home");
        assertTrue(out.contains("打开 gai_services_arrangement") && out.contains("Modal"), out);
        host.run("set domesticfield true");
        out = host.run("click btnok");
        // After agreeing, the home page stays open and is the current page, and opening it again
        // skips the arrangement.
        assertFalse(out.contains("关闭 gai_home"), out);
        assertEquals("gai_home", host.current().getFormId());

        out = host.run("open gai_home");
        assertFalse(out.contains("gai_services_arrangement"), out);
    }

    @Test
    void homePageClosesWithoutAgreement() {
        // Closing the modal without signing closes the home page as well.
        host.run("open gai_home");
        String out = host.run("close");
        assertTrue(out.contains("关闭 gai_home"), out);

        // Switches to user 2, who is shown the privacy confirmation instead. Closing it also
        // closes the home page and leaves no current page.
        host.run("user 2");
        out = host.run("open gai_home");
        assertTrue(out.contains("打开 gai_privacy_confirm"), out);
        out = host.run("close");
        assertTrue(out.contains("关闭 gai_home"), out);
        assertNull(host.current());
    }

    @Test
    void signingSwitchConfirmation() {
        // notsign=true asks the user to confirm switching signing off, with a liability warning.
        // Both confirming and closing return true.
        String out = host.run("open gai_privacy_conform notsign=true");
        assertTrue(out.contains("labelap.text = 关闭签署") && out.contains("由企业自行承担相应法律责任"), out);
        out = host.run("op doconform");
        assertTrue(out.contains("返回: true") && out.contains("关闭 gai_privacy_conform"), out);

        // notsign=false asks the user to confirm switching signing on instead.
        out = host.run("open gai_privacy_conform notsign=false");
        assertTrue(out.contains("labelap.text = 开启签署"), out);
        out = host.run("op close");
        assertTrue(out.contains("返回: true"), out);
    }
}
