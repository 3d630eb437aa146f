// The stand-in host's web requests: the servlet filters of a descriptor, and a request passed
// through those whose url-pattern matches it (by location, then weight) to the part's servlet
// under /plugins/servlet, or, when none serves it, on to the host's own page or action, which the
// console doesn't render, except a page's removal, which the host does. The console's view of a
// page is first passed through the filters as the page's view request. Request and response live
// in memory; the session is the acting user's.
// Filters and servlets are created and started on their first request, when the host holds the
// beans their constructors take.
package host;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Web {
    /** Where a filter stands in the host's chain, first to last. */
    private static final List<String> LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");
    private static final String SERVLET_PATH = "/plugins/servlet";
    /** Where the host serves the web resources' files. */
    private static final String DOWNLOAD_PATH = "/download/resources/";

    /** The servlet-filter modules, in the order of the descriptor. */
    public static final List<FilterModule> FILTERS = new ArrayList<>();
    /** Servlet module to its servlet, created and started on its first request. */
    private static final Map<Element, Servlet> SERVLET_INSTANCES = new LinkedHashMap<>();
    /** User name ("" for anonymous) to the attributes of that user's session. */
    private static final Map<String, Map<String, Object>> SESSIONS = new LinkedHashMap<>();
    private static final Map<String, Object> CONTEXT_ATTRIBUTES = new LinkedHashMap<>();

    /** A servlet-filter module and, after its first request, its started filter. */
    public static class FilterModule {
        final Element element;
        final String key;
        final int location;
        final int weight;
        final List<String> patterns;
        final boolean onRequest;
        Filter filter;

        FilterModule(Element element) {
            this.element = element;
            this.key = element.getAttribute("key");
            String place = element.hasAttribute("location") ? element.getAttribute("location") : "before-dispatch";
            this.location = LOCATIONS.contains(place) ? LOCATIONS.indexOf(place) : LOCATIONS.size() - 1;
            this.weight = element.hasAttribute("weight") ? Integer.parseInt(element.getAttribute("weight").trim()) : 100;
            this.patterns = texts(element, "url-pattern");
            List<String> dispatchers = texts(element, "dispatcher");
            this.onRequest = dispatchers.isEmpty() || dispatchers.contains("REQUEST");
        }
    }

    /** <servlet-filter key class location weight><url-pattern>…</url-pattern><init-param>…</init-param></servlet-filter>; a host started again replaces it. */
    static void loadFilter(Element element, Host host) {
        FILTERS.removeIf(m -> m.key.equals(element.getAttribute("key")));
        FILTERS.add(new FilterModule(element));
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> texts = new ArrayList<>();
        NodeList list = parent.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) texts.add(list.item(i).getTextContent().trim());
        return texts;
    }

    private static Map<String, String> initParams(Element module) {
        Map<String, String> params = new LinkedHashMap<>();
        NodeList list = module.getElementsByTagName("init-param");
        for (int i = 0; i < list.getLength(); i++) {
            Element param = (Element) list.item(i);
            params.put(Servlets.text(param, "param-name"), Servlets.text(param, "param-value"));
        }
        return params;
    }

    /**
     * Whether a url-pattern matches the path: exact, "/dir/*" (the directory itself too), "*.ext",
     * and * or ? anywhere as wildcards.
     */
    static boolean matches(String pattern, String path) {
        if (pattern.endsWith("/*") && path.equals(pattern.substring(0, pattern.length() - 2))) return true;
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return path.matches(regex.toString());
    }

    /** The body of the last response, as bytes. */
    public static byte[] lastBody = new byte[0];

    /** servlet METHOD PATH [k=v …] [BODY] */
    public static String request(Host host, String method, String path, Map<String, String> params, String body) throws Exception {
        String query = null;
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        if (!path.startsWith("/")) path = "/" + path;
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                parameters.computeIfAbsent(name, k -> new ArrayList<>())
                        .add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (params != null) params.forEach((k, v) -> parameters.computeIfAbsent(k, x -> new ArrayList<>()).add(v));

        // The servlet that serves the path, if any: an exact url-pattern first, then the longest.
        boolean underServlets = path.startsWith(SERVLET_PATH + "/");
        Element servletModule = null;
        String servletPattern = null;
        if (underServlets) {
            String within = path.substring(SERVLET_PATH.length());
            for (Element module : Servlets.SERVLETS.values()) {
                for (String pattern : texts(module, "url-pattern")) {
                    if (!matches(pattern, within)) continue;
                    if (servletPattern == null || better(pattern, servletPattern, within)) {
                        servletModule = module;
                        servletPattern = pattern;
                    }
                }
            }
        }
        // A plug-in servlet sees /plugins/servlet as its servlet path, and with a "/dir/*" pattern
        // /plugins/servlet/dir, as a servlet container splits it; the host's own pages are served
        // at /*, so their whole path is the path info.
        String servletPath = servletPattern != null && servletPattern.endsWith("/*") ? SERVLET_PATH + servletPattern.substring(0, servletPattern.length() - 2) : SERVLET_PATH;
        Request request = servletModule != null ? new Request(method, path, servletPath, path.substring(servletPath.length()), query, parameters, body)
                : new Request(method, path, "", path, query, parameters, body);
        Response response = new Response();
        HttpServletRequest req = request.proxy();
        HttpServletResponse resp = response.proxy();

        List<FilterModule> chain = new ArrayList<>();
        for (FilterModule module : FILTERS) {
            if (module.onRequest && module.patterns.stream().anyMatch(p -> matches(p, request.path))) chain.add(module);
        }
        chain.sort(Comparator.comparingInt((FilterModule m) -> m.location).thenComparingInt(m -> m.weight));
        for (FilterModule module : chain) filter(host, module);

        Element servletToRun = servletModule;
        boolean[] reachedHost = {false};
        FilterChain last = (rq, rs) -> {
            if (servletToRun != null) servlet(host, servletToRun).service(rq, rs);
            else if (request.path.startsWith(DOWNLOAD_PATH)) WebItems.serve(host, request.path.substring(DOWNLOAD_PATH.length()), (HttpServletResponse) rs);
            else if (underServlets) ((HttpServletResponse) rs).sendError(404, "no servlet of the plug-in serves " + request.path);
            else reachedHost[0] = true;
        };
        FilterChain next = last;
        for (int i = chain.size() - 1; i >= 0; i--) {
            Filter filter = chain.get(i).filter;
            FilterChain rest = next;
            next = (rq, rs) -> filter.doFilter(rq, rs, rest);
        }
        next.doFilter(req, resp);

        StringBuilder out = new StringBuilder();
        if (reachedHost[0]) out.append("passed to the host: ").append(method).append(' ').append(path).append('\n');
        else out.append("status: ").append(response.status).append('\n');
        if (reachedHost[0] && path.equals("/pages/removepage.action")) out.append(removePage(host, request.getParameter("pageId"))).append('\n');
        response.headers().forEach((name, values) -> values.forEach(v -> out.append(name).append(": ").append(v).append('\n')));
        response.writer.flush();
        lastBody = response.text.getBuffer().length() > 0 ? response.body().getBytes(StandardCharsets.UTF_8) : response.bytes.toByteArray();
        String type = String.valueOf(response.contentType);
        // A file the browser would save (a zip, an image) is shown by its size; `> FILE` keeps it.
        String text = type.startsWith("application/zip") || type.startsWith("image/") || type.startsWith("application/octet-stream")
                ? "(" + lastBody.length + " bytes)" : response.body();
        if (!text.isEmpty()) out.append('\n').append(text);
        return out.toString().trim();
    }

    /** The host's removal of a page: its children go to its parent, and the index is rebuilt. */
    private static String removePage(Host host, String pageId) {
        AbstractPage page = pageId == null || !pageId.matches("\\d+") ? null : host.pages.getAbstractPage(Long.parseLong(pageId));
        if (page == null) return "no page " + pageId;
        if (!host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.REMOVE, page)) return "not permitted to remove " + page;
        if (page instanceof Page) {
            Page parent = ((Page) page).getParent();
            for (Page child : new ArrayList<>(((Page) page).getChildren())) child.setParent(parent);
        }
        if (page.getSpace() != null && page.getSpace().getHomePage() == page) page.getSpace().setHomePage(null);
        host.pages.removeContentEntity(page);
        host.index.reIndex();
        if (Console.currentPage == page) Console.currentPage = null;
        return "removed " + page;
    }

    /**
     * The page's view request passed through the filters: null when it reaches the host, which
     * then shows the page; else what the filters answered and, when they redirect to an action of
     * the plug-in, that action's result.
     */
    public static String filterView(Host host, AbstractPage page) throws Exception {
        String out = request(host, "GET", "/pages/viewpage.action?pageId=" + page.getId(), null, null);
        if (out.startsWith("passed to the host")) return null;
        Matcher location = Pattern.compile("(?m)^Location: (\\S+)").matcher(out);
        if (!location.find()) return out;
        String target = location.group(1);
        int q = target.indexOf('?');
        String actionPath = q < 0 ? target : target.substring(0, q);
        if (!Actions.ACTIONS.containsKey(actionPath.replaceFirst("\\.action$", ""))) return "redirected to " + target;
        List<String> args = new ArrayList<>(List.of(actionPath));
        if (q >= 0) args.addAll(List.of(target.substring(q + 1).split("&")));
        return "redirected to " + target + "\n" + Actions.run(host, args);
    }

    /**
     * Makes the xwork context the host runs its own page or action in: a request of the path with
     * the parameters, its response, the acting user's session, and the action; gives the request.
     */
    public static HttpServletRequest enter(Object action, String method, String path, Map<String, String> params) {
        return enter(action, method, path, params, Map.of(), Map.of());
    }

    /**
     * As enter, with the request's headers (names in lower case) and files (field name to
     * "PATH[;type=CONTENT-TYPE]") sent as a multipart form, which webwork's multipart wrapper (the
     * jakarta parser) reads, as it does a browser's upload.
     */
    public static HttpServletRequest enter(Object action, String method, String path, Map<String, String> params,
                                           Map<String, String> files, Map<String, String> headers) {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        if (params != null) params.forEach((k, v) -> parameters.put(k, new ArrayList<>(List.of(v))));
        Request request = new Request(method, path, "", path, null, parameters, null);
        request.headers.putAll(headers);
        HttpServletRequest req = request.proxy();
        if (!files.isEmpty()) {
            Request multipart = new Request(method, path, "", path, null, new LinkedHashMap<>(), multipartBody(params, files));
            multipart.encoding = "ISO-8859-1";
            multipart.contentType = "multipart/form-data; boundary=" + BOUNDARY;
            multipart.headers.putAll(headers);
            try {
                req = new MultiPartRequestWrapper(multipart.proxy(), System.getProperty("java.io.tmpdir"), Integer.MAX_VALUE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // The address asked for, as the host's login filter keeps it for a login that returns there.
        req.setAttribute("atlassian.core.seraph.original.url", path);
        String user = AuthenticatedUserThreadLocal.getUsername();
        ActionContext context = new ActionContext(new HashMap<>());
        context.setParameters(new LinkedHashMap<>(req.getParameterMap()));
        context.setSession(SESSIONS.computeIfAbsent(user == null ? "" : user, k -> new LinkedHashMap<>()));
        context.setActionInvocation((ActionInvocation) Proxy.newProxyInstance(Web.class.getClassLoader(), new Class<?>[] {ActionInvocation.class},
                (proxy, method1, args) -> method1.getName().equals("getAction") ? action : null));
        ActionContext.setContext(context);
        ServletActionContext.setRequest(req);
        actionResponse = new Response();
        ServletActionContext.setResponse(actionResponse.proxy());
        return req;
    }

    /** The response of the action the host runs. */
    private static Response actionResponse;

    /** The headers the running action set on its response, as "Name: value, …". */
    static String actionResponseHeaders() {
        StringBuilder sb = new StringBuilder();
        if (actionResponse != null) actionResponse.headers().forEach((name, values) -> values.forEach(v -> sb.append(sb.length() == 0 ? "" : ", ").append(name).append(": ").append(v)));
        return sb.toString();
    }

    private static final String BOUNDARY = "----host-form-boundary";

    /** The form's fields and files as a multipart body, its bytes one char each (ISO-8859-1). */
    private static String multipartBody(Map<String, String> params, Map<String, String> files) {
        StringBuilder body = new StringBuilder();
        if (params != null) params.forEach((k, v) -> body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
                .append(k).append("\"\r\n\r\n").append(new String(v.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)).append("\r\n"));
        for (Map.Entry<String, String> file : files.entrySet()) {
            String[] spec = file.getValue().split(";type=", 2);
            java.nio.file.Path source = java.nio.file.Paths.get(spec[0]);
            String type = spec.length > 1 ? spec[1] : java.net.URLConnection.guessContentTypeFromName(source.getFileName().toString());
            try {
                body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(file.getKey())
                        .append("\"; filename=\"").append(source.getFileName()).append("\"\r\nContent-Type: ")
                        .append(type == null ? "application/octet-stream" : type).append("\r\n\r\n")
                        .append(new String(java.nio.file.Files.readAllBytes(source), StandardCharsets.ISO_8859_1)).append("\r\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return body.append("--").append(BOUNDARY).append("--\r\n").toString();
    }

    /** Whether pattern a serves the path before pattern b: an exact match first, then the longer prefix. */
    private static boolean better(String a, String b, String path) {
        if (a.equals(path) != b.equals(path)) return a.equals(path);
        return a.replace("*", "").length() > b.replace("*", "").length();
    }

    private static void filter(Host host, FilterModule module) throws Exception {
        if (module.filter != null) return;
        Filter filter;
        try {
            filter = (Filter) host.container.create(host.loadClass(module.element));
            filter.init(new Config(module.key, initParams(module.element)));
        } catch (RuntimeException e) {
            throw new IllegalStateException("servlet filter " + module.key + " can't be started: " + e.getMessage(), e);
        }
        module.filter = filter;
    }

    private static Servlet servlet(Host host, Element module) throws ServletException {
        String key = module.getAttribute("key");
        Servlet servlet = SERVLET_INSTANCES.get(module);
        if (servlet != null) return servlet;
        try {
            servlet = (Servlet) host.container.create(host.loadClass(module));
            servlet.init(new Config(key, initParams(module)));
        } catch (RuntimeException | ClassNotFoundException e) {
            throw new IllegalStateException("servlet " + key + " can't be started: " + e.getMessage(), e);
        }
        SERVLET_INSTANCES.put(module, servlet);
        return servlet;
    }

    /** A filter's or servlet's module key and init-params. */
    private static class Config implements FilterConfig, ServletConfig {
        private final String name;
        private final Map<String, String> params;

        Config(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        public String getFilterName() { return name; }

        public String getServletName() { return name; }

        public ServletContext getServletContext() { return context(); }

        public String getInitParameter(String name) { return params.get(name); }

        public Enumeration<String> getInitParameterNames() { return Collections.enumeration(params.keySet()); }
    }

    /** Answers a call on a proxied servlet object with the method of the same name on the handler. */
    private abstract static class Handler implements InvocationHandler {
        final String what;

        Handler(String what) { this.what = what; }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("equals")) return proxy == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("toString")) return what;
            Method own;
            try {
                own = getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                // Any servlet API method that the handler subclass doesn't declare throws
                // UnsupportedOperationException here, where a container's request, response,
                // session or context would answer it.
                throw new UnsupportedOperationException("the host's " + what + " has no " + method.getName());
            }
            own.setAccessible(true);
            try {
                return own.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        <T> T proxy(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(Web.class.getClassLoader(), new Class<?>[] {type}, this));
        }
    }

    private static ServletContext context() {
        return new Handler("servlet context") {
            String getContextPath() { return ""; }

            Object getAttribute(String name) { return CONTEXT_ATTRIBUTES.get(name); }

            void setAttribute(String name, Object value) { CONTEXT_ATTRIBUTES.put(name, value); }

            void removeAttribute(String name) { CONTEXT_ATTRIBUTES.remove(name); }

            String getInitParameter(String name) { return null; }

            // Always null in this stub, even for common extensions such as .css or .png, where a
            // container gives the type its MIME mappings hold and null only for an unknown one.
            String getMimeType(String file) { return null; }

            String getServerInfo() { return "stand-in host"; }

            /** The files of the plug-in, on its class path. */
            java.io.InputStream getResourceAsStream(String path) { return Web.class.getClassLoader().getResourceAsStream(path.replaceFirst("^/", "")); }

            void log(String message) { Console.warn(message); }

            void log(String message, Throwable t) { Console.warn(message + ": " + t); }
        }.proxy(ServletContext.class);
    }

    /** The request: its path, parameters and body as the console gave them. */
    private static class Request extends Handler {
        final String method;
        final String path;
        final String servletPath;
        final String pathInfo;
        final String query;
        final Map<String, List<String>> parameters;
        final String body;
        final Map<String, Object> attributes = new LinkedHashMap<>();
        /** Headers other than the content type, by their names in lower case. */
        final Map<String, String> headers = new LinkedHashMap<>();
        String encoding = "UTF-8";
        /** The body's content type when it is given (a multipart form), else worked out from the body. */
        String contentType;

        Request(String method, String path, String servletPath, String pathInfo, String query,
                Map<String, List<String>> parameters, String body) {
            super("request " + method + " " + path);
            this.method = method.toUpperCase(Locale.ROOT);
            this.path = path;
            this.servletPath = servletPath;
            this.pathInfo = pathInfo;
            this.query = query;
            this.parameters = parameters;
            this.body = body == null ? "" : body;
        }

        HttpServletRequest proxy() { return proxy(HttpServletRequest.class); }

        String getMethod() { return method; }

        String getRequestURI() { return path; }

        StringBuffer getRequestURL() { return new StringBuffer("http://localhost:8080").append(path); }

        String getContextPath() { return ""; }

        String getServletPath() { return servletPath; }

        String getPathInfo() { return pathInfo; }

        String getQueryString() { return query; }

        String getProtocol() { return "HTTP/1.1"; }

        String getScheme() { return "http"; }

        String getServerName() { return "localhost"; }

        int getServerPort() { return 8080; }

        boolean isSecure() { return false; }

        String getRemoteAddr() { return "127.0.0.1"; }

        String getRemoteUser() { return AuthenticatedUserThreadLocal.getUsername(); }

        /**
         * Always the JVM's default locale; an accept-language header in the headers map is
         * ignored, where the servlet API picks the locale from that header and falls back to the
         * server's default only when it is absent.
         */
        Locale getLocale() { return Locale.getDefault(); }

        DispatcherType getDispatcherType() { return DispatcherType.REQUEST; }

        ServletContext getServletContext() { return context(); }

        String getParameter(String name) {
            List<String> values = parameters.get(name);
            return values == null ? null : values.get(0);
        }

        String[] getParameterValues(String name) {
            List<String> values = parameters.get(name);
            return values == null ? null : values.toArray(new String[0]);
        }

        Map<String, String[]> getParameterMap() {
            Map<String, String[]> map = new LinkedHashMap<>();
            parameters.forEach((k, v) -> map.put(k, v.toArray(new String[0])));
            return map;
        }

        Enumeration<String> getParameterNames() { return Collections.enumeration(parameters.keySet()); }

        String getHeader(String name) {
            if (name.equalsIgnoreCase("Content-Type")) return getContentType();
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        Enumeration<String> getHeaders(String name) {
            String value = getHeader(name);
            return Collections.enumeration(value == null ? List.of() : List.of(value));
        }

        Enumeration<String> getHeaderNames() {
            List<String> names = new ArrayList<>(headers.keySet());
            if (!body.isEmpty()) names.add("Content-Type");
            return Collections.enumeration(names);
        }

        /**
         * Both date and int headers give -1 even when the header is present in the headers map,
         * where the servlet API parses its value and gives -1 only for a header that is missing.
         */
        long getDateHeader(String name) { return -1; }

        int getIntHeader(String name) { return -1; }

        Cookie[] getCookies() { return null; }

        String getContentType() { return contentType != null ? contentType : body.isEmpty() ? null : body.trim().startsWith("{") || body.trim().startsWith("[") ? "application/json" : "text/plain"; }

        int getContentLength() { return body.getBytes(charset()).length; }

        long getContentLengthLong() { return getContentLength(); }

        String getCharacterEncoding() { return encoding; }

        void setCharacterEncoding(String encoding) { this.encoding = encoding; }

        private Charset charset() { return Charset.forName(encoding); }

        /**
         * Reader and input stream can both be taken, and each starts the body over again, where
         * the servlet API throws IllegalStateException once the other one has been used.
         */
        BufferedReader getReader() { return new BufferedReader(new StringReader(body)); }

        ServletInputStream getInputStream() {
            ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(charset()));
            return new ServletInputStream() {
                public int read() { return in.read(); }

                public boolean isFinished() { return in.available() == 0; }

                public boolean isReady() { return true; }

                public void setReadListener(ReadListener listener) { }
            };
        }

        Object getAttribute(String name) { return attributes.get(name); }

        void setAttribute(String name, Object value) { attributes.put(name, value); }

        void removeAttribute(String name) { attributes.remove(name); }

        Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }

        HttpSession getSession() { return getSession(true); }

        HttpSession getSession(boolean create) {
            String user = AuthenticatedUserThreadLocal.getUsername();
            String key = user == null ? "" : user;
            if (!create && !SESSIONS.containsKey(key)) return null;
            Map<String, Object> values = SESSIONS.computeIfAbsent(key, k -> new LinkedHashMap<>());
            return new Handler("session of " + (user == null ? "anonymous" : user)) {
                String getId() { return "session-" + key; }

                Object getAttribute(String name) { return values.get(name); }

                void setAttribute(String name, Object value) { values.put(name, value); }

                void removeAttribute(String name) { values.remove(name); }

                Enumeration<String> getAttributeNames() { return Collections.enumeration(values.keySet()); }

                // Always false, even for a session that getSession has just created, where the
                // servlet API answers true until the client joins the session.
                boolean isNew() { return false; }

                // The proxy keeps reading and writing the dropped map after this, and a later
                // getSession makes a fresh one under the same user; the servlet API throws
                // IllegalStateException on an invalidated session.
                void invalidate() { SESSIONS.remove(key); }

                ServletContext getServletContext() { return context(); }
            }.proxy(HttpSession.class);
        }
    }

    /** The response: status, headers and what was written. */
    private static class Response extends Handler {
        int status = 200;
        final Map<String, List<String>> headers = new LinkedHashMap<>();
        String contentType;
        String encoding;
        Locale locale = Locale.getDefault();
        boolean committed;
        final StringWriter text = new StringWriter();
        final PrintWriter writer = new PrintWriter(text);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Response() { super("response"); }

        HttpServletResponse proxy() { return proxy(HttpServletResponse.class); }

        /** The headers, with the content type and its charset as they were set. */
        Map<String, List<String>> headers() {
            Map<String, List<String>> all = new LinkedHashMap<>(headers);
            if (contentType != null) {
                all.put("Content-Type", List.of(contentType + (encoding != null && !contentType.contains("charset") ? ";charset=" + encoding : "")));
            }
            return all;
        }

        String body() {
            writer.flush();
            return new String(bytes.toByteArray(), encoding == null ? StandardCharsets.ISO_8859_1 : Charset.forName(encoding)) + text;
        }

        void setStatus(int status) { this.status = status; }

        void setStatus(int status, String message) { this.status = status; }

        int getStatus() { return status; }

        void sendError(int status) throws IOException { sendError(status, null); }

        /**
         * Whatever was already written stays and the bare message is appended to it, where the
         * servlet API clears the buffer and sends an error page.
         */
        void sendError(int status, String message) {
            if (committed) throw new IllegalStateException("the response is already committed");
            this.status = status;
            if (message != null) writer.write(message);
            committed = true;
        }

        /**
         * The location is stored just as given, where the servlet API has the container turn a
         * relative location into an absolute URL.
         */
        void sendRedirect(String location) {
            if (committed) throw new IllegalStateException("the response is already committed");
            status = 302;
            headers.put("Location", new ArrayList<>(List.of(location)));
            committed = true;
        }

        void setHeader(String name, String value) {
            if (name.equalsIgnoreCase("Content-Type")) setContentType(value);
            else headers.put(name, new ArrayList<>(List.of(value)));
        }

        void addHeader(String name, String value) { headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }

        void setIntHeader(String name, int value) { setHeader(name, String.valueOf(value)); }

        void addIntHeader(String name, int value) { addHeader(name, String.valueOf(value)); }

        void setDateHeader(String name, long value) { setHeader(name, String.valueOf(value)); }

        void addDateHeader(String name, long value) { addHeader(name, String.valueOf(value)); }

        /**
         * Header names are compared case-sensitively here, so "content-length" and
         * "Content-Length" are different entries, unlike a container, which treats header names
         * without regard to case.
         */
        boolean containsHeader(String name) { return headers.containsKey(name); }

        String getHeader(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        Collection<String> getHeaders(String name) { return headers.getOrDefault(name, List.of()); }

        Collection<String> getHeaderNames() { return headers.keySet(); }

        void addCookie(Cookie cookie) { addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue()); }

        /**
         * A charset inside the type is not taken into the encoding field, so getCharacterEncoding
         * stays ISO-8859-1 and body() decodes stream bytes with it, where the servlet API takes
         * the charset from the content type.
         */
        void setContentType(String type) { contentType = type; }

        String getContentType() { return contentType; }

        void setCharacterEncoding(String encoding) { this.encoding = encoding; }

        String getCharacterEncoding() { return encoding == null ? "ISO-8859-1" : encoding; }

        /**
         * Ignored, so no Content-Length header ever appears in headers(), where a container sets
         * that header.
         */
        void setContentLength(int length) { }

        void setContentLengthLong(long length) { }

        void setLocale(Locale locale) { this.locale = locale; }

        Locale getLocale() { return locale; }

        /**
         * The size is ignored and getBufferSize always gives 8192; nothing is committed when
         * output grows, only by flushBuffer, sendError or sendRedirect.
         */
        void setBufferSize(int size) { }

        int getBufferSize() { return 8192; }

        PrintWriter getWriter() { return writer; }

        /**
         * Writer and output stream can both be used on one response, with body() putting the
         * stream's bytes ahead of the writer's text, where the servlet API throws
         * IllegalStateException once the other has been taken.
         */
        ServletOutputStream getOutputStream() {
            return new ServletOutputStream() {
                public void write(int b) { bytes.write(b); }

                public boolean isReady() { return true; }

                public void setWriteListener(WriteListener listener) { }
            };
        }

        void flushBuffer() {
            writer.flush();
            committed = true;
        }

        boolean isCommitted() { return committed; }

        /**
         * Content type and encoding survive a reset here, where the servlet API clears them along
         * with the status, the other headers and the buffer.
         */
        void reset() {
            if (committed) throw new IllegalStateException("the response is already committed");
            status = 200;
            headers.clear();
            resetBuffer();
        }

        void resetBuffer() {
            writer.flush();
            text.getBuffer().setLength(0);
            bytes.reset();
        }

        String encodeURL(String url) { return url; }

        String encodeRedirectURL(String url) { return url; }

        String encodeUrl(String url) { return url; }

        String encodeRedirectUrl(String url) { return url; }
    }
}
