/* Stand-in for the host class kd.bos.schedule.executor.AbstractTask: a schedule task, run with a request context and its parameter map (kd.bos.host.Host.runTask). */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
