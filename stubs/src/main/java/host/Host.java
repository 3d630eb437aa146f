// The stand-in host: its state in memory for one run, its beans, and the loading of one part's
// plug-in descriptor. Module kinds are handled by the entries of MODULES; each part's kinds are
// added there as the part joins.
package host;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugins.recentlyviewed.RecentlyViewedManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.servlet.simpledisplay.PathConverterManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.ExcerptHelper;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.EventListener;
import com.atlassian.renderer.v2.macro.Macro;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class Host {
    /** What the host does with each kind of module element in a descriptor. */
    public interface ModuleKind {
        void load(Element module, Host host) throws Exception;
    }

    public static final Map<String, ModuleKind> MODULES = new LinkedHashMap<>();

    private static Host current;

    public final Container container = Container.get();
    public final UserAccessor users = new UserAccessor();
    public final SpaceManager spaces = new SpaceManager();
    public final PageManager pages = new PageManager();
    public final PermissionManager permissions = new PermissionManager(users);
    public final BandanaManager bandana = new BandanaManager();
    public final CacheManager caches = new CacheManager();
    public final Events events = new Events();
    public final Renderer renderer = new Renderer();
    /** Mails the host sent, as "to | subject | body". */
    public final List<String> mail = new ArrayList<>();
    /** "space:KEY" or "page:ID" to the names of the users who watch it. */
    public final Map<String, Set<String>> watches = new LinkedHashMap<>();
    public String pluginKey;
    public final List<String> modules = new ArrayList<>();

    static {
        MODULES.put("plugin-info", (e, h) -> { });
        MODULES.put("resource", (e, h) -> { });
        MODULES.put("component", (e, h) -> h.container.register(e.getAttribute("key"), h.container.create(h.loadClass(e))));
        MODULES.put("listener", (e, h) -> h.events.registerListener(e.getAttribute("key"), (EventListener) h.container.create(h.loadClass(e))));
        MODULES.put("xwork", Actions::load);
        MODULES.put("servlet", Servlets::load);
        MODULES.put("web-resource", (e, h) -> { });
        MODULES.put("web-item", (e, h) -> { });
        MODULES.put("macro", (e, h) -> h.renderer.getMacros().put(e.getAttribute("name"), (Macro) h.container.create(h.loadClass(e))));
    }

    public Host() {
        current = this;
        container.register("userAccessor", users);
        container.register("userManager", users);
        container.register("spaceManager", spaces);
        container.register("pageManager", pages);
        container.register("permissionManager", permissions);
        container.register("bandanaManager", bandana);
        container.register("cacheManager", caches);
        container.register("eventManager", events);
        container.register("subRenderer", renderer);
        container.register("attachmentManager", new AttachmentManager());
        container.register("transactionManager", new MemoryTransactionManager());
        container.register("bootstrapManager", new BootstrapManager());
        container.register("webResourceManager", new WebResourceManager());
        PageTemplateManager pageTemplates = new PageTemplateManager();
        container.register("pageTemplateManager", pageTemplates);
        container.register("templateManager", pageTemplates);
        container.register("contentPropertyManager", new ContentPropertyManager());
        container.register("spacePermissionManager", new SpacePermissionManager(users));
        container.register("notificationManager", new NotificationManager());
        container.register("accessModeService", new AccessModeService());
        container.register("recentlyViewedManager", new RecentlyViewedManager());
        container.register("pathConverterManager", new PathConverterManager());
        container.register("settingsManager", new SettingsManager());
        container.register("userDetailsManager", new UserDetailsManager());
        container.register("excerptHelper", new ExcerptHelper());
        container.register("xhtmlContent", new XhtmlContent());
        users.createUser("admin", "Administrator", "admin@example.com", UserAccessor.GROUP_CONFLUENCE_ADMINS, UserAccessor.GROUP_CONFLUENCE_USERS);
        users.createUser("alice", "Alice Adams", "alice@example.com", UserAccessor.GROUP_CONFLUENCE_USERS);
        users.createUser("bob", "Bob Brown", "bob@example.com", UserAccessor.GROUP_CONFLUENCE_USERS);
    }

    public static Host get() { return current; }

    /** Parses XML without fetching its DTD: the host reaches no outside server. */
    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(in);
    }

    public Class<?> loadClass(Element module) throws ClassNotFoundException {
        return Class.forName(module.getAttribute("class"), true, Host.class.getClassLoader());
    }

    /** Loads the plug-in descriptor on the class path, if there is one, and starts its modules. */
    public void loadPlugin() throws Exception {
        InputStream in = Host.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml");
        if (in == null) return;
        Document doc = parse(in);
        pluginKey = doc.getDocumentElement().getAttribute("key");
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element module = (Element) n;
            ModuleKind kind = MODULES.get(module.getTagName());
            if (kind == null) {
                Console.warn("module kind <" + module.getTagName() + "> is not run by this host");
                continue;
            }
            kind.load(module, this);
            if (module.hasAttribute("key")) modules.add(module.getTagName() + " " + module.getAttribute("key"));
        }
    }

    public Set<String> watchers(String key) { return watches.computeIfAbsent(key, k -> new TreeSet<>()); }

    /**
     * Keeps the mail for "show mail" and, when the system property mail.smtp.host names an SMTP
     * server (with mail.smtp.port), sends it there with JavaMail.
     */
    public void sendMail(String to, String subject, String body) throws Exception {
        sendMail(to, null, null, subject, body, "text/plain", Map.of());
    }

    public void sendMail(String to, String from, String fromName, String subject, String body, String mimeType,
                         Map<String, String> headers) throws Exception {
        mail.add(to + " | " + subject + " | " + body.trim());
        String smtpHost = System.getProperty("mail.smtp.host");
        if (smtpHost == null) return;
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", smtpHost);
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(from != null ? from : System.getProperty("mail.from", "host@localhost"), fromName));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject);
        message.setContent(body, mimeType.contains("charset") ? mimeType : mimeType + "; charset=UTF-8");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getValue() != null) message.setHeader(header.getKey(), header.getValue());
        }
        Transport.send(message);
    }
}
