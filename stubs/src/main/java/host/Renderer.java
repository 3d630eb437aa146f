// The stand-in host's plain renderer: it runs the macros found in wiki markup
// ({name:params}body{name}) through the modules registered under those names, and the storage
// format's <ac:structured-macro> through the xhtml-macro modules (XhtmlMacros), and passes other
// text through.
package host;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.Macro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Renderer implements SubRenderer, WikiStyleRenderer {
    public static final String RAW_PARAMS = ": = | RAW | = :";
    private static final Pattern WIKI_TAG = Pattern.compile("\\{([A-Za-z][\\w-]*)(?::([^}]*))?\\}");

    /** Wiki-markup macros by their names in the descriptor. */
    private final Map<String, Macro> macros = new LinkedHashMap<>();

    public Map<String, Macro> getMacros() { return macros; }

    public Renderer() {
        for (String element : new String[]{"table", "tr", "td"}) macros.put(element, new TableMacro(element));
    }

    /**
     * A macro module's default parameters, by its name: the <param name="…">value</param> the
     * descriptor gives inside the <macro> element, which a call's own parameters override (so one
     * class serves under two names, e.g. a link that is also a menu item).
     */
    private final Map<String, Map<String, String>> defaults = new LinkedHashMap<>();

    public Map<String, Map<String, String>> getDefaults() { return defaults; }

    /** Storage-format macros by their names in the descriptor; also run from the wiki form. */
    private final Map<String, com.atlassian.confluence.macro.Macro> xhtmlMacros = new LinkedHashMap<>();

    public Map<String, com.atlassian.confluence.macro.Macro> getXhtmlMacros() { return xhtmlMacros; }

    public String render(String wiki, RenderContext context) { return render(wiki, context, RenderMode.ALL); }

    /** Renders in the mode the context last pushed. */
    public String convertWikiToXHtml(RenderContext context, String wiki) { return render(wiki, context, context.getRenderMode()); }

    public String render(String wiki, RenderContext context, RenderMode mode) {
        if (wiki == null || mode.renderNothing() || !mode.renderMacros()) return wiki;
        if (wiki.contains("<ac:")) return XhtmlMacros.render(this, wiki, context, text -> renderWiki(text, context));
        return renderWiki(wiki, context);
    }

    private String renderWiki(String wiki, RenderContext context) {
        StringBuilder out = new StringBuilder();
        Matcher m = WIKI_TAG.matcher(wiki);
        int pos = 0;
        while (m.find(pos)) {
            Macro macro = macros.get(m.group(1));
            if (macro == null && xhtmlMacros.containsKey(m.group(1))) {
                out.append(wiki, pos, m.start());
                pos = runXhtmlMacro(wiki, m, out, context);
                continue;
            }
            if (macro == null) {
                out.append(wiki, pos, m.end());
                pos = m.end();
                continue;
            }
            out.append(wiki, pos, m.start());
            String body = null;
            pos = m.end();
            if (macro.hasBody()) {
                int[] close = findClose(wiki, m.group(1), m.end());
                if (close != null) {
                    body = wiki.substring(m.end(), close[0]);
                    pos = close[1];
                }
            }
            out.append(runMacro(m.group(1), macro, m.group(2), body, context));
        }
        out.append(wiki.substring(pos));
        return out.toString();
    }

    /** An xhtml macro written in the wiki form: the same call as from storage format. Gives the end of its text. */
    private int runXhtmlMacro(String wiki, Matcher m, StringBuilder out, RenderContext context) {
        com.atlassian.confluence.macro.Macro macro = xhtmlMacros.get(m.group(1));
        int end = m.end();
        String body = null;
        if (macro.getBodyType() != com.atlassian.confluence.macro.Macro.BodyType.NONE) {
            int[] close = findClose(wiki, m.group(1), m.end());
            if (close != null) {
                body = wiki.substring(m.end(), close[0]);
                end = close[1];
            }
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (m.group(2) != null) {
            for (String part : m.group(2).split("\\|")) {
                int eq = part.indexOf('=');
                if (eq > 0) params.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        out.append(XhtmlMacros.execute(this, m.group(1), macro, params, body, context));
        return end;
    }

    /** The closing tag: a bare {name} not matched by an inner {name:params} opening. */
    private static int[] findClose(String wiki, String name, int from) {
        Matcher m = WIKI_TAG.matcher(wiki);
        int depth = 0;
        while (m.find(from)) {
            from = m.end();
            if (!m.group(1).equals(name)) continue;
            if (m.group(2) != null) {
                depth++;
            } else if (depth-- == 0) {
                return new int[]{m.start(), m.end()};
            }
        }
        return null;
    }

    private String runMacro(String name, Macro macro, String rawParams, String body, RenderContext context) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawParams != null) {
            params.put(RAW_PARAMS, rawParams);
            for (String part : rawParams.split("\\|")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    params.putIfAbsent("0", part.trim());
                } else {
                    params.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        defaults.getOrDefault(name, Map.of()).forEach(params::putIfAbsent);
        try {
            if (body != null && !macro.getBodyRenderMode().renderNothing()) {
                body = render(body, context, macro.getBodyRenderMode());
            }
            return macro.execute(params, body == null ? "" : body, context);
        } catch (MacroException | RuntimeException e) {
            return errorBox(name, e);
        }
    }

    static String errorBox(String name, Exception e) {
        return "<div class=\"error\">Error rendering macro '" + name + "': " + e.getMessage() + "</div>";
    }
}
