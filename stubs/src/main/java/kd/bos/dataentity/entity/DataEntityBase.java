/* Stand-in for the host class kd.bos.dataentity.entity.DataEntityBase: the base of data objects, giving their primary key. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
