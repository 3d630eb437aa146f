/*
 * Drives the builder's page, space, comment, page tree, page panel and mail features through the
 * host console. Each check looks at either the console's text answer or the stored pages, spaces
 * and mail. The @BeforeClass step starts one host for every test, signs in as admin, accepts the
 * builder's end-user agreement, and creates DOC and ENG with pages that several tests reuse by key
 * and title. Because all tests share that host, tests needing fresh state create their own spaces.
 * Tests that switch user go back to admin at their end, since the next test expects the admin
 * login.
 */
package com.zaldaria.confluence.builder;

import com.atlassian.confluence.pages.Page;
import host.Console;
import host.Host;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.zaldaria.confluence.builder.ConsoleLines.run;
import static org.junit.Assert.*;

/** The builder's page, space and comment actions, page tree, page panel and mail tools, driven through the host's console. */
public class BuilderActionsTest {
    /**
     * This is the plugin key and theme module given to the console's theme command, so a space's
     * pages are decorated by the builder's theme.
     */
    private static final String THEME = "com.zaldaria.confluence.themes.sitebuilder:sitebuilder";
    /**
     * Set once in start and read by the tests for direct checks on pages, spaces and mail.
     */
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = Console.start();
        run("as admin");
        // The agreement is accepted once, before any builder action runs.
        run("action /admin/builder/eula response=accept");
        run("space DOC Docs");
        run("space ENG Engineering");
        // Child is created under Home so DOC has two levels; later tests use Home's id as a parent
        // and view Child.
        run("page DOC \"Home\"", "hello");
        run("page DOC \"Child\" parent=\"Home\"", "child text");
        run("page ENG \"EHome\"", "eng");
    }

    /**
     * Turns a space key and page title into the numeric page id needed by action parameters such
     * as pageId= and fromPageId=.
     */
    private static long id(String key, String title) { return host.pages.getPage(key, title).getId(); }

    @Test
    public void wikiActionShowsALayoutResourceWithEachDecorator() {
        run("space WIK Wiki");
        run("theme WIK " + THEME);
        run("page WIK \"Top\"", "top");
        run("page WIK \"Sub\" parent=\"Top\"", "sub");
        run("action /builder/create-layout layoutId=W parentId=DEFAULT");
        // The resource text wraps the space title macro and the descendants list macro in
        // brackets, so the output shows each one inside [ ].
        Console.execute("action /builder/resource-upload layoutId=W filename=about.wiki data=\"[{builder-spacetitle}][{list-descendants}]\" contentType=text/plain", null);
        String page = run("action /builder/wiki layoutId=W action=about.wiki pageId=" + id("WIK", "Top"));
        // The regular expression checks the output in order: [Wiki] from the space title, then a
        // list whose link text is Sub, the only descendant of Top.
        assertTrue(page, page.contains("decorator-page") && page.matches("(?s).*<div class='wiki-action'>\\[Wiki\\]\\[<ul[^\\]]*>Sub</a>.*"));
        assertTrue(run("action /builder/wiki key=WIK layoutId=W action=about.wiki username=alice").contains("decorator-profile"));
        String space = run("action /builder/wiki key=WIK layoutId=W action=about.wiki");
        assertTrue(space, space.contains("decorator-space") && space.contains("<div class='wiki-action'>[Wiki]["));
        assertTrue(run("action /builder/wiki layoutId=W action=about.wiki").contains("content=\"global\""));
        // An action name with no uploaded resource behind it gives an error message instead of a
        // page.
        assertTrue(run("action /builder/wiki layoutId=W action=none.wiki").contains("Unable to locate action: none.wiki"));
    }

    @Test
    public void actionFiltersBlockAnActionPerSpace() {
        run("space FLT Filtered");
        run("page FLT \"Blocked\"", "secret");
        run("theme FLT " + THEME);
        // The filters are a comma-separated list of patterns. view.* matches the page view used
        // below, and Closed is the text shown instead of the page.
        run("action /builder/dosetfilters key=FLT filters=\"view.*, dashboard\" response=Closed");
        assertTrue(run("action /builder/actionfilters key=FLT").contains("value=\"view.*\""));
        run("action /builder/dosetfilters filters=edit.* response=Elsewhere");
        assertTrue(run("action /builder/actionfilters").contains(">Elsewhere</textarea>"));
        run("as alice");
        String page = run("view FLT \"Blocked\"");
        assertTrue(page, page.contains("Closed") && !page.contains("secret"));
        assertEquals("result: notpermitted", run("action /builder/actionfilters key=FLT"));
        run("as admin");
    }

    @Test
    public void chooseLayoutForASpaceAndTheSite() {
        assertTrue(run("action /builder/choose-layout key=DOC").contains("<option value=\"DEFAULT\" selected=\"selected\">"));
        // command=Cancel leaves the layout unassigned and gives result cancel, yet it redirects to
        // the same space page as a successful assignment.
        assertEquals("result: cancel\nredirect: /display/DOC", run("action /builder/choose-layout!assignLayout key=DOC layoutId=DEFAULT command=Cancel"));
        assertEquals("result: success\nredirect: /display/DOC", run("action /builder/choose-layout!assignLayout key=DOC layoutId=DEFAULT"));
        // Under /admin the same action sets the site's layout and returns to the dashboard rather
        // than to a space.
        assertTrue(run("action /admin/builder/choose-layout!assignLayout layoutId=DEFAULT").endsWith("redirect: /dashboard.action"));
        assertTrue(run("action /builder/choose-layout!assignLayout key=DOC layoutId=NONE").contains("There is no layout with the id: NONE"));
        run("space LCK Locked");
        // Locking LCK's layout makes assignLayout answer with the lock message. The second half of
        // the check shows that the space itself was found.
        run("action /admin/builder/manage-spaces!doEdit key=LCK layoutLockEdit=true");
        String locked = run("action /builder/choose-layout!assignLayout key=LCK layoutId=DEFAULT");
        assertTrue(locked, locked.contains("The layout of this space is locked") && !locked.contains("There is no such space"));
        // bob gets notpermitted for a named space, and accessDenied when no space key is given at
        // all.
        run("as bob");
        assertEquals("result: notpermitted", run("action /builder/choose-layout key=DOC"));
        assertTrue(run("action /builder/choose-layout").startsWith("result: accessDenied"));
        run("as admin");
    }

    @Test
    public void parentSpaceAndChildOrder() {
        run("space PAR Parent");
        run("space KA Kid A");
        run("space KB Kid B");
        run("action /builder/dosetparent key=KA parent=PAR");
        run("action /builder/dosetparent key=KB parent=PAR");
        assertTrue(run("action /builder/dosetparent key=PAR parent=KA").contains("circular parents are not permitted"));
        assertTrue(run("action /builder/set-parent-space key=KA").contains("<option value=\"PAR\" selected=\"selected\">"));
        String order = run("action /builder/root-space-order key=PAR");
        // Children are listed in the order they were attached, KA before KB. KB's row links to
        // moving KB relative to KA.
        assertTrue(order, order.indexOf(">KA<") < order.indexOf(">KB<") && order.contains("dosetspaceposition.action?spaceKey=KB&relativeTo=KA&key=PAR"));
        // Moving KB relative to KA puts KB first.
        run("action /builder/dosetspaceposition key=PAR spaceKey=KB relativeTo=KA");
        order = run("action /builder/root-space-order key=PAR");
        assertTrue(order, order.indexOf(">KB<") < order.indexOf(">KA<"));
        // Positions of ten and more keep their order when the hierarchy is built again.
        run("space ORD Order");
        // Twelve children, OA to OL, push positions past ten. Adding ONEW afterwards builds the
        // order again, and the check compares OC with OK, a child beyond the tenth.
        for (char c = 'A'; c <= 'L'; c++) {
            run("space O" + c + " Kid " + c);
            run("action /builder/dosetparent key=O" + c + " parent=ORD");
        }
        run("action /builder/dosetspaceposition key=ORD spaceKey=OB relativeTo=OA");
        run("space ONEW New");
        run("action /builder/dosetparent key=ONEW parent=ORD");
        order = run("action /builder/root-space-order key=ORD");
        assertTrue(order, order.indexOf(">OB<") < order.indexOf(">OA<") && order.indexOf(">OC<") < order.indexOf(">OK<"));
    }

    @Test
    public void generatePageFromATemplate() {
        run("template \"report\"", "h1. Report");
        // mode=view redirects to the new page's view; without a mode the redirect goes to its
        // editor.
        assertTrue(run("action /plugins/builder/generate-page key=ENG title=\"Report %count%\" template=report mode=view").startsWith("result: view\nredirect: /pages/viewpage.action?pageId="));
        assertTrue(run("action /plugins/builder/generate-page key=ENG title=\"Report %count%\" template=report").startsWith("result: edit\nredirect: /pages/editpage.action"));
        // fromPageId makes the generated page, Report 2, a child of EHome.
        run("action /plugins/builder/generate-page key=ENG fromPageId=" + id("ENG", "EHome") + " title=\"Report %count%\" template=report mode=view");
        assertEquals("h1. Report", host.pages.getPage("ENG", "Report ").getBodyAsString());
        assertNotNull(host.pages.getPage("ENG", "Report 1"));
        assertEquals("EHome", host.pages.getPage("ENG", "Report 2").getParent().getTitle());
        // A parent id that does not exist is named in the error.
        assertTrue(run("action /plugins/builder/generate-page fromPageId=424242 template=report").contains("Unable to locate parent page with id: 424242"));
    }

    @Test
    public void copyToBlogWithAttachments() {
        run("page ENG \"Notes\"", "notes");
        // The attachment goes on Notes, the page created just before, as the blog post check below
        // shows.
        run("attach plan.txt", "step 1");
        long notes = id("ENG", "Notes");
        assertTrue(run("action /plugins/builder/copytoblog pageId=" + notes).startsWith("result: success\nredirect: "));
        run("action /plugins/builder/copytoblog pageId=" + notes);
        assertEquals("step 1", new String(host.pages.getBlogPost("ENG", "Notes").getAttachments().get(0).getData()));
        assertEquals("notes", host.pages.getBlogPost("ENG", "Notes - 1").getBodyAsString());
        assertTrue(run("action /plugins/builder/copytoblog pageId=5").contains("Unable to locate page with id: 5"));
        // With editing restricted to admin, bob's copy is refused with the edit permission
        // message.
        run("restrict edit admin");
        run("as bob");
        assertTrue(run("action /plugins/builder/copytoblog pageId=" + notes).contains("User does not have permission to edit page"));
        run("as admin");
    }

    @Test
    public void loopbacksGoBackToALocalReferer() {
        run("as alice");
        assertEquals("result: success\nredirect: /pages/viewpage.action?pageId=1", run("action /plugins/builder/addspacetofavourites key=DOC header:referer=/pages/viewpage.action?pageId=1"));
        assertEquals("result: success\nredirect: /display/DOC/Home", run("action /plugins/builder/removespacefromfavourites key=DOC header:referer=/display/DOC/Home"));
        assertEquals("result: success\nredirect: http://localhost/x", run("action /plugins/builder/addspacenotification key=DOC header:referer=http://localhost/x"));
        assertEquals("result: success\nredirect: /display/DOC", run("action /plugins/builder/removespacenotification key=DOC header:referer=http://elsewhere.example.org/x"));
        assertEquals("result: success\nredirect: /display/DOC/Child", run("action /plugins/builder/addspacenotification key=DOC loopbackURL=/display/DOC/Child header:referer=/x"));
        assertTrue(run("action /plugins/builder/removespacenotification").endsWith("redirect: /dashboard.action"));
        run("as admin");
    }

    @Test
    public void trimCommentsMailsTheWatchersOnce() {
        run("space TRM Trim");
        run("page TRM \"Talk\"", "talk");
        run("comment", "old one");
        run("comment", "new one");
        run("as alice");
        run("watch space");
        run("as bob");
        run("watch");
        run("as admin");
        long talk = id("TRM", "Talk");
        // 400 days in milliseconds is 400 × 24 × 3600 × 1000 = 34,560,000,000. That exceeds the
        // int range, hence the long literal 400L.
        host.pages.getPage("TRM", "Talk").getComments().get(0).setLastModificationDate(new java.util.Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000));
        assertTrue(run("action /builder/trimcomments pageId=" + talk).contains("name=\"period\""));
        // Periods take whole numbers with unit letters, so a decimal such as 1.5d or a word such
        // as weeks is rejected with the text echoed back.
        assertTrue(run("action /builder/trimcomments!trimComments pageId=" + talk + " period=\"1.5d\"").contains("Invalid format:1.5d"));
        assertTrue(run("action /builder/trimcomments!trimComments pageId=" + talk + " period=\"2 weeks\"").contains("Invalid format:2 weeks"));
        // The mail count before trimming lets the new mails be found by index.
        int mails = host.mail.size();
        run("action /builder/trimcomments!trimComments pageId=" + talk + " period=\"1y 2d\"");
        assertEquals(1, host.pages.getPage("TRM", "Talk").getComments().size());
        // Two mails arrive in this order: alice, who watches the space, then bob, who watches the
        // page.
        assertEquals(mails + 2, host.mail.size());
        assertTrue(host.mail.get(mails), host.mail.get(mails).startsWith("alice@example.com | Trim > Talk | Administrator removed comments"));
        assertTrue(host.mail.get(mails + 1).startsWith("bob@example.com"));
        // period=all removes every remaining comment whatever its age.
        run("action /builder/trimcomments!trimComments pageId=" + talk + " period=all");
        assertTrue(host.pages.getPage("TRM", "Talk").getComments().isEmpty());
        // An unknown page id is reported with the id in the message.
        assertTrue(run("action /builder/trimcomments!trimComments pageId=77 period=all").contains("Invalid page id: 77"));
        run("as alice");
        assertEquals("result: notpermitted", run("action /builder/trimcomments pageId=" + talk));
        run("as admin");
    }

    @Test
    public void pageTreeMacroChildrenAndMoves() {
        run("space TRE Tree");
        run("page TRE \"Top\"", "top");
        // B is created a day before A, so creation order is B, A while title order is A, B.
        run("page TRE \"B\" parent=\"Top\" created=2020-01-01", "b");
        run("page TRE \"A\" parent=\"Top\" created=2020-01-02", "a");
        run("page TRE \"Post\" blog", "post");
        // A blog post dated 2011 gives a news year node for 2011 beside the current year's.
        run("page TRE \"Old post\" blog created=2011-01-05", "old");
        // This page titled A in ENG makes the later move of TRE's A into ENG rename it to A (1).
        run("page ENG \"A\"", "eng a");
        String tree = run("render {pagetree2:TRE:Top|treename=t|allowDrag=true}");
        assertTrue(tree, tree.contains("root: '" + id("TRE", "Top") + "'") && tree.contains("treename: 't'") && tree.contains("allowdrag: true"));
        assertTrue(run("action /builder/children page=@DASHBOARD@").contains("\"url\" : \"/display/TRE\""));
        String space = run("action /builder/children page=TRE");
        assertTrue(space, space.contains("\"type\" : \"homepage\"") && space.contains("\"id\" : \"@news-TRE\""));
        // The current year holds Post, which is created with no date.
        String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
        String news = run("action /builder/children page=@news-TRE");
        assertTrue(news, news.contains("\"id\" : \"@newsY-TRE-" + year + "\"") && news.contains("\"id\" : \"@newsY-TRE-2011\""));
        String children = run("action /builder/children page=" + id("TRE", "Top"));
        assertTrue(children, children.indexOf("\"A\"") < children.indexOf("\"B\""));
        // With reverse=true, creation order runs newest first, giving A then B. Plain
        // sort=creation gives B then A, and with no sort the titles run alphabetically.
        children = run("action /builder/children page=" + id("TRE", "Top") + " sort=creation reverse=true");
        assertTrue(children, children.indexOf("\"A\"") < children.indexOf("\"B\""));
        children = run("action /builder/children page=" + id("TRE", "Top") + " sort=creation");
        assertTrue(children, children.indexOf("\"B\"") < children.indexOf("\"A\""));
        Page a = host.pages.getPage("TRE", "A");
        // parentId may be a space key, which moves the page into that space.
        run("action /builder/move pageId=" + a.getId() + " parentId=ENG");
        assertEquals("A (1)", a.getTitle());
        assertSame(host.spaces.getSpace("ENG"), a.getSpace());
        run("action /builder/move pageId=" + a.getId() + " parentId=" + id("TRE", "B"));
        assertEquals("B", a.getParent().getTitle());
        // A failed move is reported as a JSON error field.
        assertTrue(run("action /builder/move pageId=99 parentId=TRE").contains("\"error\" : \"Failed to move page\""));
    }

    @Test
    public void pageIdsAboveTheIntegerRange() {
        run("space BIG Big");
        run("page BIG \"Far\"", "far");
        run("page BIG \"Near\" parent=\"Far\"", "near");
        Page far = host.pages.getPage("BIG", "Far");
        // The page is removed and saved again so it is stored under its new id, and Near is then
        // attached to it as a child.
        host.pages.removeContentEntity(far);
        far.setId(5000000000L);
        host.pages.saveContentEntity(far, "admin");
        host.pages.getPage("BIG", "Near").setParent(far);
        assertTrue(run("action /builder/children page=5000000000").contains("\"title\" : \"Near\""));
        assertTrue(run("dwr PagePanelDWR.getProps \"5000000000\"").contains("\"value\":\"Far\""));
    }

    @Test
    public void pagePanelReadsAndSetsProperties() {
        run("view DOC \"Child\"");
        String panels = run("render {page-panel:treename=t}{page-panel:DOC:Child}");
        // Two page-panel macros on one page include PagePanelDWR.js once, so the first and last
        // index of the script name are equal.
        assertEquals(panels, panels.indexOf("PagePanelDWR.js"), panels.lastIndexOf("PagePanelDWR.js"));
        assertTrue(panels.contains("id=\"pagepanel-t\"") && panels.contains("data-id=\"" + id("DOC", "Child") + "\""));
        run("page ENG \"Panel\"", "p");
        long panel = id("ENG", "Panel");
        // setProp takes a JSON array of page id or key, property name and value. A name other than
        // Title, such as Sort Id, is stored as a string property and listed after Title.
        run("dwr PagePanelDWR.setProp [\"" + panel + "\",\"Sort Id\",\"7\"]");
        assertEquals("[{\"name\":\"Title\",\"value\":\"Panel\",\"type\":\"string\"},{\"name\":\"Sort Id\",\"value\":\"7\",\"type\":\"string\"}]",
                run("dwr PagePanelDWR.getProps \"" + panel + "\""));
        // Setting Title renames the page, so it is found under its new title.
        run("dwr PagePanelDWR.setProp [\"" + panel + "\",\"Title\",\"Panels\"]");
        assertNotNull(host.pages.getPage("ENG", "Panels"));
        run("as bob");
        // For a space key or @DASHBOARD@, bob's change is refused and the call answers null, while
        // admin may rename both.
        assertEquals("null", run("dwr PagePanelDWR.setProp [\"ENG\",\"Title\",\"Bobs\"]"));
        assertEquals("null", run("dwr PagePanelDWR.setProp [\"@DASHBOARD@\",\"Title\",\"Bobs\"]"));
        run("as admin");
        run("dwr PagePanelDWR.setProp [\"ENG\",\"Title\",\"Engineers\"]");
        run("dwr PagePanelDWR.setProp [\"@DASHBOARD@\",\"Title\",\"Our wiki\"]");
        assertTrue(run("dwr PagePanelDWR.getProps \"ENG\"").contains("Engineers"));
        assertTrue(run("dwr PagePanelDWR.getProps \"@DASHBOARD@\"").contains("Our wiki"));
    }

    @Test
    public void mailIsIncludedAndExportedToAChildPage() {
        String added = run("mail DOC \"Re: Launch\" from=carol@example.com attach=plan.txt:step1", "We launch Monday.");
        // The console's answer has the new mail's id as its second word.
        long mail = Long.parseLong(added.split(" ")[1]);
        String shown = run("render {include-mail:" + mail + "}");
        assertTrue(shown, shown.contains(">Re: Launch</a>") && shown.contains("carol@example.com") && shown.contains("We launch Monday."));
        assertTrue(run("render {include-mail:1}").contains("unable to locate mail for id '1'"));
        String parent = " parentId=" + id("DOC", "Home");
        run("action /plugins/builder/exportmailtopage spaceKey=DOC mailId=" + mail + parent);
        run("action /plugins/builder/exportmailtopage spaceKey=DOC mailId=" + mail + parent);
        Page exported = host.pages.getPage("DOC", "Mail - " + mail + " (2)");
        assertEquals("Home", exported.getParent().getTitle());
        assertTrue(exported.getBodyAsString().contains("*From:* carol@example.com"));
        assertEquals("plan.txt", exported.getAttachments().get(0).getFileName());
        // Without a parentId the export is refused.
        assertTrue(run("action /plugins/builder/exportmailtopage spaceKey=DOC mailId=" + mail).contains("You MUST specify a parent page"));
        assertTrue(run("action /plugins/builder/exportmailtopage spaceKey=DOC mailId=3" + parent).contains("unable to locate mail for id '3'"));
        // A mail in a space the user may not view is neither shown nor exported.
        run("space PRV Private");
        // Only admin may view PRV, so alice is told the mail cannot be found and its text never
        // appears.
        run("permit PRV VIEWSPACE admin");
        String hidden = run("mail PRV \"Secret\"", "secret words").split(" ")[1];
        run("as alice");
        String refused = run("render {include-mail:" + hidden + "}");
        assertTrue(refused, refused.contains("unable to locate mail") && !refused.contains("secret words"));
        assertTrue(run("action /plugins/builder/exportmailtopage spaceKey=DOC mailId=" + hidden + parent).contains("unable to locate mail"));
        run("as admin");
    }

    @Test
    public void conditionsOnThemedSpacesAndUsers() {
        run("as alice");
        run("space ALI Alices");
        run("page ALI \"A\"", "a");
        run("as admin");
        run("theme ALI " + THEME);
        assertTrue(run("condition zaldaria.builder.space.chooselayout").contains("BuilderSpaceCondition: true"));
        run("view ENG \"EHome\"");
        assertTrue(run("condition zaldaria.builder.space.chooselayout").contains("BuilderSpaceCondition: false"));
        assertTrue(run("condition zaldaria.builder.admin.managelayouts").contains("ManageLayoutCondition: true"));
        // With manageLayouts granted only to ALI's space administrators, alice fails the space
        // condition until she views a page in ALI.
        Console.execute("action /admin/builder/permissions!doSubmit manageLayouts=@spaceadmin-ALI", null);
        run("as alice");
        assertTrue(run("condition zaldaria.builder.space.managelayouts").contains("ManageLayoutCondition: false"));
        run("view ALI \"A\"");
        assertTrue(run("condition zaldaria.builder.space.managelayouts").contains("ManageLayoutCondition: true"));
        run("as admin");
    }
}
