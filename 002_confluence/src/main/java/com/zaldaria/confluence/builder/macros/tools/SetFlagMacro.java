package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.FlagCheckMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Allows you to set simple "flags" that you can use in other macros, optionally limiting
 * their scope to the current session or user.<p>
 * 
 * The flag name is given as the first unnamed parameter of the macro.<br>
 * 
 * Call this macro with a state of "true", "false" or "remove". Defaults to "true".<br>
 * Use this macro in conjunction with another macro (such as ifFlag) to pass a variable to that macro.<br>
 * Setting flags is useful for indicating state (logged in, type of user, etc) and passing the information to
 * other macros such as <i>ifFlag</i> or <i>ifContext</i> that can modify how the page is rendered.<br>
 * The type parameter determines what lifetime the flag will have. It can be set to:
 * <ul>
 * <li><i>page</i> - valid only for this page view (the default action)</li>
 * <li><i>session</i> - valid for the current session</li>
 * <li><i>user</i> - valid for the current user</li>
 * </ul>
 */
public class SetFlagMacro extends FlagCheckMacro {

    /** The prefix given to flags to prevent them overriding other instances in the current context */
    public static final String FLAG = "zaldaria.builder.flags.";

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public String execute(Map parameters, String s, RenderContext renderContext) throws MacroException {
        // Get the flag name
        String thisFlag = (String) parameters.get("0");
        // A missing name throws before the flag check runs, so it fails even when the flags would
        // have excluded this macro.
        if (thisFlag == null) {
            throw new MacroException("A flag name is required");
        }

        // If we're excluded by flags etc, stop now
        if (!checkFlags(parameters, renderContext)) {
            return "";
        }

        // Append the flag prefix
        thisFlag = FLAG + thisFlag;

        // Get the state from the parameters
        String state = (String) parameters.get("state");
        // Any state other than "false" gives TRUE, including no state, "remove" or an unknown
        // word. With "remove" the value is built but never stored.
        Boolean value = !"false".equalsIgnoreCase(state);
        boolean remove = "remove".equalsIgnoreCase(state);

        // Get the scope from the parameters
        String scope = (String) parameters.get("type");

        // Set or append the flag
        if ("session".equalsIgnoreCase(scope)) {
            // Set it in the whole HTTP session
            BuilderUtils.removeFromHttpSession(renderContext, thisFlag);
            // The old value is always removed first, so one path serves both "remove" and a fresh
            // set. A new value is stored only when not removing.
            if (!remove) {
                BuilderUtils.putInHttpSession(renderContext, thisFlag, value);
            }
        } else if ("user".equalsIgnoreCase(scope) && getRemoteUser() != null) {
            // Set it on the user (only for non-anonymous users)
            userAccessor.getPropertySet(getRemoteUser()).remove(thisFlag);
            if (!remove) {
                userAccessor.getPropertySet(getRemoteUser()).setBoolean(thisFlag, value);
            }
        } else {
            // Default action - set it for the current renderer
            BuilderUtils.removeBuilderData(renderContext, thisFlag);
            // Reached when no type is given, for an unknown type, and for "user" scope when nobody
            // is logged in.
            if (!remove) {
                BuilderUtils.setBuilderData(renderContext, thisFlag, value);
            }
        }

        // The macro renders nothing; it works only through the flag it stores.
        return "";
    }
}
