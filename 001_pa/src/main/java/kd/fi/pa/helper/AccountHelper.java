/*
 * Expands sets of account IDs along the parent links of bd_accountview entries, and lists the
 * accounts with pltype 0. getAllTreeAccountIds merges the given IDs with the results of
 * getAllParentIds and getAllChildIds. Both of those load one tree level per call from the cache
 * and recurse on the IDs they find until a level returns none. queryAccountPltype0Set runs a
 * dataset query and returns an empty set when the dimension is absent or not built on
 * bd_accountview.
 */
package kd.fi.pa.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * 科目工具类
 */
public class AccountHelper {

    private static final Log logger = LogFactory.getLog(AccountHelper.class);

    private AccountHelper() {
    }

    /**
     * 根据已有的科目id查询出所有的树形科目id（包括父级科目和子级科目）
     *
     */
    public static Set<Long> getAllTreeAccountIds(Set<Long> accountIdSet) {
        Set<Long> idSet = new HashSet<>();
        // The given IDs are kept as they are, so the result holds them plus all their ancestors
        // and descendants.
        idSet.addAll(accountIdSet);
        idSet.addAll(getAllParentIds(accountIdSet));
        idSet.addAll(getAllChildIds(accountIdSet));
        return idSet;
    }

    /**
     * 查询科目id集合下的所有父级科目
     *
     */
    public static Set<Long> getAllParentIds(Set<Long> accountIdSet) {
        // Only accounts in the set with a non-null, non-zero parent are loaded, so roots add
        // nothing; for {C} with C→B→A the result is {B, A} after three calls, the last finding no
        // parent of A.
        QFilter idFilter = new QFilter("id", "in", accountIdSet);
        QFilter parentFilter = new QFilter("parent", "is not null", null).and("parent", "!=", 0L);
        // 加载有父级科目的id
        Map<Object, DynamicObject> accountDyMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", "parent.id",
                                                                                          new QFilter[]{idFilter, parentFilter});
        // Collecting into a set merges shared parents, so siblings lead to a single lookup of
        // their parent at the next level.
        Set<Long> parentIdSet = accountDyMap.values()
                                            .stream()
                                            .map(dy -> dy.getLong("parent.id"))
                                            .collect(Collectors.toSet());
        if (!parentIdSet.isEmpty()) {
            parentIdSet.addAll(getAllParentIds(parentIdSet));
        }
        return parentIdSet;
    }

    /**
     * 查询科目id集合下的所有子级科目
     *
     */
    public static Set<Long> getAllChildIds(Set<Long> accountIdSet) {
        // Each call loads the direct children of the given IDs; for A with child B and grandchild
        // C the result is {B, C}.
        QFilter parentFilter = new QFilter("parent", "in", accountIdSet);
        // 加载子级科目的id
        Map<Object, DynamicObject> accountDyMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", "id",
                                                                                          new QFilter[]{parentFilter});
        Set<Long> childIdSet = accountDyMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        if (!childIdSet.isEmpty()) {
            childIdSet.addAll(getAllChildIds(childIdSet));
        }
        return childIdSet;
    }

    /**
     * 查询pltype为0的科目id集合
     *
     */
    public static Set<Long> queryAccountPltype0Set(Dimension accountDim) {
        if (accountDim != null && "bd_accountview".equals(accountDim.getSrcEntityNum())) {
            Set<Long> set = new HashSet<>(512);
            // pltype is compared with the string "0".
            QFilter qFilter = new QFilter("pltype", "=", "0");
            Long accountTableId = accountDim.getGroupId();
            // The dimension's group ID narrows the query to one account table; without it,
            // matching accounts of every table are returned.
            if (accountTableId != null) {
                qFilter = qFilter.and("accounttable", "=", accountTableId);
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet("pa-queryAccountPltype0Set", "bd_accountview", "id", qFilter.toArray(), null);
            try {
                for (Row row : dataSet) {
                    set.add(row.getLong("id"));
                }
            }finally {
                if (dataSet != null) dataSet.close();
            }
            return set;
        }
        return new HashSet<>(1);
    }

}
