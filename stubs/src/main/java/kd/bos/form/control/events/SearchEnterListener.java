/* Stand-in for the host interface kd.bos.form.control.events.SearchEnterListener: hears searches. */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent e);
}
