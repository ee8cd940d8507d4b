// Host platform stand-in: a GPT action: named actions taking and giving string maps.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
