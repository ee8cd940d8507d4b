// Host platform stand-in: the current user session's pages and their caches.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import standin.Pages;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Pages.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Pages.get(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        return new PageCache(pageId);
    }
}
