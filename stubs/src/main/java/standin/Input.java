// Host stand-in: a control that holds what the user types into it without a field of the model
// (a code editor, a filter grid); the runner's "set KEY VALUE" hands the value to it.
package standin;

public interface Input {
    void input(Object value);
}
