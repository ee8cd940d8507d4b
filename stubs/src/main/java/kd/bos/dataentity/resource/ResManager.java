// Host platform stand-in: resource texts. The given text is the text; arguments fill its %s / %1$s.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * This stub ignores resourceId and project, where the host loads the translated text by them.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    public static String getLanguage() {
        return kd.bos.context.RequestContext.get().getLang().name();
    }
}
