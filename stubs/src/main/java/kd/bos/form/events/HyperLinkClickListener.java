/* Stand-in for the host interface kd.bos.form.events.HyperLinkClickListener: hears link clicks. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
