/* Stand-in for the host class kd.bos.dataentity.ThreeTuple: three values kept together. */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

public class ThreeTuple<T1, T2, T3> implements Serializable {

    public T1 item1;
    public T2 item2;
    public T3 item3;

    public ThreeTuple(T1 item1, T2 item2, T3 item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThreeTuple)) {
            return false;
        }
        ThreeTuple<?, ?, ?> t = (ThreeTuple<?, ?, ?>) o;
        return Objects.equals(item1, t.item1) && Objects.equals(item2, t.item2) && Objects.equals(item3, t.item3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2, item3);
    }
}
