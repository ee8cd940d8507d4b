// Host platform stand-in: the base of a scheduled task; the scheduler (runner "plan NUMBER",
// "task CLASS") calls execute with the request context and the plan's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;
}
