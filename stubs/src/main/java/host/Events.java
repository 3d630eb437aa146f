// The stand-in host's event bus: hands each published event to the old-style listeners that name
// its class, and to the methods of registered objects that take it as their one argument and are
// marked as event-listener methods.
package host;

import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.event.EventManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The key is ignored in this stub, so a second listener registered under the same key is added
 * beside the first, whereas the legacy keyed event manager replaces the listener it already holds
 * for that key.
 */
public class Events implements EventManager, com.atlassian.event.api.EventPublisher {
    private final List<EventListener> listeners = new ArrayList<>();
    private final List<Object> annotated = new ArrayList<>();
    private final List<String> published = new ArrayList<>();

    public void registerListener(String key, EventListener listener) { listeners.add(listener); }

    /** Registers an object whose event-listener methods are called for the events they take. */
    public void register(Object listener) {
        if (!annotated.contains(listener)) annotated.add(listener);
    }

    public void unregister(Object listener) { annotated.remove(listener); }

    public void publishEvent(Event event) { publish(event); }

    public void publish(Object event) {
        published.add(event.getClass().getSimpleName());
        if (event instanceof Event) {
            for (EventListener listener : new ArrayList<>(listeners)) {
                for (Class<?> handled : listener.getHandledEventClasses()) {
                    if (handled.isInstance(event)) {
                        listener.handleEvent((Event) event);
                        break;
                    }
                }
            }
        }
        for (Object listener : new ArrayList<>(annotated)) {
            for (Method method : listener.getClass().getMethods()) {
                if (isListenerMethod(method) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        Console.warn(listener.getClass().getSimpleName() + "." + method.getName() + " failed", e);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private static boolean isListenerMethod(Method method) {
        if (method.getParameterCount() != 1) return false;
        for (Annotation annotation : method.getAnnotations()) {
            if (annotation.annotationType().getSimpleName().equals("EventListener")) return true;
        }
        return false;
    }

    public List<String> getPublished() { return published; }
}
