/* Stand-in for the host class kd.bos.metadata.AbstractMetadata: designer metadata (a form's or an entity's) with its id. */
package kd.bos.metadata;

public abstract class AbstractMetadata {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
