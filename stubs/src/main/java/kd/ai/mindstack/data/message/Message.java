// Stand-in for the maker's agent toolkit: a message of a conversation: its type and text.
package kd.ai.mindstack.data.message;

public class Message {
    private final Type type;
    private final String text;

    public Message(Type type, String text) {
        this.type = type;
        this.text = text;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public enum Type {
        SYSTEM("system"), USER("user"), AI("ai");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
