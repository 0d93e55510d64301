/*
 * Resolves a service name to a shared instance of its implementation class. A fixed name-to-class
 * table is filled once at class load, and each lookup hands the class name to TypesContainer,
 * which creates or reuses the singleton.
 */
package kd.fi.pa.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Filled only by the static block below and afterwards only read, so the set of resolvable
     * names is fixed at class load.
     */
    private static final Map<String, String> serviceMap = new HashMap();

    static {
        serviceMap.put("FASIndexCalculateService", "kd.fi.pa.mservice.FASIndexCalculateServiceImpl");
        serviceMap.put("PADimensionService", "kd.fi.pa.mservice.PADimensionServiceImpl");
        serviceMap.put("AllocationRuleUpgradeService", "kd.fi.pa.mservice.AllocationRuleUpgradeService");
        serviceMap.put("PATaskArrangeService", "kd.fi.pa.mservice.PATaskArrangeServiceImpl");
        serviceMap.put("DataAdjustDataService", "kd.fi.pa.mservice.DataAdjustDataServiceImpl");
        serviceMap.put("AfterSyncDataService", "kd.fi.pa.mservice.AfterSyncDataServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name throws a RuntimeException whose localized message names the
        // requested service and "PAApplication".
        if (className == null) {
            // %1$s对应的服务实现在%2$s未找到。
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到。", "ServiceFactory_0", "fi-pa-servicehelper", new Object[0]), serviceName, "PAApplication"));
        }
        // Because a singleton is registered per class name, repeated calls with the same name
        // return the same object.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
