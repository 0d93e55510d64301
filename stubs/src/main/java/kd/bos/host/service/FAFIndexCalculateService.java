/*
 * Stand-in for the index calculation service of another application (cloud "macc", app "faf"), reached through
 * DispatchServiceHelper. An index (entity pa_fasindex, metadata in stubs) is computed as the sum of its measure
 * over the summary table pa_<tablenumber> of its analysis model (for a system-wide index without a model: the
 * first model of its system that has all the asked dimensions). The params map dimension ids to the values to
 * keep (an empty array keeps all); the sums are grouped by those dimensions. The rows go to the data set cache
 * as columns named by the dimension numbers plus "_index_<index number>"; the reply is {code: "success",
 * cacheId}. Only comparison type "00" (the given query space) is asked for by the callers.
 */
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.AlgoSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFIndexCalculateService {

    /** The form that also names the user's org; the org to compute for is already in params. */
    public Map<String, Object> commitComparisonCalculate(Long indexPk, Long orgId, Map<Long, Object[]> params, Map<String, Object> comparison) {
        return commitComparisonCalculate(indexPk, params, comparison);
    }

    public Map<String, Object> commitComparisonCalculate(Long indexPk, Map<Long, Object[]> params, Map<String, Object> comparison) {
        Object comparisonType = comparison == null ? null : comparison.get("comparisonType");
        if (!"00".equals(comparisonType)) {
            throw new IllegalArgumentException("Comparison type " + comparisonType + " is not computed by the stand-in");
        }
        DynamicObject index = BusinessDataServiceHelper.loadSingle(indexPk, "pa_fasindex");
        DynamicObject measure = index.getDynamicObject("measure");
        if (measure == null) {
            throw new IllegalArgumentException("Index " + index.getString("number") + " has no measure");
        }
        DynamicObject model = model(index, params.keySet());
        List<String> dims = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<Long, Object[]> e : params.entrySet()) {
            String dim = BusinessDataServiceHelper.loadSingleFromCache(e.getKey(), "pa_dimension").getString("number");
            dims.add(dim);
            if (e.getValue() != null && e.getValue().length > 0) {
                filters.add(new QFilter(dim, "in", Arrays.asList(e.getValue())));
            }
        }
        String measureNumber = measure.getString("number");
        String select = String.join(",", dims) + (dims.isEmpty() ? "" : ",") + measureNumber;
        try (DataSet rows = QueryServiceHelper.queryDataSet(FAFIndexCalculateService.class.getName(), "pa_" + model.getString("tablenumber"),
                select, filters.toArray(new QFilter[0]), null);
             DataSet sums = rows.groupBy(dims.toArray(new String[0])).sum(measureNumber, "_index_" + index.getString("number")).finish()) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("code", "success");
            result.put("cacheId", AlgoSupport.cache(sums));
            return result;
        }
    }

    private static DynamicObject model(DynamicObject index, Set<Long> dimIds) {
        if (index.getDynamicObject("model") != null) {
            return BusinessDataServiceHelper.loadSingleFromCache(index.getDynamicObject("model").getPkValue(), "pa_analysismodel");
        }
        Object systemId = index.getDynamicObject("system") == null ? null : index.getDynamicObject("system").getPkValue();
        for (DynamicObject model : BusinessDataServiceHelper.load("pa_analysismodel", "id", new QFilter[]{new QFilter("analysis_system", "=", systemId)})) {
            Set<Long> modelDims = model.getDynamicObjectCollection("dimension_entry").stream()
                    .map(entry -> entry.getLong("dimension_id")).collect(Collectors.toSet());
            String table = model.getString("tablenumber");
            if (modelDims.containsAll(dimIds) && table != null && !table.trim().isEmpty()) {
                return model;
            }
        }
        throw new IllegalArgumentException("No analysis model of index " + index.getString("number") + " has the asked dimensions");
    }
}
