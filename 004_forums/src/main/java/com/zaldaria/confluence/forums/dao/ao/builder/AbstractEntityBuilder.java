/*
 * Holds the scope and space key that every config builder carries; both are fixed in the
 * constructor, so moving to another scope needs a new builder.
 */
package com.zaldaria.confluence.forums.dao.ao.builder;

import com.zaldaria.confluence.forums.dao.ao.entity.ForumConfigEntity;

public abstract class AbstractEntityBuilder {

    private final ForumConfigEntity.Scope scope;
    private final String spaceKey;

    protected AbstractEntityBuilder(ForumConfigEntity.Scope scope, String spaceKey) {
        this.scope = scope;
        this.spaceKey = spaceKey;
    }

    public ForumConfigEntity.Scope getScope() {
        return scope;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
