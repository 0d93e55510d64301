/* Stand-in for the host class kd.bos.metadata.treebuilder.FilterFieldBuildOption: which entities' fields a filter offers. */
package kd.bos.metadata.treebuilder;

import java.util.LinkedHashSet;
import java.util.Set;

public class FilterFieldBuildOption {

    private final Set<String> selectedEntity = new LinkedHashSet<>();

    /** The entity (head) and entry keys whose fields are offered; empty: all. */
    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }

    /** Nothing here reads it back: the stand-in builds the same columns either way. */
    public void setCompatibleProductMode(boolean compatibleProductMode) {
    }
}
