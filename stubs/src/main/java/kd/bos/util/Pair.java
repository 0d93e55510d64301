/* Stand-in for the host class kd.bos.util.Pair: two values kept together. */
package kd.bos.util;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getKey() {
        return first;
    }

    public B getValue() {
        return second;
    }
}
