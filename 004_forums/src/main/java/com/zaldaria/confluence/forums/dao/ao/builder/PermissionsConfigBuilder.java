/*
 * Builds the sticky and locking permission values for a global or space config in memory. Static
 * factories create an empty builder, a copy of a stored PermissionsConfig, or a copy of the shared
 * defaults. The with-methods change this builder and return it, so calls can be chained. toGlobal
 * and toSpace copy the values into a new builder of the other scope.
 */
package com.zaldaria.confluence.forums.dao.ao.builder;

import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.dao.ao.entity.ForumConfigEntity;
import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;

public class PermissionsConfigBuilder extends AbstractEntityBuilder {

    /**
     * Built once when the class loads and never handed out. Callers only get copies of its values,
     * through defaultGlobalPermissionsBuilder.
     */
    private static final PermissionsConfigBuilder GLOBAL_DEFAULT = PermissionsConfigBuilder.globalPermissionsBuilder()
            .withStickyPermission(ForumConstants.ForumConfigDefaults.STICKY_PERMISSION)
            .withStickySpaceOverride(ForumConstants.ForumConfigDefaults.STICKY_SPACE_OVERRIDE)
            .withLockingPermission(ForumConstants.ForumConfigDefaults.LOCKING_PERMISSION)
            .withLockingSpaceOverride(ForumConstants.ForumConfigDefaults.LOCKING_SPACE_OVERRIDE);

    /**
     * Stays null until set. An empty builder from a factory has both permission types null and
     * both override flags false, the Java field defaults.
     */
    private PermissionsConfig.PermissionType stickyPermission;
    private boolean stickySpaceOverride;
    private PermissionsConfig.PermissionType lockingPermission;
    private boolean lockingSpaceOverride;

    /**
     * Private, so instances come only from the static factories, which fix the scope and the space
     * key.
     */
    private PermissionsConfigBuilder(ForumConfigEntity.Scope scope, String spaceKey) {
        super(scope, spaceKey);
    }

    /**
     * Copies into a fresh builder, so a caller's later with-calls change only that copy and never
     * GLOBAL_DEFAULT, which later calls still read.
     */
    public static PermissionsConfigBuilder defaultGlobalPermissionsBuilder() {
        return copy(globalPermissionsBuilder(), GLOBAL_DEFAULT);
    }

    /**
     * A global builder always has a null space key.
     */
    public static PermissionsConfigBuilder globalPermissionsBuilder() {
        return new PermissionsConfigBuilder(ForumConfigEntity.Scope.GLOBAL, null);
    }

    public static PermissionsConfigBuilder spacePermissionsBuilder(String spaceKey) {
        return new PermissionsConfigBuilder(ForumConfigEntity.Scope.SPACE, spaceKey);
    }

    /**
     * A null config gives an empty global builder with null permission types, not the defaults.
     * Use defaultGlobalPermissionsBuilder for those.
     */
    public static PermissionsConfigBuilder globalPermissionsBuilderFrom(PermissionsConfig permissionsConfig) {
        return permissionsConfig == null
                ? globalPermissionsBuilder()
                : builder(ForumConfigEntity.Scope.GLOBAL, permissionsConfig);
    }

    /**
     * For a non-null config the builder gets SPACE scope and takes its space key from the config.
     */
    public static PermissionsConfigBuilder spacePermissionsBuilderFrom(PermissionsConfig permissionsConfig) {
        return permissionsConfig == null
                ? globalPermissionsBuilder()
                : builder(ForumConfigEntity.Scope.SPACE, permissionsConfig);
    }

    private static PermissionsConfigBuilder builder(ForumConfigEntity.Scope scope,
                                                    PermissionsConfig permissionsConfig) {
        // Only SPACE scope reads the stored key. For GLOBAL the key stays null, even if the stored
        // row has one.
        final String spaceKey = ForumConfigEntity.Scope.SPACE.equals(scope) ? permissionsConfig.getSpaceKey() : null;
        final PermissionsConfigBuilder builder =
                new PermissionsConfigBuilder(scope, spaceKey);
        return copy(builder, permissionsConfig);
    }

   /**
    * Copies the four permission values but not the scope or space key, which `to` already got from
    * its factory.
    */
   private static PermissionsConfigBuilder copy(PermissionsConfigBuilder to, PermissionsConfigBuilder from) {
        return to.withLockingPermission(from.getLockingPermission())
                .withLockingSpaceOverride(from.isLockingSpaceOverride())
                .withStickyPermission(from.getStickyPermission())
                .withStickySpaceOverride(from.isStickySpaceOverride());
   }

   /**
    * Same as the builder copy, but reads the stored entity's getters. So an entity with a null
    * permission type gives a builder with null there too.
    */
   private static PermissionsConfigBuilder copy(PermissionsConfigBuilder to, PermissionsConfig from) {
        return to.withLockingPermission(from.getLockingPermission())
                .withLockingSpaceOverride(from.isLockingSpaceOverride())
                .withStickyPermission(from.getStickyPermission())
                .withStickySpaceOverride(from.isStickySpaceOverride());
   }

    public PermissionsConfig.PermissionType getStickyPermission() {
        return stickyPermission;
    }

    public PermissionsConfigBuilder withStickyPermission(PermissionsConfig.PermissionType permission) {
        this.stickyPermission = permission;
        return this;
    }

    public boolean isStickySpaceOverride() {
        return stickySpaceOverride;
    }

    public PermissionsConfigBuilder withStickySpaceOverride(boolean spaceOverride) {
        this.stickySpaceOverride = spaceOverride;
        return this;
    }

    public PermissionsConfig.PermissionType getLockingPermission() {
        return lockingPermission;
    }

    public PermissionsConfigBuilder withLockingPermission(PermissionsConfig.PermissionType permission) {
        this.lockingPermission = permission;
        return this;
    }

    public boolean isLockingSpaceOverride() {
        return lockingSpaceOverride;
    }

    public PermissionsConfigBuilder withLockingSpaceOverride(boolean spaceOverride) {
        this.lockingSpaceOverride = spaceOverride;
        return this;
    }

    /**
     * Unlike toSpace, this keeps both override flags as they are. This builder itself is left
     * unchanged.
     */
    public PermissionsConfigBuilder toGlobal() {
        return copy(globalPermissionsBuilder(), this);
    }

    public PermissionsConfigBuilder toSpace(String spaceKey) {
        // The with-methods change and return this builder. So both override flags are cleared on
        // the new space builder only, after copying. The space builder always starts
        // with both overrides false.
        return copy(spacePermissionsBuilder(spaceKey), this).withLockingSpaceOverride(false).withStickySpaceOverride(false);
    }
}
