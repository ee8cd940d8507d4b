// Host platform stand-in: pushes a message to the browser: the runner prints it.
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import standin.Screen;

public class PushServiceHelper {
    public static void push(PushMessage message) {
        Screen.say("  推送 " + message.getRange() + " " + message.getPageId() + ": " + message.getContent());
    }
}
