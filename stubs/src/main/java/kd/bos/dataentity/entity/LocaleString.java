// Host platform stand-in: a multilingual text held as a map of language id to text; its plain
// value is the current language's text, or the Chinese one when that language has none.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        setItem(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    static String currentLang() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? ZH_CN : rc.getLang().name();
    }

    public String getLocaleValue() {
        return getLocaleValue(currentLang());
    }

    public void setLocaleValue(String value) {
        setItem(currentLang(), value);
    }

    public String getLocaleValue(String lang) {
        String v = get(lang);
        if (v == null) {
            v = get(ZH_CN);
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String lang, String value) {
        setItem(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getDefaultItem() {
        return getLocaleValue(ZH_CN);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    public void setLocaleValue_zh_CN(String value) {
        setItem(ZH_CN, value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
