/*
 * Stand-in for the period-control service of another application (cloud "macc", app "faf"), reached through
 * DispatchServiceHelper. It answers from the period-control records in the database (entity
 * pa_accperiodlock: analysis model, org, period, start date, isopen "1"/"0"): a period is open for a model and
 * org when its record says so. Batch answers are JSON text {"success": ...} as the callers read them.
 */
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PeriodCtrlService {

    private static final String ENTITY = "pa_accperiodlock";

    private static QFilter record(Object modelId, Object orgId, Object periodId) {
        return new QFilter("analysismodel", "=", modelId).and("choseorg", "=", orgId).and("period", "=", periodId);
    }

    private static boolean isOpen(Object modelId, Object orgId, Object periodId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{record(modelId, orgId, periodId).and("isopen", "=", "1")});
    }

    private static ServiceResult<Object> json(boolean success) {
        return new ServiceResult<>(true, null, "{\"success\":" + success + "}");
    }

    public ServiceResult<Boolean> checkSingle(Long modelId, Long orgId, Long periodId) {
        return new ServiceResult<>(true, null, isOpen(modelId, orgId, periodId));
    }

    public ServiceResult<Object> batchCheckPeriod(Long modelId, List<Long> orgIds, List<Long> periodIds) {
        for (Long org : orgIds) {
            for (Long period : periodIds) {
                if (!isOpen(modelId, org, period)) {
                    return json(false);
                }
            }
        }
        return json(true);
    }

    public ServiceResult<Object> batchCheckPeriodByPair(Long modelId, List<Map<Long, Long>> pairs) {
        for (Map<Long, Long> pair : pairs) {
            for (Map.Entry<Long, Long> e : pair.entrySet()) {
                if (!isOpen(modelId, e.getKey(), e.getValue())) {
                    return json(false);
                }
            }
        }
        return json(true);
    }

    public ServiceResult<Object> batchCheckPeriodByPair(Long modelId, List<Map<Long, Long>> pairs, Boolean isCheckAfter) {
        return batchCheckPeriodByPair(modelId, pairs);
    }

    public ServiceResult<Boolean> openPeriod(Long pkId) {
        return setOpen(pkId, "1");
    }

    public ServiceResult<Boolean> closePeriod(Long pkId) {
        return setOpen(pkId, "0");
    }

    private ServiceResult<Boolean> setOpen(Long pkId, String isOpen) {
        DynamicObject rec = BusinessDataServiceHelper.loadSingleFromCache(pkId, ENTITY);
        if (rec == null) {
            return new ServiceResult<>(false, "No period-control record " + pkId, false);
        }
        rec.set("isopen", isOpen);
        SaveServiceHelper.update(new DynamicObject[]{rec});
        return new ServiceResult<>(true, null, true);
    }

    /** Makes sure each org/period pair has an open control record for the model; returns the records' ids. */
    public ServiceResult<Object[]> batchCreateCtrlRecord(Object systemId, Object modelId, List<Map<Long, Long>> pairs, String periodFormId) {
        List<Object> ids = new ArrayList<>();
        for (Map<Long, Long> pair : pairs) {
            for (Map.Entry<Long, Long> e : pair.entrySet()) {
                DynamicObject rec = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{record(modelId, e.getKey(), e.getValue())});
                if (rec == null) {
                    rec = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    rec.set("analysissystem_id", systemId);
                    rec.set("analysismodel_id", modelId);
                    rec.set("choseorg_id", e.getKey());
                    rec.set("period_id", e.getValue());
                    DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(e.getValue(), periodFormId);
                    rec.set("startdate", period == null ? null : period.getDate("begindate"));
                    rec.set("isopen", "1");
                    SaveServiceHelper.save(new DynamicObject[]{rec});
                }
                ids.add(rec.getPkValue());
            }
        }
        return new ServiceResult<>(true, null, ids.toArray());
    }
}
