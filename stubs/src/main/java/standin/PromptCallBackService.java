// Stand-in for the calling app's callback service (GaiPromptCallBackService, another app's micro-service): the
// prompt service's background calls hand it their answer; it shows what it got.
package standin;

import com.alibaba.fastjson.JSON;

public class PromptCallBackService {
    public void notify(Object answer) {
        Screen.say("  GaiPromptCallBackService.notify: " + JSON.toJSONString(answer));
    }
}
