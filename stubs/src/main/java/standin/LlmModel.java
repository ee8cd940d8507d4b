// Stand-in for the large language model endpoint: it answers a chat with the last user message it
// was sent (an echo), and counts tokens as the model would bill them: each CJK character, and each
// run of letters or digits, is one token.
package standin;

import java.util.List;
import java.util.Map;

public final class LlmModel {
    private LlmModel() {
    }

    /** The model's reply: the answer and the tokens of the prompt and of the answer. */
    public static final class Reply {
        public final String text;
        public final int promptTokens;
        public final int completionTokens;

        Reply(String text, int promptTokens, int completionTokens) {
            this.text = text;
            this.promptTokens = promptTokens;
            this.completionTokens = completionTokens;
        }
    }

    public static Reply chat(String model, String system, String user) {
        String answer = user == null ? "" : user;
        return new Reply(answer, tokens(system) + tokens(user), tokens(answer));
    }

    /** A chat of several messages ({role, content}): the answer is the last user message; all of them are the prompt. */
    public static Reply chat(String model, List<Map<String, String>> messages) {
        String answer = "";
        int prompt = 0;
        for (Map<String, String> message : messages) {
            prompt += tokens(message.get("content"));
            answer = "user".equals(message.get("role")) ? message.get("content") : answer;
        }
        return new Reply(answer, prompt, tokens(answer));
    }

    static int tokens(String text) {
        int count = 0;
        boolean inWord = false;
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 0x2E80) {
                if (!inWord) {
                    count++;
                }
                inWord = true;
            } else {
                inWord = false;
                if (c >= 0x2E80 && !Character.isWhitespace(c)) {
                    count++;
                }
            }
        }
        return count;
    }
}
