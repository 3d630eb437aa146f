// The stand-in host's actions: the xwork modules of a descriptor, and running an action as they
// map it: its beans wired, its request parameters set through its setters, the host's permission
// checks, its method (the mapping's `method`, or the `!method` of the name), and the result's view
// rendered with the action (velocity), its target (redirect) or its JSON (json). XSRF tokens
// (@RequireSecurityToken) are taken as valid in the stand-in.
package host;

import com.atlassian.confluence.core.Administrative;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.webresource.api.WebResourceManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Actions {
    /** "/namespace/name" to the action's element in the descriptor. */
    public static final Map<String, Element> ACTIONS = new LinkedHashMap<>();

    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{(\\w+)\\}");

    static void load(Element xwork, Host host) {
        NodeList packages = xwork.getElementsByTagName("package");
        for (int i = 0; i < packages.getLength(); i++) {
            Element pkg = (Element) packages.item(i);
            NodeList actions = pkg.getElementsByTagName("action");
            for (int j = 0; j < actions.getLength(); j++) {
                Element action = (Element) actions.item(j);
                ACTIONS.put(pkg.getAttribute("namespace") + "/" + action.getAttribute("name"), action);
            }
        }
    }

    /** action /NAMESPACE/NAME[!method][.action][?k=v&…] k=v … [header:NAME=VALUE …] */
    public static String run(Host host, List<String> args) throws Exception {
        String path = args.get(0);
        Map<String, String> params = new LinkedHashMap<>();
        int query = path.indexOf('?');
        if (query > 0) {
            for (String pair : path.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            path = path.substring(0, query);
        }
        params.putAll(Console.options(args.subList(1, args.size())));
        // file:NAME=@PATH[;type=CONTENT-TYPE] attaches a file, as a browser's form upload does.
        Map<String, String> files = new LinkedHashMap<>();
        params.keySet().removeIf(k -> k.startsWith("file:") && files.put(k.substring(5), params.get(k).replaceFirst("^@", "")) == null);
        // header:NAME=VALUE words are the request's headers (header:referer=/display/DOC), not its parameters.
        Map<String, String> headers = new LinkedHashMap<>();
        for (String k : List.copyOf(params.keySet())) {
            if (k.startsWith("header:")) headers.put(k.substring(7).toLowerCase(), params.remove(k));
        }
        if (path.endsWith(".action")) path = path.substring(0, path.length() - 7);
        String method = null;
        int bang = path.indexOf('!');
        if (bang > 0) {
            method = path.substring(bang + 1);
            path = path.substring(0, bang);
        }
        Element mapping = ACTIONS.get(path);
        if (mapping == null) return "no action " + path;
        if (method == null) method = mapping.hasAttribute("method") ? mapping.getAttribute("method") : "execute";
        Object action = create(host, host.loadClass(mapping));
        Web.enter(action, "POST", path + ".action", params, files, headers);
        setParameters(action, params);
        // The admin namespace and administrative actions are the administrators' own.
        if ((path.startsWith("/admin/") || action instanceof Administrative)
                && !host.permissions.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) {
            return "result: notpermitted (administrators only)";
        }
        if (action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
            return "result: notpermitted";
        }
        String result;
        try {
            result = (String) method(action.getClass(), method).invoke(action);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        StringBuilder out = new StringBuilder("result: " + result);
        boolean shown = false;
        NodeList results = mapping.getElementsByTagName("result");
        for (int i = 0; i < results.getLength(); i++) {
            Element r = (Element) results.item(i);
            if (r.getAttribute("name").equals(result)) {
                out.append('\n').append(view(host, action, r));
                shown = !"redirect".equals(r.getAttribute("type"));
            }
        }
        // The headers the action set on its response (e.g. its cache headers).
        String responseHeaders = Web.actionResponseHeaders();
        if (!responseHeaders.isEmpty()) out.append("\nheaders: ").append(responseHeaders);
        // The web resources the action asked for, which the page of its view would include.
        List<String> resources = host.container.getBean(WebResourceManager.class).takeRequiredResources();
        if (!resources.isEmpty()) out.append("\nweb resources: ").append(resources);
        if (!shown && action instanceof ActionSupport) {
            // Without a view, the console shows what the view would have: the action's messages.
            ActionSupport support = (ActionSupport) action;
            if (support.hasActionErrors()) out.append("\nerrors: ").append(support.getActionErrors());
            if (support.hasFieldErrors()) out.append("\nfield errors: ").append(support.getFieldErrors());
            if (support.hasActionMessages()) out.append("\nmessages: ").append(support.getActionMessages());
        }
        return out.toString();
    }

    /**
     * Creates the action with the host container; then each setter still unset (no bean of its name
     * and type) whose type one of the plug-in's beans has is given that bean, as the plug-in's own
     * context wires its actions.
     */
    public static Object create(Host host, Class<?> type) {
        Object action = host.container.create(type);
        for (Method m : type.getMethods()) {
            if (!m.getName().startsWith("set") || m.getName().length() < 4 || m.getParameterCount() != 1
                    || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<?> param = m.getParameterTypes()[0];
            if (param.isPrimitive() || param.isArray() || param.getName().startsWith("java.")) continue;
            String name = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
            if (param.isInstance(host.container.getBean(name))) continue;
            Object bean = host.container.getBean(param);
            if (bean == null) continue;
            try {
                m.invoke(action, bean);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to set " + m.getName() + " on " + type.getName(), e);
            }
        }
        return action;
    }

    private static String view(Host host, Object action, Element result) throws Exception {
        String location = result.getTextContent().trim();
        NodeList params = result.getElementsByTagName("param");
        if (location.isEmpty() && params.getLength() > 0) location = params.item(0).getTextContent().trim();
        String type = result.getAttribute("type");
        if ("redirect".equals(type)) return "redirect: " + expand(action, location);
        if ("json".equals(type)) {
            // The property the location names (or the whole action) as JSON.
            Object root = location.isEmpty() ? action : property(action, location);
            return new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).writerWithDefaultPrettyPrinter().writeValueAsString(root);
        }
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        context.put("req", ServletActionContext.getRequest());
        context.put("contextPath", "");
        context.put("i18n", host.i18n);
        context.put("remoteUser", AuthenticatedUserThreadLocal.getUser());
        return Console.frame(action, VelocityUtils.getRenderedTemplate(location.startsWith("/") ? location.substring(1) : location, context));
    }

    /** The action's method of that name, else its doName method, as xwork looks a command up. */
    private static Method method(Class<?> type, String name) throws NoSuchMethodException {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException e) {
            return type.getMethod("do" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        }
    }

    /** A redirect's target with each ${property} replaced by the action's value. */
    private static String expand(Object action, String location) throws Exception {
        Matcher m = EXPRESSION.matcher(location);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(property(action, m.group(1)))));
        m.appendTail(sb);
        return sb.toString();
    }

    private static Object property(Object target, String name) throws Exception {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[]{"get" + suffix, "is" + suffix}) {
            try {
                return target.getClass().getMethod(getter).invoke(target);
            } catch (NoSuchMethodException e) {
                // tried the next form
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + " has no property " + name);
    }

    /**
     * Sets each request parameter through the action's setter of that name, converting text. A
     * value that doesn't convert is a field error, as xwork reports it, and the setter isn't called.
     */
    public static void setParameters(Object target, Map<String, String> params) throws Exception {
        for (Map.Entry<String, String> param : params.entrySet()) {
            int dot = param.getKey().indexOf('.');
            if (dot > 0) {
                // A nested property (edits.header.content): the objects on the way are made when they are null, as xwork does.
                Object nested = nestedObject(target, param.getKey().substring(0, dot));
                if (nested != null) setParameters(nested, Map.of(param.getKey().substring(dot + 1), param.getValue()));
                continue;
            }
            String setter = "set" + Character.toUpperCase(param.getKey().charAt(0)) + param.getKey().substring(1);
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    Object value;
                    try {
                        value = convert(param.getValue(), m.getParameterTypes()[0]);
                    } catch (NumberFormatException e) {
                        if (target instanceof ActionSupport) {
                            ((ActionSupport) target).addFieldError(param.getKey(), "Invalid field value for field \"" + param.getKey() + "\".");
                        }
                        break;
                    }
                    m.invoke(target, value);
                    break;
                }
            }
        }
    }

    /** The object the property holds, made with its no-argument constructor and set when it is null. */
    private static Object nestedObject(Object target, String name) throws Exception {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter;
        try {
            getter = target.getClass().getMethod("get" + suffix);
        } catch (NoSuchMethodException e) {
            return null;
        }
        Object value = getter.invoke(target);
        if (value == null) {
            value = getter.getReturnType().getDeclaredConstructor().newInstance();
            target.getClass().getMethod("set" + suffix, getter.getReturnType()).invoke(target, value);
        }
        return value;
    }

    static Object convert(String value, Class<?> type) {
        if (type == long.class || type == Long.class) return Long.valueOf(value);
        if (type == int.class || type == Integer.class) return Integer.valueOf(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value);
        if (type == String[].class) return value.split(",");
        // A list takes the values, as xwork converts a request's values to a list.
        if (type == List.class) return new ArrayList<>(List.of(value.split(",")));
        return value;
    }
}
