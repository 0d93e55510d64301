/* Stand-in for the host interface kd.bos.algo.Collector: receives the result rows of a function. */
package kd.bos.algo;

public interface Collector {

    void collect(Object[] values);
}
