// The stand-in host: its state in memory for one run, its beans, and the loading of one part's
// plug-in descriptor. Module kinds are handled by the entries of MODULES; each part's kinds are
// added there as the part joins.
package host;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.confluence.security.delegate.BlogPostPermissionsDelegate;
import com.atlassian.confluence.security.delegate.CommentPermissionsDelegate;
import com.atlassian.confluence.security.delegate.LabellingPermissionsDelegate;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.security.PermissionHelper;
import com.atlassian.confluence.security.CaptchaManager;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.MailAccountManager;
import com.atlassian.confluence.mail.MailContentManager;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.renderer.UserMacroLibrary;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.util.ContentFacade;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.renderer.wysiwyg.WysiwygConverter;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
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
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.sal.api.executor.UserCarryingExecutorFactory;
import com.atlassian.sal.api.license.MemoryLicenseHandler;
import com.atlassian.sal.api.message.PropertiesI18nResolver;
import com.atlassian.sal.api.pluginsettings.MemoryPluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.zaldaria.analytic.dispatcher.key.AnalyticKey;
import com.zaldaria.analytic.dispatcher.key.LicenseTypeKeyProvider;
import com.zaldaria.analytic.metadata.PluginMetadata;
import com.zaldaria.analytic.metadata.PluginMetadataProvider;
import com.zaldaria.plm.service.LicenseServiceTracker;
import net.sf.hibernate.FlushMode;
import net.sf.hibernate.SessionFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.orm.hibernate.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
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
    /** The host's build number, as its pages and plug-ins read it. */
    public static final String BUILD_NUMBER = "1000";

    private static Host current;

    public final Container container = Container.get();
    public final UserAccessor users = new UserAccessor();
    public final SpaceManager spaces = new SpaceManager();
    public final PageManager pages = new PageManager();
    public final SpacePermissionManager spacePermissions = new SpacePermissionManager(users);
    public final PermissionManager permissions = new PermissionManager(users, spacePermissions);
    public final BandanaManager bandana = new BandanaManager();
    public final CacheManager caches = new CacheManager();
    public final Events events = new Events();
    public final Renderer renderer = new Renderer();
    public final Index index = new Index(this);
    /** Mails the host sent, as "to | subject | body". */
    public final List<String> mail = new ArrayList<>();
    /** "space:KEY" or "page:ID" to the names of the users who watch it. */
    public final Map<String, Set<String>> watches = new LinkedHashMap<>();
    /** job-config key to the bean name of its job runner. */
    public final Map<String, String> jobs = new LinkedHashMap<>();
    public String pluginKey;
    public Plugin plugin;
    public String pluginVersion;
    public final PluginAccessor pluginAccessor = new PluginAccessor();
    public final PropertiesI18nResolver i18n = new PropertiesI18nResolver();
    public final MemoryPluginSettingsFactory pluginSettings = new MemoryPluginSettingsFactory();
    public final List<String> modules = new ArrayList<>();

    static {
        MODULES.put("plugin-info", (e, h) -> { });
        MODULES.put("resource", (e, h) -> { });
        MODULES.put("listener", (e, h) -> h.events.registerListener(e.getAttribute("key"), (EventListener) h.container.create(h.loadClass(e))));
        MODULES.put("xwork", Actions::load);
        MODULES.put("ao", Database::load);
        MODULES.put("rest", Rest::load);
        MODULES.put("servlet-filter", Web::loadFilter);
        MODULES.put("extractor2", (e, h) -> h.index.addExtractor((Extractor2) h.container.create(h.loadClass(e))));
        MODULES.put("job-config", (e, h) -> h.jobs.put(e.getAttribute("key"), ((Element) e.getElementsByTagName("job").item(0)).getAttribute("key")));
        MODULES.put("servlet", Servlets::load);
        // A web-resource module is accepted and dropped here, while Confluence makes its files
        // available to the pages that require it.
        MODULES.put("web-resource", (e, h) -> { });
        MODULES.put("web-section", (e, h) -> h.container.getBean(WebInterfaceManager.class).addSection(e));
        MODULES.put("macro", (e, h) -> {
            h.renderer.getMacros().put(e.getAttribute("name"), (Macro) h.container.create(h.loadClass(e)));
            NodeList params = e.getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                h.renderer.getDefaults().computeIfAbsent(e.getAttribute("name"), k -> new LinkedHashMap<>()).put(param.getAttribute("name"), param.getTextContent().trim());
            }
        });
        MODULES.put("theme", Decorators::loadTheme);
        MODULES.put("velocity-context-item", Decorators::loadContextItem);
        XhtmlMacros.install();
        WebItems.install();
        Permissions.install();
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
        container.register("spacePermissionManager", spacePermissions);
        container.register("notificationManager", new NotificationManager());
        container.register("accessModeService", new AccessModeService());
        container.register("recentlyViewedManager", new RecentlyViewedManager());
        container.register("pathConverterManager", new PathConverterManager());
        container.register("settingsManager", new SettingsManager());
        container.register("userDetailsManager", new UserDetailsManager());
        container.register("excerptHelper", new ExcerptHelper());
        container.register("xhtmlContent", new XhtmlContent());
        container.register("eventPublisher", events);
        container.register("searchManager", index);
        container.register("indexManager", index);
        container.register("indexer", index);
        container.register("sessionFactory", sessionInView());
        container.register("activeObjects", Database.activeObjects());
        container.register("i18nResolver", i18n);
        container.register("pluginSettingsFactory", pluginSettings);
        container.register("threadLocalDelegateExecutorFactory", new UserCarryingExecutorFactory());
        container.register("licenseHandler", new MemoryLicenseHandler());
        container.register("pluginAccessor", pluginAccessor);
        container.register("hostContainer", (HostContainer) container::create);
        container.register("moduleFactory", new ModuleFactory() {
            public <T> T createModule(String name, ModuleDescriptor<T> descriptor) {
                try {
                    return (T) container.create(Class.forName(name, true, Host.class.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new PluginParseException(e.getMessage());
                }
            }
        });
        container.register("velocityHelperService", new VelocityHelperService());
        container.register("wikiStyleRenderer", renderer);
        container.register("linkResolver", new LinkResolver());
        container.register("wysiwygConverter", new WysiwygConverter());
        container.register("contentEntityManager", pages);
        container.register("contentEntityObjectDao", (ContentEntityObjectDao) pages::removeContentEntity);
        container.register("labelManager", new LabelManager());
        container.register("commentManager", new CommentManager());
        container.register("mailContentManager", new MailContentManager());
        container.register("mailAccountManager", new MailAccountManager());
        container.register("personalInformationManager", new PersonalInformationManager());
        container.register("userMacroLibrary", new UserMacroLibrary.Memory());
        container.register("contentFacade", new ContentFacade());
        // The callback runs at once with no transaction around it, so unlike SAL's
        // TransactionTemplate nothing is rolled back when it throws.
        container.register("transactionTemplate", (TransactionTemplate) TransactionCallback::doInTransaction);
        container.register("themeManager", new ThemeManager());
        container.register("colourSchemeManager", new ColourSchemeManager());
        container.register("webInterfaceManager", new WebInterfaceManager());
        container.register("i18NBeanFactory", new I18NBeanFactory());
        container.register("localeManager", new LocaleManager());
        container.register("formatSettingsManager", new FormatSettingsManager());
        container.register("pagePermissionsDelegate", new PagePermissionsDelegate());
        container.register("blogPostPermissionsDelegate", new BlogPostPermissionsDelegate());
        container.register("commentPermissionsDelegate", new CommentPermissionsDelegate());
        container.register("labellingPermissionsDelegate", new LabellingPermissionsDelegate());
        container.register("spacePermissionsDelegate", new SpacePermissionsDelegate());
        container.register("permissionHelper", new PermissionHelper());
        container.register("captchaManager", new CaptchaManager());
        container.register("clusterManager", new ClusterManager());
        container.register("mailServerManager", new MailServerManager());
        container.register("licenseServiceTracker", new LicenseServiceTracker());
        container.registerFactory("licenseTypeKeyProvider", () -> {
            if (container.getBean(AnalyticKey.class) == null) throw new Container.MissingBean("the plug-in's AnalyticKey is not there yet");
            return new LicenseTypeKeyProvider(container.getBean(AnalyticKey.class), false);
        });
        container.register("pluginMetadataProvider", (PluginMetadataProvider) () ->
                new PluginMetadata(null, pluginVersion, "stand-in host"));
        // The loaded plug-in's bundle: its Atlassian-Plugin-Key header is the plug-in's key.
        Bundle bundle = (Bundle) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{Bundle.class},
                (proxy, method, args) -> method.getName().equals("getHeaders") ? new Hashtable<>(Map.of("Atlassian-Plugin-Key", pluginKey)) : null);
        // Only getBundle answers here, and that bundle only getHeaders, with the one plug-in key
        // header rather than the bundle's whole manifest; every other OSGi call returns null, and
        // one with a primitive result, such as getBundleId, throws NullPointerException because
        // the proxy cannot give null for it.
        container.register("bundleContext", Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{BundleContext.class}, (proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null));
        users.createUser("admin", "Administrator", "admin@example.com", UserAccessor.GROUP_CONFLUENCE_ADMINS, UserAccessor.GROUP_CONFLUENCE_USERS);
        users.createUser("alice", "Alice Adams", "alice@example.com", UserAccessor.GROUP_CONFLUENCE_USERS);
        users.createUser("bob", "Bob Brown", "bob@example.com", UserAccessor.GROUP_CONFLUENCE_USERS);
    }

    public static Host get() { return current; }

    /**
     * The Hibernate session factory, whose session is bound to the console's thread as the host's
     * open-session-in-view filter binds it to a request's; the host keeps its state in memory, so
     * a flush has nothing to write.
     */
    private static SessionFactory sessionInView() {
        // Every is-method of this session answers true and getFlushMode answers AUTO; all other
        // calls, queries and flush included, return null and do nothing, where a Hibernate session
        // would go to the database, and one with a primitive result throws NullPointerException.
        net.sf.hibernate.Session session = (net.sf.hibernate.Session) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{net.sf.hibernate.Session.class}, (proxy, method, args) ->
                        method.getName().startsWith("is") ? Boolean.TRUE : method.getName().equals("getFlushMode") ? FlushMode.AUTO : null);
        // Unlike a Hibernate factory, openSession hands back that same session each time and every
        // other call returns null; equals and hashCode go by identity so the factory can serve as
        // the key it is bound under in the thread's resource map.
        SessionFactory factory = (SessionFactory) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{SessionFactory.class}, (proxy, method, args) -> method.getName().equals("openSession") ? session
                        : method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null);
        TransactionSynchronizationManager.getResourceMap().keySet().stream().filter(k -> k instanceof SessionFactory)
                .toList().forEach(TransactionSynchronizationManager::unbindResource);
        TransactionSynchronizationManager.bindResource(factory, new SessionHolder(session));
        return factory;
    }

    /** Parses XML without fetching its DTD: the host reaches no outside server. */
    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(in);
    }

    public Class<?> loadClass(Element module) throws ClassNotFoundException {
        return Class.forName(module.getAttribute("class"), true, Host.class.getClassLoader());
    }

    /**
     * Loads the plug-in descriptor on the class path, if there is one: first its components (the
     * descriptor's and the classes marked as components), then its other modules; then the
     * plug-in is enabled.
     */
    public void loadPlugin() throws Exception {
        URL url = Host.class.getClassLoader().getResource("atlassian-plugin.xml");
        if (url == null) return;
        Document doc;
        try (InputStream in = url.openStream()) {
            doc = parse(in);
        }
        pluginKey = doc.getDocumentElement().getAttribute("key");
        plugin = new Plugin(pluginKey);
        List<Element> elements = new ArrayList<>();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) elements.add((Element) n);
        }
        Map<String, Class<?>> components = Components.scan(Components.classNames(url, "atlassian-plugin.xml"));
        for (Element module : elements) {
            if (module.getTagName().equals("component")) components.put(module.getAttribute("key"), loadClass(module));
            if (module.getTagName().equals("plugin-info")) {
                NodeList version = module.getElementsByTagName("version");
                if (version.getLength() > 0) pluginVersion = version.item(0).getTextContent().trim();
                NodeList params = module.getElementsByTagName("param");
                for (int i = 0; i < params.getLength(); i++) {
                    Element param = (Element) params.item(i);
                    plugin.getPluginInformation().addParameter(param.getAttribute("name"), param.getTextContent().trim());
                }
            }
        }
        plugin.setName(doc.getDocumentElement().getAttribute("name"));
        plugin.getPluginInformation().setVersion(pluginVersion);
        pluginAccessor.addPlugin(plugin);
        for (Element module : elements) {
            if (module.getTagName().equals("resource") && "i18n".equals(module.getAttribute("type"))) {
                i18n.addBundle(module.getAttribute("location").replace('.', '/') + ".properties");
            }
            if (module.getTagName().equals("ao")) MODULES.get("ao").load(module, this);
        }
        modules.addAll(components.keySet());
        Components.createAll(this, components);
        for (Element module : elements) {
            if (module.getTagName().equals("component") || module.getTagName().equals("ao")) continue;
            ModuleKind kind = MODULES.get(module.getTagName());
            if (kind != null) {
                kind.load(module, this);
            } else if (!Components.ownModule(module, this)) {
                Console.warn("module kind <" + module.getTagName() + "> is not run by this host");
                continue;
            }
            if (module.hasAttribute("key")) modules.add(module.getTagName() + " " + module.getAttribute("key"));
        }
        events.publish(new PluginEnabledEvent(plugin));
        // A plug-in enabled for the first time has all its upgrade tasks still to run.
        try {
            upgrade();
        } catch (Exception e) {
            Console.warn("upgrade tasks failed", e);
        }
        index.reIndex();
    }

    /** Runs the upgrade tasks the plug-in exports as services, in the order of their build numbers. */
    public String upgrade() throws Exception {
        // Every exported task runs on each call, since no record of past upgrades is stored here;
        // SAL runs only the tasks whose build number is above the plug-in's stored data build
        // number and then stores the new one.
        List<PluginUpgradeTask> tasks = new ArrayList<>();
        for (Object bean : container.getBeans().values()) {
            if (bean instanceof PluginUpgradeTask && bean.getClass().isAnnotationPresent(ExportAsService.class)) tasks.add((PluginUpgradeTask) bean);
        }
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        StringBuilder sb = new StringBuilder();
        for (PluginUpgradeTask task : tasks) {
            Collection<?> messages = task.doUpgrade();
            sb.append("upgrade ").append(task.getBuildNumber()).append(": ").append(task.getShortDescription())
                    .append(messages == null || messages.isEmpty() ? "" : " " + messages).append('\n');
        }
        return sb.toString().trim();
    }

    public Set<String> watchers(String key) { return watches.computeIfAbsent(key, k -> new TreeSet<>()); }

    /**
     * Keeps the mail for "show mail" and, when the system property mail.smtp.host names an SMTP
     * server (with mail.smtp.port), sends it there with JavaMail first: a mail that fails isn't kept.
     */
    public void sendMail(String to, String subject, String body) throws Exception {
        sendMail(to, null, null, subject, body, "text/plain", Map.of());
    }

    public void sendMail(String to, String from, String fromName, String subject, String body, String mimeType,
                         Map<String, String> headers) throws Exception {
        String sent = to + " | " + subject + " | " + body.trim();
        String smtpHost = System.getProperty("mail.smtp.host");
        // Without mail.smtp.host the mail only goes into the list and reaches no one, unlike
        // Confluence, which sends it through its configured mail server.
        if (smtpHost == null) {
            mail.add(sent);
            return;
        }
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
        // Transport.send throws when the server refuses the mail, so the add below is skipped and
        // a failed mail is not listed.
        Transport.send(message);
        mail.add(sent);
    }
}
