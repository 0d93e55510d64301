/* Stand-in for the host class kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge: the text of an enum item (description, key, project). */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String description;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String description, String key, String project) {
        this.description = description;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, key, project);
    }

    public String getDescription() {
        return description;
    }
}
