/*
 * Renders the forum macros and runs the plugin's actions as console lines on one host started for
 * the class, checking HTML, action results and stored properties as text. Setup runs the upgrade
 * as admin. Alice then creates "Forum", a rest-forum macro with a page size of 10 and three column
 * macros in its body, and the topics A and B. The global configuration and forum directory actions
 * return notpermitted from the console, so they are also built with Actions.create and driven by
 * calling their methods.
 */
package com.zaldaria.confluence.forums;

import com.zaldaria.confluence.forums.controller.action.config.GlobalConfigurationAction;
import com.zaldaria.confluence.forums.controller.action.forumdirectory.ViewForumDirectoryAction;
import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;
import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig.PermissionType;
import com.zaldaria.confluence.forums.dao.repository.ActivityScoreConfigRepository;
import com.zaldaria.confluence.forums.dao.repository.PermissionsConfigRepository;
import host.Actions;
import host.Console;
import host.Host;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

import static com.zaldaria.confluence.forums.ConsoleLines.run;
import static org.junit.Assert.*;

/** The forums' macros and screens as the stand-in host renders and runs them. */
public class ForumsScreensTest {
    private static Host host;
    /**
     * The first %s takes the macro's parameters, and the second takes its rich-text body, where
     * the column macros go.
     */
    private static final String FORUM = "<ac:structured-macro ac:name=\"rest-forum\">%s<ac:rich-text-body>%s</ac:rich-text-body></ac:structured-macro>";

    @BeforeClass
    public static void start() throws Exception {
        host = Console.start();
        run("as admin");
        run("upgrade");
        run("space DOC Docs");
        run("as alice");
        // Declares a title column, a replies column headed "Answers" and a generic column for
        // creationdate, which the first test finds in the rendered header.
        run("page DOC \"Forum\"", String.format(FORUM, "<ac:parameter ac:name=\"pageSize\">10</ac:parameter>",
                "<ac:structured-macro ac:name=\"rest-forum-column-title\"></ac:structured-macro>"
                        + "<ac:structured-macro ac:name=\"rest-forum-column-replies\"><ac:parameter ac:name=\"heading\">Answers</ac:parameter></ac:structured-macro>"
                        + "<ac:structured-macro ac:name=\"rest-forum-column\"><ac:parameter ac:name=\"column\">creationdate</ac:parameter></ac:structured-macro>"));
        run("page DOC \"A\" parent=\"Forum\"", "a");
        run("page DOC \"B\" parent=\"Forum\"", "b");
    }

    private static long id(String title) { return host.pages.getPage("DOC", title).getId(); }

    private static String render(String storage) { return run("render " + storage); }

    private static String macro(String name, String... params) {
        StringBuilder sb = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        // Parameters come in name/value pairs, e.g. macro("m", "a", "1") builds
        // <ac:structured-macro ac:name="m"><ac:parameter
        // ac:name="a">1</ac:parameter></ac:structured-macro>. An odd count throws on params[i +
        // 1].
        for (int i = 0; i < params.length; i += 2) {
            sb.append("<ac:parameter ac:name=\"").append(params[i]).append("\">").append(params[i + 1]).append("</ac:parameter>");
        }
        return sb.append("</ac:structured-macro>").toString();
    }

    @Test
    public void forumMacroShowsItsColumnsAndPrefs() {
        String page = run("view DOC \"Forum\"");
        // The view carries the page size, each column's data type and formatter, the headings, and
        // sort options such as replies descending.
        assertTrue(page, page.contains("data-page-size=\"10\""));
        assertTrue(page.contains("data-format=\"title-formatter:link\">Topic</th>"));
        assertTrue(page.contains(">Answers</th>"));
        assertTrue(page, page.contains("data-datatype=\"creationdate\" data-format=\"creationdate-formatter:") && page.contains(">Created</th>"));
        assertTrue(page.contains("rest-forum-new-topic"));
        assertTrue(page.contains("<option value=\"replies\" data-order=\"DESC\">Most replies</option>"));
        // A non-numeric pageSize fails the whole macro, and a reference to a missing page is
        // reported as not existing.
        assertTrue(render(String.format(FORUM, "<ac:parameter ac:name=\"pageSize\">ten</ac:parameter>", "")).contains("Error rendering macro 'rest-forum'"));
        assertTrue(render(macro("rest-forum", "page", "DOC:Nowhere")).contains("does not exist"));
    }

    @Test
    public void summariesAndColumnsCheckTheirParameters() {
        // The summary takes its root from a page reference or, in space mode, from a space key,
        // which must name an existing space.
        assertTrue(render(macro("rest-forum-summary", "page", "DOC:Forum")).contains("data-root-page-id=\"" + id("Forum") + "\""));
        assertTrue(render(macro("rest-forum-summary", "mode", "space", "space", "DOC")).contains("data-space-key=\"DOC\""));
        assertTrue(render(macro("rest-forum-summary", "mode", "space", "space", "NOPE")).contains("The space NOPE does not exist."));
        String topics = render(macro("rest-topic-summary", "space", "DOC", "pageSize", "5", "showForum", "true"));
        assertTrue(topics, topics.contains("data-page-size=\"5\"") && topics.contains("data-show-forum=\"true\""));
        // createdby refuses the friendly format that lastactivitydate accepts, and the generic
        // column requires its column parameter.
        assertTrue(render(macro("rest-forum-column-createdby", "format", "friendly")).contains("The format friendly is not valid for the column createdby."));
        assertTrue(render(macro("rest-forum-column", "column", "lastactivitydate", "format", "friendly", "heading", "Seen"))
                .contains("data-format=\"lastactivitydate-formatter:friendly\">Seen</th>"));
        assertTrue(render(macro("rest-forum-column")).contains("The column parameter is required."));
    }

    @Test
    public void lockingStickyAndTopicActionsCheckPermission() {
        run("as bob");
        // Bob may not lock the forum. Admin can, after which topic A carries the locked property
        // and viewing it redirects to the locked-page view.
        assertTrue(run("action /forums/lockforum pageId=" + id("Forum")).contains("You may not lock or unlock this page."));
        run("as admin");
        assertTrue(run("action /forums/lockforum pageId=" + id("Forum")).startsWith("result: success"));
        assertTrue(run("show props").contains("page: A v.1 (" + id("A") + ") {com.zaldaria.forum.FORUM_TOPIC_PAGE=true, com.zaldaria.confluence.forum.FORUM_PAGE_LOCKED=true}"));
        assertTrue(run("view DOC \"A\"").startsWith("redirected to /pages/viewlockedpage.action?pageId=" + id("A")));
        // Marking the locked page A as a topic fails.
        assertTrue(run("action /forums/markastopic pageId=" + id("A")).startsWith("result: error"));
        // Viewing A makes it the page the comment goes to, as the lookup below shows.
        run("view DOC \"A\"");
        run("comment", "a reply");
        long comment = host.pages.getPage("DOC", "A").getComments().get(0).getId();
        // While the forum is locked, the reply cannot be removed. After unlocking, the removal
        // succeeds and A has no comments.
        assertTrue(run("action /pages/removecomment pageId=" + id("A") + " commentId=" + comment).contains("is locked"));
        run("action /forums/unlockforum pageId=" + id("Forum"));
        assertFalse(run("show props").contains("FORUM_PAGE_LOCKED"));
        assertTrue(run("action /pages/removecomment pageId=" + id("A") + " commentId=" + comment).startsWith("result: success"));
        assertTrue(host.pages.getPage("DOC", "A").getComments().isEmpty());
        // A single topic can be locked too, and the forumIndexPageIsLocked filter then finds only
        // B.
        assertTrue(run("action /forums/locktopic pageId=" + id("B")).startsWith("result: success"));
        assertTrue(run("action /pages/viewlockedpage pageId=" + id("B")).contains("locked"));
        assertTrue(run("rest POST /search/topics {\"forumId\":\"" + id("Forum") + "\",\"filters\":[{\"key\":\"forumIndexPageIsLocked\",\"values\":[\"true\"]}]}")
                .contains("\"total\":1,\"offset\":0,\"topics\":[{\"id\":" + id("B")));
        run("action /forums/unlocktopic pageId=" + id("B"));
        assertTrue(run("action /pages/viewlockedpage pageId=" + id("B")).startsWith("result: unlocked"));
        run("as -");
        // The anonymous user may not set sticky, while alice can. Without a pageId, the action
        // says no page was given.
        assertTrue(run("action /forums/sticky pageId=" + id("B")).contains("You may not make this page sticky."));
        run("as alice");
        assertTrue(run("action /forums/sticky pageId=" + id("B")).startsWith("result: success"));
        assertTrue(run("rest GET /pages/" + id("B") + "/sticky").endsWith("true"));
        run("action /forums/unsticky pageId=" + id("B"));
        assertTrue(run("action /forums/sticky").contains("No page was given."));
        // Unmarking B stops it being a topic, and marking it again restores that.
        run("action /forums/unmarkastopic pageId=" + id("B"));
        assertTrue(run("rest GET /pages/" + id("B") + "/status").startsWith("status: 412"));
        run("action /forums/markastopic pageId=" + id("B"));
        assertTrue(run("rest GET /pages/" + id("B") + "/status").contains("\"topic\":true"));
    }

    @Test
    public void configurationScreensAreBehindTheirChecks() throws Exception {
        run("as admin");
        assertEquals("result: notpermitted", run("action /admin/forums/configuration"));
        assertEquals("result: notpermitted", run("action /forums/directory"));
        GlobalConfigurationAction global = (GlobalConfigurationAction) Actions.create(host, GlobalConfigurationAction.class);
        // Each parameter map is applied to the action before the matching update method, and the
        // stored values are then read back through the repositories.
        Actions.setParameters(global, Map.of("stickyPermission", "SPACE_ADMIN", "lockingPermission", "PAGE_EDIT", "lockingSpaceOverride", "true"));
        global.updateGlobalPermissions();
        PermissionsConfigRepository permissions = host.container.getBean(PermissionsConfigRepository.class);
        assertEquals(PermissionType.SPACE_ADMIN, permissions.getGlobalPermissions().getStickyPermission());
        Actions.setParameters(global, Map.of("editMultiplier", "7", "commentMultiplier", "3", "contentAge", "LONG"));
        global.updateGlobalActivityScoreConfig();
        ActivityScoreConfig scores = host.container.getBean(ActivityScoreConfigRepository.class).getOrCreateGlobalActivityScoreConfig();
        assertEquals(7, scores.getEditMultiplier());
        assertEquals(ActivityScoreConfig.ContentAge.LONG, scores.getContentAge());
        // Turning the header off shows in the REST check, and the directory lists Forum first.
        Actions.setParameters(global, Map.of("forumHeaderOn", "false", "forumHeaderSize", "25"));
        global.updateHeaderConfiguration();
        assertTrue(run("rest GET /search/isForumHeaderOn").endsWith("false"));
        ViewForumDirectoryAction directory = (ViewForumDirectoryAction) Actions.create(host, ViewForumDirectoryAction.class);
        directory.viewForumDirectory();
        assertEquals("Forum", directory.getAllForums().get(0).getTitle());

        // The space screens need a space key, and without one the action asks for a space.
        assertTrue(run("action /spaces/forums/configuration key=DOC").startsWith("result: success"));
        assertTrue(run("action /spaces/forums/updatepermissions key=DOC lockingPermission=SPACE_ADMIN").startsWith("result: success"));
        assertTrue(run("action /spaces/forums/configuration").contains("A space is required."));
        assertTrue(run("action /admin/forums/getstarted").startsWith("result: success"));
        assertTrue(run("action /spaces/forums/forumlist key=DOC").contains("rest-forum-summary"));
        // A space template with this title replaces the body of the forum list, and bob is not
        // permitted to see the list.
        run("template DOC \"Space community forums list\"", "<p>Our forums</p>");
        assertTrue(run("action /spaces/forums/forumlist key=DOC").contains("<p>Our forums</p>"));
        run("as bob");
        assertEquals("result: notpermitted", run("action /spaces/forums/forumlist key=DOC"));
    }
}
