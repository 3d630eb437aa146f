// Stand-in for the host: hands out the site's one security configuration.
package com.atlassian.seraph.config;

public class SecurityConfigFactory {
    private static final SecurityConfig INSTANCE = new SecurityConfig();

    public static SecurityConfig getInstance() { return INSTANCE; }
}
