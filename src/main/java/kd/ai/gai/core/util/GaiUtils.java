package kd.ai.gai.core.util;

import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.bos.form.IFormView;
import kd.bos.form.FormShowParameter;

/**
 * 对话相关的页面工具。
 */
public class GaiUtils {
    /**
     * 页面所在的根页面 id；页面本身就是根页面时为它自己的 id。
     */
    public static String getRootPageId(IFormView view) {
        FormShowParameter fsp = view.getFormShowParameter();
        String rootPageId = fsp.getRootPageId();
        return rootPageId == null || rootPageId.isEmpty() ? view.getPageId() : rootPageId;
    }

    /**
     * 在页面所在根页面的侧边栏中开始一个新对话，并记下根页面与该对话的对应关系。
     */
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId, long assistantId) {
        RootPageIdContext context = new RootPageIdContext(chatSessionId, System.currentTimeMillis());
        FlowCacheData.putRootPageId2ChatSessionId(getRootPageId(view), context);
        return context;
    }
}
