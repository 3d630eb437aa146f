package com.zaldaria.confluence.forums.dao.ao.entity;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

/**
 * Columns shared by global and space config rows. Scope is required. The space key is nullable:
 * the builders leave it null for GLOBAL scope and set it for SPACE.
 */
public interface ForumConfigEntity extends Entity {

    /**
     * Get the config scope
     *
     * @return The scope
     */
    @NotNull
    @Accessor(EntityConstants.Column.SCOPE)
    Scope getScope();

    /**
     * Sets the scope
     *
     * @param scope The scope
     */
    void setScope(Scope scope);

    /**
     * Get the space key
     *
     * @return The space key
     */
    @Accessor(EntityConstants.Column.SPACE_KEY)
    String getSpaceKey();

    /**
     * Set the space key
     *
     * @param spaceKey The space key
     */
    void setSpaceKey(String spaceKey);

    /**
     * The scope of this config
     */
    enum Scope {
        /**
         * Global scope
         */
        GLOBAL,
        /**
         * Space scope
         */
        SPACE
    }
}
