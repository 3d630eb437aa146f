// Stand-in for outside code that isn't served: the analytics library's listener manager. Once registered with
// the event publisher it hands each event to the methods of its registered listeners that are
// marked with an annotation named PluginEventListener and take the event as their one argument.
package com.zaldaria.analytic.event.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DefaultAnalyticListenerManager {
    private final List<Object> added = new ArrayList<>();
    private final List<Object> registered = new ArrayList<>();

    public DefaultAnalyticListenerManager(EventPublisher eventPublisher) {
    }

    public void addEventListener(Object listener) throws MissingListenerException {
        if (listener == null) throw new MissingListenerException("no listener given");
        synchronized (added) { added.add(listener); }
    }

    /** Starts delivering events to the listeners added so far. */
    public void registerListeners() throws MissingListenerException {
        synchronized (added) {
            if (added.isEmpty()) throw new MissingListenerException("no listener was added");
            synchronized (registered) {
                for (Object listener : added) if (!registered.contains(listener)) registered.add(listener);
            }
        }
    }

    @EventListener
    public void onEvent(Object event) {
        List<Object> listeners;
        synchronized (registered) { listeners = new ArrayList<>(registered); }
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.getParameterCount() == 1 && isPluginEventListener(method)
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(listener.getClass().getSimpleName() + "." + method.getName() + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private static boolean isPluginEventListener(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            if (annotation.annotationType().getSimpleName().equals("PluginEventListener")) return true;
        }
        return false;
    }
}
