/*
 * Decides whether a user may perform builder actions, using global permission lists keyed by
 * permission type and per-layout lists read from LayoutManager. The global lists live in one
 * HashMap stored as XStream XML under a single Bandana key; initData loads it on first use and
 * caches it in globalPermissions, which hasGlobalPermission, setGlobalPermission and
 * getGlobalPermissions share under the instance lock. Entries are lowercase user names, group
 * names or @spaceadmin- tokens, all judged by isPermitted. A non-null site administrator passes
 * both public checks before any list is consulted, and a null user fails both.
 */
package com.zaldaria.confluence.builder;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.Permissions;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.thoughtworks.xstream.XStream;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class handles the permissions
 */
public class BuilderPermissionManager {
    private static final Logger log = Logger.getLogger(BuilderPermissionManager.class);
    /**
     * Single Bandana key holding the whole permission map, read from the global context.
     */
    private static final String BANDANAKEY = BuilderPermissionManager.class.getName() + ".permissions";

    public static final String MANAGE_LAYOUTS = "manageLayouts";
    public static final String EDIT_ADVANCED = "editAdvanced";
    public static final String EDIT_CSS = "editCSS";
    public static final String VIEW_PERMISSION = "viewPermission";
    public static final String EDIT_PERMISSION = "editPermission";
    public static final String EDITPANEL_PERMISSION = "editPanelPermission";
    public static final String CHILD_PERMISSION = "childPermission";
    /**
     * Prefix for entries granting space administrators: followed by a space key, personal, global
     * or * for any space.
     */
    public static final String SPACE_ADMIN = "@spaceadmin-";

    private XStream xStream = new XStream();

    private TransactionTemplate transactionTemplate;
    private BandanaManager bandanaManager;
    private UserAccessor userAccessor;
    private PermissionManager permissionManager;
    private SpaceManager spaceManager;
    /**
     * Maps a permission type to an ArrayList of entries; null until initData runs and never
     * reloaded afterwards, so checks see only this cached copy.
     */
    private HashMap globalPermissions;
    private Method isAdministratorMethod;
    private LayoutManager layoutManager;

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    private void initData() {
        if (globalPermissions == null) {
            globalPermissions = loadHashMap(BANDANAKEY);
        }

    }

    /**
     * Accepts only a stored String whose XML deserializes to a HashMap; a missing value or any
     * other type yields an empty map, so callers never get null.
     */
    private HashMap loadHashMap(String bandanaKey) {
        Object data = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        HashMap hashmap = null;

        if (data instanceof String) {
            Object deserialisedData = xStream.fromXML((String) data);
            if (deserialisedData instanceof HashMap) {
                hashmap = (HashMap) deserialisedData;
            }
        }
        if (hashmap == null) {
            hashmap = new HashMap();
        }
        return hashmap;

    }

    /**
     * Writes the whole map at once inside a transaction, with a null space key for the context.
     */
    private void write(String key, Object data) {
        transactionTemplate.execute(new BuilderTransaction(null, key, data, bandanaManager, xStream));
    }

    /**
     * Checks in order: an empty or null list permits everyone, then the lowercased user name, then
     * each of the user's group names lowercased, then space-admin tokens. Matches are exact, so
     * stored entries must already be lowercase, as setGlobalPermission makes them.
     */
    private boolean isPermitted(User user, List permitted, String spacekey) {
        if (permitted == null || permitted.size() == 0) {
            log.debug("No permissions set");
            return true;
        }
        //has explicit permission
        if (permitted.contains(user.getName().toLowerCase())) {
            log.debug("User has explicit permission");
            return true;
        }
        //has a group
        Pager groups = userAccessor.getGroups(user);
        for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
            Group group = (Group) iterator.next();
            if (permitted.contains(group.getName().toLowerCase())) {
                log.debug("User has group permission");
                return true;
            }
        }

        // Without a space key, gathers every space named by the list's space-admin tokens and
        // permits the user if they administer at least one. Example: a list holding
        // @spaceadmin-personal collects all personal spaces, and a user who administers any one of
        // them passes.
        if (spacekey == null) {
            //its a global permission
            log.debug("no spacekey was passed");
            List spaces = new ArrayList();

            for (Iterator iterator = permitted.iterator(); iterator.hasNext();) {
                String groupname = (String) iterator.next();
                if (groupname != null && groupname.toLowerCase().indexOf(SPACE_ADMIN) == 0) {
                    // The key is cut from the entry as stored and the special words are compared
                    // exactly, so an entry of @spaceadmin-Global is looked up as a space keyed
                    // Global.
                    String spaceKey = groupname.substring(SPACE_ADMIN.length());
                    if (spaceKey.equals("*")) {
                        spaces.addAll(spaceManager.getAllSpaces());
                    } else if (spaceKey.equals("personal")) {
                        spaces.addAll(spaceManager.getSpacesByType(SpaceType.PERSONAL));
                    } else if (spaceKey.equals("global")) {
                        spaces.addAll(spaceManager.getSpacesByType(SpaceType.GLOBAL));
                    } else {
                        Space space = spaceManager.getSpace(spaceKey);
                        // Unknown space keys are skipped rather than failing the check.
                        if (space != null)
                            spaces.add(space);
                    }

                }
            }
            // Keeps only the gathered spaces the user may administer.
            List permittedSpaces = permissionManager.getPermittedEntities(user, Permission.ADMINISTER, spaces);

            if (permittedSpaces != null && permittedSpaces.size() > 0) {
                //they are a space-admin for some space
                log.debug("User has a space-admin permission");
                return true;
            }
        } else {
            //a space-key has been passed
            //get the space
            Space space = spaceManager.getSpace(spacekey);
            if (space != null && permissionManager.hasPermission(user, Permission.ADMINISTER, space)) {
                log.debug("User is a space admin for the space: " + spacekey);

                //check they are listed in the permissions
                if (permitted.contains(SPACE_ADMIN + spacekey.toLowerCase())) {
                    log.debug("User has specific spaceadmin permission");
                    return true;
                }
                //check globals
                if (space.isPersonal() && permitted.contains(SPACE_ADMIN + "personal")) {
                    log.debug("User has personal-space admin permission");
                    return true;
                }
                if (space.isGlobal() && permitted.contains(SPACE_ADMIN + "global")) {
                    log.debug("User has global space-admin permission");
                    return true;
                }
                //catch all
                if (permitted.contains(SPACE_ADMIN + "*")) {
                    log.debug("User has any space-admin permission");
                    return true;
                }

            }
        }
        //its not permitted
        return false;

    }

    /**
     * Order matters: anonymous users fail before the map loads, and site administrators pass
     * before any list is read. A type with no entry in the map is checked as manageLayouts.
     */
    public synchronized boolean hasGlobalPermission(User user, String type, String spacekey) {
        if (user == null) {
            log.debug("Anonymous user");
            return false;
        }
        initData();

        if (isConfluenceAdministrator(user)) {
            log.debug("Confluence admin");
            return true;
        }
        log.debug("User: " + user.getName());

        if (!globalPermissions.containsKey(type)) {
            log.debug("No specific permission set for type: " + type + ", falling back to manage-layouts permission");
            type = MANAGE_LAYOUTS;
        }

        ArrayList permitted = (ArrayList) globalPermissions.get(type);
        // remove the emptys
        if (permitted != null) {
            // Strips blank strings from the cached list in place, so a list holding only blanks
            // counts as empty; the change is saved only if a later write stores the whole map.
            while (permitted.indexOf("") > -1) {
                permitted.remove(permitted.indexOf(""));
            }
        }

        if (permitted != null && permitted.size() != 0) {
            return isPermitted(user, permitted, spacekey);
        }
        // An empty manageLayouts list leaves only site administrators, who already passed above.
        if (MANAGE_LAYOUTS.equalsIgnoreCase(type)) {
            log.debug("No manage layout permissions defined - only site-admins allowed");
            return false;
        }
        log.debug("No specific permision set, checking manage layout permission");
        // Reached when the type has a key but no entries; recursion stops after one level because
        // the call uses MANAGE_LAYOUTS, which either has entries or returns false above. Example:
        // editCSS stored as an empty list is judged by the manageLayouts list.
        return hasGlobalPermission(user, MANAGE_LAYOUTS, spacekey);
    }

    public synchronized void setGlobalPermission(String type, ArrayList permitted) throws BuilderException {
        initData();
        User user = AuthenticatedUserThreadLocal.getUser();
        //check permissions
        if (!isConfluenceAdministrator(user)) {
            throw new BuilderException("You must be a site admin to modify global permissions");
        }
        ArrayList trimmed = new ArrayList();
        if (permitted != null) {
            for (Iterator iterator = permitted.iterator(); iterator.hasNext();) {
                String s = ((String) iterator.next()).trim();

                if (!s.equals("")) {
                    trimmed.add(s.toLowerCase());
                }
            }

        }

        //save
        globalPermissions.put(type, trimmed);
        write(BANDANAKEY, globalPermissions);
    }

    /**
     * Returns the cached map itself, so changes made by callers alter later checks without being
     * saved.
     */
    public synchronized HashMap getGlobalPermissions() {
        initData();
        return globalPermissions;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Not synchronized; it reaches the shared map only through the synchronized
     * hasGlobalPermission. An unknown layout id or a layout with no permissions permits every
     * signed-in user.
     */
    public boolean hasLayoutPermission(User user, String type, String layoutId, String spacekey) {
        if (user == null) {
            //anonymous
            return false;
        }
        if (isConfluenceAdministrator(user)) {
            //allow site-admins for any permission
            return true;
        }


        Layout layout = layoutManager.getFlattenedLayout(layoutId);


        if (layout == null) {
            // bad id, but permit
            return true;
        }

        Permissions permissions = layout.getPermissions();
        if (permissions == null) {
            return true;
        }

        log.debug("User: " + user.getName());
        List permitted = null;
        // View uses only the layout's view list; every other type first needs the global
        // manageLayouts permission, so without it, or for an unrecognized type, permitted stays
        // null and the check denies. A non-null empty list permits everyone, per isPermitted.
        if (VIEW_PERMISSION.equalsIgnoreCase(type)) {
            permitted = permissions.getView();
        } else if (hasGlobalPermission(user, MANAGE_LAYOUTS, spacekey)) {
            if (EDIT_PERMISSION.equalsIgnoreCase(type)) {
                permitted = permissions.getEdit();
            } else if (EDITPANEL_PERMISSION.equalsIgnoreCase(type)) {
                permitted = permissions.getEditpanel();
            } else if (CHILD_PERMISSION.equalsIgnoreCase(type)) {
                permitted = permissions.getChild();
            }
        }

        if (permitted == null) {
            return VIEW_PERMISSION.equalsIgnoreCase(type); //unset view list permits, otherwise deny
        }
        return isPermitted(user, permitted, spacekey);
    }

    public boolean isConfluenceAdministrator(User user) {
        return permissionManager.isConfluenceAdministrator(user);
    }

    public boolean isSpaceAdministrator(User user, Space space) {
        return permissionManager.hasPermission(user, Permission.ADMINISTER, space);
    }

    /**
     * Makes XStream resolve classes through the loader that loaded this class when reading stored
     * XML.
     */
    public BuilderPermissionManager() {
        this.xStream.setClassLoader(getClass().getClassLoader());
    }

    /**
     * For callers that are not wired: the plugin's builderPermissionManager component.
     */
    public static BuilderPermissionManager getInstance() {
        return (BuilderPermissionManager) ContainerManager.getComponent("builderPermissionManager");
    }

}
