/* Stand-in for the host interface kd.bos.algox.Collector: receives the rows a function emits. */
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
