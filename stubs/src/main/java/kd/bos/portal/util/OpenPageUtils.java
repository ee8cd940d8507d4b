// Host platform stand-in: opens an app's home page or one of its menus in the portal (shown as a
// line: the portal is not part of the stand-in).
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.IFormView;
import standin.Screen;

public class OpenPageUtils {
    public static void openApp(String appId, String menuId, Map<String, Object> params, IFormView view) {
        Screen.say("  打开应用 " + appId + (menuId == null ? "" : " 菜单 " + menuId));
    }

    public static void openMenu(IFormView view, String menuId, String appId) {
        Screen.say("  打开菜单 " + menuId + " 应用 " + appId);
    }

    /**
     * params are dropped here, whereas the host passes them to the opened page.
     */
    public static void openMenu(IFormView view, String menuId, String appId, Map<String, Object> params) {
        openMenu(view, menuId, appId);
    }
}
