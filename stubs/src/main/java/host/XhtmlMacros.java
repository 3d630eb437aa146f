// The stand-in host's storage-format macros: the part's xhtml-macro modules, kept by name in the
// renderer, and their run from <ac:structured-macro> (with its ac:parameter elements and its
// rich-text or plain-text body) with a conversion context built from the render's context.
package host;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlMacros {
    /** The conversion context property that names the macro being run. */
    public static final String MACRO_NAME = "macroName";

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
        List<XhtmlContent.FoundMacro> macros;
        try {
            macros = XhtmlContent.topLevelMacros(storage);
        } catch (XhtmlException e) {
            return Renderer.errorBox("storage format", e);
        }
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (XhtmlContent.FoundMacro found : macros) {
            out.append(rest.apply(storage.substring(pos, found.start)));
            Macro macro = renderer.getXhtmlMacros().get(found.name);
            if (macro == null) {
                out.append(storage, found.start, found.end);
            } else {
                Map<String, String> params = new LinkedHashMap<>();
                found.parameters.forEach((k, v) -> params.put(k, parameterValue(v)));
                out.append(execute(renderer, found.name, macro, params, found.body, context));
            }
            pos = found.end;
        }
        out.append(rest.apply(storage.substring(pos)));
        return out.toString();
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
