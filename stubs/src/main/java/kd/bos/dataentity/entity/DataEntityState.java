/* Stand-in for the host class kd.bos.dataentity.entity.DataEntityState: whether an object came from the database. */
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;
    private boolean pushChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Whether the object's changes are pushed to the client even when unchanged by the user. */
    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
