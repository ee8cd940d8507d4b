// Host platform stand-in: a listener of hyperlink clicks in an entry.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
