// Host platform stand-in: a text was entered in a search box.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The fields the search box searches: a list's number and name. */
    public List<String> getFieldNames() {
        return new ArrayList<>(java.util.Arrays.asList("number", "name"));
    }
}
