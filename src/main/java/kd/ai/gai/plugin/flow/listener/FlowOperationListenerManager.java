/*
 * Keeps a fixed registry of five listener instances and filters it by listener interface.
 */
package kd.ai.gai.plugin.flow.listener;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.plugin.flow.listener.impl.ListenerImpl4Code;
import kd.ai.gai.plugin.flow.listener.impl.ListenerImpl4Prompt;
import kd.ai.gai.plugin.flow.listener.impl.ListenerImpl4Repo;
import kd.ai.gai.plugin.flow.listener.impl.ListenerImpl4RepoReply;
import kd.ai.gai.plugin.flow.listener.impl.ListenerImpl4Tool;

/**
 * 登记的任务流操作侦听器。
 */
public class FlowOperationListenerManager {
    /**
     * Each listener is created once and shared by all callers and threads.
     */
    private static final List<IFlowOperationListener> LISTENERS = Arrays.asList(new ListenerImpl4Code(),
            new ListenerImpl4Prompt(), new ListenerImpl4Repo(), new ListenerImpl4RepoReply(), new ListenerImpl4Tool());

    /**
     * 实现了该侦听接口的侦听器。
     */
    public static <T extends IFlowOperationListener> Set<T> getFlowOperationListener(Class<T> type) {
        // Each call builds a new set in registration order; a listener that implements several
        // interfaces appears in every query that matches it.
        Set<T> set = new LinkedHashSet<>();
        for (IFlowOperationListener listener : LISTENERS) {
            if (type.isInstance(listener)) {
                set.add(type.cast(listener));
            }
        }
        return set;
    }
}
