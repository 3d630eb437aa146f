/*
 * Reads and writes string content properties on Confluence pages and reindexes a page when a flag
 * is added or removed. Flags are stored as the string "true" and cleared by removing the property,
 * so a missing property and false read the same. It also hands out the shared PermissionsSupport
 * and small null-tolerant helpers for the space key, descendants and ancestors.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PagePropertySupport {

    private final ConfluenceIndexer indexer;
    private final PermissionsSupport permissionsSupport;
    private final ContentPropertyManager contentPropertyManager;

    @Autowired
    public PagePropertySupport(@ComponentImport ContentPropertyManager contentPropertyManager,
                               ConfluenceIndexer indexer,
                               PermissionsSupport permissionsSupport) {
        this.contentPropertyManager = contentPropertyManager;
        this.indexer = indexer;
        this.permissionsSupport = permissionsSupport;
    }

    public void addPageProperty(AbstractPage page, String propertyName) {
        // Null pages are ignored, so no property write or reindex happens.
        if (page != null) {
            setContentProperty(page, propertyName, "true");
        }
    }

    public void removePageProperty(AbstractPage page, String propertyName) {
        if (page != null) {
            setContentProperty(page, propertyName, null);
        }
    }

    public boolean isPagePropertySet(AbstractPage page, String propertyName) {
        return getBooleanProperty(page, propertyName);
    }

    public PermissionsSupport getPermissionsSupport() {
        return permissionsSupport;
    }

    public String getSpaceKey(AbstractPage page){
        return page == null ? null : page.getSpaceKey();
    }

    /**
     * Any AbstractPage that is not a Page gets an empty list rather than null; the same holds for
     * ancestors below.
     */
    public List<Page> getDescendants(AbstractPage page) {
        return page instanceof Page ? ((Page) page).getDescendents() : Collections.emptyList();
    }

    public List<Page> getAncestors(AbstractPage page) {
        return page instanceof Page ? ((Page) page).getAncestors() : Collections.emptyList();
    }

    public Boolean getBooleanProperty(AbstractPage page, String key) {
        // Never null: a missing value or a null page gives Boolean.FALSE.
        return Boolean.valueOf(getStringProperty(page, key));
    }

    public String getStringProperty(AbstractPage page, String key) {
        return page != null ? contentPropertyManager.getStringProperty(page, key) : null;
    }

    public void setStringProperty(AbstractPage page, String key, String value) {
        // A null value removes the property. Unlike the flag methods, this path does not reindex
        // the page.
        if (value == null) {
            contentPropertyManager.removeProperty(page, key);
        } else {
            contentPropertyManager.setStringProperty(page, key, value);
        }
    }

    private void setContentProperty(AbstractPage page, String key, String value) {
        if (value == null) {
            contentPropertyManager.removeProperty(page, key);
        } else {
            contentPropertyManager.setStringProperty(page, key, value);
        }
        // Reindexing after each change lets search see the new property value.
        indexer.reIndex(page);
    }
}
