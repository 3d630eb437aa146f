// Stand-in for the host: finds class path resources.
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    /**
     * Looks in the thread's context class loader first, then in the calling class's loader (this
     * class's own when callingClass is null).
     *
     * @return the resource, or null when no loader has it
     */
    public static URL getResource(String resource, Class callingClass) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        URL url = context == null ? null : context.getResource(resource);
        if (url == null) {
            Class owner = callingClass != null ? callingClass : ClassLoaderUtils.class;
            ClassLoader loader = owner.getClassLoader();
            url = loader != null ? loader.getResource(resource) : ClassLoader.getSystemResource(resource);
        }
        return url;
    }

    /**
     * @return an open stream on the resource, or null when it is not found or can't be opened
     */
    public static InputStream getResourceAsStream(String resource, Class callingClass) {
        URL url = getResource(resource, callingClass);
        try {
            return url != null ? url.openStream() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
