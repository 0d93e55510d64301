/*
 * Declares one boolean-returning call taking an exec id, report ids and deleteExecIds.
 */
package kd.fi.pa.mservice;

import java.util.List;
import java.util.Set;

public interface AfterSyncDataService {

    boolean updateExecParent(Long execId, List<Long> reportIds, Set<Long> deleteExecIds);
}
