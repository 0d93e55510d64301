/* Stand-in for the host class kd.bos.metadata.treebuilder.FormTreeBuilder: the filter columns of an entity (see EntityTypeUtil). */
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;

public class FormTreeBuilder {

    /** The head's columns, and those of the entries named in the option (all entries when it names none). */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType type, FilterFieldBuildOption option) {
        boolean all = option == null || option.getSelectedEntity().isEmpty();
        return new EntityTypeUtil().getFilterColumns(type, all ? null : option.getSelectedEntity());
    }
}
