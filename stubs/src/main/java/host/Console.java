// The stand-in host's console: starts the host with the plug-in on the class path, then reads
// commands, one a line, from a file or standard input, and prints what each gives back. Each part
// adds the commands its jobs need to COMMANDS, and what it shows to SHOWS.
package host;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.event.events.admin.LicenceUpdatedEvent;
import com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent;
import com.atlassian.confluence.themes.events.ColourSchemeChangedEvent;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugins.recentlyviewed.RecentlyViewedManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.SegmentAnalyticDispatcher;
import com.zaldaria.analytic.service.DefaultAnalyticService;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.mail.Mail;
import com.atlassian.confluence.mail.MailContentManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.pages.actions.ViewPageAction;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.themes.PageHelper;
import com.atlassian.confluence.user.actions.ViewUserProfileAction;
import com.atlassian.confluence.util.ContentFacade;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.themes.ThemeManager;
import com.opensymphony.module.sitemesh.parser.FastPageParser;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.UncheckedIOException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Console {
    /** A console command: its words (quotes taken off, key="a b" kept as key=a b) and its content after <<<. */
    public interface Command {
        String run(List<String> args, String content) throws Exception;
    }

    public static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    public static final Map<String, Supplier<String>> SHOWS = new LinkedHashMap<>();

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{re:(.+?)\\}\\}");
    private static String lastOutput = "";
    /** The command's line after its name, as written. */
    static String rawArgs = "";
    private static Host host;
    /** The page the last page, view or comment command worked on. */
    public static AbstractPage currentPage;

    public static void main(String[] argv) throws Exception {
        start();
        System.out.println("host started" + (host.pluginKey == null ? " (no plug-in)" : " with " + host.pluginKey + ": " + host.modules.size() + " modules"));
        BufferedReader in = new BufferedReader(argv.length > 0 ? new FileReader(argv[0], StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String content = null;
            int heredoc = line.indexOf("<<<");
            if (heredoc >= 0) {
                content = line.substring(heredoc + 3).trim();
                line = line.substring(0, heredoc);
                if (content.isEmpty()) {
                    // The content runs over the following lines, up to a line holding only "."
                    StringBuilder sb = new StringBuilder();
                    for (String l; (l = in.readLine()) != null && !l.equals("."); ) sb.append(l).append('\n');
                    content = sb.toString();
                } else {
                    content = content.replace("\\n", "\n");
                }
            }
            System.out.println("> " + substitute(line).trim() + (content == null ? "" : " <<< …"));
            String out = execute(line, content);
            if (!out.isEmpty()) System.out.println(out);
        }
    }

    /** Starts the host with the plug-in on the class path. */
    public static Host start() throws Exception {
        host = new Host();
        host.loadPlugin();
        return host;
    }

    /** Runs one command line with its content (or null) and gives back what it prints. */
    public static String execute(String line, String content) {
        line = substitute(line);
        content = substitute(content);
        List<String> args = split(line);
        rawArgs = line.trim().substring(args.get(0).length()).trim();
        Command command = COMMANDS.get(args.get(0));
        String out;
        try {
            out = command == null ? "unknown command: " + args.get(0) : command.run(args.subList(1, args.size()), content);
            out = out == null ? "" : out;
            lastOutput = out;
        } catch (Exception e) {
            out = "error: " + e;
            if (Boolean.getBoolean("host.trace")) e.printStackTrace(System.out);
        }
        return out;
    }

    /**
     * Puts in place of each {{re:PATTERN}} the first group PATTERN matches in the previous
     * command's output, as a page's script would read a value from the page it is on.
     */
    static String substitute(String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Matcher found = Pattern.compile(m.group(1)).matcher(lastOutput);
            m.appendReplacement(sb, Matcher.quoteReplacement(found.find() ? found.group(1) : ""));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The innermost cause of a failure, which says what really went wrong. */
    public static Throwable rootCause(Throwable e) {
        while (e.getCause() != null && e.getCause() != e) e = e.getCause();
        return e;
    }

    public static void warn(String message) { System.out.println("host: " + message); }

    /** A warning about a failure; with -Dhost.trace=true its stack trace too. */
    public static void warn(String message, Throwable e) {
        warn(message + ": " + rootCause(e));
        if (Boolean.getBoolean("host.trace")) e.printStackTrace(System.out);
    }

    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /** The key=value words of a command. */
    public static Map<String, String> options(List<String> args) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) options.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return options;
    }

    private static String user() { return AuthenticatedUserThreadLocal.getUsername(); }

    private static AbstractPage page(String spaceKey, String title) {
        AbstractPage page = host.pages.getPage(spaceKey, title);
        return page != null ? page : host.pages.getBlogPost(spaceKey, title);
    }

    private static AbstractPage current() {
        if (currentPage == null) throw new IllegalStateException("no current page");
        return currentPage;
    }

    /** The host's view of the page: its action, in the request of its address; gives the action. */
    private static ViewPageAction enterPageView(AbstractPage page) {
        ViewPageAction action = host.container.create(ViewPageAction.class);
        action.setPage(page);
        Web.enter(action, "GET", page.getUrlPath(), Map.of("pageId", page.getIdAsString()));
        return action;
    }

    /** What a decorator is given: the screen's action, request and helper, the body, and the plug-in's context items. */
    private static Map<String, Object> decoratorContext(Object action, GlobalHelper helper, String body) {
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        context.put("req", ServletActionContext.getRequest());
        context.put("contextPath", "");
        context.put("helper", helper);
        context.put("body", body);
        Decorators.addContextItems(host, context);
        return context;
    }

    /** The page as a visitor sees it: the decorator around the rendered content. */
    public static String view(AbstractPage page) {
        // The host's page action is what the decorator and the macros ask about.
        ViewPageAction action = enterPageView(page);
        String body = host.renderer.render(page.getBodyAsString(), new PageContext(page));
        Map<String, Object> context = decoratorContext(action, new PageHelper(action), body);
        context.put("page", page);
        context.put("space", page.getSpace());
        try {
            context.put("sitemeshPage", new FastPageParser().parse(("<html><head><title>" + page.getTitle() + "</title></head><body>"
                    + body + "</body></html>").toCharArray()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String html = VelocityUtils.getRenderedTemplate(Decorators.forSpace(page.getSpace()), context);
        if (AuthenticatedUserThreadLocal.get() != null) {
            host.container.getBean(RecentlyViewedManager.class).savePageView(AuthenticatedUserThreadLocal.get().getKey().getStringValue(), page);
        }
        if (page instanceof Page) host.events.publish(new PageViewEvent(host, (Page) page));
        host.index.reIndex(page);
        return html;
    }

    private static final Pattern DECORATOR = Pattern.compile("<meta name=\"decorator\" content=\"([^\"]+)\"");

    /**
     * An action's view as the host shows it: framed by the decorator its head names (<meta
     * name="decorator" content="NAME">) of the theme of the action's space, as a page is framed; a
     * view that names none, or a decorator there is none of, stays as it is.
     */
    static String frame(Object action, String html) throws IOException {
        Matcher m = DECORATOR.matcher(html);
        if (!m.find() || !(action instanceof ConfluenceActionSupport)) return html;
        GlobalHelper helper = action instanceof PageAware ? new PageHelper((ConfluenceActionSupport) action) : new GlobalHelper((ConfluenceActionSupport) action);
        Space space = helper.getPage() != null ? helper.getPage().getSpace() : helper.getSpace();
        String decorator = Decorators.named(space, m.group(1));
        if (decorator == null) return html;
        com.opensymphony.module.sitemesh.Page parsed = new FastPageParser().parse(html.toCharArray());
        Map<String, Object> context = decoratorContext(action, helper, parsed.getBody());
        context.put("decoratorName", m.group(1));
        context.put("page", helper.getPage());
        context.put("space", space);
        context.put("sitemeshPage", parsed);
        return VelocityUtils.getRenderedTemplate(decorator, context);
    }

    static {
        COMMANDS.put("as", (args, content) -> {
            if (args.isEmpty()) return "usage: as USER, or as - for an anonymous visitor";
            AuthenticatedUserThreadLocal.set(args.get(0).equals("-") ? null : host.users.getUser(args.get(0)));
            return "acting as " + (user() == null ? "anonymous" : user());
        });
        COMMANDS.put("space", (args, content) -> {
            Space space = host.spaces.createSpace(args.get(0), String.join(" ", args.subList(1, args.size())), user());
            // space KEY Name… <<< DESCRIPTION: the space's description, in wiki markup
            if (content != null) space.getDescription().setBodyAsString(content);
            return "space " + space.getKey() + " created";
        });
        COMMANDS.put("page", (args, content) -> {
            Space space = host.spaces.getSpace(args.get(0));
            if (space == null) return "no space " + args.get(0);
            boolean blog = args.contains("blog");
            AbstractPage page = page(space.getKey(), args.get(1));
            boolean created = page == null;
            if (!host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, created ? space : page)) return "not permitted to edit " + (created ? space : page);
            if (created) {
                page = blog ? new BlogPost() : new Page();
                page.setSpace(space);
                page.setTitle(args.get(1));
                // created=yyyy-MM-dd: posted on that day, as an imported or older post was
                if (options(args).containsKey("created")) page.setCreationDate(new java.util.Date(java.sql.Date.valueOf(options(args).get("created")).getTime()));
            }
            // The page as it was before the edit, which its update event carries.
            Page original = created || !(page instanceof Page) ? null : (Page) page.clone();
            String parent = options(args).get("parent");
            Page oldParent = page instanceof Page ? ((Page) page).getParent() : null;
            if (parent != null && page instanceof Page) ((Page) page).setParent(parent.isEmpty() ? null : host.pages.getPage(space.getKey(), parent));
            page.setBodyAsString(content == null ? "" : content);
            host.pages.saveContentEntity(page, user());
            if (page instanceof Page && space.getHomePage() == null) space.setHomePage((Page) page);
            currentPage = page;
            if (page instanceof Page) {
                host.events.publish(created ? new PageCreateEvent(host, (Page) page) : new PageUpdateEvent(host, (Page) page, original));
                Page newParent = ((Page) page).getParent();
                if (!created && oldParent != newParent) host.events.publish(new PageMoveEvent(host, (Page) page, oldParent, newParent));
            }
            host.index.reIndex(page);
            return (created ? "created " : "updated ") + page;
        });
        COMMANDS.put("comment", (args, content) -> {
            // Unlike Confluence, which refuses a comment from a user without comment permission in
            // the page's space, this command checks no permission and adds the comment for any
            // acting user, even an anonymous one.
            Comment comment = new Comment();
            comment.setBodyAsString(content);
            current().addComment(comment);
            host.pages.saveContentEntity(comment, user());
            host.events.publish(new CommentCreateEvent(host, comment));
            host.index.reIndex(current());
            return "commented on " + current().getTitle();
        });
        COMMANDS.put("attach", (args, content) -> {
            // Unlike Confluence, which needs permission to add attachments in the page's space,
            // this command checks no permission before attaching the file to the current page.
            Attachment attachment = new Attachment();
            attachment.setTitle(args.get(0));
            attachment.setData((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            attachment.setContainer(current());
            current().getAttachments().add(attachment);
            host.pages.saveContentEntity(attachment, user());
            host.events.publish(new AttachmentCreateEvent(host, attachment));
            host.index.reIndex(current());
            return "attached " + args.get(0) + " to " + current().getTitle();
        });
        COMMANDS.put("mail", (args, content) -> {
            // mail KEY "Subject" [from=…] [to=…] [inreplyto=MESSAGE-ID] [attach=NAME:DATA] <<< body: a mail in the space's archive
            Space space = host.spaces.getSpace(args.get(0));
            if (space == null) return "no space " + args.get(0);
            Map<String, String> o = options(args);
            Mail mail = new Mail(args.get(1), o.getOrDefault("from", user() + "@example.com"), o.getOrDefault("to", space.getKey().toLowerCase() + "@example.com"),
                    new java.util.Date(), content == null ? "" : content, "<mail-" + host.pages.getAll().size() + "@localhost>", o.get("inreplyto"));
            host.container.getBean(MailContentManager.class).addMail(space, mail);
            String attach = o.get("attach");
            if (attach != null) {
                Attachment attachment = new Attachment();
                attachment.setTitle(attach.replaceFirst(":.*", ""));
                attachment.setData(attach.replaceFirst("^[^:]*:?", "").getBytes(StandardCharsets.UTF_8));
                attachment.setContainer(mail);
                mail.getAttachments().add(attachment);
                host.pages.saveContentEntity(attachment, user());
            }
            return "mail " + mail.getId() + " \"" + mail.getSubject() + "\" archived in " + space.getKey();
        });
        COMMANDS.put("label", (args, content) -> {
            // my:NAME is the acting user's own label (my:favourite makes the page a favourite)
            current().getLabels().add(args.get(0).startsWith("my:") ? new Label(args.get(0).substring(3), com.atlassian.confluence.labels.Namespace.PERSONAL, user()) : new Label(args.get(0)));
            host.index.reIndex(current());
            return "labelled " + current().getTitle() + " " + args.get(0);
        });
        COMMANDS.put("template", (args, content) -> {
            // template [KEY] "Name" <<< content: a page template of the space, or a global one
            Space space = args.size() > 1 ? host.spaces.getSpace(args.get(0)) : null;
            PageTemplate template = new PageTemplate(args.get(args.size() - 1), content == null ? "" : content, space);
            host.container.getBean(PageTemplateManager.class).savePageTemplate(template);
            return "template " + template + (space == null ? " (global)" : " in " + space.getKey());
        });
        COMMANDS.put("watch", (args, content) -> {
            String key = args.contains("space") ? "space:" + current().getSpaceKey() : "page:" + current().getId();
            host.watchers(key).add(user());
            return user() + " watches " + key;
        });
        COMMANDS.put("view", (args, content) -> {
            AbstractPage page = args.size() >= 2 ? page(args.get(0), args.get(1)) : current();
            if (page == null) return "no page " + String.join(" ", args);
            currentPage = page;
            String filtered = Web.filterView(host, page);
            if (filtered != null) return filtered;
            if (!host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) return "not permitted to view " + page;
            return view(page);
        });
        COMMANDS.put("theme", (args, content) -> {
            // theme [KEY] THEME-KEY|none: the space's own theme, or the site's, as the host's theme screens set them
            ThemeManager themes = host.container.getBean(ThemeManager.class);
            String theme = args.get(args.size() - 1).equals("none") ? null : args.get(args.size() - 1);
            if (args.size() > 1) {
                if (host.spaces.getSpace(args.get(0)) == null) return "no space " + args.get(0);
                themes.setSpaceTheme(args.get(0), theme);
                return "space " + args.get(0) + " theme: " + (theme == null ? "the site's" : theme);
            }
            themes.setGlobalTheme(theme);
            return "site theme: " + (theme == null ? "the host's default" : theme);
        });
        COMMANDS.put("welcome", (args, content) -> {
            // welcome <<< MESSAGE: the site's welcome message, as the administrators' screen sets it
            if (!host.permissions.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) return "not permitted (administrators only)";
            host.container.getBean(ContentFacade.class).setWelcomeMessage(content == null || content.isBlank() ? null : content);
            return "welcome message " + (content == null || content.isBlank() ? "removed" : "set");
        });
        COMMANDS.put("profile", (args, content) -> {
            // profile USER: the user's profile as a visitor sees it, framed by the site theme's profile decorator
            ViewUserProfileAction action = host.container.create(ViewUserProfileAction.class);
            action.setUsername(args.get(0));
            if (action.getUser() == null) return "no user " + args.get(0);
            Web.enter(action, "GET", "/users/viewuserprofile.action", Map.of("username", args.get(0)));
            Map<String, Object> context = decoratorContext(action, new GlobalHelper(action),
                    "<div class=\"profile\">" + HtmlUtil.htmlEncode(action.getUser().getFullName()) + " (" + args.get(0) + ")</div>");
            context.put("decoratorName", "profile");
            context.put("profileUser", action.getUser());
            return VelocityUtils.getRenderedTemplate(Decorators.forProfile(), context);
        });
        COMMANDS.put("render", (args, content) -> {
            // Macros render within a request, as in a page view: the current page's view, if there is one.
            if (currentPage != null) enterPageView(currentPage);
            return host.renderer.render(content != null ? content : rawArgs, new PageContext(currentPage));
        });
        COMMANDS.put("action", (args, content) -> Actions.run(host, args));
        COMMANDS.put("dwr", (args, content) -> Servlets.dwr(host, args, content));
        COMMANDS.put("rest", (args, content) -> Rest.call(host, args.get(0), args.get(1),
                content != null ? content : rawArgs.replaceFirst("^\\S+\\s+\\S+\\s*", "")));
        COMMANDS.put("servlet", (args, content) -> {
            // servlet METHOD PATH [k=v …] [> FILE]: with > FILE, the response's body is saved there.
            int save = args.indexOf(">");
            String out = Web.request(host, args.get(0), args.get(1), options(args.subList(2, save < 0 ? args.size() : save)), content);
            if (save > 0) java.nio.file.Files.write(java.nio.file.Paths.get(args.get(save + 1)), Web.lastBody);
            return out + (save > 0 ? "\nsaved to " + args.get(save + 1) : "");
        });
        COMMANDS.put("colour", (args, content) -> {
            // colour [KEY] colour.NAME=#rrggbb …: the site's colour scheme, or the space's own, saved as the host's screens save it
            ColourSchemeManager schemes = host.container.getBean(ColourSchemeManager.class);
            String key = args.isEmpty() || args.get(0).contains("=") ? null : args.get(0);
            ColourScheme scheme = key == null ? schemes.getGlobalColourScheme() : schemes.getSpaceColourScheme(key);
            if (scheme == null) scheme = new ColourScheme();
            options(args).forEach(scheme::set);
            if (key == null) schemes.saveGlobalColourScheme(scheme);
            else schemes.saveSpaceColourScheme(key, scheme);
            return (key == null ? "site" : "space " + key) + " colours: " + options(args);
        });
        COMMANDS.put("message", (args, content) -> {
            // message PLUGIN-KEY MESSAGE-ID [k=v …]: what another plug-in sends through its copy of the
            // plug-in message manager (the payload a HashMap, true and false as Booleans); its answer.
            HashMap<String, Object> payload = new HashMap<>();
            options(args.subList(2, args.size())).forEach((k, v) -> payload.put(k, v.matches("true|false") ? (Object) Boolean.valueOf(v) : v));
            Class<?> manager = Class.forName("com.zaldaria.confluence.pluginmessages.PluginMessageManager");
            Object instance = manager.getMethod("getInstance").invoke(null);
            return String.valueOf(manager.getMethod("sendMessage", String.class, String.class, Object.class).invoke(instance, args.get(0), args.get(1), payload));
        });
        COMMANDS.put("event", (args, content) -> {
            switch (args.get(0)) {
                case "plugin-enabled":
                    host.events.publish(new PluginEnabledEvent(host.plugin));
                    break;
                case "read-only":
                case "read-write":
                    AccessMode mode = args.get(0).equals("read-only") ? AccessMode.READ_ONLY : AccessMode.READ_WRITE;
                    host.container.getBean(AccessModeService.class).updateAccessMode(mode);
                    host.events.publish(new ClusterAccessModeEvent(host, mode));
                    break;
                case "licence-updated":
                    host.events.publish(new LicenceUpdatedEvent(host));
                    break;
                case "colour-scheme-changed":
                    host.events.publish(new ColourSchemeChangedEvent(host));
                    break;
                default:
                    return "events: plugin-enabled, read-only, read-write, licence-updated, colour-scheme-changed";
            }
            return "published " + args.get(0);
        });
        COMMANDS.put("job", (args, content) -> {
            String bean = host.jobs.get(args.get(0));
            if (bean == null) return "no job " + args.get(0) + "; there is: " + host.jobs.keySet();
            JobRunnerResponse response = ((JobRunner) host.container.getBean(bean)).runJob(new JobRunnerRequest() { });
            return "job " + args.get(0) + ": " + response;
        });
        COMMANDS.put("upgrade", (args, content) -> host.upgrade());
        COMMANDS.put("show", (args, content) -> {
            Supplier<String> show = SHOWS.get(args.get(0));
            return show == null ? "nothing to show as " + args.get(0) + "; there is: " + SHOWS.keySet() : show.get();
        });
        SHOWS.put("pages", () -> {
            StringBuilder sb = new StringBuilder();
            for (Space space : host.spaces.getAllSpaces()) {
                sb.append("space ").append(space.getKey()).append(" \"").append(space.getName()).append("\"\n");
                for (ContentEntityObject ceo : host.pages.getAll()) {
                    if (!(ceo instanceof AbstractPage) || ((AbstractPage) ceo).getSpace() != space) continue;
                    AbstractPage p = (AbstractPage) ceo;
                    sb.append("  ").append(p).append(" by ").append(p.getCreatorName());
                    if (p instanceof Page && ((Page) p).getParent() != null) sb.append(", parent ").append(((Page) p).getParent().getTitle());
                    if (!p.getComments().isEmpty()) sb.append(", ").append(p.getComments().size()).append(" comments");
                    if (!p.getAttachments().isEmpty()) sb.append(", attachments ").append(p.getAttachments().stream().map(Attachment::getFileName).toList());
                    if (!p.getLabels().isEmpty()) sb.append(", labels ").append(p.getLabels());
                    sb.append('\n');
                }
            }
            return sb.toString().trim();
        });
        SHOWS.put("bandana", () -> {
            StringBuilder sb = new StringBuilder();
            host.bandana.getAll().forEach((context, values) -> values.forEach((k, v) ->
                    sb.append(context).append(" ").append(k).append(" = ").append(v).append('\n')));
            return sb.toString().trim();
        });
        SHOWS.put("mail", () -> String.join("\n", host.mail));
        SHOWS.put("index", () -> host.index.dump());
        SHOWS.put("props", () -> {
            StringBuilder sb = new StringBuilder();
            host.container.getBean(ContentPropertyManager.class).getProperties().forEach((id, props) ->
                    sb.append(host.pages.getById(id) == null ? String.valueOf(id) : host.pages.getById(id).toString()).append(' ').append(props).append('\n'));
            host.pluginSettings.getGlobal().forEach((k, v) -> sb.append("setting ").append(k).append(" = ").append(v).append('\n'));
            return sb.toString().trim();
        });
        SHOWS.put("analytics", () -> {
            StringBuilder sb = new StringBuilder();
            for (Object bean : host.container.getBeans().values()) {
                if (!(bean instanceof DefaultAnalyticService)) continue;
                sb.append("analytics ").append(((DefaultAnalyticService) bean).isZaldariaAnalyticsEnabled() ? "enabled" : "disabled").append('\n');
                for (AnalyticDispatcher dispatcher : ((DefaultAnalyticService) bean).getDispatchers()) {
                    if (dispatcher instanceof SegmentAnalyticDispatcher) {
                        ((SegmentAnalyticDispatcher) dispatcher).getSent().forEach(a -> sb.append(a).append('\n'));
                    }
                }
            }
            return sb.toString().trim();
        });
    }
}
