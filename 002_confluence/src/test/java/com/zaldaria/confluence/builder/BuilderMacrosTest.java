/*
 * Drives a console-run host through scripted commands to check the builder's wiki macros, mostly
 * by putting them in the header panel of one shared layout and reading back the rendered header.
 * The one-time setup makes two spaces, a page tree, labelled pages and dated blog posts by two
 * users, then creates layout X, assigns it to both spaces and shows its left sidebar. Each test
 * either calls panel, which rewrites the header as admin and then views Home as a given user, or
 * render, which renders wiki text after viewing Child. The current user and current page carry
 * from one command to the next, so the order of runs matters. This class never resets the header
 * content or the pages it adds between tests.
 */
package com.zaldaria.confluence.builder;

import host.Console;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zaldaria.confluence.builder.ConsoleLines.run;
import static org.junit.Assert.*;

/** The builder's macros in pages and in the header panel of a layout the spaces use. */
public class BuilderMacrosTest {
    /**
     * Group 1 is the header's inner markup. The reluctant match stops only at a closing div
     * followed by the menu div, so closing divs inside the header don't end it early. DOTALL lets
     * the group span line breaks.
     */
    private static final Pattern HEADER = Pattern.compile("<div id=\"header\" class=\"atb-header\">(.*?)</div>\n<div id=\"menu\"", Pattern.DOTALL);

    @BeforeClass
    public static void start() throws Exception {
        // Must run before any command is sent.
        Console.start();
        run("as admin");
        run("space DOC Docs");
        run("space OTHER Other", "Other things");
        run("theme com.zaldaria.confluence.themes.sitebuilder:sitebuilder");
        // The second argument is the page body. Each following label command labels the page just
        // created: Home and Child get fruit here, and Jan 2011 gets it below while Jan 2010 does
        // not.
        run("page DOC \"Home\"", "home");
        run("label fruit");
        run("page DOC \"Child\" parent=\"Home\"", "child text");
        run("label fruit");
        run("page DOC \"Grandchild\" parent=\"Child\"", "grand text");
        run("page DOC \"Other\" parent=\"Home\"", "other text");
        run("page DOC \"Jan 2011\" blog created=2011-01-05", "a");
        run("label fruit");
        run("page DOC \"Jan 2010\" blog created=2010-01-05", "b");
        // Alice's two posts, one per space, are the only ones the author=alice listing should
        // find.
        run("as alice");
        run("page DOC \"Dec 2009\" blog created=2009-12-20", "c");
        run("page OTHER \"Elsewhere\" blog created=2009-12-05", "d");
        // Admin again, since the layout actions and the permission change come next.
        run("as admin");
        run("action /builder/create-layout layoutId=X parentId=DEFAULT");
        run("action /builder/choose-layout!assignLayout key=DOC layoutId=X");
        run("action /builder/choose-layout!assignLayout key=OTHER layoutId=X");
        // Turns on a left sidebar with content LEFT, which the sidebar test later looks for when
        // collapsed.
        run("action /builder/modify-layout layoutId=X edits.leftSidebar.visible=true edits.leftSidebar.content=LEFT");
        // Lets the anonymous user "-" view DOC, so panels can be checked without a login.
        run("permit DOC VIEWSPACE anonymous");
    }

    /** The header panel of the Home page as the user sees it, with the wiki as the panel's text. */
    private static String panel(String user, String wiki) {
        run("as admin");
        // The quotes keep the whole edit, spaces included, as one argument. Only admin runs the
        // edit; the chosen user only views the result.
        run("action /builder/modify-layout layoutId=X \"edits.header.content=" + wiki + "\"");
        run("as " + user);
        String view = run("view DOC \"Home\"");
        Matcher m = HEADER.matcher(view);
        // The whole view is the failure message, so a missing header shows what came back instead.
        assertTrue(view, m.find());
        return m.group(1);
    }

    /**
     * Viewing Child first makes it the current page for the render. For example, with-ancestors
     * then yields [Child][Home].
     */
    private static String render(String wiki) {
        run("view DOC \"Child\"");
        return run("render " + wiki);
    }

    @Test
    public void showAndHideFollowTheirCriteria() {
        // As admin in view mode on Home: EDIT is empty, Home carries fruit so FRUIT shows and
        // NOFRUIT hides, Home has children so HASCHILD shows and LEAF doesn't, the space is DOC so
        // DOC shows, and admin created Home so CREATOR shows.
        assertEquals("[VIEW][][FRUIT][][ADMINS][HASCHILD][][DOC][CREATOR]", panel("admin",
                "[{builder-show:mode=view}VIEW{builder-show}][{builder-show:mode=edit}EDIT{builder-show}]"
                + "[{builder-show:label=fruit}FRUIT{builder-show}][{builder-hide:label=fruit}NOFRUIT{builder-hide}]"
                + "[{builder-show:group=confluence-administrators}ADMINS{builder-show}][{builder-show:page=@child}HASCHILD{builder-show}]"
                + "[{builder-show:page=@childless}LEAF{builder-show}][{builder-hide:space=OTHER}DOC{builder-hide}]"
                + "[{builder-show:withuser=@creator|permission=edit}CREATOR{builder-show}]"));
        // Bob is neither in the administrators group nor a site admin, so both criteria fail and
        // both slots are empty.
        assertEquals("[][]", panel("bob", "[{builder-show:group=confluence-administrators}ADMINS{builder-show}][{builder-show:permission=siteadmin}SITE{builder-show}]"));
    }

    @Test
    public void profileUsernameShowsOnAProfileOnly() {
        run("as admin");
        // Assigning with no space key puts layout X on the site-wide pages, which is why the
        // profile view below has the same header.
        run("action /admin/builder/choose-layout!assignLayout layoutId=X");
        // On an ordinary page the macro yields nothing; only the profile view fills in the user's
        // name.
        assertEquals("[]", panel("admin", "[{profile-username}]"));
        Matcher m = HEADER.matcher(run("profile alice"));
        assertTrue(m.find());
        assertEquals("[alice]", m.group(1));
        run("action /admin/builder/choose-layout!assignLayout layoutId=DEFAULT");
        // With the default layout back, the profile must still render without a macro error.
        assertFalse(run("profile alice").contains("Error rendering macro"));
    }

    @Test
    public void flagsHoldForThePageTheSessionOrTheUser() {
        // A page flag set earlier in the same render is visible to the show macro that follows it.
        assertEquals("[PAGE]", panel("admin", "[{set-flag:p|type=page}{set-flag:s|type=session}{set-flag:u|type=user}{builder-show:flag=p}PAGE{builder-show}]"));
        String flags = "[{builder-show:flag=p}P{builder-show}][{builder-show:flag=s}S{builder-show}][{builder-show:flag=u}U{builder-show}][{builder-show:notflag=s}NOTS{builder-show}]";
        // On the next view the page flag is gone, while admin's session and user flags are still
        // set, so NOTS hides.
        assertEquals("[][S][U][]", panel("admin", flags));
        // Bob has neither admin's session flag nor his user flag, so only the notflag test passes.
        assertEquals("[][][][NOTS]", panel("bob", flags));
        // Removing the session flag and setting the user flag to false before the checks leaves
        // only NOTS.
        assertEquals("[][][][NOTS]", panel("admin", "{set-flag:s|type=session|state=remove}{set-flag:u|type=user|state=false}" + flags));
        assertTrue(panel("admin", "{debug:session=true}").contains("zaldaria.builder.mode"));
    }

    @Test
    public void toolsDrawImagesSpacesMovesAndWebItems() {
        // The bare image-resource lacks its resource and gives an error. The move-to block renders
        // empty where it stands and its content appears at the move target, so the output ends
        // with [][moved].
        String out = panel("admin", "[{image-resource:X::logo.png|tooltip=Logo}][{image-resource}][{list-spaces}]"
                + "[{move-to:Tgt|server=true}moved{move-to}][{move-target:tgt}]");
        assertTrue(out, out.startsWith("[<img src=\"/plugins/servlet/builder/resource/X/logo.png\" title=\"Logo\""));
        assertTrue(out, out.contains("A resource is required"));
        assertTrue(out, out.contains("href='/display/DOC'>Docs</a></li><li class='spacelist-space'><a class='spacelist-spacelink' href='/display/OTHER'"));
        assertTrue(out, out.endsWith("[][moved]"));
        // The description comes from the second body given when OTHER was created in setup.
        assertEquals("Other things", render("{builder-space-description:OTHER}"));
    }

    @Test
    public void blogPostsAreListedFilteredAndFed() {
        // With count=1 only the newest DOC post, Jan 2011, appears, plus a Next link starting at
        // index 1.
        assertTrue(render("{list-blog-posts:space=DOC|count=1}").matches("(?s).*Jan 2011.*blogsstartIndex=1\">Next.*"));
        String alice = render("{list-blog-posts:space=@all|author=alice}");
        assertTrue(alice, alice.contains("Dec 2009") && alice.contains("Elsewhere") && !alice.contains("Jan 20"));
        String fruit = render("{list-blog-posts:space=DOC|label=fruit}");
        assertTrue(fruit, fruit.contains("Jan 2011") && !fruit.contains("Jan 2010"));
        // A single post is found by its date path and title.
        assertTrue(render("{list-blog-posts:space=DOC|single=2010/01/05/Jan 2010}").contains(">Jan 2010</a>"));
        assertTrue(render("{list-blog-posts:rss2}").contains("use blog-rss macro."));
        String rss = render("{blog-rss:space=DOC|feedTitle=Docs}");
        // Dates such as day, three-letter month, four-digit year and time in GMT.
        String rfc822 = "\\d{1,2} [A-Z][a-z]{2} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT";
        assertTrue(rss, rss.contains("<title>Docs</title>") && rss.matches("(?s).*<pubDate>" + rfc822 + "</pubDate><lastBuildDate>" + rfc822 + "</lastBuildDate>.*"));
        assertTrue(render("{blog-roll:space=@all|count=1}").matches("<ol class=\"blog-roll \"><li class=\"space \\w+ global\"><a [^>]*>\\w+</a></li></ol>"));
        assertTrue(render("{include-blog:/2010/01/05/Jan 2010|space=DOC}").equals("b"));
        // The date is month then year, so December 2009. DOC's only post that month is alice's, on
        // the 20th, hence one post on day 20; Elsewhere is in OTHER.
        assertTrue(render("{blog-calendar:space=DOC|date=122009}").contains("title=\"1 posts\">20</a>"));
        // Month 13 gives the format error instead of a calendar.
        assertTrue(render("{blog-calendar:date=13x}").contains("Invalid date format"));
        // Placed in the header, the feed macro adds an alternate link to the page's head, which
        // the next view checks.
        panel("admin", "{blog-rss-feed:space=DOC|feedTitle=News}[F]");
        assertTrue(run("view DOC \"Home\"").contains("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"News\" href=\"/plugins/builder/rss.action?space=DOC"));
    }

    @Test
    public void archiveGroupsPostsByYearThenMonth() {
        // With reverse=false the year 2011 comes before 2010, each with its January and its one
        // post.
        String archive = render("{blog-archive:space=DOC|excerpt=false|reverse=false}");
        String post = "<ol>\n<li class=\"post\"><div class=\"title\"><a href=\"/pages/viewpage.action\\?pageId=\\d+\">";
        assertTrue(archive, archive.matches("(?s).*2011<ol>\n<li class=\"month\"><a href=\"/display/DOC/2011/01\">January</a>" + post + "Jan 2011</a></div></li>\n</ol></li>\n</ol></li>\n"
                + "<li class=\"year\">2010<ol>\n<li class=\"month\"><a href=\"/display/DOC/2010/01\">January</a>" + post + "Jan 2010</a>.*"));
        String months = render("{blog-archive:space=DOC|excerpt=false|years=false}");
        assertTrue(months, months.contains("<a href=\"/display/DOC/2011/01\">January</a>") && months.contains("<a href=\"/display/DOC/2010/01\">January</a>"));
        // Days shown without their months stay apart and link into their own month.
        run("as admin");
        // A separate space holds two posts on the same day number in different months.
        run("space ARC Archive");
        run("page ARC \"Jan fifth\" blog created=2010-01-05", "a");
        run("page ARC \"Feb fifth\" blog created=2010-02-05", "b");
        String days = render("{blog-archive:space=ARC|excerpt=false|months=false|days=true}");
        assertTrue(days, days.contains("<a href=\"/display/ARC/2010/01/05\">05</a>") && days.contains("<a href=\"/display/ARC/2010/02/05\">05</a>"));
    }

    @Test
    public void pageFeaturesShowInPanels() {
        run("as admin");
        run("view DOC \"Home\"");
        run("comment", "nice");
        run("label my:favourite");
        // Set only around this one panel render and cleared straight after, so it doesn't reach
        // other tests.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        String out = panel("admin", "[{builder-added-by}][{builder-children}][{builder-comments-lightweight}][{builder-welcome-message}]"
                + "[{builder-labels}][{builder-pagestate}][{builder-spacetitle:prefix=(|postfix=)}][{builder-breadcrumbs}][{builder-favicon}][{builder-watchicon}]");
        System.clearProperty("mail.smtp.host");
        for (String part : new String[]{"Added by admin", ">Child</a>", "admin</span>: nice", "Welcome to Stand-in Host", ">fruit</a>",
                "Version 1", "[(Docs)]", "<a href=\"/display/DOC\">Docs</a>", "title=\"Remove page as favourite\"", "title=\"Watch this page\""}) {
            assertTrue(part + " in " + out, out.contains(part));
        }
        run("view DOC \"Other\"");
        // Restricts viewing of Other, the current page, to admin, so bob's children list must
        // leave it out; the plain restrict view after bob's panel lifts the restriction again.
        run("restrict view admin");
        String bob = panel("bob", "[{builder-children}][{builder-labels}]");
        run("as admin");
        run("view DOC \"Other\"");
        run("restrict view");
        // Bob sees the fruit label but not admin's favourite.
        assertTrue(bob, bob.contains(">Child</a>") && !bob.contains(">Other</a>") && bob.contains(">fruit</a>") && !bob.contains("favourite"));
        // Outside a panel this macro refuses to render.
        assertTrue(render("{builder-children}").contains("may only be used within a builder panel"));
    }

    @Test
    public void sidebarAndUseLayoutChangeTheFrame() {
        run("as admin");
        run("action /builder/create-layout layoutId=Y parentId=X");
        run("action /builder/modify-layout layoutId=Y edits.footer.content=YFOOT");
        // Layout Y adds footer YFOOT; forcing the left sidebar collapsed hides its LEFT content.
        panel("admin", "{sidebar:left|collapse=true|force=true}{use-layout:Y}[UL]");
        String view = run("view DOC \"Home\"");
        assertTrue(view, view.contains("YFOOT") && view.contains("class=\"atb-leftSidebar collapsed\"><div id=\"leftSidebar-content\" style=\"display:none\">LEFT"));
        // Each view re-renders the header, so the layout used follows whatever use-layout the
        // header holds at that time.
        panel("admin", "{use-layout:Y|latch=true}[UL]");
        assertTrue(run("view DOC \"Home\"").contains("YFOOT"));
        panel("admin", "{use-layout:X|latch=false}[UL]");
        assertFalse(run("view DOC \"Home\"").contains("YFOOT"));
    }

    @Test
    public void menuLinksFollowPermissionsAndSubstitute() {
        String links = "[{menulink:edit}Edit %page%{menulink}][{menulink:siteadmin}Admin{menulink}][{menulink:login}In{menulink}]"
                + "[{menulink:label|label=fruit}f{menulink}][{menulink:dashboard|accesskey=d}D{menulink}][{menulink:toggleSidebar|sidebar=left}S{menulink}]";
        String admin = panel("admin", links);
        // Admin may edit and administer, so both become links and %page% becomes "page".
        assertTrue(admin, admin.contains("/pages/editpage.action?") && admin.contains(">Edit page</a>") && admin.contains(">Admin</a>"));
        // Admin is already logged in, so the login link becomes its plain caption.
        assertTrue(admin, admin.contains("[In]") && admin.contains("href=\"/label/DOC/fruit?") && admin.contains("accesskey=\"d\""));
        assertTrue(admin, admin.contains("href=\"javascript:void(Visibility.toggleSidebar('leftSidebar'));\""));
        assertTrue(panel("alice", links).contains("href=\"/dashboard.action?"));
        String anonymous = panel("-", links);
        // For the anonymous user, edit and admin links fall back to plain captions, and login
        // links back to the current page through os_destination.
        assertTrue(anonymous, anonymous.startsWith("[Edit page][Admin][<a href=\"/login.action?") && anonymous.contains("os_destination=%2Fpages%2Fviewpage.action"));
        assertEquals("[Add page][Watch page]", panel("-", "[{menulink:favourite}%Add% %page%{menulink}][{menulink:watch}%Watch% %page%{menulink}]"));
        assertTrue(panel("admin", "{menulink:remove}{menulink}").contains("An icon or caption is required!"));
        // Replacements override the built-in %page% text as well as adding %product%.
        String replaced = panel("admin", "{add-replacement:%product%}Widget{add-replacement}{add-replacement:%page%}article{add-replacement}{menulink:home}%product% %page%{menulink}");
        assertTrue(replaced, replaced.endsWith(">Widget article</a>"));
    }

    @Test
    public void menusWrapLinksAsItems() {
        run("as admin");
        // Defines alias bk for a web item, which compound-menuitem:bk below turns into a menu
        // item.
        run("action /admin/builder/aliases!doEdit alias=bk location=system.admin/zaldaria.builder.admin.web-section key=zaldaria.builder.themeadmin.backup");
        String out = panel("admin", "{menubar:id=m1}{menuitem}{menulink:dashboard}D{menulink}{menuitem}{compound-menuitem:bk}{menubar}[{menuicon:house|size=20px}]");
        assertTrue(out, out.startsWith("<div id=\"menubar-m1\" class=\"menubar \"><ul class=\"menubar-items\"><li class=\"menuitem \"><a href=\"/dashboard.action?"));
        assertTrue(out, out.contains("<li class=\"menuitem \"><a href=\"/admin/builder/backup.action?") && out.contains(">Site Builder administration</a></li>"));
        assertTrue(out, out.contains("icons/house.png\" style=\"width:20px;"));
        // When its only link is not permitted, the whole menu item is dropped, not just the link.
        assertEquals("[]", panel("-", "[{menuitem}{menulink:siteadmin}Admin{menulink}{menuitem}]"));
        String view = panel("admin", "{viewmenu}");
        assertTrue(view, view.startsWith("<li class=\"menuitem \">View<ul class=\"submenu \">") && view.contains("decorator=printable"));
        assertTrue(view, view.contains(">This page<ul class=\"submenu \">") && view.contains(">Printable view</a>"));
    }

    @Test
    public void pageSearchesGoInTheirDirection() throws Exception {
        assertEquals("[Child][Home]", render("{with-ancestors:searchMode=list}[%ancestortitle%]{with-ancestors}"));
        assertEquals("[Child][Grandchild]", render("{with-descendants:searchMode=list}[%descendanttitle%]{with-descendants}"));
        // The siblings include Child itself; reverse gives Other first.
        assertEquals("[Other][Child]", render("{with-siblings:searchMode=list|reverse=true}[%siblingtitle%]{with-siblings}"));
        // Of Home's children, only Child carries fruit.
        assertEquals("[Child]", render("{with-page:direction=children|startPage=Home|searchMode=list|label=fruit}[%withpagetitle%]{with-page}"));
        assertTrue(render("{list-pages:direction=children|startPage=Home|space=OTHER}").contains("<div class='listed-pages'></div>"));
        assertTrue(render("{list-pages:direction=sideways}").contains("Invalid direction : sideways"));
        assertTrue(render("{list-descendants:startPage=Home|metadata=colour}").contains("<div class='listed-pages'></div>"));
        assertEquals("child text", render("{first-child:Home}"));
        assertEquals("other text", render("{import:DOC:Other}"));
        // Importing Child while Child is being rendered counts as a recursive reference.
        assertTrue(render("{import:DOC:Child}").contains("recursive page references"));
        assertTrue(render("{random-excerpt:Child}").contains("<a href=\"/pages/viewpage.action?pageId="));
        for (String title : new String[]{"Child", "Other"}) {
            Thread.sleep(5); // each comment the newest, to the millisecond the recent order compares
            run("view DOC \"" + title + "\"");
            run("comment", "news");
            // After each new comment, that page is the most recently active child, so count=1
            // picks it: first Child, then Other.
            assertEquals("[" + title + "]", render("{with-page:direction=children|startPage=Home|searchMode=list|sort=recent|count=1}[%withpagetitle%]{with-page}"));
        }
    }

    @Test
    public void pagesAreMadeRestrictedAndSorted() {
        run("as admin");
        // The body creates a child Kid once and limits viewing of Made to alice.
        run("page DOC \"Made\"", "{create-child:Kid|once=true}{add-restriction:view=alice}");
        run("view DOC \"Made\"");
        // A second view checks that once=true does not create a second Kid.
        run("view DOC \"Made\"");
        assertTrue(run("show pages").contains("Kid v.1 (") && !run("show pages").contains("Kid 1"));
        run("as bob");
        assertTrue(run("view DOC \"Made\"").startsWith("not permitted"));
        run("as admin");
        // The body gives B second sort id 1, taking effect when the page is viewed below.
        run("page DOC \"B second\" parent=\"Made\"", "{set-sort-id:1}");
        run("view DOC \"B second\"");
        String sorted = render("{sorted-pages:Made}");
        // With its sort id, B second is listed before Kid.
        assertTrue(sorted, sorted.indexOf(">B second<") < sorted.indexOf(">Kid<"));
        assertTrue(render("{sorted-children:@dashboard}").contains("<a href=\"/display/DOC\""));
    }
}
