/*
 * Drives a running test host through console commands and checks the forum plug-in's web items,
 * conditions, locked-page redirects, forum removal, blueprint output and column resource from end
 * to end. The class setup builds one shared space holding forum pages, topics, a nested forum, a
 * locked forum and a plain page, and every test reads that fixture. Tests that check permissions
 * first switch the user with the as command. Conditions are checked in two ways: through the
 * console, and directly through rule, which builds each condition from the host container.
 */
package com.zaldaria.confluence.forums;

import com.zaldaria.confluence.forums.controller.condition.AbstractLicensedCondition;
import com.zaldaria.confluence.forums.controller.condition.DisplayLockingCondition;
import com.zaldaria.confluence.forums.controller.condition.DisplayStickyCondition;
import com.zaldaria.confluence.forums.controller.condition.ForumCondition;
import com.zaldaria.confluence.forums.controller.condition.ForumLockedCondition;
import com.zaldaria.confluence.forums.controller.condition.ForumsHeaderCondition;
import com.zaldaria.confluence.forums.controller.condition.LockedForumParentCondition;
import com.zaldaria.confluence.forums.controller.condition.LockingPermissionCondition;
import com.zaldaria.confluence.forums.controller.condition.StickyPermissionCondition;
import com.zaldaria.confluence.forums.controller.condition.SubForumCondition;
import com.zaldaria.confluence.forums.controller.condition.TopicCondition;
import com.zaldaria.confluence.forums.controller.condition.TopicLockedCondition;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.pages.Page;
import host.Console;
import host.Host;
import host.WebItems;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.zaldaria.confluence.forums.ConsoleLines.run;
import static org.junit.Assert.*;

/** The forums' web items and panels, their conditions, the locked-page filters, the blueprint and the column data transformer. */
public class ForumsWebTest {
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        // The steps below run in order: upgrade as admin before any content is made, pages written
        // by an ordinary user, then locks and pins set as admin over REST, and finally one page
        // added under a forum that is already locked.
        host = Console.start();
        run("as admin");
        run("upgrade");
        run("space WEB Web");
        run("as alice");
        // A body holding the rest-forum macro makes a page a forum. ForumCondition later matches
        // exactly the three pages built this way: Forum, Sub and Closed.
        run("page WEB \"Forum\"", "<ac:structured-macro ac:name=\"rest-forum\"></ac:structured-macro>");
        run("page WEB \"A\" parent=\"Forum\"", "a");
        run("page WEB \"B\" parent=\"Forum\"", "b");
        run("page WEB \"Sub\" parent=\"Forum\"", "<ac:structured-macro ac:name=\"rest-forum\"></ac:structured-macro>");
        run("page WEB \"Closed\"", "<ac:structured-macro ac:name=\"rest-forum\"></ac:structured-macro>");
        run("page WEB \"C\" parent=\"Closed\"", "c");
        run("page WEB \"Plain\"", "plain");
        run("as admin");
        // Locking and pinning are done as admin, since the ordinary user later passes no
        // LockingPermissionCondition.
        run("rest POST /pages/" + id("A") + "/locked/true");
        run("rest POST /pages/" + id("B") + "/sticky/true");
        run("rest POST /pages/" + id("Closed") + "/locked/true");
        run("as alice");
        // Late is created after Closed was locked. The rule results show that it counts under a
        // locked forum parent but is not a topic.
        run("page WEB \"Late\" parent=\"Closed\"", "written after the lock");
    }

    /**
     * Returns null once a page is gone, which the removal test relies on. id() then fails with a
     * NullPointerException, so it is only called for pages that exist.
     */
    private static Page page(String title) { return host.pages.getPage("WEB", title); }

    private static long id(String title) { return page(title).getId(); }

    /** The condition's own rule, asked behind the licence check, for each title. */
    private static String rule(Class<? extends AbstractLicensedCondition> type, String... titles) {
        // One condition instance answers for every title in the list.
        AbstractLicensedCondition condition = host.container.create(type);
        StringBuilder sb = new StringBuilder();
        // Matching titles are joined in the order asked, with a trailing space that trim removes,
        // and "" means no title matched. Example: ForumCondition over ALL keeps Forum, Sub and
        // Closed, giving "Forum Sub Closed".
        for (String title : titles) if (condition.shouldDisplay(page(title))) sb.append(title).append(' ');
        return sb.toString().trim();
    }

    /**
     * Every page from the setup, in creation order, so that expected strings list titles in this
     * order.
     */
    private static final String[] ALL = {"Forum", "A", "B", "Sub", "Closed", "C", "Late", "Plain"};

    @Test
    public void everyLicensedItemIsHiddenWhileTheLicenceRefuses() {
        run("view WEB Forum");
        for (String key : WebItems.ITEMS.keySet()) {
            // The space sidebar link is the one item shown despite the refused licence, so it is
            // checked on its own below.
            if (key.equals("forum-space-sidebar")) continue;
            assertTrue(key, run("condition " + key).contains(": false (hidden)"));
        }
        assertTrue(run("condition forum-space-sidebar").contains("-> /spaces/forums/forumlist.action?key=WEB: true (shown)"));
        // An unknown key is reported, not treated as hidden.
        assertTrue(run("condition nothing").startsWith("no web item or panel nothing"));
    }

    @Test
    public void eachConditionsOwnRuleBehindTheLicenceCheck() {
        run("as alice");
        assertEquals("Forum Sub Closed", rule(ForumCondition.class, ALL));
        assertEquals("Sub", rule(SubForumCondition.class, ALL));
        // Only pages under a forum count as topics. Sub is itself a forum, and Late is excluded,
        // as the setup comment notes.
        assertEquals("A B C", rule(TopicCondition.class, ALL));
        assertEquals("A", rule(TopicLockedCondition.class, ALL));
        // Shows everywhere except the two locked pages, A and Closed.
        assertEquals("Forum B Sub C Late Plain", rule(DisplayLockingCondition.class, ALL));
        // Shows everywhere except B, the only sticky page.
        assertEquals("Forum A Sub Closed C Late Plain", rule(DisplayStickyCondition.class, ALL));
        assertEquals("C", rule(ForumLockedCondition.class, ALL));
        // Both children of the locked forum Closed match, including Late.
        assertEquals("C Late", rule(LockedForumParentCondition.class, ALL));
        assertFalse(host.container.create(LockedForumParentCondition.class).shouldDisplay((Page) null));
        // The ordinary user may pin pages but not lock them. The admin check below gives A B.
        assertEquals("", rule(LockingPermissionCondition.class, ALL));
        assertEquals("A B", rule(StickyPermissionCondition.class, "A", "B"));
        assertTrue(run("as").startsWith("usage: as USER"));
        // Signs out, so the next check runs as an anonymous caller, who may not pin.
        run("as -");
        assertEquals("", rule(StickyPermissionCondition.class, "A", "B"));
        // Anonymous callers reach only the REST methods marked @UnrestrictedAccess.
        assertTrue(run("rest POST /pages/" + id("Plain") + "/markasforum").startsWith("status: 401"));
        assertTrue(run("rest GET /pages/forumsummary").startsWith("status: 200"));
        run("as admin");
        assertEquals("A B", rule(LockingPermissionCondition.class, "A", "B"));
        ForumManager forumManager = host.container.getBean(ForumManager.class);
        // The first flag alone decides the header condition: false hides it, and true shows it for
        // A.
        forumManager.updateHeaderConfiguration(false, false, 10);
        assertEquals("", rule(ForumsHeaderCondition.class, "A"));
        forumManager.updateHeaderConfiguration(true, false, 10);
        assertEquals("A", rule(ForumsHeaderCondition.class, "A"));
    }

    @Test
    public void lockedPagesAreRedirectedAndForumRemovalClearsItsProperties() {
        run("as bob");
        // A locked page sends a non-admin to the locked view. The view, the display URL, the edit
        // action and the attachments list are each redirected, the last one to its own locked
        // attachments view.
        assertTrue(run("view WEB A").startsWith("redirected to /pages/viewlockedpage.action?pageId=" + id("A")));
        assertTrue(run("servlet GET /display/WEB/A").contains("Location: /pages/viewlockedpage.action?pageId=" + id("A")));
        assertTrue(run("servlet GET /pages/editpage.action pageId=" + id("A")).contains("Location: /pages/viewlockedpage.action?pageId=" + id("A")));
        assertTrue(run("servlet GET /pages/viewpageattachments.action pageId=" + id("A")).contains("Location: /pages/viewlockedpageattachments.action?pageId=" + id("A")));
        // B is sticky but not locked, so its requests go on to the host unchanged.
        assertTrue(run("servlet GET /pages/editpage.action pageId=" + id("B")).startsWith("passed to the host"));
        assertTrue(run("view WEB B").contains("<html>"));

        run("as alice");
        run("page WEB \"Gone\"", "<ac:structured-macro ac:name=\"rest-forum\"></ac:structured-macro>");
        run("page WEB \"G1\" parent=\"Gone\"", "g1");
        // G1 is a topic only because its parent Gone is a forum.
        assertTrue(run("rest GET /pages/" + id("G1") + "/status").contains("\"topic\":true"));
        long gone = id("Gone");
        // Removing the forum leaves its topic in place with no parent, drops the forum's root-page
        // property, and turns G1's status call into 412 because it no longer sits under a forum.
        assertTrue(run("servlet POST /pages/removepage.action pageId=" + gone).contains("removed page: Gone"));
        assertNull(page("Gone"));
        assertNull(page("G1").getParent());
        assertFalse(run("show props").contains(gone + " {com.zaldaria.forum.FORUM_ROOT_PAGE=true"));
        assertTrue(run("rest GET /pages/" + id("G1") + "/status").startsWith("status: 412"));
        // A page id that does not exist is reported, not removed.
        assertTrue(run("servlet POST /pages/removepage.action pageId=1").contains("no page 1"));
    }

    @Test
    public void blueprintRendersItsDefaultAndOtherConfiguration() {
        // The default option renders nothing but the bare forum macro.
        assertTrue(run("blueprint forum-blueprint configurationOption=default")
                .endsWith("page content:\n<ac:structured-macro ac:name=\"rest-forum\"></ac:structured-macro>"));
        // The custom option carries its page size into a macro parameter and turns each listed
        // column, such as replies, into a nested column macro.
        String custom = run("blueprint forum-blueprint configurationOption=custom backgroundColor=#205081 pageSize=10 columns=title,replies");
        assertTrue(custom, custom.contains("<ac:parameter ac:name=\"pageSize\">10</ac:parameter>"));
        assertTrue(custom, custom.contains("<ac:structured-macro ac:name=\"rest-forum-column-replies\">"));
        assertTrue(run("blueprint nothing").startsWith("no blueprint or content template nothing"));
    }

    @Test
    public void transformerFillsTheColumnData() {
        String js = run("resource generic-column-macro-resources/generic-column-macro.js");
        // The resource is served with the column.data placeholder replaced by the columns' JSON,
        // beginning with the title column.
        assertFalse(js, js.contains("column.data"));
        assertTrue(js, js.contains("\"title\":{\"displayName\":\"Title\",\"heading\":\"Topic\",\"formatters\":{\"link\":\"Link\""));
    }
}
