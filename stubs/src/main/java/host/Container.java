// The stand-in host's small container: host beans by name, and plug-in classes created with
// constructor injection (a parameter by its @Qualifier name, else by type), then setters by bean
// name, then afterPropertiesSet().
package host;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Container {
    private static final Container INSTANCE = new Container();

    private final Map<String, Object> beans = new LinkedHashMap<>();

    public static Container get() { return INSTANCE; }

    public void register(String name, Object bean) { beans.put(name, bean); }

    public Object getBean(String name) { return beans.get(name); }

    public Map<String, Object> getBeans() { return beans; }

    /** The bean of that type registered last, so a plug-in's own component wins over the host's. */
    public <T> T getBean(Class<T> type) {
        Object found = null;
        for (Object bean : beans.values()) {
            if (type.isInstance(bean)) found = bean;
        }
        return type.cast(found);
    }

    /** Creates a plug-in class with its constructor's arguments, then wires and starts it. */
    public <T> T create(Class<T> type) {
        try {
            Constructor<?> constructor = Arrays.stream(type.getConstructors())
                    .max(Comparator.comparingInt(Constructor::getParameterCount))
                    .orElseThrow(() -> new IllegalArgumentException(type + " has no public constructor"));
            Class<?>[] types = constructor.getParameterTypes();
            Annotation[][] annotations = constructor.getParameterAnnotations();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = argument(type, types[i], annotations[i]);
            }
            T bean = type.cast(constructor.newInstance(args));
            autowire(bean);
            if (bean instanceof InitializingBean) {
                ((InitializingBean) bean).afterPropertiesSet();
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create " + type.getName() + ": " + e, e);
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IllegalStateException("Unable to start " + type.getName() + ": " + e, e);
        }
    }

    private Object argument(Class<?> owner, Class<?> type, Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Qualifier && beans.containsKey(((Qualifier) annotation).value())) {
                return beans.get(((Qualifier) annotation).value());
            }
        }
        Object bean = getBean(type);
        if (bean == null) {
            throw new IllegalStateException(owner.getName() + " needs a " + type.getName() + ", which the host doesn't hold");
        }
        return bean;
    }

    /** Calls each setter whose property name is a bean's name and whose type fits the bean. */
    public void autowire(Object target) {
        for (Method method : target.getClass().getMethods()) {
            String name = method.getName();
            if (!name.startsWith("set") || name.length() < 4 || method.getParameterCount() != 1
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object bean = beans.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            if (bean != null && bean != target && method.getParameterTypes()[0].isInstance(bean)) {
                try {
                    method.invoke(target, bean);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to set " + name + " on " + target.getClass().getName(), e);
                }
            }
        }
    }
}
