// The stand-in host's web items and panels, blueprints and web resources. A web-item or web-panel
// shows when its conditions (condition elements, and conditions elements joined by AND or OR) hold
// for the acting user and the current page; the console's condition command asks them. A blueprint
// renders its content template with what its context provider makes of the values it is given.
// A web resource's files are served through the transformers its transformation elements name,
// to the console's resource command and under /download/resources.
// Conditions, context providers and transformers are created on first use, when the host holds the
// beans their constructors take.
package host;

import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;

import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.web.Condition;
import com.atlassian.webresource.api.transformer.TransformerParameters;
import com.atlassian.webresource.spi.transformer.WebResourceTransformerFactory;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebItems {
    /** web-item and web-panel key to its element. */
    public static final Map<String, Element> ITEMS = new LinkedHashMap<>();
    /** content-template key to its element. */
    public static final Map<String, Element> TEMPLATES = new LinkedHashMap<>();
    /** blueprint key to its element. */
    public static final Map<String, Element> BLUEPRINTS = new LinkedHashMap<>();
    /** web-resource key to its element. */
    public static final Map<String, Element> RESOURCES = new LinkedHashMap<>();
    /** web-resource-transformer key to its element. */
    public static final Map<String, Element> TRANSFORMERS = new LinkedHashMap<>();

    // Created on first use, by module element, so that a host started again makes them afresh.
    private static final Map<Element, Node> ITEM_CONDITIONS = new HashMap<>();
    private static final Map<Element, AbstractBlueprintContextProvider> PROVIDERS = new HashMap<>();
    private static final Map<Element, WebResourceTransformerFactory> FACTORIES = new HashMap<>();
    private static final Pattern TEMPLATE_VAR = Pattern.compile("<at:var\\s+at:name=\"([^\"]+)\"[^>]*/>");

    /** Puts the module kinds and console commands of this part of the host. */
    public static void install() {
        Host.MODULES.put("web-item", (e, h) -> {
            ITEMS.put(e.getAttribute("key"), e);
            h.plugin.addModuleDescriptor(new WebItemModuleDescriptor(h.plugin, e));
        });
        Host.MODULES.put("web-panel", (e, h) -> ITEMS.put(e.getAttribute("key"), e));
        Host.MODULES.put("content-template", (e, h) -> TEMPLATES.put(e.getAttribute("key"), e));
        Host.MODULES.put("blueprint", (e, h) -> BLUEPRINTS.put(e.getAttribute("key"), e));
        Host.MODULES.put("web-resource", (e, h) -> RESOURCES.put(e.getAttribute("key"), e));
        Host.MODULES.put("web-resource-transformer", (e, h) -> TRANSFORMERS.put(e.getAttribute("key"), e));
        Console.COMMANDS.put("condition", (args, content) -> condition(Host.get(), args));
        Console.COMMANDS.put("blueprint", (args, content) -> blueprint(Host.get(), args));
        Console.COMMANDS.put("resource", (args, content) -> resource(Host.get(), args));
    }

    private static List<Element> children(Element parent, String... tags) {
        List<Element> found = new ArrayList<>();
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && List.of(tags).contains(((Element) n).getTagName())) found.add((Element) n);
        }
        return found;
    }

    /** The first child element with that tag name, or null. */
    public static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether the conditions of a web item, panel or section hold in the context. */
    public static boolean holds(Element module, Map<String, Object> context) {
        Node conditions;
        try {
            conditions = conditions(module, Host.get());
        } catch (Exception e) {
            throw new IllegalStateException("the conditions of " + module.getAttribute("key") + " can't be created: " + e.getMessage(), e);
        }
        return conditions.shouldDisplay(context, new StringBuilder(), "");
    }

    /** The module's conditions, created on first use. */
    private static Node conditions(Element module, Host host) throws Exception {
        Node conditions = ITEM_CONDITIONS.get(module);
        if (conditions == null) {
            conditions = new Node(module, host);
            ITEM_CONDITIONS.put(module, conditions);
        }
        return conditions;
    }

    private static Map<String, String> params(Element module) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Element param : children(module, "param")) {
            params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
        }
        return params;
    }

    /** A condition element with its created condition, or a conditions element with its parts. */
    private static class Node {
        final String name;
        final Condition condition;
        final List<Node> parts = new ArrayList<>();
        final boolean or;
        final boolean invert;

        Node(Element element, Host host) throws Exception {
            invert = Boolean.parseBoolean(element.getAttribute("invert"));
            or = "OR".equalsIgnoreCase(element.getAttribute("type"));
            if (element.getTagName().equals("condition")) {
                Class<?> type = host.loadClass(element);
                name = type.getSimpleName();
                condition = (Condition) host.container.create(type);
                condition.init(params(element));
            } else {
                name = element.getTagName().equals("conditions") ? (or ? "OR" : "AND") : null;
                condition = null;
                for (Element child : children(element, "condition", "conditions")) parts.add(new Node(child, host));
            }
        }

        /** Asks every condition, so that each answer can be shown, and joins the answers. */
        boolean shouldDisplay(Map<String, Object> context, StringBuilder trace, String indent) {
            boolean shows;
            int at = trace.length();
            if (condition != null) {
                shows = condition.shouldDisplay(context);
            } else {
                shows = !or;
                for (Node part : parts) {
                    boolean partShows = part.shouldDisplay(context, trace, name == null ? indent : indent + "  ");
                    shows = or ? shows || partShows : shows && partShows;
                }
            }
            if (invert) shows = !shows;
            if (name != null) trace.insert(at, indent + (invert ? "not " : "") + name + ": " + shows + "\n");
            return shows;
        }
    }

    /** What a web item's or panel's conditions see: the current page, its space, the acting user and the helper of the screen. */
    static Map<String, Object> context() {
        Map<String, Object> context = new HashMap<>();
        AbstractPage page = Console.currentPage;
        context.put("helper", new GlobalHelper());
        context.put("page", page);
        context.put("space", page == null ? null : page.getSpace());
        context.put("user", AuthenticatedUserThreadLocal.get());
        return context;
    }

    /** condition [KEY]: whether that web item or panel shows, and each of its conditions' answers; without KEY, every one. */
    static String condition(Host host, List<String> args) throws Exception {
        if (args.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String key : ITEMS.keySet()) sb.append(show(host, key, false)).append('\n');
            return sb.toString().trim();
        }
        if (!ITEMS.containsKey(args.get(0))) return "no web item or panel " + args.get(0) + "; there is: " + ITEMS.keySet();
        return show(host, args.get(0), true);
    }

    private static String show(Host host, String key, boolean detail) throws Exception {
        Element item = ITEMS.get(key);
        Node conditions = conditions(item, host);
        Map<String, Object> context = context();
        StringBuilder trace = new StringBuilder();
        boolean shows = conditions.shouldDisplay(context, trace, "  ");
        StringBuilder out = new StringBuilder(item.getTagName()).append(' ').append(key);
        List<Element> labels = children(item, "label");
        String label = labels.isEmpty() ? "" : host.i18n.getText(labels.get(0).getAttribute("key"));
        if (label.isEmpty() || label.equals(labels.get(0).getAttribute("key"))) label = item.getAttribute("name");
        if (!label.isEmpty()) out.append(" \"").append(label).append('"');
        if (item.hasAttribute("section")) out.append(" in ").append(item.getAttribute("section"));
        if (item.hasAttribute("location")) out.append(" at ").append(item.getAttribute("location"));
        List<Element> links = children(item, "link");
        if (shows && !links.isEmpty()) out.append(" -> ").append(VelocityUtils.getRenderedContent(links.get(0).getTextContent().trim(), context));
        out.append(": ").append(shows ? "true (shown)" : "false (hidden)");
        if (!detail) return out.toString();
        out.append('\n').append(trace);
        if (shows) {
            for (Element view : children(item, "resource")) {
                if ("velocity".equals(view.getAttribute("type"))) out.append(VelocityUtils.getRenderedTemplate(view.getAttribute("location"), context)).append('\n');
            }
        }
        return out.toString().trim();
    }

    /**
     * blueprint KEY [k=v …]: the blueprint's (or content template's) context provider given the
     * values, and the content template rendered with what it gives back, each at:var element
     * replaced by the value of its name.
     */
    static String blueprint(Host host, List<String> args) throws Exception {
        if (args.isEmpty()) return "blueprints: " + BLUEPRINTS.keySet() + ", content templates: " + TEMPLATES.keySet();
        String key = args.get(0);
        Element blueprint = BLUEPRINTS.get(key);
        String templateKey = blueprint == null ? key : blueprint.getAttribute("content-template-key");
        if (blueprint != null && templateKey.isEmpty()) {
            List<Element> refs = children(blueprint, "content-template");
            templateKey = refs.isEmpty() ? "" : refs.get(0).getAttribute("ref");
        }
        Element template = TEMPLATES.get(templateKey);
        if (template == null) return "no blueprint or content template " + key + "; there is: " + BLUEPRINTS.keySet() + " " + TEMPLATES.keySet();

        Map<String, Object> values = new LinkedHashMap<>(Console.options(args.subList(1, args.size())));
        List<Element> providers = children(template, "context-provider");
        if (!providers.isEmpty()) {
            AbstractBlueprintContextProvider provider = PROVIDERS.get(template);
            if (provider == null) {
                provider = (AbstractBlueprintContextProvider) host.container.create(host.loadClass(providers.get(0)));
                provider.init(params(providers.get(0)));
                PROVIDERS.put(template, provider);
            }
            values = provider.getContextMap(values);
        }
        StringBuilder out = new StringBuilder(blueprint != null ? "blueprint " + key + ", " : "")
                .append("content template ").append(templateKey).append('\n');
        StringBuilder page = new StringBuilder();
        Set<String> used = new HashSet<>();
        for (Element resource : children(template, "resource")) {
            InputStream in = WebItems.class.getClassLoader().getResourceAsStream(resource.getAttribute("location"));
            if (in == null) return out.append("no template at ").append(resource.getAttribute("location")).toString();
            String text;
            try (in) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = TEMPLATE_VAR.matcher(text);
            while (m.find()) {
                Object value = values.get(m.group(1));
                used.add(m.group(1));
                m.appendReplacement(page, Matcher.quoteReplacement(value == null ? "" : value.toString()));
            }
            m.appendTail(page);
        }
        // The values the page content doesn't show already.
        values.forEach((k, v) -> {
            if (!used.contains(k)) out.append(k).append(" = ").append(v).append('\n');
        });
        return out.append("page content:\n").append(page.toString().trim()).toString();
    }

    /**
     * resource MODULEKEY/NAME: that file of a web resource as the host serves it, after the
     * transformers its transformation for the file's extension names; without an argument, the web
     * resources and their files.
     */
    static String resource(Host host, List<String> args) throws Exception {
        if (args.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            RESOURCES.forEach((key, module) -> children(module, "resource").forEach(r ->
                    sb.append(key).append('/').append(r.getAttribute("name")).append(" (").append(r.getAttribute("location")).append(")\n")));
            return sb.toString().trim();
        }
        try {
            return new String(download(host, args.get(0)), StandardCharsets.UTF_8).trim();
        } catch (FileNotFoundException e) {
            return e.getMessage();
        }
    }

    /**
     * A web resource's file, by [PLUGINKEY:]MODULE/NAME, through its transformers. A resource whose
     * name ends with "/" holds the files under its location; one there that the plug-in doesn't
     * ship, a third-party library's, is the host's stand-in under host/web.
     */
    static byte[] download(Host host, String path) throws IOException {
        if (host.pluginKey != null && path.startsWith(host.pluginKey + ":")) path = path.substring(host.pluginKey.length() + 1);
        int slash = path.indexOf('/');
        Element module = slash < 0 ? null : RESOURCES.get(path.substring(0, slash));
        if (module == null) throw new FileNotFoundException("no web resource " + path + "; there is: " + RESOURCES.keySet());
        String moduleKey = path.substring(0, slash);
        String name = path.substring(slash + 1);
        String found = null;
        String under = null;
        for (Element r : children(module, "resource")) {
            String rname = r.getAttribute("name");
            if (rname.equals(name)) found = r.getAttribute("location");
            else if (rname.endsWith("/") && name.startsWith(rname)) {
                under = name.substring(rname.length());
                found = r.getAttribute("location") + under;
            }
        }
        if (found == null) throw new FileNotFoundException("no file " + name + " in web resource " + moduleKey);
        ClassLoader loader = WebItems.class.getClassLoader();
        String location = under != null && loader.getResource(found) == null ? "host/web/" + under : found;
        if (loader.getResource(location) == null) throw new FileNotFoundException("no file at " + found);

        DownloadableResource resource = out -> {
            try (InputStream in = loader.getResourceAsStream(location)) {
                in.transferTo(out);
            }
        };
        String extension = name.substring(name.lastIndexOf('.') + 1);
        TransformerParameters parameters = new TransformerParameters(host.pluginKey, moduleKey);
        for (Element transformation : children(module, "transformation")) {
            if (!transformation.getAttribute("extension").equals(extension)) continue;
            for (Element transformer : children(transformation, "transformer")) {
                DownloadableResource before = resource;
                resource = factory(host, transformer.getAttribute("key")).makeResourceTransformer(parameters)
                        .transform(() -> before, queryKey -> null);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resource.streamResource(bytes);
        return bytes.toByteArray();
    }

    /** The host's answer to GET /download/resources/PLUGINKEY:MODULE/NAME. */
    static void serve(Host host, String path, HttpServletResponse response) throws IOException {
        try {
            byte[] bytes = download(host, path);
            response.setContentType(path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : "application/octet-stream");
            response.setCharacterEncoding("UTF-8");
            response.getOutputStream().write(bytes);
        } catch (FileNotFoundException e) {
            response.sendError(404, e.getMessage());
        }
    }

    private static WebResourceTransformerFactory factory(Host host, String key) throws IOException {
        Element module = TRANSFORMERS.get(key);
        if (module == null) throw new IOException("no web-resource-transformer " + key);
        WebResourceTransformerFactory factory = FACTORIES.get(module);
        if (factory != null) return factory;
        try {
            factory = (WebResourceTransformerFactory) host.container.create(host.loadClass(module));
        } catch (ClassNotFoundException e) {
            throw new IOException("web-resource-transformer " + key + " can't be created: " + e.getMessage(), e);
        }
        FACTORIES.put(module, factory);
        return factory;
    }
}
