/* Stand-in for the host class kd.bos.service.ServiceFactory: the host's own services by interface (the form service). */
package kd.bos.service;

import kd.bos.host.FormRuntime;
import kd.bos.mservice.form.FormService;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == FormService.class) {
            return (T) (FormService) FormRuntime::release;
        }
        throw new IllegalArgumentException("No host service " + type.getName());
    }
}
