// Host platform stand-in: a GPT action run on a page: named actions taking and giving string maps.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {
    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
