/*
 * Lets the user pick fields of one business entity and hands the chosen field codes back to the
 * parent form. A tree of the header and its entries decides which fields are listed in the grid,
 * and the optional search narrows that list further. Selecting grid rows updates a comma-joined
 * list of codes kept in the page cache under "datafield_tag", which the selected-list control
 * mirrors. Tree checks, searches and removals from the selected list all rebuild the grid and then
 * reselect rows from that cached list, so the cache, not the grid, holds the selection.
 */
package kd.fi.pa.formplugin.generate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.rule.PAGenerateRuleHelper;

/**
 * @desc : 字段选择界面表单插件。
 */

public class PaDataSourceFieldFormPlugin extends AbstractFormPlugin
        implements TreeNodeCheckListener, SelectRowsEventListener, SearchEnterListener {

    //上一步按钮
    private static final String BTN_LAST = "btnlast";

    //确定按钮
    private static final String BTN_OK = "btnok";

    //树形控件
    private static final String AP_TREEVIEWAP = "treeviewap";

    //模糊搜索框
    private static final String AP_SEARCHAP = "searchap";

    //已选字段列表控件
    private static final String AP_F_7_SELECTEDLISTAP = "f7selectedlistap";

    //字段分录
    private static final String COLUM_ENTITY = "entryentity";

    //字段名称
    private static final String COLUM_FIELDNAME = "fieldname";

    //字段code
    private static final String COLUM_FIELDCODE = "fieldcode";

    @Override
    public void initialize() {
        super.initialize();
        IPageCache pageCache = this.getPageCache();
        // The cache is seeded from the custom parameter only while the key is absent, so
        // selections written later under the same key are kept.
        if (null == pageCache.get("datafield_tag")) {
            String selectFields = (String) this.getView().getFormShowParameter().getCustomParam("datafield_tag");
            // A missing parameter is stored as an empty string, so the key is present from here
            // on.
            selectFields = null == selectFields ? "" : selectFields;
            pageCache.put("datafield_tag", selectFields);
        }
        //字段分录表格
        EntryGrid entryGrid = this.getControl(COLUM_ENTITY);
        entryGrid.addSelectRowsListener(this);
        F7SelectedList f7selectedlistap = this.getControl(AP_F_7_SELECTEDLISTAP);
        // The event parameter carries the code of the removed item. Only its first occurrence is
        // dropped from the cached list before the list is written back and the grid selection is
        // reapplied.
        f7selectedlistap.addF7SelectedListRemoveListener(event -> {
            String delField = (String) event.getParam();
            List<String> selectFields1 = this.getSelectFields();
            selectFields1.remove(delField);
            //更新已选字段
            this.updateSelectFields(selectFields1);
            this.bindGridSelectRow();
        });

        // Clearing the grid entry state drops the row selection on screen, and the cache is reset
        // to an empty string to match it.
        f7selectedlistap.addF7SelectedListRemoveAllListener(event -> {
            //清空选中行，更新已选字段
            entryGrid.clearEntryState();
            this.updateSelectFields(Collections.emptyList());
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeview = this.getControl(AP_TREEVIEWAP);
        treeview.addTreeNodeCheckListener(this);
        this.addClickListeners(BTN_LAST, BTN_OK);
        Search searchAp = this.getControl(AP_SEARCHAP);
        searchAp.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam("entityNumber");
        // Without an entity number the tree, grid and selected list stay empty.
        if (StringUtils.isNotEmpty(entityNumber)) {
            TreeView treeview = this.getControl(AP_TREEVIEWAP);
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            String rootName = null != entityType.getDisplayName() ? entityType.getDisplayName().toString() : entityNumber;
            // The root has no parent id, so loadEntityTree treats it as the top level and adds the
            // header node beneath it.
            TreeNode root = new TreeNode(null, "rootId", rootName);
            TreeNode headNode = this.loadEntityTree(root, entityNumber, entityType.getProperties());
            treeview.addNode(root);
            // The header node is checked by default, so loadField lists the header fields when the
            // form first opens.
            treeview.checkNode(headNode);
            treeview.expand(root.getId());
            this.loadF7SelectField();
            this.loadField();
        }

    }

    /**
     * 加载已选字段。
     */
    private void loadF7SelectField() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam("entityNumber");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // Each cached code is paired with the property name that PAGenerateRuleHelper resolves for
        // it on the entity.
        List<ValueTextItem> textItems = this.getSelectFields().stream()
                .map(t -> new ValueTextItem(t, PAGenerateRuleHelper.getEntityPropName(entityType, t)))
                .collect(Collectors.toList());
        F7SelectedList f7selectedlistap = this.getControl(AP_F_7_SELECTEDLISTAP);
        // An empty selection clears the control instead of adding nothing, so removed items do not
        // linger on screen.
        if (!textItems.isEmpty()) {
            f7selectedlistap.addItems(textItems);
        } else {
            f7selectedlistap.removeAllItems();
        }
    }

    /**
     * 获取选中字段。
     *
     * @return
     */
    private List<String> getSelectFields() {
        // The list is rebuilt from the cache on every call, so callers may change it freely, but
        // their changes persist only when passed to updateSelectFields.
        IPageCache pageCache = this.getPageCache();
        return Optional.ofNullable(pageCache.get("datafield_tag"))
                .map(t -> Arrays.stream(StringUtils.split(t, true, ',')).collect(Collectors.toList()))
                .orElseGet(() -> new ArrayList<>(10));
    }

    /**
     * 更新选中的字段。
     *
     * @param selectFields
     */
    private void updateSelectFields(List<String> selectFields) {
        IPageCache pageCache = this.getPageCache();
        // Codes are joined with commas, for example ["billno","entryentity.qty"] becomes
        // "billno,entryentity.qty", and getSelectFields splits on the same character.
        String updateFields = selectFields.isEmpty() ? "" : String.join(",", selectFields);
        pageCache.put("datafield_tag", updateFields);
    }

    /**
     * 获取实体树。
     *
     * @param parent
     * @param entityType
     * @param properties
     */
    private TreeNode loadEntityTree(TreeNode parent, String entityType, DataEntityPropertyCollection properties) {
        // Builds only the entry nodes, never field nodes. The header node is created only for a
        // parent with an empty parent id, which is the root. Its id is the entity number, which
        // matches the parent id that loadField gives to header fields. For a nested parent the
        // method returns null, and the recursive call discards that result.
        List<TreeNode> childNodeList = new ArrayList<>(10);
        TreeNode headNode = null;
        if (StringUtils.isEmpty(parent.getParentid())) {
            headNode = new TreeNode(parent.getId(), entityType, ResManager.loadKDString("单据头", "PaDataSourceFieldFormPlugin_1", "fi-pa-formplugin"));
            childNodeList.add(headNode);
        }
        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(true);
        if (!collectionProperties.isEmpty()) {
            List<TreeNode> childEntryList = collectionProperties.stream()
                    .filter(t -> !(t instanceof LinkEntryProp) && t instanceof EntryProp)
                    .map(t -> {
                        TreeNode treeNode = this.makeChildTreeNode(parent, t);
                        // Recurses into the entry's item type so that sub-entries become child
                        // nodes with prefixed ids.
                        this.loadEntityTree(treeNode, entityType, t.getItemType().getProperties());
                        return treeNode;
                    }).collect(Collectors.toList());
            if (!childEntryList.isEmpty()) {
                childNodeList.addAll(childEntryList);
            }
        }
        if (!childNodeList.isEmpty()) {
            parent.setChildren(childNodeList);
        }
        return headNode;
    }

    /**
     * 生成子节点
     *
     * @param parent
     * @param property
     * @return
     */
    private TreeNode makeChildTreeNode(TreeNode parent, IDataEntityProperty property) {
        // Ids and text are prefixed only when the parent itself has a parent id, meaning it is not
        // the root. For example, field "qty" shown as "Quantity" under entry node "entryentity"
        // with text "Details" becomes id "entryentity.qty" and text "Details_Quantity".
        boolean isParenText = StringUtils.isNotEmpty(parent.getParentid()) && StringUtils.isNotEmpty(parent.getText());
        boolean isParentId = StringUtils.isNotEmpty(parent.getParentid()) && StringUtils.isNotEmpty(parent.getId());
        String disPlayName = null != property.getDisplayName() ? property.getDisplayName().toString() : "";
        // A property named "id" that has no display name is shown as "id" rather than blank.
        disPlayName = StringUtils.isEmpty(disPlayName) && ("id".equals(property.getName())) ? "id" : disPlayName;
        disPlayName = isParenText ? parent.getText() + "_" + disPlayName : disPlayName;
        String name = isParentId ? parent.getId() + "." + property.getName() : property.getName();
        return new TreeNode(parent.getId(), name, disPlayName);
    }

    /**
     * 获取该节点的所有字段。
     *
     * @param parent
     * @param properties
     * @return
     */
    private List<TreeNode> loadEntityNode(TreeNode parent, DataEntityPropertyCollection properties) {
        // Walks the same entry structure as loadEntityTree and uses makeChildTreeNode for both, so
        // each field's parent id equals the id of the matching tree node. loadField depends on
        // that match when it filters by checked nodes.
        List<TreeNode> fieldNodeList = new ArrayList<>(10);
        fieldNodeList.addAll(this.getFieldNodeList(parent, properties));
        List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(true);
        if (!collectionProperties.isEmpty()) {
            for (ICollectionProperty entry : collectionProperties) {
                // Uses the same link-entry exclusion as the tree, so no field ends up under a
                // parent that has no tree node.
                if (!(entry instanceof LinkEntryProp) && entry instanceof EntryProp) {
                    TreeNode treeNode = this.makeChildTreeNode(parent, entry);
                    List<TreeNode> childFieldNodes = this.loadEntityNode(treeNode, entry.getItemType().getProperties());
                    fieldNodeList.addAll(childFieldNodes);
                }
            }
        }
        return fieldNodeList;
    }

    /**
     * 获取需要过滤出来的字段集合。
     *
     * @param parent
     * @param properties
     * @return
     */
    private List<TreeNode> getFieldNodeList(TreeNode parent, DataEntityPropertyCollection properties) {
        // Keeps simple properties only. Collections, entries, localized properties, reference-id
        // primary keys and properties without an alias are all left out.
        return properties.stream()
                .filter(t -> !(t instanceof CollectionProperty)
                        && !(t instanceof PKFieldProp && ((PKFieldProp) t).isRefId())
                        && !(t instanceof EntryProp)
                        && !(t instanceof DynamicLocaleProperty)
                        && !StringUtils.isEmpty(t.getAlias())
                ).map(t -> this.makeChildTreeNode(parent, t))
                .collect(Collectors.toList());
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        //树发生变化重新加载字段
        this.loadField();
        this.bindGridSelectRow();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.bindGridSelectRow();
    }

    /**
     * 加载字段。
     */
    private void loadField() {
        TreeView treeview = this.getControl(AP_TREEVIEWAP);
        // The checked node ids decide which field groups appear. If none are checked, the grid is
        // simply left empty.
        TreeView.TreeState treeState = treeview.getTreeState();
        List<String> checkedNodeIds = treeState.getCheckedNodeIds();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The grid is always cleared, then refilled inside the init block. updateView afterwards
        // pushes the rebuilt rows to the client.
        model.beginInit();
        model.deleteEntryData(COLUM_ENTITY);
        if (!checkedNodeIds.isEmpty()) {
            FormShowParameter parameter = view.getFormShowParameter();
            String entityNumber = (String) parameter.getCustomParam("entityNumber");
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            String rootName = null != entityType.getDisplayName() ? entityType.getDisplayName().toString() : entityNumber;
            // The root id here is the entity number, not "rootId", so header fields get the entity
            // number as parent id and match the header tree node.
            TreeNode root = new TreeNode(null, entityNumber, rootName);
            List<TreeNode> fieldNodeList = this.loadEntityNode(root, entityType.getProperties());
            // Keeps only fields whose direct parent node is checked. Fields of a sub-entry
            // therefore need that sub-entry's own node checked.
            fieldNodeList = fieldNodeList.stream().filter(t -> checkedNodeIds.contains(t.getParentid())).collect(Collectors.toList());
            IPageCache pageCache = this.getPageCache();
            // The search JSON is written by search and removed when the search is empty, so an
            // empty value means no text filter.
            String searchJson = pageCache.get(AP_SEARCHAP);
            if (StringUtils.isNotEmpty(searchJson)) {
                fieldNodeList = fieldNodeList.stream().filter(t -> this.getSearchFilter(searchJson, t)).collect(Collectors.toList());
            }
            if (!fieldNodeList.isEmpty()) {
                // Rows are created in one batch and then filled by index, so row i matches
                // fieldNodeList[i]. The grid stores the display text as the name and the node id
                // as the code.
                model.batchCreateNewEntryRow(COLUM_ENTITY, fieldNodeList.size());
                DynamicObjectCollection entryEntity = model.getEntryEntity(COLUM_ENTITY);
                DynamicProperty fieldName = entryEntity.getDynamicObjectType().getProperty(COLUM_FIELDNAME);
                DynamicProperty fieldCode = entryEntity.getDynamicObjectType().getProperty(COLUM_FIELDCODE);
                for (int i = 0; i < fieldNodeList.size(); i++) {
                    DynamicObject object = entryEntity.get(i);
                    TreeNode treeNode = fieldNodeList.get(i);
                    fieldName.setValueFast(object, treeNode.getText());
                    fieldCode.setValueFast(object, treeNode.getId());
                }
            }
        }
        model.endInit();
        view.updateView(COLUM_ENTITY);

    }

    /**
     * 过滤字段
     *
     * @param searchJson
     * @param node
     * @return
     */
    private boolean getSearchFilter(String searchJson, TreeNode node) {
        // The criteria combine as AND across maps and OR across the field names inside one map. A
        // node passes only if every map has at least one matching field.
        List<Map<String, Object>> filterMap = SerializationUtils.fromJsonStringToList(searchJson, Map.class);
        for (Map<String, Object> map : filterMap) {
            // Each map is expected to hold a "fieldName" list and a "value" list of strings.
            List<String> fieldName = (List<String>) map.get("fieldName");
            List<String> value = (List<String>) map.get("value");
            boolean nodeResult = false;
            for (String field : fieldName) {
                boolean nodePrediction = this.getNodePrediction(field, value, node);
                if (nodePrediction) {
                    nodeResult = true;
                    break;
                }
            }
            if (!nodeResult) {
                return false;
            }
        }
        return true;
    }

    /**
     * 模糊搜索预测。
     *
     * @param fieldName
     * @param value
     * @param node
     * @return
     */
    private boolean getNodePrediction(String fieldName, List<String> value, TreeNode node) {
        // Searching on "fieldname" matches against the display text; any other field name matches
        // against the node id. For example, the value "qty" on "fieldcode" matches id
        // "entryentity.qty".
        String fieldValue = fieldName.equals(COLUM_FIELDNAME) ? node.getText() : node.getId();
        // Empty search values are ignored, and a match is a plain case-sensitive substring test.
        return StringUtils.isNotEmpty(fieldValue) && value.stream().filter(StringUtils::isNotEmpty).anyMatch(fieldValue::contains);
    }

    /**
     * 绑定已勾选数据。
     */
    private void bindGridSelectRow() {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getControl(COLUM_ENTITY);
        List<String> selectFields = this.getSelectFields();
        // Collects the indices of rows whose code is in the cached selection. Cached codes that
        // are not in the current grid are ignored, not dropped.
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(COLUM_ENTITY);
        if (!selectFields.isEmpty() && !entrys.isEmpty()) {
            List<Integer> selectRows = new ArrayList<>(selectFields.size());
            for (int i = 0; i < entrys.size(); i++) {
                String fieldCode = entrys.get(i).getString(COLUM_FIELDCODE);
                if (selectFields.contains(fieldCode)) {
                    selectRows.add(i);
                }
            }
            if (!selectRows.isEmpty()) {
                // The current focus row is passed along so that selecting rows does not move the
                // focus.
                int oldfocusRow = entryGrid.getEntryState().getFocusRow();
                entryGrid.selectRows(selectRows.stream().mapToInt(Integer::intValue).toArray(), oldfocusRow);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        Map<String, String> returnData = new HashMap<>(16);
        // "Back" returns only the action and closes the form, without checking the selection.
        if (BTN_LAST.equals(sourceKey)) {
            returnData.put("action", "last");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (BTN_OK.equals(sourceKey)) {
            List<String> selectFields = this.getSelectFields();
            // With nothing selected the form stays open and shows a tip instead of returning.
            if (selectFields.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "PaDataSourceFieldFormPlugin_0", "fi-pa-formplugin"));
                return;
            }
            // The parent receives the comma-joined codes, the action "ok" and the entity number
            // the form was opened with.
            String fieldCodes = String.join(",", selectFields);
            returnData.put("field", fieldCodes);
            returnData.put("action", "ok");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String entityNumber = (String) parameter.getCustomParam("entityNumber");
            returnData.put("number", entityNumber);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        SelectRowsEventListener.super.selectRowsChange(evt);
        List<Integer> newRows = evt.getNewRows();
        List<Integer> oldRows = evt.getOldRows();
        // Row indices refer to the grid as it is now, so codes are read from the current entry
        // rows.
        DynamicObjectCollection entryList = this.getModel().getDataEntity(true).getDynamicObjectCollection(COLUM_ENTITY);
        List<String> selectFields = this.getSelectFields();
        // Newly selected rows are added and deselected rows are removed, so one event may carry
        // both kinds of change.
        if (!newRows.isEmpty()) {
            // For example, with old rows [0,1] and new rows [1,2], the code of row 2 is added and
            // the code of row 0 is removed. Codes of fields not shown in the grid stay in the
            // selection because only these differences are applied.
            List<String> addFieldCode = newRows.stream().filter(t -> !oldRows.contains(t))
                    .map(t -> entryList.get(t).getString(COLUM_FIELDCODE)).collect(Collectors.toList());
            selectFields.addAll(addFieldCode);
        }
        if (!oldRows.isEmpty()) {
            List<String> deleteFieldCode = oldRows.stream().filter(t -> !newRows.contains(t))
                    .map(t -> entryList.get(t).getString(COLUM_FIELDCODE)).collect(Collectors.toList());
            // removeAll drops every occurrence of a deselected code, including duplicates.
            selectFields.removeAll(deleteFieldCode);
        }
        // The selection is written back to the cache before the selected list is refreshed,
        // because loadF7SelectField reads from the cache.
        this.updateSelectFields(selectFields);
        this.loadF7SelectField();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        IPageCache pageCache = this.getPageCache();
        if (null != searchFields && !searchFields.isEmpty()) {
            // The search fields are kept as JSON so that later rebuilds, such as after a tree
            // check, still apply the same filter.
            pageCache.put(AP_SEARCHAP, SerializationUtils.toJsonString(searchFields));
        } else {
            pageCache.remove(AP_SEARCHAP);
        }
        // The grid is rebuilt first and then reselected, because rebuilding replaces every row and
        // loses the on-screen selection.
        this.loadField();
        this.bindGridSelectRow();
    }
}
