// The stand-in host's plug-in framework: the part's component classes (marked @Component or
// @Controller, and the descriptor's <component>s), created in the order their constructor
// arguments allow; the module elements of the part's own kinds, handed to the module-descriptor
// factories it offers.
package host;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.w3c.dom.Element;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Components {

    /** The names of the classes in the jar or folder the resource (the part's descriptor) is in. */
    public static List<String> classNames(URL resource, String resourceName) throws Exception {
        List<String> names = new ArrayList<>();
        if ("jar".equals(resource.getProtocol())) {
            String jar = resource.getPath().substring("file:".length(), resource.getPath().indexOf('!'));
            try (JarFile file = new JarFile(new File(jar))) {
                for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".class")) names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        } else {
            Path root = Paths.get(resource.toURI()).getParent();
            for (int i = resourceName.split("/").length - 1; i > 0; i--) root = root.getParent();
            Path base = root;
            try (Stream<Path> files = Files.walk(base)) {
                files.map(p -> base.relativize(p).toString()).filter(p -> p.endsWith(".class"))
                        .forEach(p -> names.add(p.substring(0, p.length() - 6).replace(File.separatorChar, '.')));
            }
        }
        return names;
    }

    /** The bean name of a component class: its annotation's value, else its simple name in camel case. */
    static String beanName(Class<?> type) {
        String value = type.isAnnotationPresent(Component.class) ? type.getAnnotation(Component.class).value()
                : type.isAnnotationPresent(Controller.class) ? type.getAnnotation(Controller.class).value() : "";
        return value.isEmpty() ? Character.toLowerCase(type.getSimpleName().charAt(0)) + type.getSimpleName().substring(1) : value;
    }

    /** The classes of the part marked as components; REST resources are the rest module's. */
    static Map<String, Class<?>> scan(List<String> classNames) throws ClassNotFoundException {
        Map<String, Class<?>> components = new LinkedHashMap<>();
        for (String name : classNames) {
            Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
            if ((type.isAnnotationPresent(Component.class) || type.isAnnotationPresent(Controller.class))
                    && Arrays.stream(type.getAnnotations()).noneMatch(a -> a.annotationType().getName().equals("javax.ws.rs.Path"))) {
                components.put(beanName(type), type);
            }
        }
        return components;
    }

    /** Creates every component once the beans its constructor takes are there. */
    static void createAll(Host host, Map<String, Class<?>> pending) {
        List<String> names = new ArrayList<>(pending.keySet());
        // Components that take every bean of a type as a list come last, once those beans are there.
        createEach(host, pending, false);
        createEach(host, pending, true);
        for (Map.Entry<String, Class<?>> entry : pending.entrySet()) {
            try {
                host.container.create(entry.getValue());
            } catch (Container.MissingBean e) {
                Console.warn("component " + entry.getKey() + " not started: " + e.getMessage());
            }
        }
        // Setters that name a component made after them are wired now, as Spring resolves such cycles.
        for (String name : names) {
            if (host.container.getBean(name) != null) host.container.autowire(host.container.getBean(name));
        }
    }

    private static boolean takesList(Class<?> type) {
        return Arrays.stream(type.getConstructors()).anyMatch(c -> Arrays.asList(c.getParameterTypes()).contains(List.class));
    }

    private static void createEach(Host host, Map<String, Class<?>> pending, boolean lists) {
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (Map.Entry<String, Class<?>> entry : new ArrayList<>(pending.entrySet())) {
                if (!lists && takesList(entry.getValue())) continue;
                try {
                    host.container.register(entry.getKey(), host.container.create(entry.getValue()));
                    pending.remove(entry.getKey());
                    progress = true;
                } catch (Container.MissingBean e) {
                    // tried again once another component is there
                }
            }
        }
    }

    /** Hands an element of one of the part's own module kinds to the factory that offers it. */
    static boolean ownModule(Element module, Host host) {
        for (Object bean : host.container.getBeans().values().toArray()) {
            if (bean instanceof ListableModuleDescriptorFactory
                    && ((ListableModuleDescriptorFactory) bean).hasModuleDescriptor(module.getTagName())) {
                ModuleDescriptor<?> descriptor = ((ListableModuleDescriptorFactory) bean).getModuleDescriptor(module.getTagName());
                descriptor.init(host.plugin, new com.atlassian.plugin.module.Element(module));
                host.plugin.addModuleDescriptor(descriptor);
                return true;
            }
        }
        return false;
    }
}
