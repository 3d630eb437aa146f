// The stand-in host's REST modules: the JAX-RS resources of the packages a <rest> module names,
// and calling one as the host's REST servlet would for a request under /rest/PATH/VERSION: the
// method found by its HTTP method and path templates, its parameters from the path, the query
// string and the JSON body, and its result written as JSON with Jackson. Resources are created on
// their first call, when the host holds the beans their constructors take. Anonymous callers reach
// only the resources and methods marked @UnrestrictedAccess (the others answer 401); the host checks
// no other permission or licence annotation, only what the resource itself checks applies.
package host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.api.security.annotation.UnrestrictedAccess;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.jersey.core.spi.factory.AbstractRuntimeDelegate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.ws.rs.CookieParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Rest {
    /** The <rest> modules, in the order of the descriptor. */
    public static final List<Module> MODULES = new ArrayList<>();
    /** Each resource class's one instance, created on its first call. */
    private static final Map<Class<?>, Object> RESOURCES = new LinkedHashMap<>();
    private static final String JACKSON_FEATURES = "com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures";

    /** A <rest> module: its path, its version and the resource methods of its packages. */
    public static class Module {
        final String key;
        final String path;
        final String version;
        final List<Endpoint> endpoints = new ArrayList<>();

        Module(String key, String path, String version) {
            this.key = key;
            this.path = normalize(path);
            this.version = version;
        }
    }

    /** One resource method: its HTTP method and its full path template as a pattern. */
    static class Endpoint {
        final Class<?> type;
        final Method method;
        final String httpMethod;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        /** Characters of the template outside its {params}: the more, the more specific. */
        int literals;
        /** The {params} with a regex of their own ({id: \d+}). */
        int regexes;

        Endpoint(Class<?> type, Method method, String httpMethod, String template) {
            this.type = type;
            this.method = method;
            this.httpMethod = httpMethod;
            this.pattern = compile(template);
        }

        /** Turns "/pages/{pageId}/sticky" or "/{id: \d+}" into a pattern with a group for each param. */
        private Pattern compile(String template) {
            StringBuilder regex = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            int i = 0;
            while (i < template.length()) {
                char c = template.charAt(i);
                if (c != '{') {
                    literal.append(c);
                    i++;
                    continue;
                }
                if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
                literals += literal.length();
                literal.setLength(0);
                int depth = 1;
                int j = i + 1;
                for (; j < template.length() && depth > 0; j++) {
                    if (template.charAt(j) == '{') depth++;
                    if (template.charAt(j) == '}') depth--;
                }
                String param = template.substring(i + 1, j - 1);
                int colon = param.indexOf(':');
                String name = (colon < 0 ? param : param.substring(0, colon)).trim();
                String valueRegex = colon < 0 ? "[^/]+" : param.substring(colon + 1).trim();
                if (colon >= 0) regexes++;
                regex.append("(?<p").append(names.size()).append('>').append(valueRegex).append(')');
                names.add(name);
                i = j;
            }
            if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
            literals += literal.length();
            return Pattern.compile(regex.toString());
        }

        Map<String, String> match(String path) {
            Matcher m = pattern.matcher(path);
            if (!m.matches()) return null;
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) values.put(names.get(i), decode(m.group("p" + i)));
            return values;
        }
    }

    /** Ends a call with a status, as JAX-RS does when a parameter or the body can't be read. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The JAX-RS runtime that Response.ok() and the other builders ask for: Jersey's response
     * builder and header delegates. The host publishes no endpoint of its own.
     */
    public static class Delegate extends AbstractRuntimeDelegate {
        @Override
        public <T> T createEndpoint(javax.ws.rs.core.Application application, Class<T> endpointType) {
            throw new UnsupportedOperationException("the host publishes no JAX-RS endpoint");
        }
    }

    static {
        javax.ws.rs.ext.RuntimeDelegate.setInstance(new Delegate());
    }

    /** <rest key path version><package>…</package></rest> */
    static void load(Element rest, Host host) throws Exception {
        Module module = new Module(rest.getAttribute("key"), rest.getAttribute("path"), rest.getAttribute("version"));
        NodeList packages = rest.getElementsByTagName("package");
        if (packages.getLength() == 0) Console.warn("rest module " + module.key + " names no <package>; it has no resources");
        for (int i = 0; i < packages.getLength(); i++) {
            String pkg = packages.item(i).getTextContent().trim();
            for (Class<?> type : resourceClasses(pkg)) addEndpoints(module, type);
        }
        MODULES.add(module);
    }

    /** The classes annotated @Path in the package and the packages under it, from a directory or a jar. */
    static List<Class<?>> resourceClasses(String pkg) throws IOException, URISyntaxException {
        String dir = pkg.replace('.', '/');
        ClassLoader loader = Rest.class.getClassLoader();
        Set<String> names = new TreeSet<>();
        for (Enumeration<URL> urls = loader.getResources(dir); urls.hasMoreElements(); ) {
            URL url = urls.nextElement();
            if (url.getProtocol().equals("file")) {
                java.nio.file.Path root = Paths.get(url.toURI());
                try (Stream<java.nio.file.Path> files = Files.walk(root)) {
                    files.map(f -> root.relativize(f).toString()).filter(f -> f.endsWith(".class"))
                            .forEach(f -> names.add(pkg + "." + f.substring(0, f.length() - 6).replace(File.separatorChar, '.')));
                }
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(dir + "/") && name.endsWith(".class")) {
                            names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.contains("$")) continue;
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                Console.warn("rest: can't load " + name + ": " + e);
                continue;
            }
            if (type.isAnnotationPresent(Path.class) && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                classes.add(type);
            }
        }
        if (classes.isEmpty()) Console.warn("rest: no @Path class in package " + pkg);
        return classes;
    }

    private static void addEndpoints(Module module, Class<?> type) {
        String classPath = type.getAnnotation(Path.class).value();
        for (Method method : type.getMethods()) {
            String httpMethod = httpMethod(method);
            if (httpMethod == null) continue;
            Path methodPath = method.getAnnotation(Path.class);
            module.endpoints.add(new Endpoint(type, method, httpMethod,
                    normalize(classPath + "/" + (methodPath == null ? "" : methodPath.value()))));
        }
    }

    /** The method's HTTP method: the value of its annotation that is marked @HttpMethod (GET, POST…). */
    private static String httpMethod(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            HttpMethod httpMethod = annotation.annotationType().getAnnotation(HttpMethod.class);
            if (httpMethod != null) return httpMethod.value();
        }
        return null;
    }

    /** "/a//b/" and "a/b" to "/a/b". */
    static String normalize(String path) {
        String p = ("/" + path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    static String decode(String text) { return URLDecoder.decode(text, StandardCharsets.UTF_8); }

    /**
     * rest METHOD PATH [JSON]: PATH is the part after the module's path and version (/search/topics),
     * or the whole of it (/rest/forums/1.0/search/topics, /forums/latest/search/topics), with its
     * query string.
     */
    public static String call(Host host, String method, String path, String json) throws Exception {
        Map<String, List<String>> query = new LinkedHashMap<>();
        int q = path.indexOf('?');
        if (q >= 0) {
            for (String pair : path.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                query.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            path = path.substring(0, q);
        }
        path = normalize(path);
        String relative = path.startsWith("/rest/") ? path.substring(5) : path;

        // The module paths that prefix the path first, then the path as it is, in every module.
        List<Map.Entry<Module, String>> tries = new ArrayList<>();
        for (Module module : MODULES) {
            if (relative.equals(module.path) || relative.startsWith(module.path + "/")) {
                String rest = normalize(relative.substring(module.path.length()));
                for (String version : new String[] {module.version, "latest"}) {
                    if (rest.equals("/" + version) || rest.startsWith("/" + version + "/")) {
                        rest = normalize(rest.substring(version.length() + 1));
                        break;
                    }
                }
                tries.add(Map.entry(module, rest));
            }
        }
        for (Module module : MODULES) tries.add(Map.entry(module, path));

        Set<String> allowed = new LinkedHashSet<>();
        for (Map.Entry<Module, String> attempt : tries) {
            List<Endpoint> found = new ArrayList<>();
            for (Endpoint endpoint : attempt.getKey().endpoints) {
                if (endpoint.match(attempt.getValue()) == null) continue;
                if (endpoint.httpMethod.equalsIgnoreCase(method)) found.add(endpoint);
                else allowed.add(endpoint.httpMethod);
            }
            if (found.isEmpty()) continue;
            // The most specific template first, as JAX-RS orders them: literal characters, then
            // params, then params with a regex of their own.
            found.sort(Comparator.comparingInt((Endpoint e) -> e.literals).thenComparingInt(e -> e.names.size())
                    .thenComparingInt(e -> e.regexes).reversed());
            Endpoint endpoint = found.get(0);
            return invoke(host, endpoint, endpoint.match(attempt.getValue()), query, json);
        }
        if (!allowed.isEmpty()) return "status: 405\nAllow: " + String.join(", ", allowed);
        return "status: 404\nno REST resource method for " + method + " " + path;
    }

    private static String invoke(Host host, Endpoint endpoint, Map<String, String> pathValues,
                                 Map<String, List<String>> query, String json) throws Exception {
        if (AuthenticatedUserThreadLocal.get() == null && !endpoint.type.isAnnotationPresent(UnrestrictedAccess.class)
                && !endpoint.method.isAnnotationPresent(UnrestrictedAccess.class)) {
            return "status: 401\nclient must be authenticated to access this resource";
        }
        ObjectMapper mapper = new ObjectMapper();
        applyFeatures(mapper, endpoint.type);
        applyFeatures(mapper, endpoint.method);
        Object resource = resource(host, endpoint.type);
        Method method = endpoint.method;
        Type[] types = method.getGenericParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < args.length; i++) {
                args[i] = argument(method.getParameterTypes()[i], types[i], annotations[i], pathValues, query, json, mapper);
            }
        } catch (Refused e) {
            return "status: " + e.status + "\n" + e.getMessage();
        }
        Object result;
        try {
            result = method.invoke(resource, args);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof WebApplicationException)) {
                return "status: 500\n" + e.getCause();
            }
            result = ((WebApplicationException) e.getCause()).getResponse();
        }
        Response response = result instanceof Response ? (Response) result
                : result == null ? Response.noContent().build() : Response.ok(result).build();
        return write(response, mapper);
    }

    /** The resource's one instance, created with the host's beans on its first call. */
    private static Object resource(Host host, Class<?> type) {
        Object resource = RESOURCES.get(type);
        if (resource == null) {
            try {
                resource = host.container.create(type);
            } catch (RuntimeException e) {
                throw new IllegalStateException("REST resource " + type.getName() + " can't be created: " + e.getMessage(), e);
            }
            RESOURCES.put(type, resource);
        }
        return resource;
    }

    private static Object argument(Class<?> type, Type generic, Annotation[] annotations, Map<String, String> pathValues,
                                   Map<String, List<String>> query, String json, ObjectMapper mapper) throws Refused {
        List<String> values = null;
        String name = null;
        String defaultValue = null;
        boolean bound = false;
        for (Annotation annotation : annotations) {
            if (annotation instanceof PathParam) {
                name = ((PathParam) annotation).value();
                String value = pathValues.get(name);
                values = value == null ? null : List.of(value);
                bound = true;
            } else if (annotation instanceof QueryParam) {
                name = ((QueryParam) annotation).value();
                values = query.get(name);
                bound = true;
            } else if (annotation instanceof FormParam || annotation instanceof HeaderParam
                    || annotation instanceof CookieParam || annotation instanceof MatrixParam) {
                // The console sends no form, headers, cookies or matrix params: only their defaults apply.
                bound = true;
            } else if (annotation instanceof DefaultValue) {
                defaultValue = ((DefaultValue) annotation).value();
            } else if (annotation instanceof Context) {
                // The host has no request, URI or headers objects to inject.
                return null;
            }
        }
        if (!bound) {
            if (json == null || json.isBlank()) return null;
            try {
                return mapper.readValue(json, mapper.constructType(generic));
            } catch (IOException e) {
                throw new Refused(400, "the body can't be read as " + generic.getTypeName() + ": " + e.getMessage());
            }
        }
        if (values == null && defaultValue != null) values = List.of(defaultValue);
        try {
            return convert(values, type, generic);
        } catch (RuntimeException e) {
            throw new Refused(404, "param " + name + " can't be read as " + generic.getTypeName() + ": " + e);
        }
    }

    /** A param's texts as its type: a collection of values, or one value. */
    static Object convert(List<String> values, Class<?> type, Type generic) {
        if (Collection.class.isAssignableFrom(type)) {
            Class<?> element = String.class;
            if (generic instanceof ParameterizedType && ((ParameterizedType) generic).getActualTypeArguments()[0] instanceof Class) {
                element = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
            }
            Collection<Object> collection = SortedSet.class.isAssignableFrom(type) ? new TreeSet<>()
                    : Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
            if (values != null) {
                for (String value : values) collection.add(convert(value, element));
            }
            return collection;
        }
        return convert(values == null || values.isEmpty() ? null : values.get(0), type);
    }

    /** One text as the type: String, a primitive or its wrapper, an enum, or a class with valueOf, fromString or a String constructor. */
    static Object convert(String value, Class<?> type) {
        if (value == null) return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        if (type == String.class || type == Object.class) return value;
        Class<?> boxed = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
        if (boxed == Character.class) return value.charAt(0);
        try {
            for (String factory : new String[] {"valueOf", "fromString"}) {
                try {
                    Method m = boxed.getMethod(factory, String.class);
                    if (Modifier.isStatic(m.getModifiers())) return m.invoke(null, value);
                } catch (NoSuchMethodException e) {
                    // try the next way
                }
            }
            Constructor<?> constructor = boxed.getConstructor(String.class);
            return constructor.newInstance(value);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no way to make a " + type.getName() + " from text");
        }
    }

    /** Applies the Jackson features of a @JacksonFeatures on the resource class or method, if it has one. */
    private static void applyFeatures(ObjectMapper mapper, AnnotatedElement place) throws ReflectiveOperationException {
        for (Annotation annotation : place.getAnnotations()) {
            if (!annotation.annotationType().getName().equals(JACKSON_FEATURES)) continue;
            Class<?> kind = annotation.annotationType();
            for (SerializationFeature f : (SerializationFeature[]) kind.getMethod("serializationEnable").invoke(annotation)) mapper.enable(f);
            for (SerializationFeature f : (SerializationFeature[]) kind.getMethod("serializationDisable").invoke(annotation)) mapper.disable(f);
            for (DeserializationFeature f : (DeserializationFeature[]) kind.getMethod("deserializationEnable").invoke(annotation)) mapper.enable(f);
            for (DeserializationFeature f : (DeserializationFeature[]) kind.getMethod("deserializationDisable").invoke(annotation)) mapper.disable(f);
        }
    }

    /** "status: N", the response's headers, and its entity: a String as it is, anything else as JSON. */
    private static String write(Response response, ObjectMapper mapper) {
        StringBuilder out = new StringBuilder("status: " + response.getStatus());
        for (Map.Entry<String, List<Object>> header : response.getMetadata().entrySet()) {
            for (Object value : header.getValue()) out.append('\n').append(header.getKey()).append(": ").append(value);
        }
        Object entity = response.getEntity();
        // A 204 or 304 carries no body: what the resource put there doesn't reach the client.
        if (entity == null || response.getStatus() == 204 || response.getStatus() == 304) return out.toString();
        try {
            out.append('\n').append(entity instanceof String ? entity : mapper.writeValueAsString(entity));
        } catch (IOException e) {
            return "status: 500\nthe entity can't be written as JSON: " + e.getMessage();
        }
        return out.toString();
    }
}
