// The stand-in host's storage-format macros: the part's xhtml-macro modules, kept by name in the
// renderer, and their run from <ac:structured-macro> (with its ac:parameter elements and its
// rich-text or plain-text body) with a conversion context built from the render's context.
package host;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlMacros {
    /** The conversion context property that names the macro being run. */
    public static final String MACRO_NAME = "macroName";

    private static final Pattern MACRO_TAG = Pattern.compile("<(/?)ac:(?:structured-)?macro\\b([^>]*?)(/?)>");
    private static final Pattern NAME_ATTR = Pattern.compile("ac:name=\"([^\"]*)\"");
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=\"([^\"]*)\"[^>]*>(.*?)</ac:parameter>", Pattern.DOTALL);
    /** Greedy: the macro's own body ends at the last body end tag inside it. */
    private static final Pattern BODY = Pattern.compile("<ac:(rich|plain)-text-body>(.*)</ac:(?:rich|plain)-text-body>", Pattern.DOTALL);
    private static final Pattern CDATA = Pattern.compile("^\\s*<!\\[CDATA\\[(.*)]]>\\s*$", Pattern.DOTALL);
    /** A page or space given as a resource identifier, as the editor stores a page or space parameter. */
    private static final Pattern RESOURCE = Pattern.compile("<ri:(page|space)\\b([^>]*?)/?>");
    private static final Pattern RESOURCE_ATTR = Pattern.compile("ri:(space-key|content-title)=\"([^\"]*)\"");

    public static void install() {
        Host.MODULES.put("xhtml-macro", (e, h) ->
                h.renderer.getXhtmlMacros().put(e.getAttribute("name"), (Macro) h.container.create(h.loadClass(e))));
    }

    /**
     * Runs the storage-format macros in the text; the text between them goes through {@code rest}
     * (the renderer's wiki pass). A macro whose name no module holds is left as it is.
     */
    static String render(Renderer renderer, String storage, RenderContext context, UnaryOperator<String> rest) {
        StringBuilder out = new StringBuilder();
        Matcher m = MACRO_TAG.matcher(storage);
        int pos = 0;
        int depth = 0;
        int start = 0;
        int innerStart = 0;
        String name = null;
        while (m.find()) {
            boolean closing = !m.group(1).isEmpty();
            boolean empty = !m.group(3).isEmpty();
            if (!closing && depth == 0) {
                Matcher n = NAME_ATTR.matcher(m.group(2));
                name = n.find() ? n.group(1) : "";
                start = m.start();
                innerStart = m.end();
                if (empty) {
                    out.append(rest.apply(storage.substring(pos, start)));
                    out.append(runOne(renderer, name, "", storage.substring(start, m.end()), context));
                    pos = m.end();
                } else {
                    depth = 1;
                }
            } else if (!closing) {
                if (!empty) depth++;
            } else if (depth > 0 && --depth == 0) {
                out.append(rest.apply(storage.substring(pos, start)));
                out.append(runOne(renderer, name, storage.substring(innerStart, m.start()), storage.substring(start, m.end()), context));
                pos = m.end();
            }
        }
        out.append(rest.apply(storage.substring(pos)));
        return out.toString();
    }

    /** One macro: its parameters are read from its own part, outside its body. */
    private static String runOne(Renderer renderer, String name, String inner, String whole, RenderContext context) {
        Macro macro = renderer.getXhtmlMacros().get(name);
        if (macro == null) return whole;
        Matcher b = BODY.matcher(inner);
        String body = null;
        String own = inner;
        if (b.find()) {
            body = b.group(2);
            if (b.group(1).equals("plain")) {
                Matcher cdata = CDATA.matcher(body);
                if (cdata.matches()) body = cdata.group(1);
            }
            own = inner.substring(0, b.start()) + inner.substring(b.end());
        }
        Map<String, String> params = new LinkedHashMap<>();
        Matcher p = PARAMETER.matcher(own);
        while (p.find()) params.put(p.group(1), parameterValue(p.group(2)));
        return execute(renderer, name, macro, params, body, context);
    }

    /**
     * Calls the macro with a mutable parameter map and a conversion context around the render's
     * context, naming the macro; a rich-text body is rendered first, so the macros in it run.
     */
    static String execute(Renderer renderer, String name, Macro macro, Map<String, String> params, String body, RenderContext context) {
        DefaultConversionContext conversionContext = new DefaultConversionContext(context);
        conversionContext.setProperty(MACRO_NAME, name);
        try {
            if (body != null && macro.getBodyType() == Macro.BodyType.RICH_TEXT) body = renderer.render(body, context);
            return macro.execute(new LinkedHashMap<>(params), body == null ? "" : body, conversionContext);
        } catch (MacroExecutionException | RuntimeException e) {
            if (Boolean.getBoolean("host.trace")) e.printStackTrace(System.out);
            return Renderer.errorBox(name, e);
        }
    }

    /** The text of a parameter: entities read, a page as "KEY:Title" (or its title) and a space as its key. */
    private static String parameterValue(String value) {
        if (value.contains("<ri:")) {
            StringBuilder sb = new StringBuilder();
            Matcher r = RESOURCE.matcher(value);
            while (r.find()) {
                Map<String, String> attrs = new LinkedHashMap<>();
                Matcher a = RESOURCE_ATTR.matcher(r.group(2));
                while (a.find()) attrs.put(a.group(1), a.group(2));
                String key = attrs.get("space-key");
                String title = attrs.get("content-title");
                if (sb.length() > 0) sb.append(',');
                sb.append(r.group(1).equals("space") ? key : key == null ? title : key + ":" + title);
            }
            value = sb.toString();
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
