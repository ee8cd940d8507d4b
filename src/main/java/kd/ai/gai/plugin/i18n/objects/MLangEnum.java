/*
 * Lists the supported language codes, and each constant's value equals its name.
 */
package kd.ai.gai.plugin.i18n.objects;

import kd.bos.exception.KDBizException;

public enum MLangEnum {
    zh_CN("zh_CN"),
    en_US("en_US"),
    zh_TW("zh_TW"),
    vi_VN("vi_VN"),
    th_TH("th_TH"),
    id_ID("id_ID"),
    es_419("es_419"),
    ms_MY("ms_MY"),
    ar_001("ar_001"),
    pt_BR("pt_BR"),
    ru_RU("ru_RU"),
    fr_FR("fr_FR");
    private String value;

    MLangEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The lookup is exact and case-sensitive: "en_US" resolves, but "en_us" or null throws
     * KDBizException with "not support".
     */
    public static MLangEnum of(String lang) {
        for (MLangEnum langEnum : values()) {
            if (langEnum.getValue().equals(lang)) {
                return langEnum;
            }
        }
        throw new KDBizException("not support:" + lang);
    }
}
