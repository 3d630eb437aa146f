package com.zaldaria.confluence.forums.dao.ao.entity;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * The extra 'add/modify' permissions the Forums app defines
 */
@Preload
@Table(EntityConstants.Table.FORUM_PERMISSIONS)
public interface PermissionsConfig extends ForumConfigEntity {

    /**
     * Get the required permission to 'sticky' the entry. This can be one of the
     * {@link com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig.PermissionType}.
     *
     * @return The permission
     */
    @NotNull
    @Accessor(EntityConstants.Column.PERMISSION_STICKY)
    PermissionType getStickyPermission();

    /**
     * Set the required permission for the 'sticky' action
     *
     * @param permission The permission
     */
    void setStickyPermission(PermissionType permission);

    /**
     * Does this permission allow this permission to be overridden at a space level
     *
     * @return Whether it can
     */
    @NotNull
    @Accessor(EntityConstants.Column.PERMISSION_STICKY_SPACE_OVERRIDE)
    boolean isStickySpaceOverride();

    /**
     * Sets whether this permission allows this permission to be overridden at a
     * a space level.
     *
     * @param spaceOverride Whether it can
     */
    void setStickySpaceOverride(boolean spaceOverride);

    /**
     * Get the required permission to 'lock' the entry. This can be one of the
     * {@link com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig.PermissionType}.
     *
     * @return The permission
     */
    @NotNull
    @Accessor(EntityConstants.Column.PERMISSION_LOCKING)
    PermissionType getLockingPermission();

    /**
     * Set required permission for the 'locking' action
     *
     * @param permission The permission
     */
    void setLockingPermission(PermissionType permission);

    /**
     * Does this permission allow this permission to be overridden at a space level
     *
     * @return Whether it can
     */
    @NotNull
    @Accessor(EntityConstants.Column.PERMISSION_LOCKING_SPACE_OVERRIDE)
    boolean isLockingSpaceOverride();

    /**
     * Sets whether this permission allows this permission to be overridden at a
     * a space level.
     *
     * @param spaceOverride Whether it can
     */
    void setLockingSpaceOverride(boolean spaceOverride);

    /**
     * The type of permission
     */
    enum PermissionType {
        /**
         * Anyone with the ability to edit the page
         */
        PAGE_EDIT,
        /**
         * Anyone with space admin
         */
        SPACE_ADMIN;

        /**
         * Looks up a permission type by name, returning null for an unknown name.
         */
        public static PermissionType fromString(String permissionType) {
            // Matching is exact and case sensitive, so "page_edit" gives null rather than
            // PAGE_EDIT. Only IllegalArgumentException is caught. A null name still fails with
            // NullPointerException from valueOf, so callers must check for null first.
            try {
                return valueOf(permissionType);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
