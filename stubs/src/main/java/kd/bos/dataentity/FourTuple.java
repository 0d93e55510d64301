/* Stand-in for the host class kd.bos.dataentity.FourTuple: four values kept together. */
package kd.bos.dataentity;

import java.io.Serializable;

public class FourTuple<T1, T2, T3, T4> implements Serializable {

    public T1 item1;
    public T2 item2;
    public T3 item3;
    public T4 item4;

    public FourTuple(T1 item1, T2 item2, T3 item3, T4 item4) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
        this.item4 = item4;
    }
}
