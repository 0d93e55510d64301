/* Stand-in for the host class kd.bos.metadata.treebuilder.FilterFieldBuildOption: which entities' fields a filter offers. */
package kd.bos.metadata.treebuilder;

import java.util.LinkedHashSet;
import java.util.Set;

public class FilterFieldBuildOption {

    private final Set<String> selectedEntity = new LinkedHashSet<>();
    private boolean compatibleProductMode;

    /** The entity (head) and entry keys whose fields are offered; empty: all. */
    public Set<String> getSelectedEntity() {
        return selectedEntity;
    }

    public boolean isCompatibleProductMode() {
        return compatibleProductMode;
    }

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
