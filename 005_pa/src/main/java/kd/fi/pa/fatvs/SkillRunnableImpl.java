/*
 * Collects allocation statistics for a skill run and returns them as display rows. pullData reads
 * each analysis model's detail entity and organization dimension field, then
 * processIndicatorCalculation queries each such entity on a shared thread pool, one task per pair.
 * After that it waits on each future in submission order and merges the per-task counts and
 * organization id sets. The share rule count is queried separately, and processResultData turns
 * the merged numbers into two name/value rows. A task that fails is logged, and its entity is left
 * out of the totals.
 */
package kd.fi.pa.fatvs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SkillRunnableImpl implements ISkillRunnable
{
    private static final String ALGO_KEY = SkillRunnableImpl.class.getName();

    private static final Log logger = LogFactory.getLog(SkillRunnableImpl.class);

    /**
     * One static pool for the class, so every call to pullData submits its per-entity queries to
     * the same pool.
     */
    private static ThreadPool pool = ThreadPools.newCachedThreadPool("ISkillRunnable_Pa");

    @Override
    public SkillRunResult pullData(SkillRunContext runContext)
    {
        // The result object comes from the context and is filled in place; it is returned even
        // when filling it fails.
        SkillRunResult skillResult = runContext.getSkillResult();
        try
        {
            // 技能实例编码
            String skillNum = runContext.getSkillNum();
            // 取数开始日期
            Date startTime = runContext.getStartTime();
            // 取数结束日期
            Date endTime = runContext.getEndTime();

            List<Tuple<String, String>> modelData = getModelData();
            Map<String, Integer> indicators = processIndicatorCalculation(modelData, startTime, endTime);
            List<Map<String, String>> list = processResultData(indicators);
            skillResult.setData(list);
            skillResult.setSkillNum(skillNum);
            // The total is the number of rows created inside the run's time window, summed over
            // the entities that have a createtime field.
            skillResult.setTotalCount((indicators.get("timeAllocatedCount")));
        }catch (Exception e)
        {
            // Failures are only logged, so the caller still gets a result, possibly without data
            // or totals.
            logger.error("pull data error", e);
        }
        // Set outside the try, so date and a zero fail count are present on every return.
        skillResult.setDate(runContext.getStartTime());
        skillResult.setFailCount(0);
        return skillResult;
    }

    /**
     * 处理结果数据
     */
    private List<Map<String , String>> processResultData(Map<String, Integer> indicators)
    {
        // Always builds exactly two rows in fixed order: the rule count, then allocated over total
        // organizations.
        List<Map<String , String>> list = new ArrayList<>();
        Integer allocatedOrgCount = indicators.get("allocatedOrgCount");
        Integer orgCount = indicators.get("orgCount");
        Integer rules = indicators.get("rules");

        Map<String , String> param2Map = new HashMap<>();
        param2Map.put("name", ResManager.loadKDString("分摊规则数", "SkillRunnableImpl_0", "fi-pa-mservice"));
        param2Map.put("value", rules + "");
        param2Map.put("valueType", "0");
        param2Map.put("number", "ftgzs");   // 需要取数指标的编码信息

        Map<String , String> param3Map = new HashMap<>();
        param3Map.put("name", ResManager.loadKDString("已分摊组织/总数", "SkillRunnableImpl_1", "fi-pa-mservice"));
        // For example, 3 organizations with active rows out of 5 organizations found in the detail
        // tables gives "3/5".
        param3Map.put("value", allocatedOrgCount + "/" + orgCount);
        param3Map.put("valueType", "2");
        param3Map.put("number", "yftzz");   // 需要取数指标的编码信息

        list.add(param2Map);
        list.add(param3Map);
        return list;
    }

    /**
     * 判断实体是否包含创建时间字段。
     */
    private boolean checkIsCreateTime(String entity){
        // The entity's metadata decides whether a createtime window can be applied to its query.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        return entityType.getFields().containsKey("createtime");
    }

    /**
     * Returns a map with the five keys timeAllocatedCount, allocatedCount, allocatedOrgCount,
     * orgCount and rules, built by merging one background task per (entity, org field) pair.
     */
    private Map<String,Integer> processIndicatorCalculation(List<Tuple<String,String>> datas, Date startTime, Date endTime)
    {
        List<Future<FourTuple<Integer, Integer, Set<Long>, Set<Long>>>> futures = new ArrayList<>(datas.size());
        // Only rows with datastatus -1 count, both for the time-window count and for the allocated
        // organizations.
        QFilter dataStatusFilter = new QFilter("datastatus", "=", -1);
        for (Tuple<String, String> data : datas)
        {
            boolean isTime = false;
            String entity = data.item1;
            // Matches every row, so the query still gets a second filter when the entity has no
            // createtime field.
            QFilter timeFilter = QFilter.of("1=1");
            String orgNumber = data.item2;
            StringBuilder fields = new StringBuilder(orgNumber);
            fields.append(",id").append(",datastatus");
            if(checkIsCreateTime(entity)) {
                isTime = true;
                fields.append(",createtime");
                // Half-open window: the start time is included and the end time is excluded.
                timeFilter = new QFilter("createtime", ">=", startTime).and(new QFilter("createtime", "<", endTime));
            }

            // Copied into effectively final locals so the lambda below can capture them.
            boolean flag = isTime;
            QFilter finalTimeFilter = timeFilter;
                    Future<FourTuple<Integer,Integer,Set<Long>,Set<Long>>> task =     pool.submit(()->{
                        // All six datasets are closed when the task ends, whether it returns or
                        // throws.
                        try (DataSet timeDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, fields.toString(), new QFilter[]{dataStatusFilter, finalTimeFilter}, null);
                             DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, orgNumber + ",datastatus", new QFilter[]{dataStatusFilter}, null);
                             DataSet distinctDs = dataSet.select(orgNumber).distinct();
                             DataSet distinctCopy = distinctDs.copy();
                             DataSet allOrgNumDs = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, orgNumber, null, null);
                             DataSet allOrgNumDsCopy = allOrgNumDs.copy()) {
                            int timeAllocatedCount = 0;
                            if(flag){
                                // Stays 0 when the entity has no createtime field, even though
                                // timeDataSet is still opened.
                                timeAllocatedCount = timeDataSet.count("id", true);
                            }
                            // Counting runs on the copy so distinctDs is still unread for the
                            // loop; the distinct count only sizes the set.
                            Set<Long> allocatedOrgIds = new HashSet<>(distinctCopy.count(orgNumber, true));
                            while (distinctDs.hasNext()){
                                Row row = distinctDs.next();
                                allocatedOrgIds.add(row.getLong(orgNumber));
                            }
                            Set<Long> orgIds = new HashSet<>(allOrgNumDsCopy.count(orgNumber, true));
                            while (allOrgNumDs.hasNext()){
                                Row row = allOrgNumDs.next();
                                orgIds.add(row.getLong(orgNumber));
                            }
                            // Both count items carry the same value.
                            return new FourTuple(timeAllocatedCount, timeAllocatedCount, allocatedOrgIds, orgIds);
                        }
                    });
            futures.add(task);
        }

        Iterator<Future<FourTuple<Integer, Integer, Set<Long>, Set<Long>>>> iterator = futures.iterator();
        int timeAllocatedCount = 0;
        int allocatedCount = 0;
        Set<Long> allocatedOrgIds = new HashSet<>(10);
        Set<Long> orgIds = new HashSet<>(10);
        while (iterator.hasNext()){
            Future<FourTuple<Integer, Integer, Set<Long>, Set<Long>>> current = iterator.next();
            try
            {
                // get blocks until that task finishes; the tasks run concurrently, but they are
                // awaited one by one.
                FourTuple<Integer, Integer, Set<Long>, Set<Long>> result = current.get();
                timeAllocatedCount+= result.item1;
                allocatedCount+=result.item2;
                allocatedOrgIds.addAll(result.item3);
                orgIds.addAll(result.item4);
            }catch (InterruptedException e){
                // Restores the interrupt flag; this entity is skipped and the others are still
                // merged.
                Thread.currentThread().interrupt();
                logger.error(String.format("[FI-PA] Occurred an interruptedException, e:%s", e));
            }catch (ExecutionException e){
                // A task that threw is skipped, so its entity adds nothing to any total.
                logger.error(String.format("[FI-PA] Occurred an Exception, e:%s", e));
            }
        }
        // The sets are unions, so an organization seen in several entities counts once: {1,2} and
        // {2,3} give 3.
        int allocatedOrgCount = allocatedOrgIds.size();
        int orgCount = orgIds.size();

        int rules = 0;
        // Counts all pa_sharerulenew records, with no time window or status filter.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "pa_sharerulenew", "id", null, null)) {
            rules = dataSet.count("id", true);
        }
        Map<String,Integer> map = new HashMap<>(7);
        map.put("timeAllocatedCount",timeAllocatedCount);
        map.put("allocatedCount", allocatedCount);
        map.put("allocatedOrgCount", allocatedOrgCount);
        map.put("orgCount", orgCount);
        map.put("rules", rules);
        return map;
    }

    private List<Tuple<String, String>> getModelData(){
        // Skips models whose table number is empty or a single space.
        QFilter filter = new QFilter("tablenumber", "!=","").and("tablenumber", "!="," ");
        // Only dimension entries with necessity_dim "0" are read, and each matching entry yields
        // its own row.
        QFilter orgFilter = new QFilter("dimension_entry.necessity_dim","=","0");
        List<Tuple<String,String>> datas = new ArrayList<>(10);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "pa_analysismodel", "tablenumber,dimension_entry.dimension.number,dimension_entry.necessity_dim", new QFilter[]{filter, orgFilter}, null)) {
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                // The detail entity number is "pa_" followed by the model's table number.
                String tableNumber = "pa_" + row.getString("tablenumber");
                String orgDimensionNumber = row.getString("dimension_entry.dimension.number");
                // Rows without a dimension number are dropped, so that model adds no pair.
                if(StringUtils.isBlank(orgDimensionNumber)){
                    continue;
                }
                datas.add(new Tuple<>(tableNumber, orgDimensionNumber));
            }
        }
        return datas;
    }
}
