/*
 * Stand-in for the host class kd.bos.entity.plugin.PreparePropertysEventArgs: the fields an operation's plug-ins ask
 * to have loaded. The stand-in always hands whole data objects to the operation, so the list only records the wish.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
