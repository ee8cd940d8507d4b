/*
 * Per-request state for editing a task flow, bound to the current thread: initContext creates it,
 * get fetches it and release drops it. Services are created by reflection the first time they are
 * requested. Each one is given this context and cached by its class, so all callers in one request
 * share one instance of each service.
 */
package kd.ai.gai.plugin.flow;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.plugin.flow.services.AbstractService;
import kd.bos.form.IFormView;

/**
 * 一次请求中编辑任务流的上下文，属于当前线程：设计器页面（processView）、发起请求的页面
 * （设计器或节点配置页）和各服务。服务各建一次：构造参数为两个页面的得到 (设计器, 请求页面)，
 * 为一个页面的得到设计器，其余无参数。
 */
public class FlowEditingContext {
    private static final ThreadLocal<FlowEditingContext> CURRENT = new ThreadLocal<>();
    private final IFormView processView;
    private final IFormView requestView;
    private final Map<Class<?>, AbstractService> services = new HashMap<>();

    private FlowEditingContext(IFormView processView, IFormView requestView) {
        this.processView = processView;
        this.requestView = requestView;
    }

    /**
     * 当前线程还没有该设计器的上下文时新建一个；已有时沿用（同一请求中的节点配置页与设计器共用上下文）。
     */
    public static void initContext(IFormView processView, IFormView requestView) {
        FlowEditingContext current = CURRENT.get();
        // The designer view is compared by identity: a different designer replaces the context and
        // all its services, while the same designer keeps the old request view as well.
        if (current == null || current.processView != processView) {
            CURRENT.set(new FlowEditingContext(processView, requestView));
        }
    }

    public static FlowEditingContext get() {
        return CURRENT.get();
    }

    public static void release() {
        CURRENT.remove();
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractService> T getService(Class<T> type) {
        AbstractService service = services.get(type);
        if (service == null) {
            service = create(type);
            // The context is set before the service is cached, so a cached service always has it.
            service.setFlowEditingContext(this);
            services.put(type, service);
        }
        return (T) service;
    }

    private AbstractService create(Class<? extends AbstractService> type) {
        try {
            // Only public constructors are examined here; the no-argument fallback below uses
            // getDeclaredConstructor instead.
            for (Constructor<?> c : type.getConstructors()) {
                if (c.getParameterCount() == 2) {
                    return (AbstractService) c.newInstance(processView, requestView);
                }
                if (c.getParameterCount() == 1) {
                    return (AbstractService) c.newInstance(processView);
                }
            }
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including a service with no usable constructor, surface as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
