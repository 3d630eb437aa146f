// Stand-in for the host: the excerpt a page sets with its excerpt macro, as plain text.
package com.atlassian.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExcerptHelper {
    private static final Pattern STORAGE_EXCERPT = Pattern.compile(
            "<ac:(?:structured-)?macro ac:name=\"excerpt\"[^>]*>.*?<ac:rich-text-body>(.*?)</ac:rich-text-body>", Pattern.DOTALL);
    private static final Pattern WIKI_EXCERPT = Pattern.compile("\\{excerpt(?::[^}]*)?\\}(.*?)\\{excerpt\\}", Pattern.DOTALL);

    /** The body of the content's excerpt macro without its markup, or "" if it has none. */
    public String getExcerpt(ContentEntityObject content) {
        String body = content == null ? null : content.getBodyAsString();
        if (body == null) return "";
        Matcher m = STORAGE_EXCERPT.matcher(body);
        if (!m.find()) {
            m = WIKI_EXCERPT.matcher(body);
            if (!m.find()) return "";
        }
        return m.group(1).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
