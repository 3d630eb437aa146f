/*
 * Holds the names of forum caches; the TOPIC_VIEWS string names both the cache and the single key
 * under which its JSON map is stored.
 */
package com.zaldaria.confluence.forums.controller.listeners;

public enum ForumsCacheName {

    TOPIC_VIEWS("ZaldariaCommunityForumsTopicViews");

    private String cacheName;

    ForumsCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getCacheName() {
        return this.cacheName;
    }
}
