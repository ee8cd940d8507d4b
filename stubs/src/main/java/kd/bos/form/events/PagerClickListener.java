// Host platform stand-in: a listener of a list pager.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent e);
}
