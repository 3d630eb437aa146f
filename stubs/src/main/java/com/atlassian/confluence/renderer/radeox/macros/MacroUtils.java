// Stand-in for the host: the Velocity context a macro starts from.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    public static Map defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("remoteUser", AuthenticatedUserThreadLocal.getUser());
        return context;
    }
}
