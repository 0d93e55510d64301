package kd.fi.pa.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Field trees of entities for the expression and condition editors.
 */
public class EntityTreeUtil {

    /**
     * Static helpers only.
     */
    private EntityTreeUtil() {
    }

    /**
     * Lists the entity node, its stored header fields and, when asked, each entry with its fields.
     * Field ids are the paths an expression uses: "field", "entry.field", and for conditions also
     * "field.number" / "field.name" under a base data field.
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType entityType = option.getEntityType();
        String rootId = entityType.getName();
        // The entity node's parent id matches no node, so buildBillTree takes it as the root.
        result.getNodes().add(new TreeNode("", rootId, caption(entityType.getDisplayName(), rootId)));
        result.getNonFields().add(rootId);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                // When entries are not read, the entry node is skipped as well as its fields.
                if (option.isReadEntryEntity()) {
                    String entryId = property.getName();
                    result.getNodes().add(new TreeNode(rootId, entryId, caption(property.getDisplayName(), entryId)));
                    result.getNonFields().add(entryId);
                    for (IDataEntityProperty field : ((EntryProp) property).getItemType().getProperties()) {
                        // Entry fields get the entry name as a prefix, e.g. "entryentity.amount"
                        // under the node "entryentity".
                        addField(result, option, entryId, entryId + ".", field);
                    }
                }
            } else {
                addField(result, option, rootId, "", property);
            }
        }
        return result;
    }

    private static void addField(EntityFieldTreeResult result, EntityFieldTreeOption option, String parentId, String prefix,
                                 IDataEntityProperty field) {
        // Keys, entries and fields without a column are not usable in an expression.
        if (field instanceof PKFieldProp || field instanceof EntryProp || StringUtils.isEmpty(field.getAlias())) {
            return;
        }
        // For example, BasedataProp.class keeps only base data fields. An entry node is still
        // listed when none of its fields match.
        if (option.getFieldType() != null && !option.getFieldType().isInstance(field)) {
            return;
        }
        String id = prefix + field.getName();
        String text = caption(field.getDisplayName(), field.getName());
        result.getNodes().add(new TreeNode(parentId, id, text));
        // Captions follow the field's own, e.g. a field shown as "X" gives "X.编码" and "X.名称".
        if (option.getExprType() == ExpressionType.Condition && field instanceof BasedataProp) {
            result.getNodes().add(new TreeNode(id, id + ".number", text + "." + ResManager.loadKDString("编码", "EntityTreeUtil_0", "fi-pa-formplugin")));
            result.getNodes().add(new TreeNode(id, id + ".name", text + "." + ResManager.loadKDString("名称", "EntityTreeUtil_1", "fi-pa-formplugin")));
        }
    }

    private static String caption(Object displayName, String name) {
        // Falls back to the property name when there is no display name or it is empty.
        return displayName == null || StringUtils.isEmpty(displayName.toString()) ? name : displayName.toString();
    }

    /**
     * Links flat nodes into a tree by parent id and returns its root: the first node whose parent
     * is not in the list. Children keep list order; any children the nodes carried before are
     * replaced, so a filtered list gives a filtered tree.
     */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        // If two nodes share an id, the later one wins here.
        Map<String, TreeNode> nodeMap = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            // Old children are cleared first, so building twice from the same list does not add
            // children twice.
            node.setChildren(null);
            nodeMap.put(node.getId(), node);
        }
        TreeNode root = null;
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : nodeMap.get(node.getParentid());
            // A node naming itself as parent is treated like one with no parent. Only the first
            // such node becomes the root; later ones are left out of the tree. An empty list gives
            // null.
            if (parent == null || parent == node) {
                if (root == null) {
                    root = node;
                }
                continue;
            }
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            parent.getChildren().add(node);
        }
        return root;
    }
}
