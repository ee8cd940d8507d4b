// Host platform stand-in: a list query passed its maximum count.
package kd.bos.list.events;

import java.util.EventObject;

public class QueryExceedMaxCountEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public QueryExceedMaxCountEvent(Object source) {
        super(source);
    }
}
