// Stand-in for the host: the base of the host's and the plug-ins' actions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.xwork.ActionSupport;
import host.Host;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.MessageFormat;

public class ConfluenceActionSupport extends ActionSupport {
    protected static final Logger log = LoggerFactory.getLogger(ConfluenceActionSupport.class);

    protected SettingsManager settingsManager;
    protected PluginAccessor pluginAccessor;
    protected PermissionManager permissionManager;
    protected SpacePermissionManager spacePermissionManager;
    protected UserAccessor userAccessor;
    protected LabelManager labelManager;
    protected EventManager eventManager;

    public ConfluenceUser getAuthenticatedUser() { return AuthenticatedUserThreadLocal.getUser(); }

    /** The user the request acts for (null for anonymous). */
    public ConfluenceUser getRemoteUser() { return AuthenticatedUserThreadLocal.getUser(); }

    public ConfluenceUser getUser(String name) { return userAccessor == null ? null : userAccessor.getUser(name); }

    public boolean isPermitted() { return true; }

    /** Whether the acting user is a site administrator. */
    public boolean isSuperUser() { return permissionManager != null && permissionManager.isConfluenceAdministrator(getRemoteUser()); }

    public MessageHolder getMessageHolder() { return new MessageHolder(this); }

    public Settings getGlobalSettings() { return settingsManager.getGlobalSettings(); }

    public BootstrapManager getBootstrapManager() { return (BootstrapManager) Host.get().container.getBean("bootstrapManager"); }

    public DateFormatter getDateFormatter() { return new DateFormatter(); }

    public I18NBean getI18n() { return ((I18NBeanFactory) Host.get().container.getBean("i18NBeanFactory")).getI18NBean(getLocale()); }

    /** The text of the key from the host's i18n (the plug-in's bundle); the key itself when it has none. */
    public String getText(String key) {
        Host host = Host.get();
        return host == null ? super.getText(key) : host.i18n.getText(key);
    }

    /** The text of the key with {0}, {1}… replaced by the arguments. */
    public String getText(String key, Object[] args) { return MessageFormat.format(getText(key), args); }

    /** A field error with the text of the key, its {0}, {1}… replaced by the arguments. */
    public void addFieldError(String field, String key, Object[] args) { addFieldError(field, getText(key, args)); }

    public static String getTextStatic(String key) { return Host.get().i18n.getText(key); }

    /** The display name of an action class: the text of "CLASS.action.name". */
    public String getActionName(String className) { return getText(className + ".action.name"); }

    public String getActionName() { return getActionName(getClass().getName()); }

    public void setSettingsManager(SettingsManager settingsManager) { this.settingsManager = settingsManager; }

    public void setPluginAccessor(PluginAccessor pluginAccessor) { this.pluginAccessor = pluginAccessor; }

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) { this.spacePermissionManager = spacePermissionManager; }

    public void setUserAccessor(UserAccessor userAccessor) { this.userAccessor = userAccessor; }

    public void setLabelManager(LabelManager labelManager) { this.labelManager = labelManager; }

    public void setEventManager(EventManager eventManager) { this.eventManager = eventManager; }
}
