/* Stand-in for the host class kd.bos.form.events.BillListHyperLinkClickEvent: a link click in a bill list. */
package kd.bos.form.events;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }
}
