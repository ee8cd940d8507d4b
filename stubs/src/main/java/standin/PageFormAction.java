// Stand-in for another app's business form action (an IGPTFormAction that a task flow's custom-operation
// node names): on the page it is given it adds the client action named by the node's action, with the
// node's inputs as its parameters, and answers with what it did.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.mvc.SessionManager;

public class PageFormAction implements IGPTFormAction {
    @Override
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {
        SessionManager.getCurrent().getView(pageId).getService(IClientViewProxy.class).addAction(action, params);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("action", action);
        result.put("pageId", pageId);
        result.put("params", JSON.toJSONString(params));
        return result;
    }
}
