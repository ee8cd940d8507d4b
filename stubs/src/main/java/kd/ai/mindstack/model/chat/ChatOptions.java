// Stand-in for the maker's agent toolkit: the options of a model call (request headers).
package kd.ai.mindstack.model.chat;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChatOptions {
    private final Map<String, Object> headers;

    private ChatOptions(Map<String, Object> headers) {
        this.headers = headers;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public static Builder defaultBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Object> headers = new LinkedHashMap<>();

        @SuppressWarnings({"unchecked", "rawtypes"})
        public Builder header(Map headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public ChatOptions build() {
            return new ChatOptions(headers);
        }
    }
}
