/*
 * Checks the site builder plug-in through console lines run against one host started for the whole
 * class: the theme command wraps a page in the builder's layout, the version action reports the
 * plugin version, and the EULA and licence actions gate the admin screens. The tests share the
 * host, its space and page, and the EULA state, so each test first sets the state it needs, and
 * the theme test puts the space back unthemed at its end.
 */
package com.zaldaria.confluence.builder;

import host.Console;
import host.Host;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.regex.Pattern;

import static com.zaldaria.confluence.builder.ConsoleLines.run;
import static org.junit.Assert.*;

/** The builder's start: its themed view, its version, its EULA and its licence. */
public class BuilderPluginTest {
    /**
     * The full theme key the theme command applies to the space.
     */
    private static final String THEME = "com.zaldaria.confluence.themes.sitebuilder:sitebuilder";
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        // The class's console lines run against this host: setup acts as the administrator and
        // makes the one space and page every test views.
        host = Console.start();
        run("as admin");
        run("space DOC Docs");
        run("page DOC \"Home\"", "doc home");
    }

    @Test
    public void aThemedSpaceShowsTheDefaultLayoutAroundTheContent() {
        // Before theming no builder classes appear, so the markers checked below come from the
        // theme alone.
        assertFalse(run("view DOC \"Home\"").contains("atb-"));
        run("theme DOC " + THEME);
        String themed = run("view DOC \"Home\"");
        assertTrue(themed, themed.contains("layoutId=DEFAULT"));
        assertTrue(themed, themed.contains("<div id=\"header\" class=\"atb-header\">") && themed.contains("menubar-1"));
        assertTrue(themed, themed.contains("class=\"atb-titlecontent\">\ndoc home"));
        assertTrue(themed, themed.contains("Example Theme Builder"));
        // The menus hold their items, the navigation the page's breadcrumbs and icons.
        assertTrue(themed, themed.contains(">View<ul class=\"submenu \">") && themed.contains(">Printable view</a>") && !themed.contains("{menu}"));
        assertTrue(themed, themed.contains("spacebreadcrumb\"><a href=\"/display/DOC\">Docs</a>") && themed.contains("title=\"Add page as favourite\""));
        // The page's title heads the window and the title panel; separators stand between groups only.
        assertTrue(themed, themed.contains("<title>Home - Docs") && themed.contains("h1. Home"));
        assertTrue(themed, themed.contains("Printable view</a></li>\n  <li class=\"menu-separator\"> </li>"));
        // Fails on a separator that opens a list, ends it, or follows another separator.
        assertFalse(themed, Pattern.compile("<ul[^>]*>\\s*<li class=\"menu-separator|menu-separator\"> </li>\\s*(</ul>|<li class=\"menu-separator)").matcher(themed).find());
        // No builder macro of these names is left unrendered in the output.
        assertFalse(themed, Pattern.compile("\\{(menuseparator|builder-pagetitle|table|tr|td)\\b").matcher(themed).find());
        // Unthemed again so the other tests, whatever their order, see the plain view.
        run("theme DOC none");
    }

    @Test
    public void versionActionShowsThePluginVersion() {
        assertEquals("result: success\n" + host.pluginVersion, run("action /builder/version").trim());
    }

    @Test
    public void eulaIsAcceptedOrRefusedAndTheWebuiListFollowsIt() {
        // Refused first, since the EULA state carries over from whichever test ran before.
        run("action /admin/builder/eula response=refuse");
        // An answer other than accept or refuse is rejected and named in the output.
        assertTrue(run("action /admin/builder/eula response=maybe").contains("not: maybe"));
        assertTrue(run("render {webui-list:system.admin}").contains("Invalid license!"));
        assertTrue(run("condition zaldaria.builder.admin.eula").endsWith("true"));
        assertTrue(run("action /admin/builder/eula response=accept").contains("redirect: /admin/builder/licence.action"));
        assertTrue(run("render {webui-list:system.admin}").contains("/admin/builder/backup.action"));
        assertTrue(run("condition zaldaria.builder.admin.managelayouts").contains(": true (shown)"));
        // Refused again so the check below can tell whether another user's acceptance counts.
        assertTrue(run("action /admin/builder/eula response=refuse").startsWith("result: refuse"));
        // Only an administrator answers it: alice's acceptance leaves it refused.
        run("as alice");
        run("action /admin/builder/eula response=accept");
        run("as admin");
        assertTrue(run("condition zaldaria.builder.admin.managelayouts").contains(": false (hidden)"));
    }

    @Test
    public void licenceScreenStaysUnlicensedAndRefusesAnyKey() {
        run("action /admin/builder/eula response=refuse");
        assertTrue(run("action /admin/builder/licence").contains("redirect: /admin/builder/eula.action"));
        run("action /admin/builder/eula response=accept");
        // With no licence key the status is worked out unverified, and stays so when a key is refused.
        String unlicensed = "<td>Unlicensed: the licence could not be verified.</td>";
        assertTrue(run("action /admin/builder/licence").contains(unlicensed));
        assertTrue(run("action /admin/builder/licence licenseKey=ABCDEF").contains(unlicensed));
    }
}
