/*
 * Drives the forums plugin end to end by typing console lines into one host started for the whole
 * class, then checks the REST, job and property output as text. Setup makes a DOC space with a
 * "Forum" page holding the rest-forum macro, and two child topics: Apples by alice and the newer
 * Pears by bob, with one reply. It also makes a second forum, "Busy", which other tests add pages
 * under. Pages, views, watches and the current user carry over between tests, so each test that
 * switches user ends as alice, and sticky flags and global configuration are set back where tests
 * change them.
 */
package com.zaldaria.confluence.forums;

import com.zaldaria.confluence.forums.dao.ao.builder.ActivityScoreConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.builder.PermissionsConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;
import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig.PermissionType;
import com.zaldaria.confluence.forums.dao.repository.ActivityScoreConfigRepository;
import com.zaldaria.confluence.forums.dao.repository.PermissionsConfigRepository;
import com.zaldaria.confluence.forums.service.search.criteria.SearchQueryTranslator;
import com.atlassian.confluence.pages.Page;
import host.Console;
import host.Host;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Date;
import java.util.Set;

import static com.zaldaria.confluence.forums.ConsoleLines.run;
import static org.junit.Assert.*;

/** The forums plug-in as the stand-in host loads it from its descriptor, driven through the console. */
public class ForumsPluginTest {
    private static Host host;
    /**
     * The console line that posts search criteria; topics() appends the JSON body after its
     * trailing space.
     */
    private static final String TOPICS = "rest POST /search/topics ";

    @BeforeClass
    public static void start() throws Exception {
        // The host is kept so id() and the repository and translator lookups can reach its pages
        // and container after setup.
        host = Console.start();
        run("as admin");
        run("space DOC Docs");
        run("as alice");
        // The rest-forum macro in the body makes this page a forum, so the pages created next with
        // parent="Forum" become its topics.
        run("page DOC \"Forum\"", "<ac:structured-macro ac:name=\"rest-forum\"></ac:structured-macro>");
        run("page DOC \"Apples\" parent=\"Forum\"", "first topic about apples");
        run("as bob");
        Thread.sleep(5); // Pears is the newer topic, to the millisecond the sorts compare
        run("page DOC \"Pears\" parent=\"Forum\"", "second topic about pears");
        // Posts bob's reply on Pears, the page just made. The replies sort, the searchComments
        // check and the forum content counts rely on it.
        run("comment", "a reply");
        run("as alice");
        run("page DOC \"Busy\"", "<ac:structured-macro ac:name=\"rest-forum\"></ac:structured-macro>");
    }

    private static long id(String title) { return host.pages.getPage("DOC", title).getId(); }

    private static String topics(String criteria) { return topics("Forum", criteria); }

    private static String topics(String forum, String criteria) {
        // Criteria are JSON members without braces, e.g. "pageSize":1 posts
        // {"forumId":"4","pageSize":1} when Forum's id is 4.
        return run(TOPICS + "{\"forumId\":\"" + id(forum) + "\"," + criteria + "}");
    }

    @Test
    public void pagesBecomeForumAndTopicsAndFollowMoves() {
        assertTrue(run("rest GET /pages/" + id("Forum") + "/status").contains("\"forum\":true"));
        assertTrue(run("rest GET /pages/" + id("Apples") + "/status").contains("\"topic\":true"));
        run("page DOC \"Loose\"", "outside");
        // A page outside any forum has no status body and answers 412.
        assertTrue(run("rest GET /pages/" + id("Loose") + "/status").startsWith("status: 412"));
        run("page DOC \"Loose\" parent=\"Forum\"", "moved in");
        assertTrue(run("rest GET /pages/" + id("Loose") + "/status").contains("\"topic\":true"));
        // An empty parent moves the page back to the top level and out of the forum.
        run("page DOC \"Loose\" parent=\"\"", "moved out");
        assertTrue(run("rest GET /pages/" + id("Loose") + "/status").startsWith("status: 412"));
    }

    @Test
    public void editsMakeAPageAForumAndUndoIt() {
        run("page DOC \"Plain\"", "plain");
        run("page DOC \"Child\" parent=\"Plain\"", "child");
        // Adding the macro to an existing page makes its child a topic as well, and removing the
        // macro below undoes both.
        run("page DOC \"Plain\"", "<ac:structured-macro ac:name=\"rest-forum\"></ac:structured-macro>");
        assertTrue(run("rest GET /pages/" + id("Plain") + "/status").contains("\"forum\":true"));
        assertTrue(run("rest GET /pages/" + id("Child") + "/status").contains("\"topic\":true"));
        run("page DOC \"Plain\"", "plain again");
        assertTrue(run("rest GET /pages/" + id("Plain") + "/status").startsWith("status: 412"));
        assertTrue(run("rest GET /pages/" + id("Child") + "/status").startsWith("status: 412"));
        // A forum stays while another page's macro still points at it, and an edit that points
        // the macro elsewhere undoes the forum it left.
        String pointAt = "<ac:structured-macro ac:name=\"rest-forum\"><ac:parameter ac:name=\"page\">DOC:%s</ac:parameter></ac:structured-macro>";
        run("page DOC \"Shared\"", "shared");
        run("page DOC \"Index1\"", String.format(pointAt, "Shared"));
        run("page DOC \"Index2\"", String.format(pointAt, "Shared"));
        run("page DOC \"Index1\"", "no macro");
        assertTrue(run("rest GET /pages/" + id("Shared") + "/status").contains("\"forum\":true"));
        run("page DOC \"Next\"", "next");
        run("page DOC \"Index2\"", String.format(pointAt, "Next"));
        assertTrue(run("rest GET /pages/" + id("Shared") + "/status").startsWith("status: 412"));
        assertTrue(run("rest GET /pages/" + id("Next") + "/status").contains("\"forum\":true"));
    }

    @Test
    public void searchesTopicsByTextKeysSortFilterAndPage() {
        // "title:pea" matches Pears as a prefix, because the translator turns it into
        // forumIndexPageTitle:pea*. The total counts the single match.
        assertTrue(topics("\"searchText\":\"title:pea\",\"searchKeys\":[\"title\"],\"dataItemNames\":[\"title\"]")
                .contains("\"total\":1,\"offset\":0,\"topics\":[{\"id\":" + id("Pears")));
        assertTrue(topics("\"searchText\":\"apples\",\"searchKeys\":[\"title\"]").contains("\"id\":" + id("Apples")));
        // Only Pears has a reply containing "reply", so searchComments searches comment text in
        // addition to the title key.
        assertTrue(topics("\"searchText\":\"reply\",\"searchKeys\":[\"title\"],\"searchComments\":true").contains("\"total\":1,\"offset\":0,\"topics\":[{\"id\":" + id("Pears")));
        String apples = "{\"id\":" + id("Apples"), pears = "{\"id\":" + id("Pears");
        // Apples: alice's, older, sticky; Pears: bob's, newer, viewed, with bob's reply.
        run("view DOC \"Pears\"");
        run("watch");
        run("as admin");
        run("rest POST /pages/" + id("Apples") + "/sticky/true");
        for (String item : new String[]{"title", "creationdate", "lastactivitydate", "createdby", "status", "replies", "views", "activityscore", "lastcommentby"}) {
            for (String order : new String[]{"ASC", "DESC"}) {
                String sorted = topics("\"sortKey\":\"" + item + "\",\"sortOrder\":\"" + order + "\"");
                // Ascending puts Apples first for every key except status, which is reversed.
                // Title ASC gives true != false, so Apples leads, while status ASC gives true !=
                // true, so Pears leads. DESC flips each.
                boolean applesFirst = order.equals("ASC") != item.equals("status");
                assertTrue(item + " " + order, sorted.contains("\"total\":2") && sorted.indexOf(apples) < sorted.indexOf(pears) == applesFirst);
            }
        }
        // Clears the flag again so Apples is not sticky for other tests on the shared host.
        run("rest POST /pages/" + id("Apples") + "/sticky/false");
        run("as alice");
        assertTrue(topics("\"filters\":[{\"key\":\"createdby\",\"values\":[\"bob\"]}]").contains("\"total\":1,\"offset\":0,\"topics\":[" + pears));
        // A range of dates from before the pages were created matches neither topic.
        assertTrue(topics("\"filters\":[{\"key\":\"lastactivitydate\",\"values\":[\"20200101\",\"20200102\"],\"valueType\":\"RANGE\"}]").contains("\"total\":0"));
        assertTrue(topics("\"filters\":[{\"key\":\"creationdate\",\"values\":[\"7\"]}]").contains("\"total\":2"));
        // Sorted oldest first with one topic per page, start index 1 returns only Pears. The total
        // still counts both, and the offset echoes the start index.
        String paged = topics("\"sortKey\":\"creationdate\",\"sortOrder\":\"ASC\",\"pageSize\":1,\"startIndex\":1");
        assertTrue(paged, paged.contains("\"total\":2,\"offset\":1,\"topics\":[" + pears) && !paged.contains(apples));
        // Only Pears was watched above, so asking for watched topics returns it alone.
        assertTrue(topics("\"includeWatchedTopics\":true").contains("\"total\":1,\"offset\":0,\"topics\":[" + pears));
        // An unknown sort key, an unknown search key and a forum id too large for a long each fail
        // with 412.
        assertTrue(topics("\"sortKey\":\"nonsense\"").startsWith("status: 412"));
        assertTrue(topics("\"searchText\":\"x\",\"searchKeys\":[\"nokey\"]").startsWith("status: 412"));
        assertTrue(run(TOPICS + "{\"forumId\":\"99999999999999999999\"}").startsWith("status: 412"));
    }

    @Test
    public void stickyTopicsComeFirstAndLockingNeedsSpaceAdmin() {
        run("as admin");
        // Admin may set sticky, and sortStickyOnTop then puts Pears ahead of Apples, though the
        // title sort alone would not.
        assertEquals("status: 200", run("rest POST /pages/" + id("Pears") + "/sticky/true"));
        run("as alice");
        String sticky = topics("\"sortKey\":\"title\",\"sortOrder\":\"ASC\",\"sortStickyOnTop\":true");
        assertTrue(sticky.indexOf("{\"id\":" + id("Pears")) < sticky.indexOf("{\"id\":" + id("Apples")));
        // Alice is refused locking and is answered with 412.
        assertTrue(run("rest POST /pages/" + id("Apples") + "/locked/true").startsWith("status: 412"));
        assertTrue(run("rest GET /pages/9999/status").startsWith("status: 412"));
        run("as admin");
        assertEquals("status: 200", run("rest POST /pages/" + id("Pears") + "/sticky/false"));
        run("as alice");
    }

    @Test
    public void forumContentRecentForumsAndSettings() {
        // Viewing the forum puts it in alice's recent forums, while the anonymous user, "as -",
        // gets an empty list.
        run("view DOC \"Forum\"");
        assertTrue(run("rest GET /search/recentForums").contains("\"title\":\"Forum\""));
        run("as -");
        assertEquals("status: 200\n[]", run("rest GET /search/recentForums"));
        run("as alice");
        assertTrue(run("rest GET /search/isForumHeaderOn").endsWith("true"));
        // Forum reports its two topics and the one reply on Pears, and an unknown space key gives
        // 412.
        String forums = run("rest POST /search/content {\"spaceKey\":\"DOC\",\"contentType\":\"FORUM\"}");
        assertTrue(forums, forums.contains("\"topics\":2,\"replies\":1"));
        assertTrue(run("rest POST /search/content {\"spaceKey\":\"NOPE\",\"contentType\":\"FORUM\"}").startsWith("status: 412"));
        assertTrue(run("rest POST /pages/forum/status {\"forumId\":\"" + id("Forum") + "\"}").contains("{\"newCreatedTopics\":1,\"changedTopics\":1}"));
    }

    @Test
    public void restrictionsAndSpacePermissionsHideTopicsAndForums() {
        // Hidden is made under Busy and restricted so only alice may view it. Bob then finds no
        // match, is refused its status, and is refused a render that points the macro at it.
        run("page DOC \"Hidden\" parent=\"Busy\"", "hidden");
        run("restrict view alice");
        String hidden = "\"searchText\":\"Hidden\",\"searchKeys\":[\"title\"]";
        assertTrue(topics("Busy", hidden).contains("\"total\":1"));
        run("as bob");
        assertTrue(topics("Busy", hidden).contains("\"total\":0"));
        assertTrue(run("rest GET /pages/" + id("Hidden") + "/status").endsWith("You may not see the status of this page."));
        assertTrue(run("render <ac:structured-macro ac:name=\"rest-forum\"><ac:parameter ac:name=\"page\">DOC:Hidden</ac:parameter></ac:structured-macro>")
                .contains("You do not have permission to do this."));
        String forums = "rest POST /search/content {\"spaceKey\":\"DOC\",\"contentType\":\"FORUM\"}";
        // Without space view rights, the anonymous user is refused the forum list and gets 404 for
        // areAllPagesForums. Granting VIEWSPACE to anonymous opens both.
        run("as -");
        assertTrue(run(forums).endsWith("You do not have permission to do this."));
        assertEquals("status: 404", run("rest GET /search/areAllPagesForums/DOC"));
        run("as admin");
        run("permit DOC VIEWSPACE confluence-users anonymous");
        run("as -");
        assertTrue(run(forums).startsWith("status: 200"));
        assertTrue(run("rest GET /search/areAllPagesForums/DOC").startsWith("status: 200"));
        run("as admin");
        run("permit DOC VIEWSPACE confluence-users");
        run("as alice");
    }

    @Test
    public void viewsRepliesAndActivityFollowTheTopic() throws Exception {
        // Alice and then bob each view Counted once, so views is 2. With no reply yet the score is
        // 5, and bob's reply raises replies to 1 and the score to 7.
        run("page DOC \"Counted\" parent=\"Busy\"", "counted");
        run("view DOC \"Counted\"");
        run("as bob");
        run("view DOC \"Counted\"");
        String before = topics("Busy", "\"searchText\":\"Counted\",\"searchKeys\":[\"title\"],\"dataItemNames\":[\"views\",\"replies\",\"activityscore\"]");
        assertTrue(before, before.contains("\"views\":{\"views\":2}") && before.contains("\"replies\":{\"replies\":0}")
                && before.contains("\"activityscore\":{\"activityscore\":5}"));
        run("comment", "reply one");
        String after = topics("Busy", "\"searchText\":\"Counted\",\"searchKeys\":[\"title\"],\"dataItemNames\":[\"replies\",\"activityscore\"]");
        assertTrue(after, after.contains("\"replies\":{\"replies\":1}") && after.contains("\"activityscore\":{\"activityscore\":7}"));
        run("as alice");
    }

    @Test
    public void jobRescoresTopicsWhoseScoreIsOutdated() throws Exception {
        ActivityScoreConfigRepository scores = host.container.getBean(ActivityScoreConfigRepository.class);
        // The TEST content age is saved globally for this test only, and the finally block saves
        // the default back.
        scores.saveGlobalActivityScoreConfig(ActivityScoreConfigBuilder.defaultGlobalActivityScoreBuilder()
                .withContentAge(ActivityScoreConfig.ContentAge.TEST));
        try {
            run("page DOC \"Aging\" parent=\"Busy\"", "aging");
            Page aging = host.pages.getPage("DOC", "Aging");
            // Backdates the last change by 5 * 60,000 - 500 ms, i.e. 299,500 ms ago, and reindexes
            // so the search reads that date.
            aging.setLastModificationDate(new Date(System.currentTimeMillis() - 5 * 60_000 + 500));
            host.index.reIndex(aging);
            String query = "\"searchText\":\"Aging\",\"searchKeys\":[\"title\"],\"dataItemNames\":[\"activityscore\"]";
            assertTrue(topics("Busy", query).contains("\"activityscore\":5"));
            // After 700 ms the page is 300,200 ms old, and the job run then lowers the score from
            // 5 to 3.
            Thread.sleep(700);
            assertTrue(run("job activity-score-update-job").endsWith("success: Success"));
            assertTrue(topics("Busy", query).contains("\"activityscore\":3"));
        } finally {
            scores.saveGlobalActivityScoreConfig(ActivityScoreConfigBuilder.defaultGlobalActivityScoreBuilder());
        }
    }

    @Test
    public void spacePermissionsStandOnlyWhereTheGlobalConfigAllowsOverrides() {
        PermissionsConfigRepository permissions = host.container.getBean(PermissionsConfigRepository.class);
        // The space asks for SPACE_ADMIN sticky rights, but while the global config allows no
        // override, DOC still reads PAGE_EDIT.
        permissions.saveSpacePermissions(PermissionsConfigBuilder.spacePermissionsBuilder("DOC")
                .withStickyPermission(PermissionType.SPACE_ADMIN).withLockingPermission(PermissionType.PAGE_EDIT));
        assertEquals(PermissionType.PAGE_EDIT, permissions.getStickyPermissionsForSpace("DOC"));
        // Once both overrides are allowed, DOC reads its own values. OTHER, with nothing saved
        // here, reads SPACE_ADMIN for locking.
        permissions.saveGlobalPermissions(PermissionsConfigBuilder.defaultGlobalPermissionsBuilder()
                .withStickySpaceOverride(true).withLockingSpaceOverride(true));
        try {
            assertEquals(PermissionType.SPACE_ADMIN, permissions.getStickyPermissionsForSpace("DOC"));
            assertEquals(PermissionType.PAGE_EDIT, permissions.getLockingPermissionsForSpace("DOC"));
            assertEquals(PermissionType.SPACE_ADMIN, permissions.getLockingPermissionsForSpace("OTHER"));
        } finally {
            permissions.saveGlobalPermissions(PermissionsConfigBuilder.defaultGlobalPermissionsBuilder());
        }
    }

    @Test
    public void searchKeysTranslateToIndexFields() {
        SearchQueryTranslator translator = host.container.getBean(SearchQueryTranslator.class);
        // Title becomes forumIndexPageTitle with a trailing * for prefix matching, and author
        // becomes forumIndexPageAuthorUsername, starred here only in the +author case. An unknown
        // key such as subtitle passes unchanged, and a lone * gives null.
        assertEquals("forumIndexPageTitle:pea*", translator.translateQuery("title:pea"));
        assertEquals("(forumIndexPageAuthorUsername:bob)", translator.translateQuery("(author:bob)"));
        assertEquals("subtitle:x forumIndexPageTitle:y*", translator.translateQuery("subtitle:x title:y"));
        assertEquals("+forumIndexPageAuthorUsername:bob*", translator.translateQuery("+author:bob"));
        assertNull(translator.translateQuery("*"));
        // Search keys map to index field names, and one unknown key empties the whole result.
        assertEquals(Set.of("forumIndexPageTitle", "topicComment"), translator.translateSearchKeys(Set.of("title", "comment")));
        assertTrue(translator.translateSearchKeys(Set.of("title", "nokey")).isEmpty());
    }

    @Test
    public void discoveryTemplatesUpgradeAndAnalytics() {
        assertEquals("status: 200\nfalse", run("rest GET /discovery/other"));
        run("rest POST /discovery/forum-palette-seen/true");
        assertEquals("status: 200\ntrue", run("rest GET /discovery/forum-palette-seen"));
        run("template DOC \"Forum index\"", "x");
        run("template \"Meeting\"", "y");
        assertTrue(run("rest GET /template?templateName=forum&spaceKey=DOC").contains("\"templateTitle\":\"Forum index\"}]"));
        // The Forum page's id is stored under the FORUM_ROOT_PAGE_REFERENCES property.
        assertTrue(run("show props").contains("com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES=" + id("Forum")));
        // The analytics servlet answers 401 to alice and lets admin switch tracking off and back
        // on. The analytics log then shows a Forum-Action event.
        assertTrue(run("servlet GET /plugins/servlet/forums/analytics").startsWith("status: 401"));
        run("as admin");
        run("servlet PUT /plugins/servlet/forums/analytics", "{\"analyticsEnabled\":false}");
        assertTrue(run("servlet GET /plugins/servlet/forums/analytics").endsWith("{\"analyticsEnabled\":false}"));
        run("servlet PUT /plugins/servlet/forums/analytics", "{\"analyticsEnabled\":true}");
        assertTrue(run("show analytics").contains("track Forum-Action"));
        run("as alice");
    }
}
