// The stand-in host's servlet modules. A servlet module whose "config" init-param names a DWR
// configuration on the class path exposes the classes it creates to the console's dwr command, as
// the DWR servlet would to a browser: created anew for each call, arguments and result as JSON;
// only the methods its include elements name, when it has any.
package host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Servlets {
    /** Servlet module key to its element. */
    public static final Map<String, Element> SERVLETS = new LinkedHashMap<>();
    /** JavaScript name to the class DWR creates for it. */
    public static final Map<String, String> DWR = new LinkedHashMap<>();
    /** JavaScript name to the methods it includes (none: all). */
    public static final Map<String, Set<String>> DWR_INCLUDES = new LinkedHashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat("yyyy-MM-dd").create();

    static void load(Element servlet, Host host) throws Exception {
        SERVLETS.put(servlet.getAttribute("key"), servlet);
        NodeList params = servlet.getElementsByTagName("init-param");
        for (int i = 0; i < params.getLength(); i++) {
            Element param = (Element) params.item(i);
            if (!text(param, "param-name").startsWith("config")) continue;
            InputStream in = Servlets.class.getClassLoader().getResourceAsStream(text(param, "param-value").replaceFirst("^/", ""));
            if (in == null) continue;
            Document doc = Host.parse(in);
            NodeList creates = doc.getElementsByTagName("create");
            for (int j = 0; j < creates.getLength(); j++) {
                Element create = (Element) creates.item(j);
                NodeList cparams = create.getElementsByTagName("param");
                for (int k = 0; k < cparams.getLength(); k++) {
                    Element p = (Element) cparams.item(k);
                    if (p.getAttribute("name").equals("class")) DWR.put(create.getAttribute("javascript"), p.getAttribute("value"));
                }
                Set<String> includes = new HashSet<>();
                NodeList included = create.getElementsByTagName("include");
                // Only include elements are read, so exclude elements have no effect in this stub:
                // a create that lists only exclusions exposes every public method here, where DWR
                // would hide the methods it names.
                for (int k = 0; k < included.getLength(); k++) includes.add(((Element) included.item(k)).getAttribute("method"));
                DWR_INCLUDES.put(create.getAttribute("javascript"), includes);
            }
        }
    }

    static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    /** dwr Class.method [JSON args] */
    static String dwr(Host host, List<String> args, String content) throws Exception {
        String[] call = args.get(0).split("\\.");
        String className = DWR.get(call[0]);
        if (className == null) return "no DWR class " + call[0];
        Set<String> includes = DWR_INCLUDES.get(call[0]);
        if (!includes.isEmpty() && !includes.contains(call[1])) return call[0] + " does not expose " + call[1] + "; it has: " + includes;
        Class<?> type = Class.forName(className);
        String json = content != null ? content : Console.rawArgs.substring(args.get(0).length()).trim();
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(call[1])) continue;
            JsonElement parsed = json.isBlank() ? new JsonArray() : JsonParser.parseString(json);
            JsonArray values = parsed.isJsonArray() && method.getParameterCount() != 1 ? parsed.getAsJsonArray() : new JsonArray();
            if (values.size() == 0 && method.getParameterCount() == 1) values.add(parsed);
            if (values.size() != method.getParameterCount()) continue;
            Object[] arguments = new Object[values.size()];
            for (int i = 0; i < arguments.length; i++) arguments[i] = GSON.fromJson(values.get(i), method.getParameterTypes()[i]);
            try {
                return GSON.toJson(method.invoke(type.getDeclaredConstructor().newInstance(), arguments));
            } catch (InvocationTargetException e) {
                return "error: " + e.getCause();
            }
        }
        return "no method " + args.get(0) + " taking those arguments";
    }
}
