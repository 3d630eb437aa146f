// Stand-in for the host: the Velocity context a macro starts from.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.core.DateFormatter;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import host.Host;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    public static Map defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("remoteUser", AuthenticatedUserThreadLocal.getUser());
        context.put("contextPath", "");
        context.put("dateFormatter", new DateFormatter());
        // The host's answers on what the user may see (e.g. a page's children), as its templates ask them.
        if (Host.get() != null) context.put("permissionHelper", Host.get().container.getBean("permissionHelper"));
        // The request and the action the host is drawing, when there is one.
        if (ActionContext.getContext() != null) {
            context.put("req", ServletActionContext.getRequest());
            if (ActionContext.getContext().getActionInvocation() != null) context.put("action", ActionContext.getContext().getActionInvocation().getAction());
        }
        return context;
    }
}
