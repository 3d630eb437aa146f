// Stand-in for the host: reads the macros out of storage format (and of wiki markup) and converts
// storage format to the view through the host's renderer.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.spring.container.ContainerManager;

import javax.xml.stream.XMLStreamException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlContent {
    private static final Pattern MACRO_TAG = Pattern.compile("<(/?)ac:(?:structured-)?macro\\b([^>]*?)(/?)>");
    private static final Pattern NAME_ATTR = Pattern.compile("ac:name=\"([^\"]*)\"");
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=\"([^\"]*)\"[^>]*>(.*?)</ac:parameter>", Pattern.DOTALL);
    /** Greedy: the macro's own body ends at the last body end tag inside it. */
    private static final Pattern BODY = Pattern.compile("<ac:(?:rich|plain)-text-body>(?:<!\\[CDATA\\[)?(.*)</ac:(?:rich|plain)-text-body>", Pattern.DOTALL);
    private static final Pattern WIKI_TAG = Pattern.compile("\\{([A-Za-z][\\w-]*)(?::([^}]*))?\\}");

    /** Calls the handler for each macro in the content, outer macros before the ones in their bodies. */
    public void handleMacroDefinitions(String content, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException {
        if (content == null) return;
        if (content.contains("<ac:")) handleStorage(content, handler);
        else handleWiki(content, handler);
    }

    private void handleStorage(String content, MacroDefinitionHandler handler) throws XhtmlException {
        for (FoundMacro found : topLevelMacros(content)) {
            handler.handle(new MacroDefinition(found.name, found.parameters, found.body));
            if (found.body != null && found.body.contains("<ac:")) handleStorage(found.body, handler);
        }
    }

    /** A macro at the top level of storage format: where it stands, its name, its raw parameters and its body. */
    public static final class FoundMacro {
        public final int start;
        public final int end;
        public final String name;
        public final Map<String, String> parameters = new LinkedHashMap<>();
        public final String body;

        FoundMacro(int start, int end, String name, String inner) {
            this.start = start;
            this.end = end;
            this.name = name;
            Matcher b = BODY.matcher(inner);
            String body = b.find() ? b.group(1) : null;
            if (body != null && body.endsWith("]]>")) body = body.substring(0, body.length() - 3);
            this.body = body;
            // Parameters are read from the macro's own part, outside its body.
            Matcher p = PARAMETER.matcher(body == null ? inner : inner.substring(0, b.start()) + inner.substring(b.end()));
            while (p.find()) parameters.put(p.group(1), p.group(2));
        }
    }

    /** The macros of storage format that no other macro holds, in their order. */
    public static List<FoundMacro> topLevelMacros(String content) throws XhtmlException {
        List<FoundMacro> found = new ArrayList<>();
        Matcher m = MACRO_TAG.matcher(content);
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
                    found.add(new FoundMacro(start, m.end(), name, ""));
                    continue;
                }
                depth = 1;
            } else if (!closing) {
                if (!empty) depth++;
            } else if (--depth == 0) {
                found.add(new FoundMacro(start, m.end(), name, content.substring(innerStart, m.start())));
            } else if (depth < 0) {
                throw new XhtmlException("unbalanced macro end tag at " + m.start());
            }
        }
        if (depth > 0) throw new XhtmlException("macro " + name + " at " + start + " is not closed");
        return found;
    }

    private void handleWiki(String content, MacroDefinitionHandler handler) {
        Matcher m = WIKI_TAG.matcher(content);
        Set<Integer> closings = new HashSet<>();
        while (m.find()) {
            if (closings.contains(m.start())) continue;
            String name = m.group(1);
            Map<String, String> parameters = new LinkedHashMap<>();
            if (m.group(2) != null) {
                for (String pair : m.group(2).split("\\|")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) parameters.put("0", pair.trim());
                    else parameters.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            // The body runs to the next end tag of the same name; the macros inside it come next.
            int close = content.indexOf("{" + name + "}", m.end());
            if (close >= 0) closings.add(close);
            handler.handle(new MacroDefinition(name, parameters, close < 0 ? null : content.substring(m.end(), close)));
        }
    }

    /** Renders storage format as a visitor sees it, running the macros in it. */
    public String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException {
        SubRenderer renderer = (SubRenderer) ContainerManager.getComponent("subRenderer");
        return renderer.render(storage, context.getPageContext());
    }
}
