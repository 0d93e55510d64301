/*
 * Keeps one shared instance of each import/export proxy, keyed by class name. The static block
 * registers the known proxies when the class loads. register creates an instance only for a new
 * key, and getProxy returns the stored instance or fails on an unknown key.
 */
package kd.fi.pa.formplugin.excel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.pa.formplugin.amortizeperiod.AmortizePeriodExcelImportProxy;
import kd.fi.pa.formplugin.dataadjust.PADataAdjustAfterExcelImportProxy;

public class ExcelImportProxyFactory {

    private static final Map<String, ExcelImportProxy> cache = new ConcurrentHashMap<>(8);

    private ExcelImportProxyFactory() {}

    // 初始化Excel导入导出代理类
    static {
        register(AmortizePeriodExcelImportProxy.class.getName(), AmortizePeriodExcelImportProxy.class);
        register(PADataAdjustAfterExcelImportProxy.class.getName(), PADataAdjustAfterExcelImportProxy.class);
    }

    public static void register(String key, Class<? extends ExcelImportProxy> proxyClass) {
        // computeIfAbsent keeps the first instance for a key; newInstance needs an accessible
        // no-argument constructor, and any failure surfaces as a RuntimeException.
        cache.computeIfAbsent(key, k -> {
            try {
                return proxyClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static ExcelImportProxy getProxy(String key) {
        ExcelImportProxy proxy = cache.get(key);
        if (proxy == null) {
            // Callers must use a key registered above, which is the proxy's full class name.
            throw new RuntimeException("Unrecognized key: " + key);
        }
        return proxy;
    }
}
