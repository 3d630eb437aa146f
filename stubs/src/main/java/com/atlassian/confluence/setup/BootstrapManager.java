// Stand-in for the host: the web application's settings; the stand-in host serves at the root.
package com.atlassian.confluence.setup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class BootstrapManager {
    private static String home;

    public String getWebAppContextPath() { return ""; }

    /**
     * The host's home folder: the one the system property host.home names, else a temporary
     * folder made once per run.
     */
    public String getConfluenceHome() {
        synchronized (BootstrapManager.class) {
            if (home == null) {
                home = System.getProperty("host.home");
                if (home != null) new java.io.File(home).mkdirs();
                if (home == null) {
                    try {
                        home = Files.createTempDirectory("host-home").toString();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
            return home;
        }
    }

    public String getBuildNumber() { return host.Host.BUILD_NUMBER; }
}
