// Host platform stand-in: the internationalization service: the languages the tenant enabled (all
// the languages of kd.bos.lang.Lang).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {
    private static final String[] NAMES = {"简体中文", "English", "繁體中文"};

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> list = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            list.add(new EnabledLang(lang.name(), NAMES[lang.ordinal()]));
        }
        return list;
    }
}
