/* Stand-in for the host class kd.bos.servicehelper.operation.RecordSaveFormServiceHelper: the platform notes which forms were saved to refresh its caches; the stand-in keeps no such cache, so the note is only logged. */
package kd.bos.servicehelper.operation;

import kd.bos.logging.LogFactory;

public class RecordSaveFormServiceHelper {

    public static void recordSaveFormToCache(String entityName) {
        LogFactory.getLog(RecordSaveFormServiceHelper.class).debug("saved form " + entityName);
    }
}
