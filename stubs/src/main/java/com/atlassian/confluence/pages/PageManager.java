// Stand-in for the host: pages, blog posts, comments and attachments held in memory for one run.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PageManager implements ContentEntityManager {
    private final Map<Long, ContentEntityObject> content = new LinkedHashMap<>();
    private long nextId = 1000;

    /** Gives new content its id and dates (keeping a creation date it was given) and keeps it; no name is the current user's. */
    public void saveContentEntity(ContentEntityObject ceo, String modifierName) {
        // A save with no name (a save context) is the current user's, as the host takes it.
        if (modifierName == null) modifierName = AuthenticatedUserThreadLocal.getUsername();
        Date now = new Date();
        if (modifierName == null) modifierName = AuthenticatedUserThreadLocal.getUsername();
        boolean created = ceo.getId() == 0;
        if (created) {
            ceo.setId(nextId++);
            if (ceo.getCreationDate() == null) ceo.setCreationDate(now);
            ceo.setCreatorName(modifierName);
        } else {
            ceo.setVersion(ceo.getVersion() + 1);
        }
        // New content was last modified when it was made (a post made on a past day), until it is edited.
        ceo.setLastModificationDate(created ? ceo.getCreationDate() : now);
        ceo.setLastModifierName(modifierName);
        content.put(ceo.getId(), ceo);
    }

    /** Saves a change to content, by the current user; the version before it is not kept. */
    public void saveContentEntity(ContentEntityObject ceo, ContentEntityObject original, DefaultSaveContext saveContext) {
        saveContentEntity(ceo, AuthenticatedUserThreadLocal.getUsername());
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

    /** The parentless pages of the space, in their set order. */
    public List<Page> getTopLevelPages(Space space) {
        return getPages(space, true).stream().filter(Page::isRootLevel).sorted(new ChildPositionComparator())
                .collect(Collectors.toList());
    }

    /** The parentless pages of the space other than its home page. */
    public List<Page> getOrphanedPages(String spaceKey) {
        return content.values().stream().filter(c -> c instanceof Page && ((Page) c).isRootLevel() && !((Page) c).isHomePage()
                && spaceKey.equals(((Page) c).getSpaceKey())).map(c -> (Page) c).collect(Collectors.toList());
    }

    /** The space's blog posts, oldest first. */
    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return space == null ? new ArrayList<>() : blogPosts(space.getKey());
    }

    /**
     * The space's blog posts posted in the period (a Calendar field: YEAR, MONTH, or else a day)
     * that holds the given day, oldest first.
     */
    public List<BlogPost> getBlogPosts(String spaceKey, Calendar day, int period) {
        Calendar start = (Calendar) day.clone();
        if (period == Calendar.YEAR) start.set(Calendar.MONTH, Calendar.JANUARY);
        if (period == Calendar.YEAR || period == Calendar.MONTH) start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(period == Calendar.YEAR || period == Calendar.MONTH ? period : Calendar.DAY_OF_MONTH, 1);
        return blogPosts(spaceKey).stream().filter(p -> !p.getCreationDate().before(start.getTime())
                && p.getCreationDate().before(end.getTime())).collect(Collectors.toList());
    }

    public boolean spaceHasBlogPosts(String spaceKey) { return !blogPosts(spaceKey).isEmpty(); }

    /** The first blog post of the space posted after the date, or null. */
    public BlogPost findNextBlogPost(String spaceKey, Date date) {
        return blogPosts(spaceKey).stream().filter(p -> p.getCreationDate().after(date)).findFirst().orElse(null);
    }

    public BlogPost findNextBlogPost(BlogPost post) { return findNextBlogPost(post.getSpaceKey(), post.getCreationDate()); }

    /** The last blog post of the space posted before the date, or null. */
    public BlogPost findPreviousBlogPost(String spaceKey, Date date) {
        List<BlogPost> before = blogPosts(spaceKey).stream().filter(p -> p.getCreationDate().before(date)).collect(Collectors.toList());
        return before.isEmpty() ? null : before.get(before.size() - 1);
    }

    public BlogPost findPreviousBlogPost(BlogPost post) { return findPreviousBlogPost(post.getSpaceKey(), post.getCreationDate()); }

    private List<BlogPost> blogPosts(String spaceKey) {
        return content.values().stream().filter(c -> c instanceof BlogPost && ((BlogPost) c).getSpaceKey().equals(spaceKey))
                .map(c -> (BlogPost) c).sorted(Comparator.comparing(BlogPost::getCreationDate)).collect(Collectors.toList());
    }
}
