/*
 * Exercises the builder's layouts end to end through the host console. It covers creating,
 * changing, cloning, flattening and deleting layouts, uploading and serving their resources,
 * generated CSS, search descriptions and feeds, the admin tabs, imports of old theme settings,
 * backups and permission tokens. The @BeforeClass step builds DOC and TWO with home pages and the
 * layout chain DEFAULT, NEWS, SUB, which later tests build their own layouts under. Some checks
 * read beans such as the layout manager straight from the host's container, to see what an action
 * stored rather than only what it printed. Layouts created by one test stay in the shared host for
 * the others.
 */
package com.zaldaria.confluence.builder;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.setup.BootstrapManager;
import host.Console;
import host.Host;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zaldaria.confluence.builder.ConsoleLines.run;
import static org.junit.Assert.*;

/** The builder's layouts, their resources and its administration screens, as the console runs them. */
public class BuilderLayoutsTest {
    /**
     * With :sitebuilder appended this names the theme; on its own it addresses the plugin's
     * messages.
     */
    private static final String PLUGIN = "com.zaldaria.confluence.themes.sitebuilder";
    /**
     * This is the confirmation parameter for the destructive backup actions, which compare it with
     * the site's base URL.
     */
    private static final String BASE_URL = "baseURL=http://localhost:8090/confluence";
    private static Host host;

    @BeforeClass
    public static void start() throws Exception {
        host = Console.start();
        run("as admin");
        run("space DOC Docs");
        run("space TWO Second");
        run("page DOC \"Home\"", "hello");
        run("page TWO \"Home\"", "two");
        run("action /builder/create-layout layoutId=NEWS parentId=DEFAULT spaceKey=DOC");
        run("action /builder/create-layout layoutId=SUB parentId=NEWS spaceKey=DOC");
    }

    /**
     * Writes the text to a new file in a fresh temporary directory and returns its path, for file:
     * upload parameters. ISO-8859-1 stores each character as one byte.
     */
    private static Path file(String name, String text) throws Exception {
        Path dir = Files.createTempDirectory("builder-test");
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Fetches the layout manager bean from the host's container on each call.
     */
    private static LayoutManager layouts() { return (LayoutManager) host.container.getBean("layoutManager"); }

    @Test
    public void layoutsAreManagedAndTheThemedViewFollows() {
        assertTrue(run("action /builder/create-layout layoutId=VIEWED parentId=SUB spaceKey=DOC").contains("\"parentId\" : \"SUB\""));
        assertTrue(run("action /builder/modify-layout layoutId=VIEWED spaceKey=DOC edits.header.content=VIEWEDHEADER").contains("success"));
        run("action /builder/choose-layout!assignLayout key=TWO layoutId=VIEWED");
        run("theme TWO " + PLUGIN + ":sitebuilder");
        assertTrue(run("view TWO \"Home\"").contains(">VIEWEDHEADER</div>"));
        assertTrue(run("action /builder/manage-layouts key=TWO").contains("Layout of this space: VIEWED."));
        assertTrue(run("action /builder/clone-layout layoutId=VIEWED newId=copied spaceKey=DOC").contains("\"newId\" : \"copied\""));
        // Ids are kept in upper case, so the clone requested as copied is listed as COPIED, beside
        // VIEWED under SUB.
        assertTrue(run("action /builder/layout-hierarchy").contains("\"SUB\" : [ \"COPIED\", \"VIEWED\" ]"));
        assertTrue(run("action /builder/modify-layout layoutId=NOPE spaceKey=DOC edits.name=x").contains("error.invalid.layout"));
        run("as alice");
        // alice may neither create a layout nor open layout management in TWO.
        assertTrue(run("action /builder/create-layout layoutId=MINE parentId=DEFAULT spaceKey=TWO").contains("error.denied\""));
        assertEquals("result: notpermitted", run("action /builder/manage-layouts key=TWO"));
        run("as admin");
        run("space BARE Bare");
        // BARE has no pages, and its Preview link points at the dashboard.
        assertTrue(run("action /builder/manage-layouts key=BARE").contains("<a href=\"/dashboard.action\">Preview</a>"));
    }

    @Test
    public void anAtbContentResourceFramesThePageAsWritten() {
        run("space BSL Backslash");
        run("theme BSL " + PLUGIN + ":sitebuilder");
        run("page BSL \"Home\"", "saved in C:\\temp\\ for $5");
        run("action /builder/create-layout layoutId=ATB parentId=DEFAULT spaceKey=BSL");
        run("action /builder/choose-layout!assignLayout key=BSL layoutId=ATB");
        // atb-content.wiki frames the page content: the body takes the place of %%CONTENT%%, so
        // the view shows it inside brackets.
        run("action /builder/resource-upload layoutId=ATB spaceKey=BSL filename=atb-content.wiki data=[%%CONTENT%%] contentType=text/plain");
        String view = run("view BSL \"Home\"");
        assertTrue(view, view.contains("[saved in C:\\temp\\ for $5]"));
    }

    @Test
    public void resourcesAreStoredReadThroughTheParentsAndServed() throws Exception {
        run("action /builder/create-layout layoutId=RES parentId=DEFAULT spaceKey=DOC");
        run("action /builder/create-layout layoutId=reschild parentId=RES spaceKey=DOC");
        // file:data uploads a file; Site.css is later served as site.css, in lower case.
        run("action /builder/resource-upload layoutId=RES spaceKey=DOC file:data=@" + file("Site.css", "p { color: red; }"));
        run("action /builder/resource-upload layoutId=RES spaceKey=DOC filename=notes.wiki data=hello-notes contentType=text/plain");
        run("action /builder/resource-rename layoutId=RES spaceKey=DOC filename=notes.wiki newfilename=read.wiki");
        // The child created as reschild is addressed as RESCHILD, and a text resource comes back
        // wrapped in pre.
        assertTrue(run("action /builder/resource-get-text layoutId=RESCHILD filename=read.wiki").contains("<pre>hello-notes</pre>"));
        assertTrue(run("servlet GET /plugins/servlet/builder/resource/RESCHILD/site.css").endsWith("p { color: red; }"));
        assertTrue(run("action /builder/resource-remove layoutId=RES spaceKey=DOC filename=read.wiki").contains("Done."));
        assertTrue(run("action /builder/resource-get-text layoutId=NOPE filename=read.wiki").contains("Unable to locate layout with id: NOPE"));
        // A clone given a lower-case id keeps its copied resources where they are looked for.
        run("action /builder/clone-layout layoutId=RES newId=rescopy spaceKey=DOC");
        assertTrue(run("servlet GET /plugins/servlet/builder/resource/RESCOPY/site.css").startsWith("status: 200"));
        // DEFAULT's built-in texts are there for a viewer who may not edit DEFAULT.
        run("as bob");
        assertTrue(run("servlet GET /plugins/servlet/builder/resource/DEFAULT/flaglogic.wiki").endsWith("empty"));
        run("as admin");
    }

    @Test
    public void layoutFragmentsAndFeedsAreGenerated() {
        run("action /builder/create-layout layoutId=CSS parentId=DEFAULT spaceKey=DOC");
        run("action /builder/modify-layout layoutId=CSS spaceKey=DOC edits.customCSS=.x{color:colour.navtext}");
        String css = run("action /builder/layout-resources layoutId=CSS key=DOC resource=customcss");
        assertTrue(css, css.contains(".x{color:#ffffff}") && css.contains("Cache-Control: cache") && css.contains("ETag: "));
        run("colour colour.navtext=#123456");
        assertTrue(run("action /builder/layout-resources layoutId=CSS key=DOC resource=customcss").contains(".x{color:#123456}"));
        assertTrue(run("action /builder/layout-resources layoutId=CSS key=DOC resource=opensearch").contains("<ShortName>Docs on Stand-in Host</ShortName>"));
        // A space name with $ appears unchanged in the opensearch ShortName.
        run("space CASH Costs $5");
        assertTrue(run("action /builder/layout-resources layoutId=CSS key=CASH resource=opensearch").contains("<ShortName>Costs $5 on Stand-in Host</ShortName>"));
        // A space the requester may not view is described as an unknown one.
        run("permit CASH VIEWSPACE admin");
        run("as -");
        assertTrue(run("action /builder/layout-resources layoutId=CSS key=CASH resource=opensearch").contains("<ShortName>Unknown Space</ShortName>"));
        run("as admin");
        run("page DOC \"Posted\" blog", "blog text");
        // The rss action lists DOC's blog posts with their title and body text.
        String feed = run("action /plugins/builder/rss space=DOC");
        assertTrue(feed, feed.contains("<title>Posted</title>") && feed.contains("<description>blog text</description>"));
    }

    @Test
    public void adminTabsSaveWhatTheyShow() {
        // Permission lists are space-separated user and group names, and the form shows them back
        // as stored.
        run("action /admin/builder/permissions!doSubmit editCSS=\"bob confluence-users\"");
        assertTrue(run("action /admin/builder/permissions").contains("name=\"editCSS\" value=\"bob confluence-users\""));
        run("action /admin/builder/aliases!doEdit alias=docs url=/display/DOC");
        // oldAlias renames docs to two and points it at TWO.
        run("action /admin/builder/aliases!doEdit alias=two oldAlias=docs url=/display/TWO");
        assertTrue(run("action /admin/builder/aliases-data fetch=aliases").contains("\"alias\" : \"two\""));
        assertFalse(run("action /admin/builder/aliases!doDelete alias=two").contains("<td>two</td>"));
        // The unknown personal layout is refused with a field error, while the valid global
        // default and its lock are saved anyway, as the summary shows; the personal default stays
        // unset.
        String defaults = run("action /admin/builder/default-layout!doSubmit personalLayoutId=NOPE globalLayoutId=NEWS globalLocked=true");
        assertTrue(defaults, defaults.contains("personalLayoutId: [Unable to locate layout]") && defaults.contains("global spaces: NEWS (Child of DEFAULT), locked"));
        assertNull(layouts().getSpaceDefault(LayoutManager.PERSONAL_SPACE_TYPE).getLayoutId());
        // Resets the global default to DEFAULT, so spaces falling back to it don't take NEWS in
        // other tests.
        run("action /admin/builder/default-layout!doSubmit globalLayoutId=DEFAULT");
        run("action /admin/builder/manage-spaces!doEdit key=TWO nameEdit=Renamed layoutLockEdit=true");
        String spaces = run("action /admin/builder/manage-spaces-data fetch=spaces key=TWO");
        // A grid row holds the key, the new name and the space type, and found counts the matching
        // rows.
        assertTrue(spaces, spaces.contains("[ \"TWO\", \"Renamed\", \"global\"") && spaces.contains("\"found\" : 1"));
        run("action /admin/builder/manage-spaces!doEdit key=TWO layoutLockEdit=false");
        // keysUpdate takes several space-separated keys, quoted as one argument.
        run("action /admin/builder/manage-spaces!doBulkUpdate \"keysUpdate=DOC TWO\" layoutLockEdit=true");
        assertTrue(layouts().getSpaceLayoutLock("DOC") && layouts().getSpaceLayoutLock("TWO"));
        run("action /admin/builder/manage-spaces!doBulkUpdate \"keysUpdate=DOC TWO\" layoutLockEdit=false");
        run("as alice");
        // Non-administrators get a notpermitted result that says administrators only.
        assertEquals("result: notpermitted (administrators only)", run("action /admin/builder/permissions!doSubmit manageLayouts=alice"));
        run("as admin");
    }

    @Test
    public void oldThemeSettingsAreImported() throws Exception {
        String home = ((BootstrapManager) host.container.getBean("bootstrapManager")).getConfluenceHome();
        Path settings = Path.of(home, "config", "spaces", "DOC", "builder-space.xml");
        Files.createDirectories(settings.getParent());
        // The XML is a Bandana config map whose value is a BuilderSettings object with a single
        // entry, header.
        Files.writeString(settings, "<com.atlassian.confluence.setup.bandana.ConfluenceBandanaConfigMap><values><entry>"
                + "<string>" + PLUGIN + ":sitebuilder</string><com.zaldaria.confluence.sitebuilder.BuilderSettings><settings>"
                + "<entry><string>header</string><string>OLDHEADER</string></entry></settings>"
                + "</com.zaldaria.confluence.sitebuilder.BuilderSettings></entry></values></com.atlassian.confluence.setup.bandana.ConfluenceBandanaConfigMap>");
        run("action /admin/builder/import-layouts!doImport key=DOC layoutPrefix=OLD-");
        assertEquals("OLDHEADER", layouts().getLayout("OLD-DOC").getHeader().getContent());
        assertTrue(run("action /admin/builder/import-layouts!doImport key=TWO layoutPrefix=OLD-").contains("No settings were found for spacekey : TWO"));
        // An uploaded settings file in the short s/v form becomes a layout named by the prefix
        // alone, UPLOADED.
        run("action /admin/builder/import-layouts!doUploadImport layoutPrefix=UPLOADED file:file=@" + file("s.xml", "<s><v key=\"header\">UPHEADER</v></s>"));
        assertEquals("UPHEADER", layouts().getLayout("UPLOADED").getHeader().getContent());
    }

    @Test
    public void otherPluginsMessagesAreAnswered() {
        run("action /builder/create-layout layoutId=MSG parentId=DEFAULT spaceKey=DOC");
        assertTrue(run("message " + PLUGIN + " zaldaria.builder.getViewableLayouts username=admin").contains("MSG=MSG"));
        run("message " + PLUGIN + " zaldaria.builder.setLayout username=admin spacekey=TWO layoutId=MSG layoutLock=true");
        assertEquals("MSG", layouts().getSpaceLayoutId("TWO", true));
        assertTrue(layouts().getSpaceLayoutLock("TWO"));
        // Puts TWO back on VIEWED, unlocked, for the other tests.
        run("message " + PLUGIN + " zaldaria.builder.setLayout username=admin spacekey=TWO layoutId=VIEWED layoutLock=false");
    }

    @Test
    public void aFlattenedLayoutTakesItsParentsSettingsUnderItsOwn() throws Exception {
        run("action /builder/create-layout layoutId=TOP parentId=DEFAULT spaceKey=DOC");
        run("action /builder/create-layout layoutId=LOW parentId=TOP spaceKey=DOC");
        run("action /builder/modify-layout layoutId=TOP spaceKey=DOC edits.header.content=TOPH edits.footer.content=TOPF edits.customCSS=.top{} edits.useLazyLoad=true");
        run("action /builder/modify-layout layoutId=LOW spaceKey=DOC edits.footer.content=LOWF");
        Layout low = layouts().getFlattenedLayout("LOW");
        assertEquals("TOPH", low.getHeader().getContent());
        assertEquals("LOWF", low.getFooter().getContent());
        assertNull(low.getCustomCSS());
        assertEquals(Boolean.TRUE, low.getUseLazyLoad());
        // Clearing a layout makes it match its parent again.
        run("action /builder/clear-layout layoutId=LOW spaceKey=DOC");
        assertEquals("TOPF", layouts().getFlattenedLayout("LOW").getFooter().getContent());
    }

    @Test
    public void permissionTokensNameUsersGroupsAndSpaceAdministrators() throws Exception {
        BuilderPermissionManager permissions = (BuilderPermissionManager) host.container.getBean("builderPermissionManager");
        run("as alice");
        run("space ALI Alice's");
        run("as admin");
        // The @spaceadmin-global token passes alice, who created ALI, but not bob, while
        // editAdvanced lists bob by name.
        run("action /admin/builder/permissions!doSubmit manageLayouts=@spaceadmin-global editAdvanced=bob");
        assertTrue(permissions.hasGlobalPermission(host.users.getUser("alice"), "manageLayouts", null));
        assertFalse(permissions.hasGlobalPermission(host.users.getUser("bob"), "manageLayouts", null));
        assertTrue(permissions.hasGlobalPermission(host.users.getUser("bob"), "editAdvanced", null));
        // A type with no list of its own falls back to manageLayouts.
        assertTrue(permissions.hasGlobalPermission(host.users.getUser("alice"), "editCSS", null));
        run("action /builder/create-layout layoutId=GUARDED parentId=DEFAULT spaceKey=DOC");
        // GUARDED's own edit list names bob and the administrators group, so alice is refused even
        // though she may manage layouts.
        run("action /builder/modify-layout layoutId=GUARDED spaceKey=DOC edits.permissions.edit=bob,confluence-administrators");
        run("as alice");
        assertTrue(run("action /builder/modify-layout layoutId=GUARDED spaceKey=ALI edits.name=x").contains("error.denied.modify"));
        // A forced layout named after each space is its own administrator's.
        run("as admin");
        run("action /admin/builder/default-layout!doSubmit globalLayoutId=@SPACEKEY@ globalLocked=true");
        run("as alice");
        run("page ALI \"Home\"", "ali");
        run("action /builder/manage-layouts key=ALI");
        String forced = run("action /builder/modify-layout layoutId=ALI spaceKey=ALI edits.name=x");
        run("as admin");
        // The default is reset before the assertion, so a failure cannot leave every space forced
        // onto its own layout.
        run("action /admin/builder/default-layout!doSubmit globalLayoutId=DEFAULT");
        assertTrue(forced, forced.contains("success"));
        // The token's key names the space in any case.
        run("action /admin/builder/permissions!doSubmit manageLayouts=@spaceadmin-ALI");
        assertTrue(permissions.hasGlobalPermission(host.users.getUser("alice"), "manageLayouts", null));
        // Empty values clear both lists for the other tests.
        run("action /admin/builder/permissions!doSubmit manageLayouts= editAdvanced=");
    }

    @Test
    public void aBackupZipRestoresAndMerges() throws Exception {
        run("action /builder/create-layout layoutId=SAVED parentId=DEFAULT spaceKey=DOC");
        run("action /builder/modify-layout layoutId=SAVED spaceKey=DOC edits.header.content=SAVEDH");
        run("action /builder/resource-upload layoutId=SAVED spaceKey=DOC file:data=@" + file("kept.txt", "kept bytes"));
        // The answer names the backup as builder-backup.YYYY.MM.DD_HH.MM.zip, and the resource
        // servlet then serves that file.
        String made = run("action /admin/builder/backup-zip!doDownloadBackup layoutId=SAVED");
        Matcher name = Pattern.compile("(builder-backup\\.\\d{4}\\.\\d\\d\\.\\d\\d_\\d\\d\\.\\d\\d\\.zip)").matcher(made);
        assertTrue(made, name.find());
        Path zip = Files.createTempDirectory("builder-test").resolve("backup.zip");
        // "> path" saves the servlet's body to the zip file.
        run("servlet GET /plugins/servlet/builder/resource/" + name.group(1) + " > " + zip);
        // Deleting a layout needs the site's own base URL as confirmation; a different URL or none
        // is refused.
        assertTrue(run("action /admin/builder/backup!doDeleteLayout layoutId=SAVED baseURL=http://other.example.com").contains("is not the base URL of this site"));
        assertTrue(run("action /admin/builder/backup!doDeleteLayout layoutId=SAVED").contains("Please enter the base URL of the site to confirm."));
        run("space BAK Backed");
        run("action /builder/choose-layout!assignLayout key=BAK layoutId=SAVED");
        // SAVED is deleted while BAK still uses it.
        run("action /admin/builder/backup!doDeleteLayout layoutId=SAVED " + BASE_URL);
        assertNull(layouts().getLayout("SAVED"));
        // Rebuilding the space defaults drops the deleted layout's, and the spaces grid follows.
        run("action /admin/builder/backup!doRebuildSpaceDefaults " + BASE_URL);
        // After the rebuild, BAK's row shows @auto@ with DEFAULT.
        assertTrue(run("action /admin/builder/manage-spaces-data fetch=spaces key=BAK").contains("\"@auto@\", \"DEFAULT\""));
        // A text/plain upload is refused, and the message names that type.
        assertTrue(run("action /admin/builder/backup-zip!doUploadBackup file:uploadedData=@" + file("b.txt", "x")).contains("unable to recognise uploaded file type: text/plain"));
        // An XML backup that names a type no backup holds is refused.
        String odd = file("odd.xml", "<map><entry><string>site</string><url>http://localhost/</url></entry></map>") + ";type=text/xml";
        assertTrue(run("action /admin/builder/backup-zip!doUploadBackup file:uploadedData=@" + odd).contains("Invalid file format : url is not part of a backup"));
        // Restoring the zip brings back both the layout and its uploaded resource.
        assertTrue(run("action /admin/builder/backup-zip!doUploadBackup file:uploadedData=@" + zip).contains("Backup restored."));
        assertEquals("SAVEDH", layouts().getLayout("SAVED").getHeader().getContent());
        assertTrue(run("servlet GET /plugins/servlet/builder/resource/SAVED/kept.txt").endsWith("kept bytes"));
        // A merge takes the backup's values and keeps the ones the backup doesn't set.
        run("action /builder/modify-layout layoutId=SAVED spaceKey=DOC edits.header.content=LOCALH edits.footer.content=LOCALF");
        // The backup's SAVEDH replaces LOCALH, and LOCALF is kept because the backup sets no
        // footer.
        run("action /admin/builder/backup-zip!doUploadBackup merge=true file:uploadedData=@" + zip);
        Layout merged = layouts().getLayout("SAVED");
        assertEquals("SAVEDH", merged.getHeader().getContent());
        assertEquals("LOCALF", merged.getFooter().getContent());
    }

    @Test
    public void noParentMakesALoop() {
        MetadataManager metadata = MetadataManager.getInstance();
        run("space LOOPA Loop A");
        run("space LOOPB Loop B");
        metadata.setParentSpaceKey(host.spaces.getSpace("LOOPB"), "LOOPA");
        assertFalse(metadata.isValidParentSpace(host.spaces.getSpace("LOOPA"), "LOOPA"));
        assertFalse(metadata.isValidParentSpace(host.spaces.getSpace("LOOPA"), "LOOPB"));
        // Setting LOOPA as its own parent is not kept, so its parent reads back as null.
        metadata.setParentSpaceKey(host.spaces.getSpace("LOOPA"), "LOOPA");
        assertNull(metadata.getParentSpacekey("LOOPA"));
        // The layout of LOOPB is looked for up its parents, which end.
        assertNotNull(layouts().getSpaceLayoutId("LOOPB", false));
        // A deleted layout's children move up to its parent, so they can still be saved.
        run("action /builder/create-layout layoutId=GONE parentId=NEWS spaceKey=DOC");
        run("action /builder/create-layout layoutId=ORPHAN parentId=GONE spaceKey=DOC");
        // Deleting GONE moves ORPHAN up to NEWS, GONE's parent.
        run("action /builder/delete-layout layoutId=GONE spaceKey=DOC");
        assertEquals("NEWS", layouts().getLayout("ORPHAN").getParentId());
        assertTrue(run("action /builder/modify-layout layoutId=ORPHAN spaceKey=DOC edits.name=kept").contains("success"));
        // A layout is not moved under a layout below it, only elsewhere.
        assertTrue(run("action /builder/reparent-layout layoutId=NEWS parentId=ORPHAN spaceKey=DOC").contains("error.denied.move.parent"));
        // Moving NEWS under ORPHAN, which lies below it, was denied, while moving ORPHAN to
        // DEFAULT succeeds.
        assertTrue(run("action /builder/reparent-layout layoutId=ORPHAN parentId=DEFAULT spaceKey=DOC").contains("success"));
    }
}
