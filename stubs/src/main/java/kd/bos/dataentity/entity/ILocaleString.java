// Host platform stand-in: a multilingual text, one value a language id ("zh_CN", "en_US", ...).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public interface ILocaleString extends Map<String, String>, Serializable {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue(String lang);

    void setLocaleValue(String lang, String value);

    String getItem(String lang);

    void setItem(String lang, String value);

    String getDefaultItem();

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    String getLocaleValue_zh_TW();
}
