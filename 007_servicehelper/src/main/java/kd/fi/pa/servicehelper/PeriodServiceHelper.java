/*
 * Wraps calls to the remote PeriodCtrlService, reached through DispatchServiceHelper under a fixed
 * cloud id and app id, to check, open and close accounting periods and to create period control
 * records for an analysis model. Each method packs its arguments into an Object array in the order
 * the remote method expects, invokes it, and returns false or an empty array when the call fails
 * instead of throwing. The batch checks receive JSON text as data and read only its "success"
 * entry, while the other calls hand back the service's data unchanged. The class keeps no state
 * beyond its constants and logger, so calls need no particular order.
 */
package kd.fi.pa.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;

public class PeriodServiceHelper {

    private static final Log log = LogFactory.getLog(PrintServiceHelper.class);

    private final static String CLOUD_ID = "macc";
    private final static String APP_ID = "faf";

    /**
     * The constructor throws, so the class cannot be instantiated even through reflection and is
     * used only through its static methods.
     */
    private PeriodServiceHelper()
    {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns the service's Boolean when the call succeeds and false when it fails; on success a
     * null payload is passed through as null.
     */
    public static Boolean checkSingle(final long analysisModelId, final long orgId, final long periodId)
    {
         final ServiceResult<Boolean> result = (ServiceResult<Boolean>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, "PeriodCtrlService",
                "checkSingle", new Object[]{analysisModelId, orgId, periodId});
        if (result.getSuccess())
        {
            return result.getData();
        }
        return false;
    }

    public static boolean batchCheckPeriod(final long analysisModelId, final Set<Long> orgIds, final Set<Long> periodIds)
    {

        // The sets are copied into ArrayLists before sending, so the remote side receives lists
        // whose order follows the sets' iteration order.
        final ServiceResult<Object> result = (ServiceResult<Object>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, "PeriodCtrlService",
                "batchCheckPeriod", new Object[]{analysisModelId, new ArrayList<>(orgIds), new ArrayList<>(periodIds)});

        // A result counts only when it is both successful and has data; the data is JSON text
        // parsed into a map, and its "success" entry is the answer.
        if (result.getData() != null && result.getSuccess())
        {
            final Map<String, Object> pr = SerializationUtils.fromJsonString(result.getData().toString(), Map.class);
            return (boolean) pr.get("success");
        }
        return false;
    }

    /**
     * 按照组织和期间数据对校验期间
     * @param listPair 每个组织的单独期间，用map存放，第一个long是orgid,第二个long是periodId
     */
    public static Boolean checkPeriodOrgTuple(final long analysisModelId, final List<Tuple<Long,Long>> listPair) {

        // Each tuple becomes its own single-entry map keyed by org id, so one org can carry
        // several periods: (1,10) and (1,11) give [{1=10}, {1=11}] instead of one map where the
        // second pair would overwrite the first.
        List<Map<Long,Long>> list = new ArrayList<>(listPair.size());
        for(Tuple<Long,Long> tuple : listPair)
        {
            Map<Long,Long> mp = new HashMap<>();
            mp.put(tuple.item1, tuple.item2);
            list.add(mp);
        }

        final ServiceResult<Object> result = (ServiceResult<Object>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, "PeriodCtrlService",
                "batchCheckPeriodByPair", new Object[]{analysisModelId, list});

        if(result.getSuccess() && result.getData() != null )
        {
            Map<String, Object> pr = SerializationUtils.fromJsonString(result.getData().toString(), Map.class);
            return (Boolean) pr.get("success");
        }
        return false;
    }

    /**
     * Works like the two-argument overload, but also passes isCheckAfter as a third remote
     * argument and logs the raw response before reading it.
     */
    public static Boolean checkPeriodOrgTuple(final long analysisModelId, final List<Tuple<Long,Long>> listPair, final boolean isCheckAfter) {

        List<Map<Long,Long>> list = new ArrayList<>(listPair.size());
        for(Tuple<Long,Long> tuple : listPair)
        {
            Map<Long,Long> mp = new HashMap<>();
            mp.put(tuple.item1, tuple.item2);
            list.add(mp);
        }

        final ServiceResult<Object> result = (ServiceResult<Object>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, "PeriodCtrlService",
                "batchCheckPeriodByPair", new Object[]{analysisModelId, list, isCheckAfter});

        if(result.getSuccess() && result.getData() != null )
        {
            Map<String, Object> pr = SerializationUtils.fromJsonString(result.getData().toString(), Map.class);
            log.info("checkPeriodOrgTuple result:" + result.getData().toString());
            return (Boolean) pr.get("success");
        }
        return false;
    }

    /**
     * Opens the period control record with the given id and returns the service's Boolean, or
     * false if the call fails.
     */
    public static Boolean openPeriod(final long pkid){
        final ServiceResult<Boolean> result = (ServiceResult<Boolean>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, "PeriodCtrlService",
                "openPeriod", new Object[]{pkid});
        if (result.getSuccess())
        {
            return result.getData();
        }
        return false;
    }

    /**
     * Closes the period control record with the given id, with the same result handling as
     * openPeriod.
     */
    public static Boolean closePeriod(final long pkid){
        final ServiceResult<Boolean> result = (ServiceResult<Boolean>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, "PeriodCtrlService",
                "closePeriod", new Object[]{pkid});
        if (result.getSuccess())
        {
            return result.getData();
        }
        return false;
    }

    /**
     * Passes its arguments through unchanged in this order; when the call fails it returns an
     * empty array rather than null, so a caller can loop over the result without a null check.
     */
    public static Object[] batchCreateCtrlRecord(Object analysisSystemId, Object analysisModelId, List<Map<Long, Long>> listPair, String periodFormId) {
        Object[] params = new Object[] {analysisSystemId, analysisModelId , listPair, periodFormId};

        final ServiceResult<Object[]> result = (ServiceResult<Object[]>) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, "PeriodCtrlService",
                "batchCreateCtrlRecord", params);
        if (result.getSuccess())
        {
            return result.getData();
        }
        return new Object[0];
    }
}
