// Host platform stand-in: a listener called when a list query passes its maximum count.
package kd.bos.list.events;

public interface QueryExceedMaxCountListener {
    void queryExceedMaxCount(QueryExceedMaxCountEvent e);
}
