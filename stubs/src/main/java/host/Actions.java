// The stand-in host's actions: the xwork modules of a descriptor, and running an action as they
// map it: its request parameters set through its setters, the host's permission checks, its
// method, and the result's view rendered with the action.
package host;

import com.atlassian.confluence.core.Administrative;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Actions {
    /** "/namespace/name" to the action's element in the descriptor. */
    public static final Map<String, Element> ACTIONS = new LinkedHashMap<>();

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

    /** action /NAMESPACE/NAME[!method] k=v … */
    public static String run(Host host, List<String> args) throws Exception {
        String path = args.get(0);
        String method = "execute";
        int bang = path.indexOf('!');
        if (bang > 0) {
            method = path.substring(bang + 1);
            path = path.substring(0, bang);
        }
        Element mapping = ACTIONS.get(path.endsWith(".action") ? path.substring(0, path.length() - 7) : path);
        if (mapping == null) return "no action " + path;
        Object action = host.container.create(host.loadClass(mapping));
        setParameters(action, Console.options(args.subList(1, args.size())));
        if (action instanceof Administrative && !host.permissions.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) {
            return "result: notpermitted (administrators only)";
        }
        if (action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
            return "result: notpermitted";
        }
        String result = (String) action.getClass().getMethod(method).invoke(action);
        StringBuilder out = new StringBuilder("result: " + result);
        NodeList results = mapping.getElementsByTagName("result");
        for (int i = 0; i < results.getLength(); i++) {
            Element r = (Element) results.item(i);
            if (r.getAttribute("name").equals(result)) {
                out.append('\n').append(view(action, r));
            }
        }
        return out.toString();
    }

    private static String view(Object action, Element result) {
        String location = result.getTextContent().trim();
        if (location.isEmpty()) {
            NodeList params = result.getElementsByTagName("param");
            location = params.getLength() > 0 ? params.item(0).getTextContent().trim() : "";
        }
        if ("redirect".equals(result.getAttribute("type"))) return "redirect: " + location;
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        context.put("req", null);
        return VelocityUtils.getRenderedTemplate(location.startsWith("/") ? location.substring(1) : location, context);
    }

    /** Sets each request parameter through the action's setter of that name, converting text. */
    public static void setParameters(Object target, Map<String, String> params) throws Exception {
        for (Map.Entry<String, String> param : params.entrySet()) {
            String setter = "set" + Character.toUpperCase(param.getKey().charAt(0)) + param.getKey().substring(1);
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    m.invoke(target, convert(param.getValue(), m.getParameterTypes()[0]));
                    break;
                }
            }
        }
    }

    static Object convert(String value, Class<?> type) {
        if (type == long.class || type == Long.class) return Long.valueOf(value);
        if (type == int.class || type == Integer.class) return Integer.valueOf(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value);
        if (type == String[].class) return value.split(",");
        return value;
    }
}
