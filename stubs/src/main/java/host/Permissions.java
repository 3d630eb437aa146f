// The stand-in host's console commands for permissions, as a space's administrator and a page's
// editor set them:
//   permit KEY PERMISSION [NAME …]   the users, groups or "anonymous" (everyone) the space grants
//                                    PERMISSION (VIEWSPACE, EDITSPACE, SETSPACEPERMISSIONS, …) to,
//                                    in place of those it granted it to before
//   restrict view|edit [NAME …]      the users and groups that may view (the current page and the
//                                    pages below it) or edit (the page); no name lifts it
package host;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Permissions {
    /** Puts the console commands of this part of the host. */
    public static void install() {
        Console.COMMANDS.put("permit", (args, content) -> {
            Host host = Host.get();
            Space space = host.spaces.getSpace(args.get(0));
            if (space == null) return "no space " + args.get(0);
            if (!host.spacePermissions.hasPermission(SpacePermissionManager.ADMINISTER_SPACE_PERMISSION, space, AuthenticatedUserThreadLocal.get())) {
                return "not permitted to set the permissions of " + space.getKey();
            }
            Set<String> names = new LinkedHashSet<>(args.subList(2, args.size()));
            space.getPermissions().put(args.get(1), names);
            return space.getKey() + " grants " + args.get(1) + " to " + names;
        });
        Console.COMMANDS.put("restrict", (args, content) -> {
            AbstractPage page = Console.currentPage;
            if (page == null) return "no current page";
            if (args.isEmpty() || !List.of("view", "edit").contains(args.get(0))) return "restrict view|edit [NAME …]";
            if (!Host.get().permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
                return "not permitted to restrict " + page;
            }
            Set<String> names = new LinkedHashSet<>(args.subList(1, args.size()));
            page.getRestrictions().put(args.get(0), names);
            return page.getTitle() + ": " + args.get(0) + (names.isEmpty() ? " not restricted" : " restricted to " + names);
        });
    }
}
