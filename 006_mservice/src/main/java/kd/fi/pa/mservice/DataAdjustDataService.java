/*
 * Declares one boolean-returning call taking employee ids, task ids and busPeriod.
 */
package kd.fi.pa.mservice;

import java.util.Set;

public interface DataAdjustDataService {

    boolean fetchDataPostProcess(Set<Long> employeeIds, Set<Long> taskIds, Long busPeriod);
}
