// Stand-in for the host: helpers about spaces.
package com.atlassian.confluence.spaces;

public class SpaceUtils {
    /** The user of a personal space's key ("~user"), or null for a site space's key. */
    public static String getUsernameFromPersonalSpaceKey(String key) {
        return key != null && key.startsWith("~") ? key.substring(1) : null;
    }
}
