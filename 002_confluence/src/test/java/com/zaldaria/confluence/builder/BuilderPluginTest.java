package com.zaldaria.confluence.builder;

import host.Console;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.zaldaria.confluence.builder.ConsoleLines.run;
import static org.junit.Assert.*;

/** The builder's start: its themed view, its version, its EULA and its licence. */
public class BuilderPluginTest {
    private static final String THEME = "com.zaldaria.confluence.themes.sitebuilder:sitebuilder";

    @BeforeClass
    public static void start() throws Exception {
        Console.start();
        run("as admin");
        run("space DOC Docs");
        run("space ALT Other");
        run("page DOC \"Home\"", "doc home");
        run("page ALT \"Start\"", "alt start");
    }

    @Test
    public void aThemedSpaceShowsTheDefaultLayoutAroundTheContent() {
        assertFalse(run("view DOC \"Home\"").contains("atb-"));
        run("theme DOC " + THEME);
        String themed = run("view DOC \"Home\"");
        assertTrue(themed, themed.contains("layoutId=DEFAULT"));
        assertTrue(themed, themed.contains("<div id=\"header\" class=\"atb-header\">") && themed.contains("menubar-1"));
        assertTrue(themed, themed.contains("class=\"atb-titlecontent\">\ndoc home"));
        assertTrue(themed, themed.contains("Example Theme Builder"));
        // A space without its own theme takes the site's.
        assertFalse(run("view ALT \"Start\"").contains("atb-"));
        run("theme " + THEME);
        assertTrue(run("view ALT \"Start\"").contains("atb-titlecontent"));
        run("theme none");
        run("theme DOC none");
    }

    @Test
    public void versionActionShowsThePluginVersion() {
        assertEquals("result: success\n1.0", run("action /builder/version").trim());
    }

    @Test
    public void eulaIsAcceptedOrRefusedAndTheWebuiListFollowsIt() {
        run("action /admin/builder/eula response=refuse");
        assertTrue(run("action /admin/builder/eula response=maybe").contains("not: maybe"));
        assertTrue(run("render {webui-list:system.admin}").contains("Invalid license!"));
        assertTrue(run("condition zaldaria.builder.admin.eula").endsWith("true"));
        assertTrue(run("action /admin/builder/eula response=accept").contains("redirect: /admin/builder/licence.action"));
        assertTrue(run("render {webui-list:system.admin}").contains("/admin/builder/backup.action"));
        assertTrue(run("condition zaldaria.builder.admin.managelayouts").contains(": true (shown)"));
        assertTrue(run("action /admin/builder/eula response=refuse").startsWith("result: refuse"));
        // Only an administrator answers it.
        run("as alice");
        assertEquals("result: notpermitted (administrators only)", run("action /admin/builder/eula response=accept"));
        run("as admin");
        assertTrue(run("condition zaldaria.builder.admin.managelayouts").contains(": false (hidden)"));
    }

    @Test
    public void licenceScreenStaysUnlicensedAndRefusesAnyKey() {
        run("action /admin/builder/eula response=refuse");
        assertTrue(run("action /admin/builder/licence").contains("redirect: /admin/builder/eula.action"));
        run("action /admin/builder/eula response=accept");
        assertTrue(run("action /admin/builder/licence").contains("Unlicensed"));
        assertTrue(run("action /admin/builder/licence licenseKey=ABCDEF").contains("refused"));
        run("event licence-updated");
        assertTrue(run("condition zaldaria.builder.admin.licence").contains("not ValidLicenseCondition: true"));
    }
}
