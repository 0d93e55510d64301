/* Stand-in for the host interface kd.bos.form.field.events.AfterF7SelectListener: hears rows picked in a lookup list. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
