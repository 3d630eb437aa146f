// The stand-in host's decorators: the template that frames a page (or a user's profile) when it is
// viewed. A space's theme (else the site's) puts the decorator of that name of its theme module in
// place of the default; the plug-in's velocity context items are there in the decorator's context.
package host;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.ThemeManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Decorators {
    public static final String DEFAULT = "host/decorators/page.vm";
    public static final String DEFAULT_PROFILE = "host/decorators/profile.vm";
    /** Space key to its theme's page decorator template. */
    public static final Map<String, String> THEMED = new HashMap<>();
    /** Complete key of a theme module to its decorator templates by name ("page", "profile"). */
    public static final Map<String, Map<String, String>> THEMES = new HashMap<>();
    /** Context key to the class of a velocity context item, made anew for each render. */
    public static final Map<String, Class<?>> CONTEXT_ITEMS = new LinkedHashMap<>();

    /** <theme key name><resource type="velocity" name="page|profile" location/></theme> */
    static void loadTheme(Element module, Host host) throws Exception {
        ThemeModuleDescriptor descriptor = new ThemeModuleDescriptor();
        descriptor.init(host.plugin, new com.atlassian.plugin.module.Element(module));
        host.container.getBean(ThemeManager.class).addThemeDescriptor(descriptor);
        NodeList resources = module.getElementsByTagName("resource");
        for (int i = 0; i < resources.getLength(); i++) {
            Element resource = (Element) resources.item(i);
            if ("velocity".equals(resource.getAttribute("type"))) {
                THEMES.computeIfAbsent(host.pluginKey + ":" + module.getAttribute("key"), k -> new HashMap<>())
                        .put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
        }
    }

    /** <velocity-context-item key context-key class/> */
    static void loadContextItem(Element module, Host host) throws Exception {
        CONTEXT_ITEMS.put(module.getAttribute("context-key"), host.loadClass(module));
    }

    public static String forSpace(Space space) {
        if (THEMED.containsKey(space.getKey())) return THEMED.get(space.getKey());
        return named(space, "page");
    }

    /**
     * The decorator of that name ("page", "profile", …) of the space's theme, else of the site's;
     * else the host's own of that name, if it has one (null when it has none).
     */
    public static String named(Space space, String name) {
        ThemeManager themes = Host.get().container.getBean(ThemeManager.class);
        String theme = space == null ? null : themes.getSpaceThemeKey(space.getKey());
        if (theme == null) theme = themes.getGlobalThemeKey();
        return THEMES.getOrDefault(theme, Map.of()).getOrDefault(name, Map.of("page", DEFAULT, "profile", DEFAULT_PROFILE).get(name));
    }

    /** A user's profile: the site theme's profile decorator, else the host's. */
    public static String forProfile() {
        return named(null, "profile");
    }

    /** The context items, each made and wired for this render. */
    public static void addContextItems(Host host, Map<String, Object> context) {
        CONTEXT_ITEMS.forEach((key, type) -> context.put(key, host.container.create(type)));
    }
}
