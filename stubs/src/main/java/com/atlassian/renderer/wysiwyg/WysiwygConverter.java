// Stand-in for the host: turns XHTML back into wiki markup: paragraphs and line breaks become
// new lines, other tags are dropped and entities decoded.
package com.atlassian.renderer.wysiwyg;

public class WysiwygConverter {
    public String convertXHtmlToWikiMarkup(String xhtml) {
        if (xhtml == null) return null;
        String text = xhtml.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n\n").replaceAll("<[^>]*>", "");
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ")
                .replace("&amp;", "&").replaceAll("\n{3,}", "\n\n").trim();
    }
}
