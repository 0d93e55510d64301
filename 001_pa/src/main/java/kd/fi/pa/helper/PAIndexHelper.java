/*
 * Gathers default execution parameters for the current user and summarises task and rule execution
 * logs. getDataExecuteParameterByCurUser chains lookups in order: it picks the first enabled
 * analysis system by number, then the first qualifying model of that system, then that model's
 * accounting period for today via getCurrentDatePeriodOfModel, and finally the first permitted
 * organisation. A missing step leaves the matching DTO field unset rather than failing. The two
 * log methods load records in status 2 or 9 and group them under "success" or "failed".
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.dto.DataExecuteParameterDTO;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class PAIndexHelper {

    private static final Log logger = LogFactory.getLog(PAIndexHelper.class);

    /**
     * 获取当前用户权限内的第一个组织，第一个启用的模型，模型适用会计期间
     */
    public static DataExecuteParameterDTO getDataExecuteParameterByCurUser() {
        DataExecuteParameterDTO dataExecuteParameterDTO = new DataExecuteParameterDTO();
        //获取当前启用分析体系
        QFilter enableQfilter = new QFilter("enable","=","1");
        // -1 marks "no enabled system"; the model and period steps below run only when a positive
        // id was found.
        long systemId  = -1;
        // The row limit of 1 combined with ordering by number picks the enabled system with the
        // lowest number.
        DynamicObjectCollection systemColl = QueryServiceHelper.query("pa_anasystemsetting", "id", enableQfilter.toArray(), "number", 1);
        if(systemColl != null && !systemColl.isEmpty()){
            systemId = systemColl.get(0).getLong("id");
        }
        //获取第一个可用的分析模型
        if(systemId > 0){
            dataExecuteParameterDTO.setSystemId(systemId);
            // Models must belong to the chosen system and also satisfy
            // AnalysisModelTable.tableCreatedQFilter and PARuleHelper.getOnlyPeriodFilter. The
            // first one by number is used.
            DynamicObject[] models = BusinessDataServiceHelper.load("pa_analysismodel",
                    "id,dimension_entry,dimension_entry.dimension,dimension_entry.necessity_dim",new QFilter(
                            "analysis_system", "=", systemId
                    )
                            .and(AnalysisModelTable.tableCreatedQFilter().and(PARuleHelper.getOnlyPeriodFilter()))
                            .toArray(), "number");
            if(models != null && models.length != 0){
                DynamicObject model = models[0];
                dataExecuteParameterDTO.setModelId(model.getLong("id"));
                //获取当前模型的必填期间维度，获取当前适用时间对应的会计期间
                Tuple<String,Long> currentDatePeriodOfModel = getCurrentDatePeriodOfModel(model);
                if(currentDatePeriodOfModel != null){
                    dataExecuteParameterDTO.setPeriodNumber(currentDatePeriodOfModel.item1);
                    dataExecuteParameterDTO.setPeriod(currentDatePeriodOfModel.item2);
                }
            }
        }

        //获取可用组织
        List<Long> permissionOrgIds = new ArrayList<>(8);
        long currentUserId = RequestContext.get().getCurrUserId();
        // Super users get every organisation of view "15". Other users get the organisations the
        // permission service grants for this app, page and permission item.
        if (PermissionServiceHelper.isSuperUser(currentUserId)) {
            permissionOrgIds = OrgUnitServiceHelper.getAllOrg("15");
        } else {
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currentUserId, "15","pa","pa_apphome_grid","47150e89000000ac");
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            // If the user has no permitted organisations, the list stays empty, the IN condition
            // below matches nothing, and orgIds ends up empty.
            if(!CollectionUtils.isEmpty(hasPermOrgs)){
                permissionOrgIds = hasPermOrgs;
            }
        }
        List<Long> orgList = new ArrayList<>(1);
        QFilter viewFilter =
                new QFilter("structure.view", QCP.equals, Long.valueOf("15")).and("id", "in", permissionOrgIds);
        String orderby = "structure.level asc,number asc";
        // At most one organisation is kept: the shallowest level, then the lowest number.
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(PAIndexHelper.class.getName(), "bos_org", "id", viewFilter.toArray(),
                orderby, 1)) {
            for (Row row : ds) {
                orgList.add(row.getLong("id"));
            }
        }
        dataExecuteParameterDTO.setOrgIds(orgList);
        return dataExecuteParameterDTO;
    }

    /**
     * 获取当前系统时间对应的,模型的必填期间
     */
    public static Tuple<String,Long> getCurrentDatePeriodOfModel(DynamicObject model){
        // Returns the base data number of the period dimension with the id of today's period, or
        // null at any failed step. Exceptions are logged by message only.
        if(model == null){
            return null;
        }
        try{
            //会计期间维度
            Long periodDimensionId = model.getDynamicObjectCollection("dimension_entry").stream().filter(dy -> "1".equals(dy.getString("necessity_dim")))
                    .map(dy -> dy.getLong("dimension_id"))
                    .findFirst().orElseGet(() -> -1L);
            DynamicObject periodDimension = PADimensionHelper.loadDimension(periodDimensionId);
            if(periodDimension == null){
                logger.error("当前分析模型上的会计期间维度为空,分析模型id为:" + periodDimensionId);
                return null;
            }
            //期间维度对应的基础资料标识
            String periodNumber = periodDimension.getDynamicObject("dimensionsource").getString("number");
            //查询条件
            Date now = new Date();
            QFilter periodFilter = null,periodTypeFilter = null;
            // Only the bd_period source builds a filter. Any other source leaves periodFilter null
            // and the method returns null.
            switch (periodNumber){
                case "bd_period":
                    //期间分类时间条件
                    periodTypeFilter = PADimensionHelper.getDimensionTypeQFilter(periodDimension);
                    if(periodTypeFilter == null){
                        logger.error("当前会计期间维度上的会计期间类型信息不合法,维度id为:" + periodDimension.getLong("id"));
                        return null;
                    }
                    // A period matches when begindate <= now <= enddate, within the dimension's
                    // own period type group.
                    QFilter dateFilter = new QFilter("begindate", QCP.less_than_or_equals,now)
                            .and("enddate",QCP.large_than_or_equals,now);
                    periodFilter = dateFilter
                            .and(periodTypeFilter);
                    break;
            }
            if(periodFilter == null){
                logger.error("当前会计期间查询条件为空");
                return null;
            }
            DynamicObject period = QueryServiceHelper.queryOne(periodNumber, "id", periodFilter.toArray());
            if(period == null){
                //当前会计期间找不到,取会计期间分类中最后一个期间
                DynamicObjectCollection periodColls = QueryServiceHelper.query(periodNumber, "id", periodTypeFilter.toArray(), "number desc");
                if(periodColls == null || periodColls.isEmpty()){
                    logger.error("当前会计期间不存在,期间标识为:" + periodNumber + ",过滤条件为:" + periodFilter.toString());
                    return null;
                }else{
                    return new Tuple<>(periodNumber,periodColls.get(0).getLong("id"));
                }
            }
            return new Tuple<>(periodNumber,period.getLong("id"));
        }catch (Exception e){
            logger.error("当前系统时间对应的会计期间获取失败,原因:" + e.getMessage());
            return null;
        }
    }

    /**
     * 根据过滤条件判断数据同步执行情况
     */
    public static Map<String,List<DynamicObject>> getDataSyncSuccessAndFailedIdsByFilter(Long modelId) {
        //根据传入的条件过滤出数据同步记录表的所有主键
        QFilter modelFilter = new QFilter("analysismodel", "=", modelId);
        // Only status 2 and status 9 are loaded. Below, 2 counts as success and every other loaded
        // status, which is 9, counts as failed.
        QFilter statusFilter = new QFilter("status", "in", new String[]{"2", "9"});
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pa_tasklog",
                "id,status", new QFilter[]{modelFilter,statusFilter});
        // groupingBy creates a key only for groups that occur, so a model with only failures has
        // no "success" key, and no records gives an empty map.
        return dynamicObjectMap.values().stream().collect(Collectors.groupingBy(dy -> {
            String status = dy.getString("status");
            if("2".equals(status)) {
                return "success";
            }else{
                return "failed";
            }
        }));
    }

    /**
     * 根据过滤条件判断规则执行执行情况
     */
    public static Map<String, List<DynamicObject>> getRuleExecuteSuccessAndFailedIdsByFilter(Long anaSystemId,
        Long anaModelId, List<Long> orgIds, Long periodId) {
        //根据传入的条件过滤出规则执行记录表的所有主键
        QFilter systemFilter = new QFilter("analysis_system", "=", anaSystemId);
        QFilter modelFilter = new QFilter("analysis_model", "=", anaModelId);
        QFilter orgFilter = new QFilter("org_field", "in", orgIds);
        QFilter periodFilter = new QFilter("startperiod", "=", periodId);
        QFilter statusFilter = new QFilter("execution_status", "in", new String[]{"2", "9"});
        // All five filters must hold together, so orgIds limits results to those organisations.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
            "pa_executionlog", "id,execution_status", new QFilter[]{systemFilter,modelFilter,orgFilter,periodFilter,statusFilter});
        // An explicit empty map is returned when nothing matches; callers still need to handle a
        // missing "success" or "failed" key.
        if(!CollectionUtils.isEmpty(dynamicObjectMap)) {
            return dynamicObjectMap.values().stream().collect(Collectors.groupingBy(dy -> {
                String status = dy.getString("execution_status");
                if ("2".equals(status)) {
                    return "success";
                } else {
                    return "failed";
                }
            }));
        }else{
            return new HashMap<>();
        }
    }

}
