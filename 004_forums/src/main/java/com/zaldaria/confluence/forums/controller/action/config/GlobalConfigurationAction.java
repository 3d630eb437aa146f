/*
 * Runs the global forum configuration screen: sticky and locking permissions with their space
 * overrides, activity-score multipliers and content age, and the forum header settings. Request
 * setters write into two builders that are created lazily from the stored global configs, so
 * values bound before an update method change the stored settings rather than empty defaults. Each
 * update method saves a builder through its repository and then rebuilds it from the saved entity,
 * so the page shows what was stored. Header settings bypass the builders: their setters fill
 * fields passed to the forum manager, and their getters read back from the manager.
 */
package com.zaldaria.confluence.forums.controller.action.config;

import com.zaldaria.confluence.forums.controller.action.AbstractLicensedAdminAction;
import com.zaldaria.confluence.forums.dao.ao.builder.ActivityScoreConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.builder.PermissionsConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;
import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;
import com.zaldaria.confluence.forums.dao.repository.ActivityScoreConfigRepository;
import com.zaldaria.confluence.forums.dao.repository.PermissionsConfigRepository;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import org.apache.commons.lang.StringUtils;

public class GlobalConfigurationAction extends AbstractLicensedAdminAction {
    /**
     * The override flags are plain fields, unlike the permission types. They reach the builder
     * only inside updateGlobalPermissions and are refreshed from the builder after a load or a
     * save.
     */
    private boolean stickySpaceOverride;
    private boolean lockingSpaceOverride;

    /**
     * These header fields are only inputs for updateHeaderConfiguration. The matching getters
     * ignore them and read the forum manager instead.
     */
    private boolean forumHeaderOn;
    private boolean forumSummaryNotification;
    private int forumHeaderSize;

    /**
     * The builders stay null until first use or until loadConfiguration runs; always reach them
     * through the private lazy getters.
     */
    private PermissionsConfigBuilder permissionsBuilder;
    private ActivityScoreConfigBuilder activityScoreBuilder;

    private PermissionsConfigRepository permissionsService;
    private ActivityScoreConfigRepository activityScoreService;
    private ForumManager forumManager;

    @ParameterSafe
    public String getGlobalConfiguration() {
        // An unlicensed request loads nothing and returns the expired-license result. Otherwise
        // both builders are replaced from storage, which discards values set earlier through the
        // setters.
        if (isLicensed()) {
            loadConfiguration();

            return "success";
        } else {
            return "pluginlicenseexpired";
        }
    }

    @ParameterSafe
    @RequireSecurityToken(true)
    public String updateGlobalPermissions() {
        // The permission types were already applied by their setters during binding; only the two
        // override flags are copied in here, just before saving.
        getPermissionsBuilder().withStickySpaceOverride(stickySpaceOverride);
        getPermissionsBuilder().withLockingSpaceOverride(lockingSpaceOverride);
        PermissionsConfig savedConfig = permissionsService.saveGlobalPermissions(getPermissionsBuilder());
        // Rebuilding from the saved entity and copying its overrides back keeps the form in step
        // with what the repository stored.
        permissionsBuilder = PermissionsConfigBuilder.globalPermissionsBuilderFrom(savedConfig);
        stickySpaceOverride = permissionsBuilder.isStickySpaceOverride();
        lockingSpaceOverride = permissionsBuilder.isLockingSpaceOverride();

        return "success";
    }

    @ParameterSafe
    @RequireSecurityToken(true)
    public String updateGlobalActivityScoreConfig() {
        // The builder already holds the multipliers and content age bound by the setters. Inputs
        // that failed to parse were skipped, so those settings keep their loaded values.
        ActivityScoreConfig savedConfig = activityScoreService.saveGlobalActivityScoreConfig(getActivityScoreBuilder());
        activityScoreBuilder = ActivityScoreConfigBuilder.globalActivityScoreBuilderFrom(savedConfig);

        return "success";
    }

    @ParameterSafe
    @RequireSecurityToken(true)
    public String updateHeaderConfiguration() {

        // The values come straight from the bound fields. Any parameter missing from the request
        // leaves its Java default, false or 0, and that default is what gets saved.
        forumManager.updateHeaderConfiguration(forumHeaderOn, forumSummaryNotification, forumHeaderSize);

        return "success";
    }

    @ParameterSafe
    public boolean getForumHeaderOn() {
        return forumManager.getForumHeaderOn();
    }

    @ParameterSafe
    public void setForumHeaderOn(boolean forumHeaderOn) {
        this.forumHeaderOn = forumHeaderOn;
    }

    @ParameterSafe
    public boolean getForumSummaryNotification() {
        return forumManager.getForumSummaryNotification();
    }

    @ParameterSafe
    public void setForumSummaryNotification(boolean forumSummaryNotification) {
        this.forumSummaryNotification = forumSummaryNotification;
    }

    @ParameterSafe
    public int getForumHeaderSize() {
        return forumManager.getForumHeaderSize();
    }

    @ParameterSafe
    public void setForumHeaderSize(int forumHeaderSize) {
        this.forumHeaderSize = forumHeaderSize;
    }

    @ParameterSafe
    public String getStickyPermission() {
        // This returns the enum constant name; calling it creates the builder from storage if it
        // does not exist yet.
        return getPermissionsBuilder().getStickyPermission().name();
    }

    @ParameterSafe
    public void setStickyPermission(String stickyPermission) {
        // When fromString yields null, the builder keeps its current sticky permission.
        PermissionsConfig.PermissionType permission = PermissionsConfig.PermissionType.fromString(stickyPermission);

        if (permission != null) {
            getPermissionsBuilder().withStickyPermission(permission);
        }
    }

    @ParameterSafe
    public String getLockingPermission() {
        return getPermissionsBuilder().getLockingPermission().name();
    }

    @ParameterSafe
    public void setLockingPermission(String lockingPermission) {
        PermissionsConfig.PermissionType permission = PermissionsConfig.PermissionType.fromString(lockingPermission);

        if (permission != null) {
            getPermissionsBuilder().withLockingPermission(permission);
        }
    }

    @ParameterSafe
    public boolean isStickySpaceOverride() {
        return stickySpaceOverride;
    }

    @ParameterSafe
    public void setStickySpaceOverride(boolean stickySpaceOverride) {
        this.stickySpaceOverride = stickySpaceOverride;
    }

    @ParameterSafe
    public boolean isLockingSpaceOverride() {
        return lockingSpaceOverride;
    }

    @ParameterSafe
    public void setLockingSpaceOverride(boolean lockingSpaceOverride) {
        this.lockingSpaceOverride = lockingSpaceOverride;
    }

    @ParameterSafe
    public String getEditMultiplier() {
        // The multiplier is rendered as a decimal string, for example 3 becomes "3", the same form
        // the setter parses.
        return String.valueOf(getActivityScoreBuilder().getEditMultiplier());
    }

    @ParameterSafe
    public void setEditMultiplier(String editMultiplier) {
        // For example " 5 " sets 5, while "abc" or a blank value gives null and leaves the
        // multiplier unchanged.
        Integer multiplier = getMultiplier(editMultiplier);
        if (multiplier != null) {
            getActivityScoreBuilder().withEditMultiplier(multiplier);
        }
    }

    @ParameterSafe
    public String getCommentMultiplier() {
        return String.valueOf(getActivityScoreBuilder().getCommentMultiplier());
    }

    @ParameterSafe
    public void setCommentMultiplier(String commentMultiplier) {
        Integer multiplier = getMultiplier(commentMultiplier);
        if (multiplier != null) {
            getActivityScoreBuilder().withCommentMultiplier(multiplier);
        }
    }

    @ParameterSafe
    public String getAttachmentMultiplier() {
        return String.valueOf(getActivityScoreBuilder().getAttachmentMultiplier());
    }

    @ParameterSafe
    public void setAttachmentMultiplier(String attachmentMultiplier) {
        Integer multiplier = getMultiplier(attachmentMultiplier);
        if (multiplier != null) {
            getActivityScoreBuilder().withAttachmentMultiplier(multiplier);
        }
    }

    @ParameterSafe
    public String getContentAge() {
        return getActivityScoreBuilder().getContentAge().name();
    }

    @ParameterSafe
    public void setContentAge(String contentAge) {
        // A null from fromString leaves the builder's content age as loaded.
        ActivityScoreConfig.ContentAge multiplier = ActivityScoreConfig.ContentAge.fromString(contentAge);
        if (multiplier != null) {
            getActivityScoreBuilder().withContentAge(multiplier);
        }
    }

    /**
     * This reads both global configs and replaces both builders. The override fields are copied
     * from the permissions builder because the page binds them separately.
     */
    private void loadConfiguration() {
        PermissionsConfig permissions = permissionsService.getGlobalPermissions();
        ActivityScoreConfig activityScore = activityScoreService.getOrCreateGlobalActivityScoreConfig();

        permissionsBuilder = PermissionsConfigBuilder.globalPermissionsBuilderFrom(permissions);
        stickySpaceOverride = permissionsBuilder.isStickySpaceOverride();
        lockingSpaceOverride = permissionsBuilder.isLockingSpaceOverride();

        activityScoreBuilder = ActivityScoreConfigBuilder.globalActivityScoreBuilderFrom(activityScore);
    }

    private PermissionsConfigBuilder getPermissionsBuilder() {
        // Lazy creation lets setters that run before any action method work on the stored global
        // permissions instead of an empty builder.
        if (permissionsBuilder == null) {
            permissionsBuilder = PermissionsConfigBuilder.globalPermissionsBuilderFrom(
                    permissionsService.getGlobalPermissions());
        }

        return permissionsBuilder;
    }

    private ActivityScoreConfigBuilder getActivityScoreBuilder() {
        // This is lazy for the same reason, so multiplier setters start from the stored
        // activity-score values.
        if (activityScoreBuilder == null) {
            activityScoreBuilder = ActivityScoreConfigBuilder.globalActivityScoreBuilderFrom(
                    activityScoreService.getOrCreateGlobalActivityScoreConfig());
        }

        return activityScoreBuilder;
    }

    /**
     * StringUtils.trim keeps null as null, and Integer.parseInt throws NumberFormatException for
     * null, empty, non-numeric or out-of-range text, so all of these map to null. For example, "
     * 12 " gives 12, "-3" gives -3, "1.5" gives null, and "3000000000" gives null.
     */
    private Integer getMultiplier(String multiplier) {
        String trimmed = StringUtils.trim(multiplier);
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The repositories are injected here and must be set before any builder getter or load method
     * runs.
     */
    @ParameterSafe
    public void setForumPermissionsService(PermissionsConfigRepository permissionsConfigService) {
        this.permissionsService = permissionsConfigService;
    }

    @ParameterSafe
    public void setForumActivityScoreService(ActivityScoreConfigRepository activityScoreConfigService) {
        this.activityScoreService = activityScoreConfigService;
    }

    @ParameterSafe
    public void setForumManager(ForumManager forumManager) {
        this.forumManager = forumManager;
    }
}
