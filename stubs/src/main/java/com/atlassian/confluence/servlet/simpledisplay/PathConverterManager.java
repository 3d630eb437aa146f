// Stand-in for the host: its short-path converters, tried in order. It starts with the converters
// of page paths (/display/KEY/Title) and blog post paths (/display/KEY/yyyy/MM/dd/Title); the
// parameters keep their values as the path has them, URL-encoded.
package com.atlassian.confluence.servlet.simpledisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathConverterManager {
    private static final Pattern BLOG_PATH = Pattern.compile("^/?display/([^/]+)/(\\d{4}/\\d{2}/\\d{2})/([^/]+)/?$");
    private static final Pattern PAGE_PATH = Pattern.compile("^/?display/([^/]+)/([^/]+)/?$");

    private final List<PathConverter> pathConverters = new ArrayList<>();

    public PathConverterManager() {
        pathConverters.add(new PatternConverter(BLOG_PATH, "/pages/viewblogpost.action", "spaceKey", "postingDay", "title"));
        pathConverters.add(new PatternConverter(PAGE_PATH, "/pages/viewpage.action", "spaceKey", "title"));
    }

    public List<PathConverter> getPathConverters() { return pathConverters; }

    private static class PatternConverter implements PathConverter {
        private final Pattern pattern;
        private final String actionPath;
        private final String[] names;

        PatternConverter(Pattern pattern, String actionPath, String... names) {
            this.pattern = pattern;
            this.actionPath = actionPath;
            this.names = names;
        }

        public boolean handles(String path) { return path != null && pattern.matcher(path).matches(); }

        public ConvertedPath getPath(String path) {
            Matcher m = pattern.matcher(path);
            if (!m.matches()) return null;
            ConvertedPath converted = new ConvertedPath(actionPath);
            for (int i = 0; i < names.length; i++) converted.addParameter(names[i], m.group(i + 1));
            return converted;
        }
    }
}
