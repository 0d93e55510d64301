package kd.fi.pa.cost;

import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;

/**
 * Edits a tree entry of a schema form (rows linked by "id"/"pid"): level changes, copies and
 * deletes of whole branches, and the locks that keep group rows free of values. Only leaf rows
 * hold an attribute and, by the schema's data source type, an evaluation formula ("1") or a
 * fixed value ("2").
 */
public class EntryTreeOperater {

    /**
     * These are cleared on group rows. reportitem and remark stay because groups may hold them.
     */
    private static final String[] VALUE_FIELDS = {"attribute", "evaluation", "evaluation_tag", "fixedvalue"};

    /**
     * These are carried into copies. id and pid are set anew for each copied row.
     */
    private static final String[] COPY_FIELDS = {"reportitem", "attribute", "evaluation", "evaluation_tag", "fixedvalue", "remark"};

    private final IFormView view;

    private final IDataModel model;

    private final String entryKey;

    public EntryTreeOperater(IFormView view, String entryKey) {
        this.view = view;
        this.model = view.getModel();
        this.entryKey = entryKey;
    }

    /**
     * The tree of the current rows. Rows that have no id yet get one, so that children can point
     * at them.
     */
    private EntryTreeNode root() {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (DynamicObject row : rows) {
            // The id is set straight on the row, not through the model, and it is needed before
            // buildTreeNode links the pids.
            if (row.getLong("id") == 0L) {
                row.set("id", DB.genGlobalLongId());
            }
        }
        // The tree is rebuilt on every call, so node indexes are the row indexes at that moment.
        return CvprofitBusinessHelper.buildTreeNode(rows);
    }

    /**
     * Node of the focused row, null when no row is focused.
     */
    public EntryTreeNode getSelectNode() {
        int rowIndex = model.getEntryCurrentRowIndex(entryKey);
        return rowIndex < 0 ? null : root().getNode(rowIndex);
    }

    /**
     * Sibling just above the focused row, which would become its parent on a level-down; null for
     * a first child or when no row is focused.
     */
    public EntryTreeNode getPreBrotherNode() {
        EntryTreeNode node = getSelectNode();
        if (node == null) {
            return null;
        }
        // A top-level row's parent is the root, so its siblings are the other top-level rows.
        List<EntryTreeNode> brothers = node.getParent().getChildren();
        int index = brothers.indexOf(node);
        return index > 0 ? brothers.get(index - 1) : null;
    }

    /**
     * Adding a child needs a focused row to add it under.
     */
    public boolean cancelInsertentry() {
        // Returning true means the operation is to be cancelled; the tip tells the user why.
        if (getSelectNode() == null) {
            view.showTipNotification(ResManager.loadKDString("请选择要增加下级的行。", "EntryTreeOperater_0", "fi-pa-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * A level-down needs a focused row with a sibling above it.
     */
    public boolean cancelDownlevelentity() {
        if (getSelectNode() == null) {
            view.showTipNotification(ResManager.loadKDString("请选择要降级的行。", "EntryTreeOperater_1", "fi-pa-formplugin"));
            return true;
        }
        if (getPreBrotherNode() == null) {
            view.showTipNotification(ResManager.loadKDString("当前行上方没有同级行，不能降级。", "EntryTreeOperater_2", "fi-pa-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Whether any selected row has children.
     */
    public boolean containNotLeaf() {
        EntryTreeNode root = root();
        // This falls back to the focused row when no row is ticked.
        for (int rowIndex : selectedRows()) {
            EntryTreeNode node = root.getNode(rowIndex);
            if (node != null && !node.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the selected rows together with all rows under them.
     */
    public void deleteentry() {
        EntryTreeNode root = root();
        // A TreeSet sorts the indexes and drops repeats, so a row selected together with its
        // ancestor is deleted once.
        TreeSet<Integer> rows = new TreeSet<>();
        for (int rowIndex : selectedRows()) {
            EntryTreeNode node = root.getNode(rowIndex);
            if (node != null) {
                node.getNodes(true).forEach(n -> rows.add(n.getIndex()));
            }
        }
        if (!rows.isEmpty()) {
            // All rows are deleted in one call because deleting them one by one would shift the
            // indexes still to come.
            model.deleteEntryRows(entryKey, rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Moves the focused row, with its branch, up one level, next to its former parent.
     */
    public void uplevel() {
        EntryTreeNode node = getSelectNode();
        if (node == null) {
            view.showTipNotification(ResManager.loadKDString("请选择要升级的行。", "EntryTreeOperater_3", "fi-pa-formplugin"));
            return;
        }
        EntryTreeNode parent = node.getParent();
        if (parent.isRoot()) {
            view.showTipNotification(ResManager.loadKDString("当前行已是第一级，不能升级。", "EntryTreeOperater_4", "fi-pa-formplugin"));
            return;
        }
        // The row takes its grandparent's id as pid. Its children still point at it, so the whole
        // branch moves with it.
        model.setValue("pid", parent.getPid(), node.getIndex());
        // The former parent may now be a leaf. refresh unlocks it.
        refresh();
    }

    /**
     * Moves the focused row, with its branch, under the sibling above it (its last child).
     */
    public void downlevel() {
        EntryTreeNode node = getSelectNode();
        EntryTreeNode brother = getPreBrotherNode();
        if (node == null || brother == null) {
            return;
        }
        // The sibling becomes a group row, so refresh clears its attribute and values and locks
        // it.
        model.setValue("pid", brother.getId(), node.getIndex());
        refresh();
    }

    /**
     * Copies the focused row with its whole branch as a new sibling branch; the copies are appended
     * to the entry.
     */
    public void copyentryrow() {
        EntryTreeNode node = getSelectNode();
        if (node == null) {
            view.showTipNotification(ResManager.loadKDString("请选择要复制的行。", "EntryTreeOperater_5", "fi-pa-formplugin"));
            return;
        }
        // The copy goes under the same parent as the original.
        copy(node, node.getPid());
        refresh();
    }

    private void copy(EntryTreeNode node, Long pid) {
        int rowIndex = model.createNewEntryRow(entryKey);
        DynamicObject row = model.getEntryEntity(entryKey).get(rowIndex);
        // The copy's children point at this id, so it must exist before they are created.
        if (row.getLong("id") == 0L) {
            row.set("id", DB.genGlobalLongId());
        }
        model.setValue("pid", pid, rowIndex);
        for (String field : COPY_FIELDS) {
            model.setValue(field, node.getData().get(field), rowIndex);
        }
        Long id = row.getLong("id");
        // Rows are appended parent first. Recursion goes as deep as the branch.
        for (EntryTreeNode child : node.getChildren()) {
            copy(child, id);
        }
    }

    public void expandAll() {
        TreeEntryGrid grid = view.getControl(entryKey);
        grid.setCollapse(false);
    }

    /**
     * Group rows are locked; leaf rows open the attribute and the value field of the data source
     * type.
     */
    public void refreshLock() {
        // The codes are "1" for MODEL and "2" for FIXED. For any other type, leaf rows open only
        // the attribute.
        Object sourceType = model.getValue(CvprofitDataSourceTypeEnum.fieldname);
        boolean byModel = Objects.equals(CvprofitDataSourceTypeEnum.MODEL.getCode(), sourceType);
        boolean byFixed = Objects.equals(CvprofitDataSourceTypeEnum.FIXED.getCode(), sourceType);
        for (EntryTreeNode node : root().getNodes(false)) {
            int rowIndex = node.getIndex();
            if (node.isLeaf()) {
                view.setEnable(Boolean.TRUE, rowIndex, "attribute");
                view.setEnable(byModel, rowIndex, "evaluation");
                view.setEnable(byFixed, rowIndex, "fixedvalue");
            } else {
                // evaluation_tag is not toggled here.
                view.setEnable(Boolean.FALSE, rowIndex, "attribute", "evaluation", "fixedvalue");
            }
        }
    }

    /**
     * Clears the values that group rows must not hold, then sets the locks.
     */
    public void clearAndLock() {
        // Values are cleared before locking, so locked group rows keep no stale values.
        clearGroupValues();
        refreshLock();
    }

    /**
     * Clears group row values and shows the tree again, expanded and locked.
     */
    public void refresh() {
        clearGroupValues();
        view.updateView(entryKey);
        expandAll();
        refreshLock();
    }

    private void clearGroupValues() {
        for (EntryTreeNode node : root().getNodes(false)) {
            if (!node.isLeaf() && node.filled()) {
                for (String field : VALUE_FIELDS) {
                    model.setValue(field, null, node.getIndex());
                }
            }
        }
    }

    /**
     * Rows ticked in the grid, or the focused row when none is ticked.
     */
    private int[] selectedRows() {
        EntryGrid grid = view.getControl(entryKey);
        int[] rows = grid.getSelectRows();
        // A null or empty tick list falls back to the focused row.
        if (rows != null && rows.length > 0) {
            return rows;
        }
        int rowIndex = model.getEntryCurrentRowIndex(entryKey);
        // With no row focused, the array is empty and callers do nothing.
        return rowIndex < 0 ? new int[0] : new int[]{rowIndex};
    }
}
