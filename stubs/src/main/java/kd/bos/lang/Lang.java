// Host platform stand-in: the languages a user may work in.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public String getLocale() {
        return name();
    }

    /** The language tag, e.g. "zh-CN". */
    public String getLangTag() {
        return name().replace('_', '-');
    }
}
