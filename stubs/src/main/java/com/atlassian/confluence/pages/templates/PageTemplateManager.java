// Stand-in for the host: page templates held in memory for one run.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PageTemplateManager {
    private final List<PageTemplate> templates = new ArrayList<>();
    private long nextId = 1;

    /** Keeps a new template, or replaces the one of the same name in the same place. */
    public void savePageTemplate(PageTemplate template) {
        PageTemplate old = template.getSpace() == null ? getGlobalPageTemplate(template.getName())
                : getPageTemplate(template.getName(), template.getSpace());
        if (old != null && old != template) templates.remove(old);
        if (template.getId() == 0) template.setId(nextId++);
        if (!templates.contains(template)) templates.add(template);
    }

    /** Keeps the template in place of the old one, if any. */
    public void savePageTemplate(PageTemplate template, PageTemplate oldTemplate) {
        if (oldTemplate != null && oldTemplate != template) templates.remove(oldTemplate);
        savePageTemplate(template);
    }

    public List<PageTemplate> getGlobalPageTemplates() {
        return templates.stream().filter(t -> t.getSpace() == null).collect(Collectors.toList());
    }

    public List<PageTemplate> getPageTemplates(Space space) {
        return templates.stream().filter(t -> space != null && t.getSpace() != null && t.getSpace().getKey().equals(space.getKey()))
                .collect(Collectors.toList());
    }

    public PageTemplate getGlobalPageTemplate(String name) {
        return getGlobalPageTemplates().stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }

    public PageTemplate getPageTemplate(String name, Space space) {
        if (space == null) return null;
        return getPageTemplates(space).stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }
}
