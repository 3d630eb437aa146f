// The stand-in host's small container: host beans by name, and plug-in classes created with
// constructor injection (a parameter by its @Qualifier name, else by type), then setters by bean
// name, then afterPropertiesSet().
package host;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class Container {
    private static final Container INSTANCE = new Container();

    private final Map<String, Object> beans = new LinkedHashMap<>();
    /** Beans made on first use, once what they are made from is there. */
    private final Map<String, Supplier<Object>> factories = new LinkedHashMap<>();

    /** A constructor argument that no bean answers (yet). */
    public static class MissingBean extends IllegalStateException {
        MissingBean(String message) { super(message); }
    }

    public static Container get() { return INSTANCE; }

    public void register(String name, Object bean) { beans.put(name, bean); }

    public Object getBean(String name) {
        if (!beans.containsKey(name) && factories.containsKey(name)) {
            beans.put(name, factories.get(name).get());
            factories.remove(name);
        }
        return beans.get(name);
    }

    public void registerFactory(String name, Supplier<Object> factory) { factories.put(name, factory); }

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
            Type[] generics = constructor.getGenericParameterTypes();
            Annotation[][] annotations = constructor.getParameterAnnotations();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == List.class && generics[i] instanceof ParameterizedType
                        ? beansOf((Class<?>) ((ParameterizedType) generics[i]).getActualTypeArguments()[0])
                        : argument(type, types[i], annotations[i]);
            }
            T bean = type.cast(constructor.newInstance(args));
            autowire(bean);
            if (bean instanceof InitializingBean) {
                ((InitializingBean) bean).afterPropertiesSet();
            }
            return bean;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Unable to create " + type.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create " + type.getName() + ": " + e, e);
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IllegalStateException("Unable to start " + type.getName() + ": " + e, e);
        }
    }

    /** Every bean of the type, for a constructor that takes them all as a list. */
    public List<Object> beansOf(Class<?> type) {
        List<Object> found = new ArrayList<>();
        for (Object bean : beans.values()) {
            if (type.isInstance(bean) && !found.contains(bean)) found.add(bean);
        }
        return found;
    }

    private Object argument(Class<?> owner, Class<?> type, Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Qualifier && getBean(((Qualifier) annotation).value()) != null) {
                return getBean(((Qualifier) annotation).value());
            }
        }
        Object bean = getBean(type);
        if (bean == null) {
            throw new MissingBean(owner.getName() + " needs a " + type.getName() + ", which the host doesn't hold");
        }
        return bean;
    }

    /** Calls each setter whose property name is a bean's name and whose type fits the bean. */
    public void autowire(Object target) { autowire(target, beans.keySet()); }

    /** As autowire, with only the beans of these names. */
    public void autowire(Object target, java.util.Collection<String> names) {
        for (Method method : target.getClass().getMethods()) {
            String name = method.getName();
            if (!name.startsWith("set") || name.length() < 4 || method.getParameterCount() != 1
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            Object bean = names.contains(property) ? beans.get(property) : null;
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
