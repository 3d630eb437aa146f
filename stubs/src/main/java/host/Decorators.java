// The stand-in host's decorators: the template that frames a page when it is viewed. A themed
// space's theme puts its own in place of the default.
package host;

import com.atlassian.confluence.spaces.Space;

import java.util.HashMap;
import java.util.Map;

public class Decorators {
    public static final String DEFAULT = "host/decorators/page.vm";
    /** Space key to its theme's page decorator template. */
    public static final Map<String, String> THEMED = new HashMap<>();

    public static String forSpace(Space space) { return THEMED.getOrDefault(space.getKey(), DEFAULT); }
}
