// Host platform stand-in: a search box; it passes the entered text (runner: set KEY TEXT) to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control implements standin.Input {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The user entered a text. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(e);
        }
    }

    /** The runner's "set KEY TEXT" enters the text. */
    public void input(Object value) {
        enter(value == null ? "" : value.toString());
    }
}
