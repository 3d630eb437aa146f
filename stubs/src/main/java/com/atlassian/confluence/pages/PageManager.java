// Stand-in for the host: pages, blog posts, comments and attachments held in memory for one run.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PageManager {
    private final Map<Long, ContentEntityObject> content = new LinkedHashMap<>();
    private long nextId = 1000;

    /** Gives new content its id and dates and keeps it. */
    public void saveContentEntity(ContentEntityObject ceo, String modifierName) {
        Date now = new Date();
        if (ceo.getId() == 0) {
            ceo.setId(nextId++);
            ceo.setCreationDate(now);
            ceo.setCreatorName(modifierName);
        } else {
            ceo.setVersion(ceo.getVersion() + 1);
        }
        ceo.setLastModificationDate(now);
        ceo.setLastModifierName(modifierName);
        content.put(ceo.getId(), ceo);
    }

    public void removeContentEntity(ContentEntityObject ceo) {
        content.remove(ceo.getId());
        if (ceo instanceof Page) ((Page) ceo).setParent(null);
    }

    public ContentEntityObject getById(long id) { return content.get(id); }

    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject ceo = content.get(id);
        return ceo instanceof AbstractPage ? (AbstractPage) ceo : null;
    }

    public Page getPage(long id) {
        ContentEntityObject ceo = content.get(id);
        return ceo instanceof Page ? (Page) ceo : null;
    }

    public Page getPage(String spaceKey, String title) {
        return (Page) find(Page.class, spaceKey, title);
    }

    public BlogPost getBlogPost(String spaceKey, String title) {
        return (BlogPost) find(BlogPost.class, spaceKey, title);
    }

    private AbstractPage find(Class<? extends AbstractPage> type, String spaceKey, String title) {
        return content.values().stream().filter(type::isInstance).map(c -> (AbstractPage) c)
                .filter(p -> p.getSpaceKey().equals(spaceKey) && p.getTitle().equals(title)).findFirst().orElse(null);
    }

    public List<Page> getPages(Space space, boolean currentOnly) {
        return content.values().stream().filter(c -> c instanceof Page && ((Page) c).getSpace() == space)
                .map(c -> (Page) c).collect(Collectors.toList());
    }

    /** Saves the content as a new version after the modification, by the current user. */
    public <T extends ContentEntityObject> void saveNewVersion(T content, Modification<T> modification) {
        modification.modify(content);
        saveContentEntity(content, AuthenticatedUserThreadLocal.getUsername());
    }

    /** The blog post of that title posted on that day. */
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        BlogPost post = getBlogPost(spaceKey, title);
        if (post == null || day == null || post.getCreationDate() == null) return post;
        Calendar posted = Calendar.getInstance();
        posted.setTime(post.getCreationDate());
        boolean sameDay = posted.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && posted.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
        return sameDay ? post : null;
    }

    public List<Long> getPageIds(Space space) {
        return getPages(space, true).stream().map(ContentEntityObject::getId).collect(Collectors.toList());
    }

    public List<AbstractPage> getAbstractPages(Collection<Long> ids) {
        return ids.stream().map(this::getAbstractPage).filter(p -> p != null).collect(Collectors.toList());
    }

    public List<ContentEntityObject> getAll() { return new ArrayList<>(content.values()); }
}
