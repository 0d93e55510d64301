/*
 * Wraps a dimension record and works on the records of its source entity, whose name depends on
 * the dimension type. When that entity has a parent field, ids can be widened to their ancestors
 * and descendants by repeated queries, one tree level per query. The resulting records become
 * TreeNodes under a synthetic root with id "-1". The source entity name and the parent key are
 * computed once and cached in fields, and the other methods read them through their getters.
 */
package kd.fi.pa.mservice.system;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.cost.DimensionTypeEnum;
import kd.fi.pa.helper.AccountHelper;
import kd.fi.pa.mservice.BusinessDynamic;
import kd.fi.pa.mservice.BusinessEntityUtil;

public class Dimension extends BusinessDynamic {

    private static final long serialVersionUID = 5011591828404783575L;

    /**
     * Both caches start null. An empty string is a valid cached value and means there is no source
     * entity or no parent field.
     */
    private String sourceEntityname;
    private String parentKey;

    public Dimension(DynamicObject dynamic) {
        super(dynamic);
    }

    public DimensionTypeEnum getDimensiontype() {
        if (dynamic == null) {
            return null;
        }
        return DimensionTypeEnum.getEnum(dynamic.getString("dimensiontype"));
    }

    public String getSourceEntityname() {
        if (sourceEntityname == null) {
            DimensionTypeEnum dimensionTypeEnum = getDimensiontype();
            // Any type other than the three listed leaves an empty name, and createTreeNodes then
            // returns only the root.
            switch (dimensionTypeEnum) {
                case DATABASE:
                    sourceEntityname = dynamic.getString("dimensionsource_id");
                    break;
                case ASSISTANTDATA:
                    sourceEntityname = "bos_assistantdata_detail";
                    break;
                case PERIOD:
                    sourceEntityname = "pa_analysisperiod";
                    break;
                default:
                    sourceEntityname = "";
            }
        }
        return sourceEntityname;
    }

    public String getSourceEntityPrimaryKey() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getSourceEntityname());
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        return primaryKey.getName();
    }

    public String getParentKey() {
        if (parentKey == null) {
            // Account views use the fixed key parent. Other entities are searched for a
            // parent-basedata field, and an empty result marks them as flat.
            if (Objects.equals("bd_accountview", getSourceEntityname())) {
                parentKey = "parent";
            } else {
                parentKey = BusinessEntityUtil.getParentBasedataPropKey(getSourceEntityname());
            }
        }
        return parentKey;
    }

    public List<TreeNode> createTreeNodes(Set<Long> filterIdSet) {
        List<TreeNode> list = new ArrayList<>();
        list.add(createRootNode());

        String sourceEntityname = getSourceEntityname();
        if (StringUtils.isNotEmpty(sourceEntityname)) {
            Set<Long> idSet;
            // Account views are widened by AccountHelper and other entities by loopAllId. The ids
            // are then loaded from the cache, and each record becomes a node under its parent.
            if (Objects.equals("bd_accountview", sourceEntityname)) {
                idSet = AccountHelper.getAllTreeAccountIds(filterIdSet);
            } else {
                idSet = loopAllId(filterIdSet);
            }
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), sourceEntityname);
            List<TreeNode> treeNodeList = dynamicObjectMap.values().stream().map(dynamic -> createTreeNode(dynamic, getParentKey())).collect(Collectors.toList());
            list.addAll(treeNodeList);
        }

        return list;
    }

    /**
     * Example: for a chain A, B, C where B's parent is A and C's parent is B, the filter {B} gives
     * {A, B, C}. Without a parent key the input set is returned as it is.
     */
    public Set<Long> loopAllId(Set<Long> filterIdSet) {
        if (StringUtils.isNotEmpty(getParentKey())) {
            Set<Long> set = new HashSet<>();
            set.addAll(filterIdSet);
            set.addAll(loopAllParentId(filterIdSet));
            set.addAll(loopAllChildId(filterIdSet));
            return set;
        }
        return filterIdSet;
    }

    /**
     * With a parent key the result is a new set. Without one it is the caller's own set, so
     * callers must not rely on getting a copy.
     */
    public Set<Long> loopAllChildIdAndSelf(Set<Long> filterIdSet) {
        if (StringUtils.isNotEmpty(getParentKey())) {
            Set<Long> longSet = loopAllChildId(filterIdSet);
            longSet.addAll(filterIdSet);
            return longSet;
        }
        return filterIdSet;
    }

    /**
     * Reads the parent column of the given ids and recurses on the parents found, one tree level
     * per query, until a query returns no rows. The result holds the ancestors found, not the
     * input ids.
     */
    private Set<Long> loopAllParentId(Set<Long> set) {
        QFilter qFilter = new QFilter("id", "in", set);
        DynamicObjectCollection parentIds = QueryServiceHelper.query(getSourceEntityname(), getParentKey(), qFilter.toArray());
        Set<Long> ids = new HashSet<>(parentIds.size());
        for (DynamicObject parentId : parentIds) {
            ids.add(parentId.getLong(getParentKey()));
        }
        if (!ids.isEmpty()) {
            ids.addAll(loopAllParentId(ids));
        }
        return ids;
    }

    /**
     * Queries the ids whose parent field is in the set and recurses level by level until no
     * children are found. Each primary key is cast to Long, so the source entity must use Long
     * keys.
     */
    private Set<Long> loopAllChildId(Set<Long> set) {
        QFilter childQFilter = new QFilter(getParentKey(), "in", set);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys(getSourceEntityname(), childQFilter.toArray(), null, -1);
        Set<Long> ids = new HashSet<>(objects.size());
        for (Object id : objects) {
            ids.add((Long) id);
        }
        if (!ids.isEmpty()) {
            ids.addAll(loopAllChildId(ids));
        }
        return ids;
    }

    /**
     * The root shows the dimension's own name, and its id "-1" is the parent id that
     * createTreeNode gives to top-level records.
     */
    private TreeNode createRootNode() {
        TreeNode root = new TreeNode();
        root.setId("-1");
        root.setText(getDynamic().getString("name"));
        root.setLongText(root.getText());
        root.setIsOpened(true);
        return root;
    }

    /**
     * Example: a record with id 101 whose parent is missing or has id 0 gets parent id "-1" and
     * sits directly under the root.
     */
    private TreeNode createTreeNode(DynamicObject dynamicObject, String parentKey) {
        String id = dynamicObject.getString("id");
        String name = dynamicObject.getString("name");
        String parentId = "-1";
        if (StringUtils.isNotEmpty(parentKey)) {
            DynamicObject parentObj = dynamicObject.getDynamicObject(parentKey);
            if (parentObj != null && parentObj.getLong("id") != 0) {
                parentId = parentObj.getString("id");
            }
        }
        TreeNode treeNode = new TreeNode();
        treeNode.setId(id);
        treeNode.setText(name);
        treeNode.setLongText(name);
        treeNode.setParentid(parentId);
        treeNode.setIsOpened(true);
        return treeNode;
    }

    /**
     * Returns null for any source entity other than the two listed, so callers must handle the
     * case of no filter.
     */
    public QFilter buildAccountTableQFilter(Object accountTableId) {
        if (Objects.equals("bd_accountview", getSourceEntityname())) {
            return new QFilter("accounttable", "=", accountTableId);
        } else if (Objects.equals("pa_account", getSourceEntityname())) {
            return new QFilter("group", "=", accountTableId);
        }
        return null;
    }
}
