/*
 * Serves a browser page tree that can also move pages. getChildren turns a node id into a list of
 * PageData entries for that node's visible children. The node id can be a page id, a space key,
 * the "@DASHBOARD@" root, or a generated "@news..." id. setPageParent moves a page under a new
 * parent page, or under a space when the parent id is a space key. Confluence services come lazily
 * from the Spring container through private getters and are cached in fields, so the object needs
 * no wiring. The current user comes from AuthenticatedUserThreadLocal and drives the VIEW
 * filtering and the edit, create and administer flags. A move is followed by a Hibernate flush and
 * then a reindex of the pages the move reports, in that order.
 */
package com.zaldaria.confluence.builder.pagetree;

import com.zaldaria.confluence.builder.pagetree.model.PageData;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.hibernate.FlushMode;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;

import org.apache.log4j.Logger;
import org.springframework.orm.hibernate.SessionFactoryUtils;

/**
 * Its instance fields are only cached service references, and the logger and comparators are
 * static, so one instance can answer repeated tree and move requests.
 */
@Deprecated
public class PageTreeDWR
{
    /**
     * Used only to report a failed session flush after a hierarchy move.
     */
    private static final Logger log = Logger.getLogger(PageTreeDWR.class);

    private static final Comparator<Page> CHILD_PAGE_COMPARATOR = new SafeChildPositionComparator();
    /**
     * getChildren picks MODIFIED_COMPARATOR when sort is "modified" and CREATION_COMPARATOR when
     * it is "creation", each compared without regard to case.
     */
    private static final Comparator<Page> CREATION_COMPARATOR = new SafeCreationDateComparator();
    private static final Comparator<Page> MODIFIED_COMPARATOR = new SafeLastModificationDateComparator();

    /**
     * Each reference starts null and is filled on first use by its getter below. Each getter looks
     * the component up by bean name, and later calls reuse the cached instance. Code that reads a
     * field directly instead of calling its getter sees null until that getter has run once.
     */
    private PageManager pageManager;
    private ContentEntityManager contentEntityManager;
    private PermissionManager permissionManager;
    private SpaceManager spaceManager;
    private BootstrapManager bootstrapManager;
    private UserAccessor userAccessor;
    private SessionFactory sessionFactory;
    private ConfluenceIndexer confluenceIndexer;
    private PagePermissionsDelegate pagePermissionsDelegate;
    private SpacePermissionsDelegate spacePermissionsDelegate;

    private PageManager getPageManager()
    {
        if (pageManager == null)
            pageManager = (PageManager) ContainerManager.getComponent("pageManager");
        return pageManager;
    }

    private ContentEntityManager getContentEntityManager()
    {
        if (contentEntityManager == null)
            contentEntityManager = (ContentEntityManager) ContainerManager.getComponent("contentEntityManager");
        return contentEntityManager;
    }

    private PermissionManager getPermissionManager()
    {
        if (permissionManager == null)
            permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
        return permissionManager;
    }

    private SpaceManager getSpaceManager()
    {
        if (spaceManager == null)
            spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
        return spaceManager;
    }

    private BootstrapManager getBootstrapManager()
    {
        if (bootstrapManager == null)
            bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        return bootstrapManager;
    }

    private UserAccessor getUserAccessor()
    {
        if (userAccessor == null)
            userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        return userAccessor;
    }

    private SessionFactory getSessionFactory()
    {
        if (sessionFactory == null)
            sessionFactory = (SessionFactory) ContainerManager.getComponent("sessionFactory");
        return sessionFactory;
    }

    /**
     * The container bean name here is "indexer", not the field name.
     */
    private ConfluenceIndexer getConfluenceIndexer()
    {
        if (confluenceIndexer == null)
            confluenceIndexer = (ConfluenceIndexer) ContainerManager.getComponent("indexer");
        return confluenceIndexer;
    }

    private PagePermissionsDelegate getPagePermissionsDelegate()
    {
        if (pagePermissionsDelegate == null)
            pagePermissionsDelegate = (PagePermissionsDelegate) ContainerManager.getComponent("pagePermissionsDelegate");
        return pagePermissionsDelegate;
    }

    private SpacePermissionsDelegate getSpacePermissionsDelegate()
    {
        if (spacePermissionsDelegate == null)
            spacePermissionsDelegate = (SpacePermissionsDelegate) ContainerManager.getComponent("spacePermissionsDelegate");
        return spacePermissionsDelegate;
    }

    /**
     * Resolves the acting user for moveHierarchy. Inside an HTTP request it maps the request's
     * remote user name through UserAccessor. A request with no remote user name gives null, with
     * no fallback. It falls back to the thread-local user only when there is no request at all.
     */
    private User getRemoteUser()
    {
        User remoteUser = null;
        HttpServletRequest request = ServletActionContext.getRequest();
        if (request != null)
        {
            String remoteUserName = request.getRemoteUser();
            if (remoteUserName != null)
            {
                remoteUser = getUserAccessor().getUser(remoteUserName);
            }
        }
        else
        {
            remoteUser = AuthenticatedUserThreadLocal.getUser();
        }
        return remoteUser;
    }

    /**
     * Returns VIEW-filtered children of a page, in the page's own sorted-children order, or the
     * VIEW-filtered top-level pages of the space a SpaceDescription belongs to. Any other content
     * type yields null.
     */
    private List getSortedChildren(ContentEntityObject ceo)
    {
        User user = AuthenticatedUserThreadLocal.getUser();

        if (ceo instanceof Page)
        {
            return getPermissionManager().getPermittedEntities(user, Permission.VIEW, ((Page) ceo).getSortedChildren());
        }
        else if (ceo instanceof SpaceDescription)
        {
            return getPermissionManager().getPermittedEntities(user, Permission.VIEW, pageManager.getTopLevelPages(((SpaceDescription) ceo).getSpace()));
        }

        return null;
    }

    /**
     * Returns PageData rows for the tree node pageID, or null when the id is null, unknown, or has
     * no visible children. cp only switches on the edit, create and administer flags; VIEW
     * filtering always happens. sort and reverse reorder the rows before they are converted.
     */
    @Deprecated
    public ArrayList getChildren(String pageID, Boolean cp, String sort, Boolean reverse)
    {
        // Clients may send the literal string "null" for a missing node, so it is treated like a
        // real null.
        if (pageID == null || "null".equalsIgnoreCase(pageID)) return null;

        // A null cp counts as false, so no permission flags are computed.
        boolean checkPermissions = Boolean.TRUE.equals(cp);
        User user = AuthenticatedUserThreadLocal.getUser();

        List permittedEntities = null;
        // -1 stays in place for nodes that are not a page or a space, so no row is marked
        // "homepage" there.
        long homeId = -1;

        try {
            /*
             * Check to see if a page is requested
             */
            final long pageid = Long.valueOf(pageID);
            // An id that parses as a number but is not a Page leaves permittedEntities null, and
            // the method returns null below.
            final Object root = getContentEntityManager().getById(pageid);
            if (root instanceof Page) {
                permittedEntities = getSortedChildren((Page)root);
                Space space = ((Page)root).getSpace();
                if (space != null) {
                    Page homepage = space.getHomePage();
                    if (homepage != null) homeId = homepage.getId();
                }
            }
        }
        catch (NumberFormatException e) {
            // Non-numeric ids are never content ids. They name the dashboard root, a news node, or
            // a space key, tested in that order.
            if ("@DASHBOARD@".equalsIgnoreCase(pageID))
            {
                permittedEntities = getPermissionManager().getPermittedEntities(user, Permission.VIEW, getSpaceManager().getAllSpaces());
                Collections.sort(permittedEntities, new SpaceNameComparator());

            }
            else if (pageID.indexOf("@news") > -1) {
                /*
                 * News pages
                 */
                permittedEntities = new ArrayList();
                // News ids are hyphen-separated: "@news-KEY", "@newsY-KEY-YYYY",
                // "@newsM-KEY-YYYY-MM" and "@newsD-KEY-YYYY-MM-DD". Each level builds the ids of
                // the next level, so params[1] is always the space key and later indexes hold the
                // date parts.
                String[] params = pageID.split("-");

                // The news levels always work on every VIEW-permitted blog post of this space and
                // narrow them by date below.
                Space space = getSpaceManager().getSpace(params[1]);
                List blogposts = getPermissionManager().getPermittedEntities (
                    user, Permission.VIEW, getPageManager().getBlogPosts(space, true));

                Calendar calendar = Calendar.getInstance();

                if ("@news".equalsIgnoreCase(params[0])) {
                    /*
                     * Year after "News"
                     */
                    HashMap years = new HashMap();
                    // The HashMap serves as a set of distinct years. Year rows therefore come out
                    // in hash iteration order, not numeric order, unless a sort is requested.
                    for (Iterator blogppostIterator = blogposts.iterator(); blogppostIterator.hasNext(); ) {
                        BlogPost blogPost = (BlogPost)blogppostIterator.next();
                        Date date = blogPost.getLastModificationDate();
                        // Posts are bucketed by last modification date, not creation date, at
                        // every news level.
                        calendar.setTime(date);
                        years.put(String.valueOf(calendar.get(Calendar.YEAR)), "");
                    }
                    for (final Iterator yearsIterator = years.keySet().iterator(); yearsIterator.hasNext();) {
                        final String year = (String)yearsIterator.next();
                        // Each year row expands to the "@newsY" branch. Its link points at the
                        // space's recent blog posts rather than a year page.
                        permittedEntities.add (
                            new PageData(
                                "@newsY-"+space.getKey()+"-"+year,
                                pageID,
                                year,
                                true,
                                "blogpost",
                                "News for "+year,
                                getBootstrapManager().getWebAppContextPath()+"/pages/viewrecentblogposts.action?key="+space.getKey(),
                                false,
                                false,
                                false
                            )
                        );
                    }
                }
                else if ("@newsY".equalsIgnoreCase(params[0])) {
                    /*
                     * Month after year
                     */
                    SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
                    // Five or more "M" letters give the full month name in the default locale,
                    // used as the row label.
                    sdf.applyPattern("MMMMM");
                    // Keys are zero-padded month numbers, so the TreeMap's string order matches
                    // calendar order. "09" sorts before "10", whereas the unpadded "9" would sort
                    // after "10".
                    TreeMap months = new TreeMap();
                    final String year = params[2];
                    final int yearNum =  Integer.valueOf(year);
                    for (Iterator blogppostIterator = blogposts.iterator(); blogppostIterator.hasNext(); ) {
                        BlogPost blogPost = (BlogPost)blogppostIterator.next();
                        Date date = blogPost.getLastModificationDate();
                        calendar.setTime(date);
                        if (calendar.get(Calendar.YEAR) == (yearNum)) {
                            calendar.setTime(date);
                            // Calendar.MONTH is zero-based, so March gives 2 and becomes "3", then
                            // "03" after padding.
                            String monthNum = String.valueOf(1+calendar.get(Calendar.MONTH));
                            if (monthNum.length() < 2) monthNum = "0"+monthNum;
                            String monthName = monthNum;
                            try {
                                // If formatting throws ClassCastException, the label stays the
                                // two-digit month number.
                                monthName = sdf.format(date);
                            } catch (ClassCastException cce) {
                            }
                            months.put(monthNum, monthName);
                        }
                    }
                    for (Iterator monthsIterator = months.keySet().iterator(); monthsIterator.hasNext();) {
                        final String month = (String)monthsIterator.next();
                        // Each month row's id appends the padded month, which the "@newsM" branch
                        // reads back as params[3].
                        permittedEntities.add (
                            new PageData (
                                "@newsM-"+space.getKey()+"-"+year+"-"+month,
                                pageID,
                                (String)months.get(month),
                                true,
                                "blogpost",
                                "News for "+months.get(month)+" "+year,
                                getBootstrapManager().getWebAppContextPath()+"/display/"+space.getKey()+"/"+year+"/"+month,
                                false,
                                false,
                                false
                            )
                        );
                    }
                }
                else if ("@newsM".equalsIgnoreCase(params[0])) {
                    /*
                     * Day after year and month
                     */
                    SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
                    sdf.applyPattern("dd");
                    TreeMap days = new TreeMap();
                    final String year = params[2];
                    final int yearNum = Integer.valueOf(year);
                    final String month = params[3];
                    // The id carries a one-based month such as "04", and Calendar.MONTH is
                    // zero-based, so 1 is subtracted to compare against 3.
                    final int monthNum = Integer.valueOf(month)-1;

                    for (Iterator blogppostIterator = blogposts.iterator(); blogppostIterator.hasNext(); ) {
                        BlogPost blogPost = (BlogPost)blogppostIterator.next();
                        Date date = blogPost.getLastModificationDate();
                        calendar.setTime(date);
                        if (calendar.get(Calendar.YEAR) == (yearNum) && calendar.get(Calendar.MONTH) == (monthNum)) {
                            calendar.setTime(date);
                            String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                            // Padding to two digits keeps day keys like "07" before "12" in the
                            // TreeMap. It also produces the two-digit day that the "@newsD" branch
                            // reads back from the id.
                            if (day.length() < 2) day = "0"+day;
                            days.put(day, "");
                        }
                    }
                    // Days come out ascending. Each day row links to the space's dated blog URL
                    // with year, month and day segments.
                    for (Iterator daysIterator = days.keySet().iterator(); daysIterator.hasNext();) {
                        final String day = (String)daysIterator.next();
                        permittedEntities.add (
                            new PageData (
                                "@newsD-"+space.getKey()+"-"+year+"-"+month+"-"+day,
                                pageID,
                                day,
                                true,
                                "blogpost",
                                "News for "+day+"/"+month+"/"+year,
                                getBootstrapManager().getWebAppContextPath()+"/display/"+space.getKey()+"/"+year+"/"+month+"/"+day+"/",
                                false,
                                false,
                                false
                            )

                        );
                    }

                }
                else if ("@newsD".equalsIgnoreCase(params[0])) {
                    /*
                     * List of blogposts
                     */
                    final String year = params[2];
                    final int yearNum = Integer.valueOf(year);
                    final String month = params[3];
                    // Same zero-based month adjustment as the day level, so the parsed month can
                    // be compared directly with Calendar.MONTH.
                    final int monthNum = Integer.valueOf(month)-1;
                    final String day = params[4];
                    final int dayNum = Integer.valueOf(day);

                    for (Iterator blogppostIterator = blogposts.iterator(); blogppostIterator.hasNext(); ) {
                        BlogPost blogPost = (BlogPost)blogppostIterator.next();
                        Date date = blogPost.getLastModificationDate();
                        calendar.setTime(date);
                        if (
                            calendar.get(Calendar.YEAR) == (yearNum) &&
                            calendar.get(Calendar.MONTH) == (monthNum) &&
                            calendar.get(Calendar.DAY_OF_MONTH) == (dayNum)
                        ) {
                            // Raw BlogPost objects are collected here. The conversion loop below
                            // turns them into blog post rows.
                            permittedEntities.add(blogPost);
                        }
                    }
                }
            }
            else {
                /*
                 * Space key: top level pages of the space
                 */
                Space space = getSpaceManager().getSpace(pageID);
                if (space != null) {
                    permittedEntities = getPermissionManager().getPermittedEntities (
                                            user, Permission.VIEW,
                                            getPageManager().getTopLevelPages(space));

                    // The "News" node is appended after the top-level pages, and the sorts below
                    // keep it after them.
                    if (getPageManager().spaceHasBlogPosts(space.getKey())) {
                        // The entry's id "@news-KEY" makes the client's next request for this node
                        // take the news branch above.
                        permittedEntities.add (
                            new PageData("@news-"+space.getKey(), pageID, "News", true, "blogpost",
                                "News", getBootstrapManager().getWebAppContextPath()+"/pages/viewrecentblogposts.action?key="+space.getKey(),
                                false, false, false
                            )
                        );
                    }
                    // The space home page is marked "homepage" in the rows for the space's
                    // top-level pages.
                    if (space.getHomePage() != null) homeId = space.getHomePage().getId();
                }
            }
        }

        // An empty result returns null rather than an empty list, so callers see it the same as an
        // unknown node.
        if (permittedEntities == null || permittedEntities.size() == 0) return null;

        /*
         * Apply sort order and reversal
         */
        if ("modified".equalsIgnoreCase(sort)) {
            // Any other sort value keeps the incoming order: sorted-children order for pages,
            // space-name order for the dashboard, and build order for news rows.
            Collections.sort(permittedEntities, MODIFIED_COMPARATOR);
        }
        else if ("creation".equalsIgnoreCase(sort)) {
            Collections.sort(permittedEntities, CREATION_COMPARATOR);
        }
        // Reversal runs after sorting. With no recognized sort, it simply flips the incoming
        // order.
        if (Boolean.TRUE.equals(reverse)) Collections.reverse(permittedEntities);

        /*
         * Build the data source
         */
        final ArrayList children = new ArrayList();
        // Page, BlogPost and Space objects become new PageData rows, and prepared PageData passes
        // through. Objects of any other type are dropped silently.
        for (final Iterator iterator = permittedEntities.iterator(); iterator.hasNext();)
        {
            final Object o = iterator.next();

            /*
             * Is a confluence page
             */
            if (o instanceof Page)
            {

                final Page page = (Page) o;

                String pageType = "page";
                // homeId was set only for a page node or space node, so elsewhere no page gets the
                // "homepage" type.
                if (page.getId() == homeId) pageType = "homepage";

                // Because && short-circuits, the permission delegates are not called at all when
                // checkPermissions is false. The create flag is checked against the page's own
                // space.
                children.add (
                    new PageData(
                        page.getIdAsString(),
                        pageID,
                        page.getTitle(),
                        page.hasChildren(),
                        pageType,
                        "Modified by \'"+page.getLastModifierName()+"\' on "+page.getLastModificationDate(),
                        getBootstrapManager().getWebAppContextPath()+page.getUrlPath(),
                        checkPermissions && getPagePermissionsDelegate().canEdit(user, page),
                        checkPermissions && getPagePermissionsDelegate().canCreate(user, page.getSpace()),
                        false
                    )
                );

            }

            /*
             * Is a blogpost
             */
            else if (o instanceof BlogPost)
            {

                final BlogPost blogpost = (BlogPost)o;

                String blogpostType = "blogpost";

                // Blog post rows are always leaves and never offer create or administer. Only edit
                // can be true.
                children.add (
                    new PageData (
                        blogpost.getIdAsString(),
                        pageID,
                        blogpost.getTitle(),
                        false,
                        blogpostType,
                        "Modified by \'"+blogpost.getLastModifierName()+"\' on "+blogpost.getLastModificationDate(),
                        getBootstrapManager().getWebAppContextPath()+blogpost.getUrlPath(),
                        checkPermissions && getPagePermissionsDelegate().canEdit(user, blogpost),
                        false,
                        false
                    )
                );

            }

            /*
             * Is a space
             */
            else if (o instanceof Space)
            {

                final Space space = (Space) o;
                // The space description supplies the modifier name and date shown in the row's
                // tooltip text.
                final SpaceDescription spaceDescription = space.getDescription();

                // A space shows an expander only when findPageTotal reports at least one page.
                // Edit and administer come from the space delegate, and create from the page
                // delegate.
                children.add (
                    new PageData (
                        space.getKey(),
                        pageID,
                        space.getName(),
                        (getSpaceManager().findPageTotal(space) > 0L),
                        "space",
                        "Modified by \'"+spaceDescription.getLastModifierName()+"\' on "+spaceDescription.getLastModificationDate(),
                        getBootstrapManager().getWebAppContextPath()+"/display/"+space.getKey(),
                        checkPermissions && getSpacePermissionsDelegate().canEdit(user, space),
                        checkPermissions && getPagePermissionsDelegate().canCreate(user,  space),
                        checkPermissions && getSpacePermissionsDelegate().canAdminister(user, space)

                    )
                );

            }

            /*
             * A datastructure prepared above - "News"
             */
            else if (o instanceof PageData)
            {
                // News rows built above already hold their final values and are added unchanged.
                children.add(o);
            }

        }
        return children;
   }

    /**
     * Moves the page with numeric id under parentId, which may be a page id or a space key. It
     * returns true only after the move, the flush and the reindex have all run. Every refusal or
     * flush failure returns false.
     */
    @Deprecated
   public boolean setPageParent(String id, String parentId)
   {
        /*
         * If parentId is a page id use that page as the parent page
         * Otherwise treat parentId as a space key
         */
        Page newParentPage = null;
        Page page = null;
        Space newSpace = null;

        try
        {
            // A non-numeric id leaves page null, which makes the method return false below.
            final long pageid = Long.valueOf(id);
            page = (Page)getPageManager().getById(pageid);
        }
        catch (NumberFormatException e) {
        }

        User user = AuthenticatedUserThreadLocal.getUser();
        // Editing rights on the moved page are checked before the target is resolved.
        if (!getPagePermissionsDelegate().canEdit(user, page)) return false;

        try
        {
            final long pageid = Long.valueOf(parentId);
            // A numeric parentId makes that page the new parent, and its space becomes the target
            // space. A numeric id that matches no page leaves both null.
            newParentPage = (Page)getPageManager().getById(pageid);
            if (newParentPage != null)
               newSpace = getSpaceManager().getSpace(newParentPage.getSpaceKey());
        }
        catch (NumberFormatException e) {
            // A non-numeric parentId is taken as a space key, and newParentPage stays null.
            // "@DASHBOARD@" leaves newSpace null, so a drop onto the root is refused.
            if (!"@DASHBOARD@".equalsIgnoreCase(parentId))
               newSpace = getSpaceManager().getSpace(parentId);
        }

        if (page == null || newSpace == null) return false;
        // The user also needs create rights in the target space, even when the page stays in its
        // current space.
        if (!getPagePermissionsDelegate().canCreate(user, newSpace)) return false;

        // Rename moved pages whose titles already exist in the target space
        if (!newSpace.equals(page.getSpace()))
        {
            // The moved page is added to its own descendants so that its title is checked too.
            List descendants = page.getDescendents();
            descendants.add(page);

            for (Iterator iterator = descendants.iterator(); iterator.hasNext();)
            {
                Page movedPage = (Page) iterator.next();

                Page original;
                // Renaming happens only when the title already exists in the target space. For
                // example, if "Intro" and "Intro (1)" both exist there, the loop stops at count 2
                // and the page becomes "Intro (2)".
                if (getPageManager().getPage(newSpace.getKey(), movedPage.getTitle()) != null)
                {
                    try
                    {
                        // The clone captures the page before the title change, and
                        // saveContentEntity receives it as the prior version.
                        original = (Page) movedPage.clone();
                    }
                    catch (CloneNotSupportedException e)
                    {
                        // A failed clone ends the rename loop for all remaining pages, but the
                        // move below still proceeds.
                        break;
                    }

                    int count = 0;
                    do
                    {
                        count++;
                    }
                    while (getPageManager().getPage(newSpace.getKey(), movedPage.getTitle() + " (" + String.valueOf(count) + ")") != null);

                    movedPage.setTitle(movedPage.getTitle() + " (" + String.valueOf(count) + ")");

                    getPageManager().saveContentEntity(movedPage, original, new DefaultSaveContext());

                }
            }
        }

        final List pagesToIndex = new ArrayList();
        // moveHierarchy fills pagesToIndex with the pages it touched, and the reindex loop below
        // walks that list. newParentPage is null here when parentId was a space key.
        getSpaceManager().moveHierarchy(page, newParentPage, newSpace, getRemoteUser(), true, pagesToIndex);

        // Force flush the session
        try
        {
            // getSession with allowCreate false joins the session already bound to the thread.
            // Flushing before reindexing means the indexer reads the moved hierarchy rather than
            // pending changes.
            final Session session = SessionFactoryUtils.getSession(getSessionFactory(), false);
            session.setFlushMode(FlushMode.AUTO);
            session.flush();
        }
        catch (HibernateException e)
        {
            log.error("Error flushing updates made on move hierarchy.", e);
            // Returning false here comes after moveHierarchy has already run, and the reindex loop
            // is skipped.
            return false;
        }

        // Reindex the affected pages immediately
        for (Iterator iterator = pagesToIndex.iterator(); iterator.hasNext();)
        {
            // Each affected page is reindexed right away, one call per entry the move reported.
            final Page pageToIndex = (Page) iterator.next();
            getConfluenceIndexer().index(pageToIndex);
        }

        return true;

    }

}
